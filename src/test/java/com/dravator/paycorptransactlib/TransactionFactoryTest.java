/*
 * Drives TransactionFactory as an app would over Bluetooth, with each test starting its own
 * gateway. A shadow on BluetoothDevice hands every RFCOMM socket the reader stack opens to a
 * CardReader. Setup builds a fresh reader and gateway, grants Bluetooth permissions and registers
 * one bonded device named WP2 Reader. It also points the service URL at the gateway and creates
 * the factory with HostActivity as listener. Tests log in, connect and feed the card through
 * run(), then check the response, the recorded callbacks, the stored TransactionItem rows, the
 * logs and the gateway journal. The static reader field is shared by setup and the shadow, and
 * ServiceConfiguration settings are shared by every factory built.
 */
package com.dravator.paycorptransactlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bbpos.standin.CardReader;
import com.bbpos.standin.TestCard;
import com.dravator.gateway.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * TransactionFactory as an app drives it, through MSwipeDevice and the reader stack, against
 * the gateway stand-in and the card-reader stand-in on the Bluetooth socket the reader stack opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransactionFactoryTest.ReaderBluetoothDevice.class)
public class TransactionFactoryTest {

    /** The paired reader: the socket the reader stack opens to it leads to the reader stand-in. */
    @Implements(BluetoothDevice.class)
    public static class ReaderBluetoothDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates shadow instances itself. A socket opened while this
         * is still null fails with a NullPointerException at attach.
         */
        static CardReader reader;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The base shadow makes the socket first. The reader then gets the shadow's output
            // sink, which receives what the app writes, and its input feeder, which supplies what
            // the app reads.
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            reader.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }
    }

    /** The app's part: an activity that records the factory's events and answers its questions. */
    public static class HostActivity extends AppCompatActivity implements FactoryEvents {
        final List<String> events = new CopyOnWriteArrayList<>();
        TransactionFactory factory;
        /**
         * The application the selection callback prefers: CREDIT by default, set to DEBIT by tests
         * that need the other one.
         */
        String application = "CREDIT";
        volatile TransactionClientResponse completed;
        volatile DeviceInformation information;

        @Override public void OnConnectEvent(boolean isConnected) { events.add("connected " + isConnected); }
        @Override public void OnDisConnectEvent(boolean isDisConnected) { events.add("disconnected"); }
        @Override public void OnErrorEvent(String value) { events.add("error " + value); }
        @Override public void OnDeviceInformationEvent(DeviceInformation info) { information = info; }
        @Override public void OnTransactionCompletedEvent(TransactionClientResponse response) { completed = response; }
        @Override public void OnUserApplicationSelectionRequiredEvent(ArrayList<String> options) {
            events.add("applications " + options);
            // With options [CREDIT, DEBIT] and the default preference, this answers CREDIT; if the
            // preferred name is not offered, the first option is taken.
            factory.continueTransactionApplication(options.contains(application) ? application : options.get(0));
        }
        @Override public void OnBatteryStatusLowEvent(int value) { events.add("battery " + value); }
        @Override public void OnUserBudgetSelectionRequiredEvent(boolean value) {
            events.add("budget");
            // Every budget question gets the same 6 Months answer.
            factory.continueTransactionBudget("6 Months");
        }
        @Override public void OnUserSignatureRequiredEvent(boolean value) {
            events.add("signature");
            // Every signature question is answered at once with the same fixed four-byte image.
            factory.continueTransactionSignature(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        @Override public void OnAvailablePrepaidsReceivedEvent(PrepaidMerchandiseResponse response) { events.add("prepaids"); }
        @Override public void OnPrintDataCancelledEvent(boolean value) { events.add("print cancelled"); }
        @Override public void OnPrinterOperationEndEvent(boolean value) { events.add("print end"); }
        @Override public void OnReturnPrinterResultEvent(PrinterStatusEnum value) { events.add("print " + value); }
        @Override public void OnStatusMessageEvent(String value) { events.add("status " + value); }
    }

    private GatewayStub gateway;
    private CardReader reader;
    private HostActivity host;
    private TransactionFactory factory;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayStub.start();
        reader = new CardReader();
        reader.setKeypad(true);
        // Must be set before the factory opens a socket, because the device shadow reads this
        // field when a socket is created.
        ReaderBluetoothDevice.reader = reader;
        host = Robolectric.buildActivity(HostActivity.class).get();
        // Granted up front so the reader stack's Bluetooth calls pass their permission checks
        // under Robolectric.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // One bonded device named WP2 Reader; after login, getExternalDevices lists it under that
        // name, and logInAndConnect looks it up by it.
        BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("WP2 Reader");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        // Service settings and the gateway URL are set before the factory is built, so its calls
        // go to this test's gateway.
        ServiceConfiguration.setContext(host.getApplicationContext());
        ServiceConfiguration.setDomain(ServiceConfigurationEnum.QA);
        new MobilePosService(host.getApplicationContext()).setUrl(gateway.getUrl());
        factory = new TransactionFactory(host, false, ServiceConfigurationEnum.QA);
        host.factory = factory;
        factory.setChangeListener(host);
    }

    @After
    public void tearDown() throws InterruptedException {
        // A sale's signature and receipt go up on threads of their own; they end before the gateway does.
        Thread.sleep(500);
        factory.dispose();
        reader.detach();
        gateway.stop();
    }

    private void logInAndConnect() throws InterruptedException {
        assertTrue(factory.authenticate(login("Demo#2024")).IsSuccessful);
        // Connects to the device listed as WP2 Reader, then waits until device information
        // arrives, so callers start with a connected reader.
        factory.connect(factory.getExternalDevices().AvailableDevices.get("WP2 Reader"));
        waitFor(() -> host.information != null);
    }

    /**
     * Same user every time; only the password varies between tests.
     */
    private static UserAuthRequest login(String password) {
        UserAuthRequest login = new UserAuthRequest();
        login.UserName = "demo.merchant";
        login.Password = password;
        return login;
    }

    /** Presents the card, starts the transaction the builder made last and waits for its end. */
    private TransactionClientResponse run(Runnable present, FactoryTransactionBuilder builder) throws InterruptedException {
        // A moment between transactions, as at a till: the reader finishes the last one's kernel.
        long pause = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < pause) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Cleared so waitFor ends on this transaction's completion, not an earlier one's.
        host.completed = null;
        // The card is presented before starting, so the reader already holds it when asked. A null
        // builder starts nothing and waits for a transaction already under way, as after the chip
        // prompt.
        present.run();
        if (builder != null) factory.startTransaction(builder);
        waitFor(() -> host.completed != null);
        return host.completed;
    }

    /**
     * Exact match on the text of any log entry, of any type.
     */
    private boolean logged(String text) {
        for (LogItem item : factory.getLogs()) {
            if (text.equals(item.Text)) return true;
        }
        return false;
    }

    private TransactionItem stored(String reference) {
        for (TransactionItem item : factory.getTransactions()) {
            // The first row with this reference and type P wins; if none is found, an
            // AssertionError fails the test and names the reference.
            if (reference.equals(item.RetrievalReferenceNumber) && "P".equals(item.TransactionType)) return item;
        }
        throw new AssertionError("no stored sale " + reference);
    }

    @Test
    public void setsUpAndTearsDown() {
        assertFalse(factory.ApiVersion().isEmpty());
        assertEquals(FactoryTransactionStateEnum.Idle, factory.getTransactionStatus());
        // The constructor taking proxy name, password and timeout sets proxy credentials, and the
        // one taking only a timeout sets it to 90000. Both settings are read back through
        // ServiceConfiguration's static getters.
        TransactionFactory proxied = new TransactionFactory(host, false, ServiceConfigurationEnum.QA, "", "proxy.user", "secret", 60000);
        assertTrue(ServiceConfiguration.getProxyCredentials().isSet);
        proxied.dispose();
        TransactionFactory timed = new TransactionFactory(host, true, ServiceConfigurationEnum.QA, 90000);
        assertEquals(90000, ServiceConfiguration.getTimeOut());
        timed.dispose();
        // After dispose, the factory reports an empty API version and no transactions.
        assertEquals("", timed.ApiVersion());
        assertTrue(timed.getTransactions().isEmpty());
    }

    @Test
    public void logsInAndReadsTheProfile() {
        assertFalse(factory.authenticate(login("wrong")).IsSuccessful);
        // A failed login leaves no external device list.
        assertNull(factory.getExternalDevices());
        LoggedInUserResponse user = factory.authenticate(login("Demo#2024"));
        assertTrue(user.IsSuccessful);
        // getProfile hands back the same response object that authenticate returned.
        assertSame(user, factory.getProfile());
        assertEquals("Corner Cafe", user.SignedInUser.Merchants.get(0).Name);
        assertTrue(factory.getExternalDevices().AvailableDevices.containsKey("WP2 Reader"));
        assertFalse(factory.getSendReceiptTypes().isEmpty());
    }

    @Test
    public void connectsTheReaderWithItsDeviceInformationAndDisconnects() throws Exception {
        logInAndConnect();
        assertEquals("FFFF9876543210", host.information.SerialNumber);
        factory.disconnect();
        waitFor(() -> host.events.contains("disconnected"));
    }

    @Test
    public void refusesAReaderThatIsNotTheMerchantsTerminal() throws Exception {
        UserAuthRequest clerk = new UserAuthRequest();
        clerk.UserName = "kiosk.clerk";
        clerk.Password = "Kiosk#2024";
        assertTrue(factory.authenticate(clerk).IsSuccessful);
        factory.connect(factory.getExternalDevices().AvailableDevices.get("WP2 Reader"));
        // This user logs in, but the reader serial is not linked to the account. The factory
        // reports this as an error and returns to Idle, with no device information and no
        // disconnect event.
        waitFor(() -> host.events.contains("error The terminal number FFFF9876543210 is not linked to your account."));
        waitFor(() -> factory.getTransactionStatus() == FactoryTransactionStateEnum.Idle);
        assertNull(host.information);
        assertFalse(host.events.toString(), host.events.contains("disconnected"));
    }

    @Test
    public void chipSaleWithApplicationChoiceAndBudget() throws Exception {
        logInAndConnect();
        TransactionClientResponse sale = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                FactoryTransactionBuilder.createPurchase("350.00", null, "Coffee"));
        assertTrue(host.events + " " + sale.ResponseMessage, sale.IsSuccessful);
        assertEquals("00", sale.ResponseCode);
        // This chip card offers two applications, and the 350.00 sale brings the budget question.
        assertTrue(host.events.toString(), host.events.contains("applications [CREDIT, DEBIT]") && host.events.contains("budget"));
        // The sale went out with the PIN block; the row kept on the phone holds neither it nor a CVV.
        TransactionItem item = stored(sale.OurReferenceNumber);
        assertNull(item.PinData);
        assertNull(item.Cvv);
    }

    @Test
    public void chipSaleOnAPhoneWithACommaDecimalMark() throws Exception {
        // Switches the default locale to one whose decimal mark is a comma and restores it in
        // finally, so later tests see the original even if this one fails.
        Locale given = Locale.getDefault();
        Locale.setDefault(new Locale("en", "ZA"));
        try {
            logInAndConnect();
            TransactionClientResponse sale = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                    FactoryTransactionBuilder.createPurchase("12.50", null, "Tea"));
            assertTrue(host.events + " " + sale.ResponseMessage, sale.IsSuccessful);
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void swipedSaleWithSignature() throws Exception {
        logInAndConnect();
        TransactionClientResponse sale = run(() -> reader.swipe(TestCard.magstripe()), FactoryTransactionBuilder.createPurchase("12.00", null, "Tea"));
        assertTrue(host.events + " " + sale.ResponseMessage, sale.IsSuccessful);
        assertTrue(host.events.toString(), host.events.contains("signature"));
        // The signature goes up after the sale completes, so the test waits for its success log
        // entry instead of checking at once.
        waitFor(() -> logged("Sending signature message succeeded."));
    }

    @Test
    public void declinedChipSaleAboveTheFloorLimitSkipsTheBudget() throws Exception {
        logInAndConnect();
        // The floor limit is raised before the sale; the 6000.00 sale is declined with 51 and no
        // budget question is asked.
        factory.setFloorLimit(1000000L);
        TransactionClientResponse sale = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                FactoryTransactionBuilder.createPurchase("6000.00", null, "Bike"));
        assertFalse(sale.IsSuccessful);
        assertEquals("51", sale.ResponseCode);
        assertFalse(host.events.toString(), host.events.contains("budget"));
    }

    @Test
    public void swipedChipCardIsAskedForTheChip() throws Exception {
        logInAndConnect();
        reader.swipe(TestCard.chip());
        factory.startTransaction(FactoryTransactionBuilder.createPurchase("20.00", null, "Cake"));
        // A chip card swiped first puts the factory into TransactionRequireChip. run with a null
        // builder then inserts the chip and waits for that same sale to finish.
        waitFor(() -> factory.getTransactionStatus() == FactoryTransactionStateEnum.TransactionRequireChip);
        TransactionClientResponse sale = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); }, null);
        assertTrue(host.events + " " + sale.ResponseMessage, sale.IsSuccessful);
    }

    @Test
    public void lowReaderBatteryEndsTheSaleAndTheNextErrorAsksForCharging() throws Exception {
        logInAndConnect();
        // A reader voltage of 3450 leads to a battery event with value 10 once a sale is started.
        reader.setBatteryVoltage(3450);
        factory.startTransaction(FactoryTransactionBuilder.createPurchase("10.00", null, "Tea"));
        waitFor(() -> host.events.contains("battery 10"));
        factory.startTransaction(FactoryTransactionBuilder.createPurchase("0.00", null, "Tea"));
        // Checked with no wait, so the error has to be raised within the second startTransaction
        // call.
        assertTrue(host.events.toString(), host.events.contains("error Battery status is low. The device must be charged to proceed."));
    }

    @Test
    public void refundsAndVoidsAnEarlierSale() throws Exception {
        logInAndConnect();
        // Both the lunch sale and its refund run on DEBIT.
        host.application = "DEBIT";
        TransactionClientResponse first = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                FactoryTransactionBuilder.createPurchase("40.00", null, "Lunch"));
        TransactionClientResponse refund = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                FactoryTransactionBuilder.createReversal("Refund lunch", stored(first.OurReferenceNumber)));
        assertTrue(host.events + " " + refund.ResponseMessage, refund.IsSuccessful);
        TransactionClientResponse second = run(() -> reader.swipe(TestCard.magstripe()), FactoryTransactionBuilder.createPurchase("15.00", null, "Soup"));
        // A void needs no card, so nothing is presented.
        TransactionClientResponse cancelled = run(() -> { }, FactoryTransactionBuilder.createVoid("Void soup", stored(second.OurReferenceNumber)));
        assertTrue(host.events + " " + cancelled.ResponseMessage, cancelled.IsSuccessful);
        factory.startTransaction(FactoryTransactionBuilder.createVoid("Again", stored(second.OurReferenceNumber)));
        // Checked at once: the second void of the soup sale is refused within the call itself.
        assertTrue(host.events.contains("error Can not void the transaction twice."));
        // A gateway that never approved the lunch (a second one, as after a failover) refuses its void.
        GatewayStub other = GatewayStub.start();
        new MobilePosService(host.getApplicationContext()).setUrl(other.getUrl());
        // The second gateway is reached by setting the URL through a new MobilePosService, and it
        // answers the lunch void with 52; it is stopped before the assertions run.
        TransactionClientResponse unknown = run(() -> { }, FactoryTransactionBuilder.createVoid("Void lunch", stored(first.OurReferenceNumber)));
        other.stop();
        assertFalse(unknown.IsSuccessful);
        assertEquals("52", unknown.ResponseCode);
    }

    @Test
    public void prepaidSaleDccExchangeAndPreAuth() throws Exception {
        logInAndConnect();
        factory.getPrepaids();
        // The catalogue arrives through a callback, so the test waits for it.
        waitFor(() -> host.events.contains("prepaids"));
        VoucherTransaction airtime = new VoucherTransaction();
        airtime.ProviderId = "11";
        airtime.ProviderName = "CellA";
        airtime.NetworkId = "1";
        airtime.ProductId = "CA-AIR-10";
        airtime.ProductType = "Airtime";
        airtime.ProductValue = "1000";
        airtime.Description = "CellA airtime R10";
        NotificationReceiptType sms = new NotificationReceiptType();
        sms.Name = "Sms";
        TransactionClientResponse prepaid = run(() -> reader.swipe(TestCard.magstripe()),
                FactoryTransactionBuilder.createPrepaid("10.00", null, "Airtime", airtime, sms, "0820000001"));
        assertTrue(host.events + " " + prepaid.ResponseMessage, prepaid.IsSuccessful);
        assertNotNull(prepaid.Voucher);
        TransactionClientResponse exchange = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                FactoryTransactionBuilder.createDccExchangeRequest("25.00", "Hotel"));
        assertTrue(host.events + " " + exchange.ResponseMessage, exchange.IsSuccessful);
        // The exchange's first AdditionalData entry is parsed into key-value pairs, and its
        // Base24:S3 value goes with the exchange reference into the financial request.
        String base24 = ValuePairHelper.stringToDictionary(exchange.AdditionalData.get(0)).get("Base24:S3");
        TransactionClientResponse financial = run(() -> { },
                FactoryTransactionBuilder.createDccFinancialRequest("25.00", "Hotel", true, base24, exchange.OurReferenceNumber));
        assertTrue(host.events + " " + financial.ResponseMessage, financial.IsSuccessful);
        host.application = "DEBIT";
        TransactionClientResponse preAuth = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                FactoryTransactionBuilder.createPreAuth("Gym", mandates("PA-1")));
        assertTrue(host.events + " " + preAuth.ResponseMessage, preAuth.IsSuccessful);
    }

    @Test
    public void submitsDebitOrderMandates() throws Exception {
        // Mandates need only a login: no reader is connected, and run presents nothing.
        assertTrue(factory.authenticate(login("Demo#2024")).IsSuccessful);
        TransactionClientResponse t1 = run(() -> { }, FactoryTransactionBuilder.createMandateT1("Gym", mandates("M-1")));
        assertTrue(t1.ResponseMessage, t1.IsSuccessful);
        TransactionClientResponse t2 = run(() -> { }, FactoryTransactionBuilder.createMandateT2("Gym", mandates("M-2")));
        assertTrue(t2.AdditionalData.get(0).contains("Pending"));
        ArrayList<String> rejected = mandates("M-3");
        // An extra mandate with no fields set is added to the list, and with it the T3 submission
        // fails.
        rejected.add(ValuePairHelper.dictionaryToString(new MandateMessageParser().toDictionary()));
        assertFalse(run(() -> { }, FactoryTransactionBuilder.createMandateT3("Gym", rejected)).IsSuccessful);
    }

    private static ArrayList<String> mandates(String contract) {
        MandateMessageParser mandate = new MandateMessageParser();
        mandate.ContractReferenceNumber = contract;
        mandate.DebtorAccountNumber = "62000009999";
        // Copied into a new ArrayList because singletonList is fixed-size, and
        // submitsDebitOrderMandates adds a second entry to the result.
        return new ArrayList<>(Collections.singletonList(ValuePairHelper.dictionaryToString(mandate.toDictionary())));
    }

    @Test
    public void listsThePrepaidCatalogue() throws Exception {
        logInAndConnect();
        factory.getPrepaids();
        waitFor(() -> host.events.contains("prepaids"));
    }

    @Test
    public void printsOnTheReader() throws Exception {
        // The printer model is chosen before connecting, so the connected reader reports an
        // onboard printer.
        reader.setModel(CardReader.Model.PRINTER);
        logInAndConnect();
        assertTrue(factory.hasOnboardPrinter());
        PrintRequest request = new PrintRequest();
        request.Heading = "Corner Cafe";
        request.PrintLineItems = new ArrayList<>();
        factory.sendPrinterData(request);
        waitFor(() -> host.events.contains("print end"));
        PrinterReceiptData receipt = new PrinterReceiptData();
        host.application = "DEBIT";
        TransactionClientResponse sale = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                FactoryTransactionBuilder.createPurchase("5.00", null, "Tea"));
        receipt.TransactionItem = stored(sale.OurReferenceNumber);
        // The receipt's AID line: the application the sale ran on, as the gateway read it from the card data.
        assertEquals("a0000000043060", receipt.TransactionItem.ApplicationIdentifier);
        receipt.TerminalId = sale.TerminalId;
        receipt.MerchantNumber = sale.MerchantId;
        // Cleared so the wait below ends on the receipt's print end, not the heading's.
        host.events.clear();
        factory.sendPrinterData(receipt, 0);
        waitFor(() -> host.events.contains("print end"));
    }

    @Test
    public void loadsKeysAidsAndCapks() {
        // Each inject call returns true here, even with empty data objects and with no login or
        // connection.
        assertTrue(factory.injectBdkKeys(new BdkData(), "000000"));
        assertTrue(factory.injectCapkPrograms(new CapkLists()));
        assertTrue(factory.injectAidPrograms(new AidData()));
        assertTrue(factory.injectNfcAidPrograms(new AidData()));
    }

    @Test
    public void keepsTransactionsAndLogsAndSendsFeedback() throws Exception {
        logInAndConnect();
        TransactionClientResponse sale = run(() -> reader.swipe(TestCard.magstripe()), FactoryTransactionBuilder.createPurchase("19.99", null, "Pie"));
        TransactionItem item = stored(sale.OurReferenceNumber);
        // The stored amount has no decimal point: 19.99 is kept as 1999.
        assertEquals("1999", item.Amount);
        // The gateway journal must hold a line built from the stored row's SequenceNumber, the
        // Purchase type, amount 1999 and response 00.
        assertTrue(gateway.journal().toString(), gateway.journal().contains("T0000101 " + item.SequenceNumber + " Purchase 1999: 00"));
        waitFor(() -> logged("Sending signature message succeeded."));
        assertFalse(factory.getLogs().isEmpty());
        assertFalse(factory.getLogs(LogTypeEnum.Info).isEmpty());
        // Trims the logs to one entry before feedback is sent and the logs are cleared.
        factory.minimizeLogs(1);
        FeedbackRequest feedback = new FeedbackRequest();
        feedback.Feedback = new Feedback();
        feedback.Feedback.FeedbackMessage = "Reader works.";
        assertTrue(factory.sendFeedback(feedback).IsSuccessful);
        factory.clearLogs();
        assertTrue(factory.getLogs().isEmpty());
    }

    @Test
    public void saleWithoutAnOnlineReplyIsReversedInTheBackground() throws Exception {
        logInAndConnect();
        // The gateway drops its reply to the next request, and the sale then ends with 91.
        gateway.loseNextReply();
        TransactionClientResponse sale = run(() -> { reader.insert(TestCard.chip()); reader.enterPin("1234"); },
                FactoryTransactionBuilder.createPurchase("30.00", null, "Wine"));
        assertEquals("91", sale.ResponseCode);
        // The client failed over to the secondary URL; the reversal goes to the gateway again.
        new MobilePosService(host.getApplicationContext()).setUrl(gateway.getUrl());
        // Polls every 200 ms for up to 60 s without running the main looper; reversed() decides
        // when to stop.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !reversed()) Thread.sleep(200);
        assertTrue(reversed());
        long sequence = -1;
        // Takes the SequenceNumber of the last stored purchase row, or -1 if there is none.
        for (TransactionItem item : factory.getTransactions()) {
            if ("P".equals(item.TransactionType)) sequence = item.SequenceNumber;
        }
        List<String> journal = gateway.journal();
        assertEquals(journal.toString(), "T0000101 " + sequence + " Purchase 3000: 00", journal.get(0));
        // The purchase is journaled first and the void second, citing the purchase's sequence;
        // only the void's ending is compared because its own prefix is not fixed here.
        assertTrue(journal.toString(), journal.get(1).endsWith(" VoidTransaction 3000 of " + sequence + ": 00"));
    }

    private boolean reversed() {
        for (TransactionItem item : factory.getTransactions()) {
            // Only the first TR row is examined: it counts as reversed when ProccessedOnline is
            // "true" and RetryAttempts is 0.
            if ("TR".equals(item.TransactionType)) return "true".equals(item.ProccessedOnline) && item.RetryAttempts == 0;
        }
        return false;
    }

    /**
     * Polls up to 30 s, running the main looper's queued work every 20 ms so callbacks posted
     * there fire, then asserts with the recorded events.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out: " + host.events, done.getAsBoolean());
    }
}
