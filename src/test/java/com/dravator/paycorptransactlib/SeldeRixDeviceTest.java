/*
 * Runs sales through TransactionFactory on the onboard terminal, with the card slots and keypad
 * loaded before each transaction starts. Setup clears both, sets the Build values, starts a
 * gateway and logs in. It then connects with a null device and waits for device information.
 * HostActivity turns callbacks into text and answers the application question itself, while
 * waitFor pumps the main looper until a result arrives.
 */
package com.dravator.paycorptransactlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dravator.gateway.GatewayStub;
import com.garsatix.kernel.CardSlots;
import com.garsatix.kernel.Keypad;
import com.garsatix.kernel.TestCard;
import com.selderix.i9000s.api.emv.TerminalTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * TransactionFactory on the onboard terminal (chosen by its Build values), through
 * SeldeRixDevice, against the gateway stand-in and the terminal's kernel stand-ins.
 */
@RunWith(TerminalTestRunner.class)
public class SeldeRixDeviceTest {

    /** The app's part: an activity that receives the factory's events. */
    public static class HostActivity extends AppCompatActivity implements FactoryEvents {
        /**
         * Callbacks append here while the test thread runs contains and toString on the list;
         * copy-on-write iteration stays valid through a concurrent add.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Set right after the factory is built, because the application-selection callback calls
         * back into it.
         */
        TransactionFactory factory;
        /**
         * Polled by waitFor from the test thread; the chip test resets completed so that its
         * second wait sees only the reversal.
         */
        volatile TransactionClientResponse completed;
        volatile DeviceInformation information;

        @Override public void OnConnectEvent(boolean isConnected) { events.add("connected " + isConnected); }
        @Override public void OnDisConnectEvent(boolean isDisConnected) { events.add("disconnected"); }
        @Override public void OnErrorEvent(String value) { events.add("error " + value); }
        @Override public void OnDeviceInformationEvent(DeviceInformation info) { information = info; }
        @Override public void OnTransactionCompletedEvent(TransactionClientResponse response) { completed = response; }
        @Override public void OnUserApplicationSelectionRequiredEvent(ArrayList<String> options) {
            events.add("applications " + options);
            // Answers with the last option offered; with only VISA CREDIT offered in the chip
            // test, that is the one chosen.
            factory.continueTransactionApplication(options.get(options.size() - 1));
        }
        @Override public void OnBatteryStatusLowEvent(int value) { }
        @Override public void OnUserBudgetSelectionRequiredEvent(boolean value) { }
        @Override public void OnUserSignatureRequiredEvent(boolean value) { events.add("signature"); }
        @Override public void OnAvailablePrepaidsReceivedEvent(PrepaidMerchandiseResponse response) { }
        @Override public void OnPrintDataCancelledEvent(boolean value) { }
        @Override public void OnPrinterOperationEndEvent(boolean value) { }
        @Override public void OnReturnPrinterResultEvent(PrinterStatusEnum value) { }
        @Override public void OnStatusMessageEvent(String value) { events.add("status " + value); }
    }

    private GatewayStub gateway;
    private HostActivity host;
    private TransactionFactory factory;

    @Before
    public void setUp() throws Exception {
        // Cleared through static calls so that a card or keys queued by an earlier test cannot
        // reach this one.
        CardSlots.clear();
        Keypad.clear();
        // Set before the factory is built and connects; this serial is the one
        // chipSaleOnTheTerminal reads back from DeviceInformation.
        ShadowBuild.setManufacturer("ckt");
        ShadowBuild.setSerial("9000TS000102");
        gateway = GatewayStub.start();
        host = Robolectric.buildActivity(HostActivity.class).get();
        ServiceConfiguration.setContext(host.getApplicationContext());
        ServiceConfiguration.setDomain(ServiceConfigurationEnum.QA);
        new MobilePosService(host.getApplicationContext()).setUrl(gateway.getUrl());
        factory = new TransactionFactory(host, false, ServiceConfigurationEnum.QA);
        host.factory = factory;
        factory.setChangeListener(host);
        UserAuthRequest login = new UserAuthRequest();
        login.UserName = "demo.merchant";
        login.Password = "Demo#2024";
        LoggedInUserResponse user = factory.authenticate(login);
        assertTrue(user.Message, user.IsSuccessful);
        // Connects with a null device, then blocks until host.information is filled, so each test
        // starts connected.
        factory.connect(null);
        waitFor(() -> host.information != null);
    }

    @After
    public void tearDown() {
        factory.dispose();
        gateway.stop();
    }

    @Test
    public void chipSaleOnTheTerminal() throws Exception {
        assertEquals("9000TS000102", host.information.SerialNumber);
        assertTrue(host.information.SofwareInformation[1].Version.startsWith("UVOPEV300"));
        assertTrue(factory.injectAidPrograms(aid("A000000003")));
        assertTrue(factory.injectCapkPrograms(capks("A000000003")));

        CardSlots.insert(TestCard.visaChip());
        Keypad.type("1234");
        factory.startTransaction(FactoryTransactionBuilder.createPurchase("12.34", null, "Coffee"));
        waitFor(() -> host.completed != null);
        assertTrue(host.events + " " + host.completed.ResponseMessage, host.completed.IsSuccessful);
        assertEquals("00", host.completed.ResponseCode);
        // Only VISA CREDIT is offered, and the status callback must have passed on the PIN prompt.
        assertTrue(host.events.toString(), host.events.contains("applications [VISA CREDIT]") && host.events.contains("status Enter pin."));

        TransactionItem sale = null;
        // Picks the stored row whose RetrievalReferenceNumber matches the sale. A later match
        // overwrites an earlier one, and sale stays null if nothing matches.
        for (TransactionItem item : factory.getTransactions()) {
            if (host.completed.OurReferenceNumber.equals(item.RetrievalReferenceNumber)) sale = item;
        }
        // Cleared so the next wait ends on the reversal's completion, not at once on the sale's.
        host.completed = null;
        Thread.sleep(1500);
        CardSlots.insert(TestCard.visaChip());
        Keypad.type("1234");
        // The reversal takes the stored sale row and needs the card and the PIN again.
        factory.startTransaction(FactoryTransactionBuilder.createReversal("Refund coffee", sale));
        waitFor(() -> host.completed != null);
        assertTrue(host.events + " " + host.completed.ResponseMessage, host.completed.IsSuccessful);
    }

    @Test
    public void tapSaleWithLoadedContactlessAid() throws Exception {
        // Values go in as strings, although this map is typed Hashtable<String, Object>, unlike
        // the String-valued map that aid() builds.
        AidData visa = new AidData();
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("nfcCardType", "VisaCard");
        data.put("ApplicationIdentifier", "A000000003");
        data.put("TerminalTransactionQualifiers", "36004000");
        data.put("TransactionLimit", "000000100000");
        data.put("FloorLimit", "000000000000");
        data.put("CvmRequiredLimit", "000000010000");
        data.put("LimitSwitch", "FE00");
        data.put("EmvTerminalFloorLimit", "00000000");
        visa.AidData = data;
        visa.ClearAids = true;
        assertTrue(factory.injectNfcAidPrograms(visa));

        CardSlots.tap(TestCard.visaChip());
        factory.startTransaction(FactoryTransactionBuilder.createPurchase("20.00", null, "Tap"));
        waitFor(() -> host.completed != null);
        assertTrue(host.events + " " + host.completed.ResponseMessage, host.completed.IsSuccessful);
    }

    @Test
    public void swipeSaleTakesThePinFromThePinPad() throws Exception {
        CardSlots.swipe(new TestCard("6007001234567890", "2812", "120", "MAG/TEST CARD"));
        Keypad.type("4321");
        factory.startTransaction(FactoryTransactionBuilder.createPurchase("15.00", null, "Swipe"));
        waitFor(() -> host.completed != null);
        assertTrue(host.events + " " + host.completed.ResponseMessage, host.completed.IsSuccessful);
        // Even for a swiped card, the status callback must pass on the PIN prompt.
        assertTrue(host.events.toString(), host.events.contains("status Enter pin."));
    }

    /**
     * Polls for up to 30 s. Each round runs the main looper's queued work so posted callbacks
     * fire, then sleeps 20 ms, giving about 1500 rounds at most. The final assertion reports the
     * recorded events.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out: " + host.events, done.getAsBoolean());
    }

    /**
     * Builds a contact AID table for the given AID with fixed values and ClearAids set.
     */
    private static AidData aid(String aid) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("aid", aid);
        data.put("appVersion", "008C");
        data.put("contactTACDefault", "DC4000A800");
        data.put("contactTACDenial", "0010000000");
        data.put("contactTACOnline", "DC4004F800");
        data.put("defaultDDOL", "9F3704");
        data.put("terminalFloorLimit", "00000000");
        AidData aidData = new AidData();
        aidData.AidData = data;
        aidData.ClearAids = true;
        return aidData;
    }

    /** A test key of the scheme at index 03 with its SHA-1 checksum. */
    private static CapkLists capks(String rid) throws Exception {
        CapkData key = new CapkData();
        key.Rid = rid;
        key.Index = "03";
        key.Exponent = "03";
        StringBuilder modulus = new StringBuilder();
        // Writes 128 modulus bytes as 256 hex digits, where byte i is (i * 37 + 11) & 0xFF: i = 0
        // gives 0B, i = 1 gives 30, i = 2 gives 55.
        for (int i = 0; i < 128; i++) modulus.append(String.format("%02X", (i * 37 + 11) & 0xFF));
        key.Modulus = modulus.toString();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The digest covers RID, index, modulus and exponent, joined in that order and read as
        // bytes; changing any of them afterwards leaves Checksum stale.
        sha1.update(Helpers.hexStringToByteArray2(rid + key.Index + key.Modulus + key.Exponent));
        key.Checksum = Helpers.byteArrayToHexString(sha1.digest());
        CapkLists lists = new CapkLists();
        lists.Data = Collections.singletonList(key);
        return lists;
    }
}
