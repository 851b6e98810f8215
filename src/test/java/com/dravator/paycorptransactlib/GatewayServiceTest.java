/*
 * Drives each MobilePosService task against GatewayStub, a local server started fresh for each
 * test, and checks the parsed replies. setUp points ServiceConfiguration at the QA domain and then
 * at the stub's URL. Most tests log in first and reuse the returned terminal or transaction in
 * later requests. run executes a task and blocks on its result, so each test reads replies in the
 * order it sends requests.
 */
package com.dravator.paycorptransactlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.dravator.gateway.GatewayStub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each MobilePosService call, through its task, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {

    private GatewayStub gateway;
    private Context context;
    private UserCredentials user;

    @Before
    public void setUp() throws Exception {
        // Started before and stopped after every test, so each test talks to its own stub
        // instance.
        gateway = GatewayStub.start();
        context = RuntimeEnvironment.getApplication();
        // Context and domain are set before setUrl. A domain change selects that domain's URL, as
        // the failover test shows, so the stub's URL is set last to stay active.
        ServiceConfiguration.setContext(context);
        ServiceConfiguration.setDomain(ServiceConfigurationEnum.QA);
        new MobilePosService(context).setUrl(gateway.getUrl());
        user = credentials("demo.merchant", "Demo#2024");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private static UserCredentials credentials(String name, String password) {
        UserCredentials credentials = new UserCredentials();
        credentials.UserName = name;
        credentials.Password = password;
        return credentials;
    }

    @SuppressWarnings("unchecked")
    private static <T> T run(AsyncTask<Object, Void, T> task, Object... args) throws Exception {
        // Blocks for at most 30 seconds. A timeout, or a failure inside the task, surfaces as an
        // exception that fails the test.
        return task.execute(args).get(30, TimeUnit.SECONDS);
    }

    private Terminal logIn() throws Exception {
        LoggedInUserResponse response = run(new LoggedInUserResponseTask(), user, context);
        assertTrue(response.Message, response.IsSuccessful);
        // The gateway's message becomes the assertion text, so a refusal shows why. The first
        // terminal is what sales and requests send back.
        return response.SignedInUser.Terminals.get(0);
    }

    private TransactionResponse sale(Terminal terminal, long amount) throws Exception {
        Transaction sale = new Transaction();
        sale.TransactionType = TransactionTypesEnum.Purchase;
        sale.Amount = amount;
        sale.MaskedPan = "476173FFFFFF0010";
        sale.Account = IsoAccountTypeEnum.Credit;
        sale.CardDataInputMode = IsoCardDataInputModeEnum.IntegratedCircuitCard;
        sale.ApplicationCryptogram = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
        // A fixed time ending in 123 ms, so the echo check in the approval test shows that
        // milliseconds survive the round trip.
        sale.DateTime = new Date(1700000000123L);
        sale.SequenceNumber = 42;
        sale.Terminal = terminal;
        TransactionRequest request = new TransactionRequest();
        request.Transaction = sale;
        return run(new TransactionResponseTask(), user, request, context);
    }

    @Test
    public void logInGivesMerchantsServicesAndTerminalsAndRefusesAWrongPassword() throws Exception {
        // The stub answers this user with fixed data: two terminals, and one merchant with seven
        // services.
        LoggedInUserResponse response = run(new LoggedInUserResponseTask(), user, context);
        assertTrue(response.IsSuccessful);
        User signedIn = response.SignedInUser;
        assertEquals("Dana", signedIn.FirstName);
        assertEquals(2, signedIn.Terminals.size());
        assertEquals("31209876543210", signedIn.Terminals.get(0).SerialNumber);
        assertEquals("Corner Cafe", signedIn.Terminals.get(0).Merchant.Name);
        assertEquals(1, signedIn.Merchants.size());
        Merchant merchant = signedIn.Merchants.get(0);
        assertEquals("250655", merchant.BankAccount.BranchCode);
        assertEquals(7, merchant.MerchantServices.size());
        assertEquals("Card Acceptance", merchant.MerchantServices.get(0).Service.Name);
        assertEquals(ServiceStatusEnum.Active, merchant.MerchantServices.get(0).ServiceStatus);
        assertEquals(ServiceStatusEnum.Active, merchant.MerchantServices.get(6).ServiceStatus);

        LoggedInUserResponse refused = run(new LoggedInUserResponseTask(),
                credentials("demo.merchant", "wrong"), context);
        assertFalse(refused.IsSuccessful);
        assertEquals("Invalid user name or password.", refused.Message);
        assertNull(refused.SignedInUser);
        // A refusal is an answer, not a failure: the service stays on the URL that was set.
        assertEquals(gateway.getUrl(), ServiceConfiguration.getActiveUrl());
    }

    @Test
    public void transactionApprovedAndDeclined() throws Exception {
        Terminal terminal = logIn();
        TransactionResponse approved = sale(terminal, 1500);
        assertTrue(approved.IsSuccessful);
        Transaction reply = approved.Transaction;
        assertTrue(reply.Authorised);
        assertEquals("00", reply.ResponseCode);
        // A 12-character retrieval reference number, parsed as a long below to compare with the
        // next sale's.
        assertEquals(12, reply.RetrievalReferenceNumber.length());
        // The reply echoes the request's amount, entry mode, account, PAN and time, and adds 10
        // bytes of issuer data.
        assertEquals(1500, reply.Amount);
        assertEquals(IsoCardDataInputModeEnum.IntegratedCircuitCard, reply.CardDataInputMode);
        assertEquals(IsoAccountTypeEnum.Credit, reply.Account);
        assertEquals("476173FFFFFF0010", reply.MaskedPan);
        assertEquals(new Date(1700000000123L), reply.DateTime);
        assertEquals("T0000101", reply.Terminal.TerminalId);
        assertEquals("Corner Cafe", reply.Terminal.Merchant.Name);
        assertEquals(10, reply.IssuerAuthenticationData.length);

        // An amount of 600000 is declined with 51, where 1500 was approved with 00.
        Transaction declined = sale(terminal, 600000).Transaction;
        assertFalse(declined.Authorised);
        assertEquals("51", declined.ResponseCode);
        // Consecutive sales get consecutive reference numbers: if the approval got n, the decline
        // gets n + 1.
        assertEquals(Long.parseLong(reply.RetrievalReferenceNumber) + 1,
                Long.parseLong(declined.RetrievalReferenceNumber));
    }

    @Test
    public void gatewayTimesKeepTheirFraction() throws Exception {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        // A T separator and a seven-digit fraction: .5000000 must read as 500 ms, not be dropped.
        assertEquals(local.parse("2026-12-17 10:30:00.500"), KSoapHelper.convertDateFromString("2026-12-17T10:30:00.5000000"));
        // A space separator and no fraction give zero milliseconds.
        assertEquals(local.parse("2026-12-17 10:30:00.000"), KSoapHelper.convertDateFromString("2026-12-17 10:30:00"));
        // Writing goes the other way with six fraction digits, so 500 ms becomes .500000.
        assertEquals("2026-12-17 10:30:00.500000", KSoapHelper.dateTimeToDbString(local.parse("2026-12-17 10:30:00.500")));
    }

    @Test
    public void sendReceipt() throws Exception {
        Transaction approved = sale(logIn(), 2500).Transaction;
        SendReceiptRequest request = new SendReceiptRequest();
        request.Transaction = approved;
        request.Receipt = new Receipt();
        request.Receipt.Channel = ReceiptChannelEnum.Email;
        request.Receipt.Destination = "customer@example.com";
        SendReceiptResponse sent = run(new SendReceiptResponseTask(), user, request, context);
        assertTrue(sent.Message, sent.IsSuccessful);
        // The stub echoes the transaction's reference number and the destination, so this checks
        // that both reached it.
        assertEquals("Receipt for " + approved.RetrievalReferenceNumber + " sent to customer@example.com by email.",
                sent.Message);
    }

    @Test
    public void failoverAfterADomainChangeMovesToTheOtherUrl() {
        ServiceConfiguration.setDomain(ServiceConfigurationEnum.PROD);
        // Trace: primary is PROD's active URL, and the switch moves off it. Leaving for QA and
        // returning to PROD resets it to primary. A second switch then moves off it again.
        String primary = ServiceConfiguration.getActiveUrl();
        ServiceConfiguration.switchActiveUrl();
        ServiceConfiguration.setDomain(ServiceConfigurationEnum.QA);
        ServiceConfiguration.setDomain(ServiceConfigurationEnum.PROD);
        assertEquals(primary, ServiceConfiguration.getActiveUrl());
        ServiceConfiguration.switchActiveUrl();
        assertNotEquals(primary, ServiceConfiguration.getActiveUrl());
    }

    @Test
    public void listServicesAndReceiptTypes() throws Exception {
        // Logs in first; the two lookups then take only the user and the context.
        logIn();
        List<Service> services = run(new GetServicesTask(), user, context);
        assertEquals(7, services.size());
        assertEquals("Collection Mandate", services.get(3).Name);
        assertTrue(services.get(6).IsActive);
        // Receipt types arrive as names, in this order.
        assertEquals(Arrays.asList("None", "Sms", "Email"), run(new GetReceiptTypesTask(), user, context));
    }

    @Test
    public void prepaidMerchandise() throws Exception {
        PrepaidMerchandiseRequest request = new PrepaidMerchandiseRequest();
        request.Terminal = logIn();
        // Starts two below the six-digit maximum. Four items end at 000002, so the trace number
        // wraps instead of growing past six digits.
        request.InitialSystemsTraceAuditNumber = "999998";
        PrepaidMerchandiseResponse response = run(new GetPrepaidMerchandiseTask(), user, request, context);
        assertTrue(response.IsSuccessful);
        assertEquals(4, response.PrepaidMerchandise.size());
        assertEquals("CA-AIR-10", response.PrepaidMerchandise.get(0).ProductId);
        assertEquals("000002", response.LastSystemsTraceAuditNumber);
    }

    @Test
    public void saveSignature() throws Exception {
        SaveSignatureRequest request = new SaveSignatureRequest();
        request.Transaction = sale(logIn(), 900).Transaction;
        request.Signature = new DigitalSignature();
        // Six bytes opening with the JPEG start marker FF D8, which agrees with the Jpeg MIME
        // type. The reply reports the byte count.
        request.Signature.Signature = new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16 };
        request.Signature.SignatureMimeType = ImageMimeTypesEnum.Jpeg;
        SaveSignatureResponse saved = run(new SaveSignatureTask(), user, request, context);
        assertTrue(saved.Message, saved.IsSuccessful);
        assertEquals("Signature of 6 bytes saved for " + request.Transaction.RetrievalReferenceNumber + ".",
                saved.Message);
    }

    @Test
    public void sendFeedbackWithLogs() throws Exception {
        logIn();
        FeedbackRequest request = new FeedbackRequest();
        request.Feedback = new Feedback();
        request.Feedback.FeedbackDate = new Date();
        request.Feedback.FeedbackMessage = "Reader disconnects after a sale";
        request.Logs = new ArrayList<>();
        // Each stored log row becomes one FeedbackLogs entry. The list may be empty, and the
        // expected message counts whatever is there.
        for (LogItem item : new LogRepository(context).getAllItems()) {
            FeedbackLogs log = new FeedbackLogs();
            log.FeedbackId = (long) item.Id;
            log.Level = item.Level;
            // CreateDate is stored as a string and parsed back to a Date for the request.
            log.LogDate = DbHelpers.convertDateFromString(item.CreateDate);
            log.Tag = item.Tag;
            log.Text = item.Text;
            request.Logs.add(log);
        }
        FeedbackResponse response = run(new FeedbackResponseTask(), user, request, context);
        assertTrue(response.IsSuccessful);
        assertEquals("Feedback received with " + request.Logs.size() + " log entries.", response.Message);
    }

    @Test
    public void processMandate() throws Exception {
        logIn();
        MandateMessageParser mandate = new MandateMessageParser();
        mandate.ContractReferenceNumber = "CR000123";
        mandate.DebtorAccountNumber = "1234567890";
        mandate.MessageIdentification = "MSG0001";
        mandate.CollectionAmount = "15000";
        MandateRequest request = new MandateRequest();
        request.MandateType = MandateTypeEnum.Tt1;
        // The mandate goes as its toString text, one request in the list, so exactly one response
        // is expected.
        request.Requests = Arrays.asList(mandate.toString());

        MandateResponse response = run(new ProcessMandateTask(), user, request, context);
        assertTrue(response.Message, response.IsSuccessful);
        assertEquals(1, response.Responses.size());
        // Each response is a text that AdditionalDataParser splits into named fields.
        AdditionalDataParser result = new AdditionalDataParser(response.Responses.get(0));
        assertEquals("00", result.getData().get("RspCode"));
        assertEquals("Accepted", result.getData().get("Status"));
        assertEquals("CR000123", result.getData().get("ResultObject"));
        assertEquals("MSG0001", result.getData().get("MessageTransactionIdentifier"));
        assertNotNull(result.getData().get("AuthMac"));

        // Same request with only the type changed: Tt2 comes back pending with 01, where Tt1 was
        // accepted with 00.
        request.MandateType = MandateTypeEnum.Tt2;
        AdditionalDataParser pending = new AdditionalDataParser(
                run(new ProcessMandateTask(), user, request, context).Responses.get(0));
        assertEquals("01", pending.getData().get("RspCode"));
        assertEquals("Pending", pending.getData().get("Status"));
    }
}
