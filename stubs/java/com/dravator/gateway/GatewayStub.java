/*
 * Stand-in for the payment gateway that MobilePosService calls (SOAP 1.1 over HTTP, .NET style,
 * namespace http://tempuri.org/, SOAPAction http://tempuri.org/IMobilePosGatewayService/{Op}).
 * A plain HTTP server on 127.0.0.1 and a free (or given) port answering GetLoggedInUser,
 * KsTransaction, KsSendReceipt, GetServices, KsGetPrepaidMerchandise, KsSaveSignature,
 * KsSendFeedback and KsProcessMandate. Every reply is computed from the request and the small data
 * below (users, merchants, services, terminals, prepaid products):
 *  - the body's userName/password and the AuthHeader must name a known user with that password;
 *  - a transaction is refused with 58 on a terminal that is not the user's, declined with 13 for an
 *    amount of 0 or less and with 51 above 500000 cents, otherwise approved with 00; a void or
 *    timeout reversal needs previousTransactionSet (else 12) and must name a transaction this
 *    gateway approved, by its terminal (prevTermTerminalId, else the request's), sequence number and
 *    the retrieval reference number where one is sent, else it is refused with 52 (which the client's
 *    reversal queue takes as nothing to reverse). Each transaction gets the next
 *    12-digit retrieval reference number (a void or timeout reversal keeps the one it is sent) and
 *    is echoed back with the outcome, dates in the 26-character form the client parses; an
 *    approved chip transaction gets an ARPC, an approved purchase with a prepaid product attached
 *    (preProductId) a voucher for it; a DCC request in addiData gets its AdditionalData answer (a rate
 *    for cards of the foreign BINs below, local currency otherwise); a pre-auth (amount 0 with
 *    mandate requests in addiData) is approved when its mandates are, and answered with their results;
 *  - a receipt and a signature must name a reference this gateway issued (and a signature match its
 *    mime type); a mandate needs a ContractReferenceNumber and a 6 to 16 digit DebtorAccountNumber,
 *    Tt2 mandates stay Pending, the others are Accepted with a MAC;
 *  - a reader's chip transaction comes without its application: the reply names the one (4F) in its
 *    encrypted card data (sredData under sredKsn), which the gateway decrypts with the card-reader
 *    stand-in's key scheme (CardReader.decryptUnder).
 * journal() lists each transaction answered; loseNextReply() makes the next one's reply get lost
 * after it is answered (the connection closes), as when the network fails after an approval.
 * Foreign BINs (DCC): 476173 (USD), 520000 (EUR).
 * Terminal serials: the client compares them from the 5th character on with the reader's serial,
 * so the card reader stand-in (track KSN FFFF9876543210, any 4 characters then 9876543210) matches
 * terminal T0000101 and the onboard terminal (serial 9000TS000102) matches T0000102.
 * Start on its own (the port from the argument or -Dgateway.port, else a free one; it prints its URL):
 *   mvn -B -q compile exec:java -Dexec.mainClass=com.dravator.gateway.GatewayStub [-Dgateway.port=8080]
 */
package com.dravator.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import com.bbpos.standin.CardReader;
import com.bbpos.standin.TestCard;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GatewayStub {

    public static final String PATH = "/MobileGatewayService/MobilePosGatewayService.svc";
    private static final String NS = "http://tempuri.org/";
    private static final String ACTION_PREFIX = "http://tempuri.org/IMobilePosGatewayService/";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final long APPROVAL_LIMIT_CENTS = 500000;

    // ---- the gateway's own data ----

    private static final class ServiceDef {
        final int id;
        final String name;
        final String description;
        final boolean active;

        ServiceDef(int id, String name, String description, boolean active) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.active = active;
        }
    }

    private static final class MerchantDef {
        final int id;
        final String name, cardAcceptor, idNumber, supervisorPin;
        final double monthlyLimit, thirtyDayLimit;
        final String accountHolder, accountNumber, bank, branchCode;
        /** Service id to status (Pending, Active, Cancelled). */
        final Map<Integer, String> services = new LinkedHashMap<>();

        MerchantDef(int id, String name, String cardAcceptor, String idNumber, String supervisorPin,
                    double monthlyLimit, double thirtyDayLimit, String accountHolder,
                    String accountNumber, String bank, String branchCode) {
            this.id = id;
            this.name = name;
            this.cardAcceptor = cardAcceptor;
            this.idNumber = idNumber;
            this.supervisorPin = supervisorPin;
            this.monthlyLimit = monthlyLimit;
            this.thirtyDayLimit = thirtyDayLimit;
            this.accountHolder = accountHolder;
            this.accountNumber = accountNumber;
            this.bank = bank;
            this.branchCode = branchCode;
        }
    }

    private static final class TerminalDef {
        final String terminalId, serialNumber;
        final MerchantDef merchant;
        final int batchNumber;

        TerminalDef(String terminalId, String serialNumber, MerchantDef merchant, int batchNumber) {
            this.terminalId = terminalId;
            this.serialNumber = serialNumber;
            this.merchant = merchant;
            this.batchNumber = batchNumber;
        }
    }

    private static final class UserDef {
        final String userName, password, firstName, lastName, email, msisdn;
        final List<TerminalDef> terminals = new ArrayList<>();

        UserDef(String userName, String password, String firstName, String lastName, String email,
                String msisdn) {
            this.userName = userName;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.msisdn = msisdn;
        }

        List<MerchantDef> merchants() {
            List<MerchantDef> merchants = new ArrayList<>();
            for (TerminalDef terminal : terminals) {
                if (!merchants.contains(terminal.merchant)) {
                    merchants.add(terminal.merchant);
                }
            }
            return merchants;
        }

        TerminalDef terminal(String terminalId) {
            for (TerminalDef terminal : terminals) {
                if (terminal.terminalId.equals(terminalId)) {
                    return terminal;
                }
            }
            return null;
        }
    }

    private static final class Product {
        final String providerName, providerId, networkId, productId, productType, productValue,
                description, contactNumber;

        Product(String providerName, String providerId, String networkId, String productId,
                String productType, String productValue, String description, String contactNumber) {
            this.providerName = providerName;
            this.providerId = providerId;
            this.networkId = networkId;
            this.productId = productId;
            this.productType = productType;
            this.productValue = productValue;
            this.description = description;
            this.contactNumber = contactNumber;
        }
    }

    /** A transaction this gateway answered, by its retrieval reference number. */
    private static final class Issued {
        final String terminalId, responseCode;
        final long amount, sequenceNumber;

        Issued(String terminalId, long sequenceNumber, long amount, String responseCode) {
            this.terminalId = terminalId;
            this.sequenceNumber = sequenceNumber;
            this.amount = amount;
            this.responseCode = responseCode;
        }
    }

    /** A card range whose cardholders are offered their own currency (DCC). */
    private static final class ForeignBin {
        final String numericCode, alphaCode, symbol, name;
        /** Rand to card currency, times 10^6. */
        final long rateMicros;

        ForeignBin(String numericCode, String alphaCode, String symbol, String name, long rateMicros) {
            this.numericCode = numericCode;
            this.alphaCode = alphaCode;
            this.symbol = symbol;
            this.name = name;
            this.rateMicros = rateMicros;
        }
    }

    private final Map<String, ForeignBin> foreignBins = new LinkedHashMap<>();
    private final List<ServiceDef> services = new ArrayList<>();
    private final Map<String, UserDef> users = new LinkedHashMap<>();
    private final List<Product> products = new ArrayList<>();
    private final Map<String, Issued> issued = new ConcurrentHashMap<>();
    private final List<String> journal = new CopyOnWriteArrayList<>();
    private final AtomicBoolean loseReply = new AtomicBoolean();
    private final AtomicLong lastReference = new AtomicLong();
    private final AtomicLong lastTrace = new AtomicLong();
    private final AtomicLong lastVoucher = new AtomicLong();
    private final HttpServer server;
    private final ExecutorService executor;

    public GatewayStub(int port) throws IOException {
        services.add(new ServiceDef(1, "Card Acceptance", "Card payments", true));
        services.add(new ServiceDef(2, "Refunds", "Refunds of card payments", true));
        services.add(new ServiceDef(3, "Voids", "Voids of card payments", true));
        services.add(new ServiceDef(4, "Collection Mandate", "Debit order mandates", true));
        services.add(new ServiceDef(5, "Authenticate Collections", "Authenticated debit orders", true));
        services.add(new ServiceDef(6, "VAS", "Prepaid airtime and electricity", true));
        services.add(new ServiceDef(7, "DCC", "Dynamic currency conversion", true));

        MerchantDef cafe = new MerchantDef(1001, "Corner Cafe", "CA0000001001", "2001/000001/07", "4321",
                50000.00, 40000.00, "Corner Cafe (Pty) Ltd", "62000001001", "First Bank", "250655");
        for (int service = 1; service <= 6; service++) {
            cafe.services.put(service, "Active");
        }
        cafe.services.put(7, "Active");
        MerchantDef kiosk = new MerchantDef(1002, "Station Kiosk", "CA0000001002", "2005/000002/07", "8765",
                20000.00, 15000.00, "Station Kiosk CC", "62000001002", "First Bank", "250655");
        kiosk.services.put(1, "Active");
        kiosk.services.put(2, "Cancelled");

        UserDef demo = new UserDef("demo.merchant", "Demo#2024", "Dana", "Merchant", "dana@cafe.example",
                "27820000001");
        demo.terminals.add(new TerminalDef("T0000101", "31209876543210", cafe, 12));
        demo.terminals.add(new TerminalDef("T0000102", "9000TS000102", cafe, 4));
        users.put(demo.userName, demo);
        UserDef clerk = new UserDef("kiosk.clerk", "Kiosk#2024", "Kim", "Clerk", "kim@kiosk.example",
                "27820000002");
        clerk.terminals.add(new TerminalDef("T0000201", "3120WP000201", kiosk, 1));
        users.put(clerk.userName, clerk);

        products.add(new Product("CellA", "11", "1", "CA-AIR-10", "Airtime", "1000", "CellA airtime R10", "0800000111"));
        products.add(new Product("CellA", "11", "1", "CA-AIR-50", "Airtime", "5000", "CellA airtime R50", "0800000111"));
        products.add(new Product("CellB", "12", "2", "CB-DATA-1G", "Data", "9900", "CellB data 1 GB", "0800000222"));
        products.add(new Product("City Power", "21", "9", "CP-ELEC-100", "Electricity", "10000", "Prepaid electricity R100", "0800000333"));

        foreignBins.put("476173", new ForeignBin("840", "USD", "$", "US DOLLAR", 54321));
        foreignBins.put("520000", new ForeignBin("978", "EUR", "E", "EURO", 49876));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "gateway-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a gateway on 127.0.0.1 and a free port. */
    public static GatewayStub start() throws IOException {
        GatewayStub gateway = new GatewayStub(0);
        gateway.server.start();
        return gateway;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Each transaction answered: "terminal sequence type amount: code", a void or reversal with " of " the sequence it names. */
    public List<String> journal() {
        return journal;
    }

    /** The next transaction is answered and kept, but the connection closes before its reply goes out. */
    public void loseNextReply() {
        loseReply.set(true);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        GatewayStub gateway = new GatewayStub(args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("gateway.port", 0));
        gateway.server.start();
        System.out.println("Gateway stand-in listening at " + gateway.getUrl());
    }

    // ---- HTTP and SOAP ----

    /** One parsed SOAP request: the operation, the AuthHeader and the body's fields (null when nil). */
    private static final class Request {
        String operation;
        String headerUser;
        String headerPass;
        final Map<String, String> fields = new LinkedHashMap<>();

        String get(String name) {
            return fields.get(name);
        }

        long getLong(String name) {
            String value = fields.get(name);
            return value == null || value.isEmpty() ? 0 : Long.parseLong(value.trim());
        }

        boolean getBoolean(String name) {
            return Boolean.parseBoolean(fields.get(name));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Request request;
            try {
                request = parse(body);
            } catch (XmlPullParserException | RuntimeException e) {
                reply(exchange, 500, fault("s:Client", "Malformed request: " + e.getMessage()));
                return;
            }
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (action != null) {
                action = action.replace("\"", "");
            }
            if (!(ACTION_PREFIX + request.operation).equals(action)) {
                reply(exchange, 500, fault("a:ActionNotSupported",
                        "The SOAP action '" + action + "' does not match the body '" + request.operation + "'."));
                return;
            }
            Xml result = new Xml();
            switch (request.operation) {
                case "GetLoggedInUser": getLoggedInUser(request, result); break;
                case "KsTransaction": transaction(request, result); break;
                case "KsSendReceipt": sendReceipt(request, result); break;
                case "GetServices": getServices(request, result); break;
                case "KsGetPrepaidMerchandise": getPrepaidMerchandise(request, result); break;
                case "KsSaveSignature": saveSignature(request, result); break;
                case "KsSendFeedback": sendFeedback(request, result); break;
                case "KsProcessMandate": processMandate(request, result); break;
                default:
                    reply(exchange, 500, fault("a:ActionNotSupported", "Unknown operation " + request.operation));
                    return;
            }
            if ("KsTransaction".equals(request.operation) && loseReply.getAndSet(false)) {
                exchange.close();
                return;
            }
            String op = request.operation;
            reply(exchange, 200, "<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body><" + op + "Response xmlns=\"" + NS
                    + "\"><" + op + "Result xmlns:i=\"" + XSI + "\">" + result + "</" + op + "Result></"
                    + op + "Response></s:Body></s:Envelope>");
        } catch (RuntimeException e) {
            reply(exchange, 500, fault("s:Server", String.valueOf(e)));
        }
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String fault(String code, String message) {
        return "<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body><s:Fault><faultcode>" + Xml.escape(code)
                + "</faultcode><faultstring>" + Xml.escape(message)
                + "</faultstring></s:Fault></s:Body></s:Envelope>";
    }

    private static Request parse(byte[] body) throws IOException, XmlPullParserException {
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(body), null);
        Request request = new Request();
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Header".equals(parser.getName())) {
                while (parser.next() != XmlPullParser.END_DOCUMENT
                        && !(parser.getEventType() == XmlPullParser.END_TAG && "Header".equals(parser.getName()))) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if ("user".equals(parser.getName())) {
                            request.headerUser = parser.nextText();
                        } else if ("pass".equals(parser.getName())) {
                            request.headerPass = parser.nextText();
                        }
                    }
                }
            } else if ("Body".equals(parser.getName())) {
                parser.nextTag();
                request.operation = parser.getName();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String nil = parser.getAttributeValue(XSI, "nil");
                    if (nil == null) {
                        nil = parser.getAttributeValue(XSI, "null");
                    }
                    String text = parser.nextText();
                    request.fields.put(name, "true".equals(nil) ? null : text);
                }
                parser.nextTag();
            } else {
                throw new XmlPullParserException("Unexpected element " + parser.getName());
            }
        }
        if (request.operation == null) {
            throw new XmlPullParserException("No body");
        }
        return request;
    }

    /** A small XML writer for the result's content; null values are written as i:nil. */
    private static final class Xml {
        private final StringBuilder text = new StringBuilder();

        static String escape(String value) {
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        Xml open(String name) {
            text.append('<').append(name).append('>');
            return this;
        }

        Xml close(String name) {
            text.append("</").append(name).append('>');
            return this;
        }

        Xml leaf(String name, Object value) {
            if (value == null) {
                text.append('<').append(name).append(" i:nil=\"true\"/>");
            } else {
                text.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
            }
            return this;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    /** The user the request names, or null when the user, password or AuthHeader do not match. */
    private UserDef authenticate(Request request) {
        UserDef user = users.get(request.get("userName"));
        if (user == null || !user.password.equals(request.get("password"))
                || !user.userName.equals(request.headerUser) || !user.password.equals(request.headerPass)) {
            return null;
        }
        return user;
    }

    private static void outcome(Xml result, boolean successful, String message) {
        result.leaf("IsSuccessful", successful).leaf("Message", message);
    }

    private String nextReference() {
        return String.format(Locale.ENGLISH, "%012d", lastReference.incrementAndGet());
    }

    /** The client's 27-character date (a seven-digit fraction of a second) in its 26-character form. */
    private static String replyDate(String requestDate) {
        if (requestDate != null && requestDate.length() >= 26) {
            return requestDate.substring(0, 26);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'", Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }

    // ---- operations ----

    private void writeService(Xml xml, ServiceDef service) {
        xml.open("Service").leaf("Description", service.description).leaf("Id", service.id)
                .leaf("IsActive", service.active).leaf("Name", service.name).close("Service");
    }

    private void writeMerchant(Xml xml, MerchantDef merchant) {
        xml.open("BankAccount").leaf("AccountHolder", merchant.accountHolder).leaf("AccountNumber", merchant.accountNumber)
                .leaf("Bank", merchant.bank).leaf("BranchCode", merchant.branchCode).close("BankAccount");
        xml.leaf("CardAcceptor", merchant.cardAcceptor).leaf("Id", merchant.id).leaf("IdNumber", merchant.idNumber)
                .leaf("IsActive", true)
                .leaf("MonthlyLimitAmount", String.format(Locale.ENGLISH, "%.2f", merchant.monthlyLimit))
                .leaf("MonthlyLimitNotificationThreshold", String.format(Locale.ENGLISH, "%.2f", merchant.monthlyLimit * 0.8))
                .leaf("Name", merchant.name).leaf("SupervisorPin", merchant.supervisorPin)
                .leaf("ThirtyDayLimitAmount", String.format(Locale.ENGLISH, "%.2f", merchant.thirtyDayLimit))
                .leaf("ThirtyDayLimitNotificationThreshold", String.format(Locale.ENGLISH, "%.2f", merchant.thirtyDayLimit * 0.8));
        xml.open("MerchantServices");
        for (Map.Entry<Integer, String> entry : merchant.services.entrySet()) {
            xml.open("MerchantService").leaf("ServiceStatus", entry.getValue());
            writeService(xml, services.get(entry.getKey() - 1));
            xml.close("MerchantService");
        }
        xml.close("MerchantServices");
    }

    private void getLoggedInUser(Request request, Xml result) {
        UserDef user = authenticate(request);
        if (user == null) {
            outcome(result, false, "Invalid user name or password.");
            return;
        }
        outcome(result, true, "Welcome " + user.firstName + ".");
        result.open("SignedInUser").leaf("ChangePasswordRequired", false).leaf("Email", user.email)
                .leaf("FirstName", user.firstName).leaf("LastName", user.lastName).leaf("Msisdn", user.msisdn)
                .leaf("Username", user.userName);
        result.open("Terminals");
        for (TerminalDef terminal : user.terminals) {
            result.open("Terminal").leaf("BatchNumber", terminal.batchNumber)
                    .leaf("CardAcceptorId", terminal.merchant.cardAcceptor).leaf("IsKeyExchangeAllowed", true)
                    .leaf("IsKeyExchangeRequired", false).open("Merchant");
            writeMerchant(result, terminal.merchant);
            result.close("Merchant").leaf("SequenceNumber", 0).leaf("SerialNumber", terminal.serialNumber)
                    .leaf("TerminalId", terminal.terminalId).close("Terminal");
        }
        result.close("Terminals").open("Merchants");
        for (MerchantDef merchant : user.merchants()) {
            result.open("Merchant");
            writeMerchant(result, merchant);
            result.close("Merchant");
        }
        result.close("Merchants").close("SignedInUser");
    }

    /**
     * Codes 00, 12, 13, 51 and 58 keep their ISO 8583 meanings. That standard gives 52 to a
     * missing cheque account, but here 52 means that a void or reversal named no transaction this
     * stub approved.
     */
    private static String responseMessage(String code) {
        switch (code) {
            case "00": return "Approved";
            case "12": return "Invalid transaction";
            case "13": return "Invalid amount";
            case "51": return "Insufficient funds";
            case "52": return "No such approved transaction";
            case "58": return "Transaction not permitted to terminal";
            default: return "Declined";
        }
    }

    private void transaction(Request request, Xml result) {
        UserDef user = authenticate(request);
        if (user == null) {
            outcome(result, false, "User not authenticated.");
            return;
        }
        String type = request.get("transactionType");
        long amount = request.getLong("amount");
        TerminalDef terminal = user.terminal(request.get("termTerminalId"));
        boolean reversal = "VoidTransaction".equals(type) || "TimeoutReversal".equals(type);
        Map<String, String> dcc = null;
        List<Map<String, String>> preAuths = new ArrayList<>();
        if (request.get("addiData") != null) {
            try {
                for (Map<String, String> entry : readRequests(request.get("addiData"))) {
                    if (entry.containsKey("SERVICE") && entry.containsKey("RequestStage")) {
                        dcc = entry;
                    } else if (entry.containsKey("ContractReferenceNumber")) {
                        preAuths.add(entry);
                    }
                }
            } catch (RuntimeException e) {
                dcc = null;
                preAuths.clear();
            }
        }
        // A card-authenticated pre-auth (T3) carries no amount: it stands or falls with its mandates.
        List<String> preAuthResults = new ArrayList<>();
        boolean preAuthAccepted = true;
        for (Map<String, String> preAuth : preAuths) {
            String answer = mandateResult("Tt3", preAuth);
            preAuthAccepted &= !answer.contains(pair("Status", "Rejected"));
            preAuthResults.add(answer);
        }
        String code;
        if (terminal == null) {
            code = "58";
        } else if (reversal) {
            code = !request.getBoolean("previousTransactionSet") ? "12" : approvedOriginal(request) ? "00" : "52";
        } else if (!preAuths.isEmpty() && amount == 0) {
            code = preAuthAccepted ? "00" : "12";
        } else if (amount <= 0) {
            code = "13";
        } else if (amount > APPROVAL_LIMIT_CENTS) {
            code = "51";
        } else {
            code = "00";
        }
        boolean approved = "00".equals(code);
        // A void or timeout reversal keeps the reference of the transaction it cancels.
        String reference = reversal && request.get("retrievalReferenceNumber") != null
                ? request.get("retrievalReferenceNumber") : nextReference();
        issued.putIfAbsent(reference, new Issued(request.get("termTerminalId"), request.getLong("sequenceNumber"), amount, code));
        journal.add(request.get("termTerminalId") + " " + request.getLong("sequenceNumber") + " " + type + " " + amount
                + (reversal ? " of " + request.getLong("prevSequenceNumber") : "") + ": " + code);

        outcome(result, true, "Transaction processed.");
        result.open("Transaction");
        result.leaf("Account", request.get("accountType")).leaf("Amount", amount);
        for (String field : new String[] { "ApplicationCryptogram", "ApplicationIdentifier",
                "ApplicationInterchangeProfile", "ApplicationTransactionCounter", "ApplicationUsageControl" }) {
            String value = request.get(lowerFirst(field));
            // A reader sends its card data encrypted: the gateway reads the chip application from it.
            if (value == null && field.equals("ApplicationIdentifier")
                    && "IntegratedCircuitCard".equals(request.get("cardDataInputMode"))) {
                value = cardDataAid(request.get("sredData"), request.get("sredKsn"));
            }
            result.leaf(field, value);
        }
        result.leaf("Authorised", approved).leaf("BudgetPeriod", request.get("budgetPeriod"))
                .leaf("CVV", request.get("cvv")).leaf("CardDataInputMode", request.get("cardDataInputMode"))
                .leaf("CardSequenceNumber", request.get("cardSequenceNumber"))
                .leaf("CardholderVerificationMethodResults", request.get("cardholderVerificationMethodResults"))
                .leaf("CryptogramInformationData", request.get("cryptogramInformationData"))
                .leaf("Currency", request.get("currencyType"))
                .leaf("DataAuthenticationCode", request.get("dataAuthenticationCode"))
                .leaf("DateTime", replyDate(request.get("dateTime"))).leaf("Description", request.get("description"))
                .leaf("DeviceType", request.get("deviceType")).leaf("ExpiryDate", request.get("expiryDate"))
                .leaf("IssuerActionCodeOnline", request.get("issuerActionCodeOnline"))
                .leaf("IssuerApplicationData", request.get("issuerApplicationData"));
        String arpc = approved && "IntegratedCircuitCard".equals(request.get("cardDataInputMode"))
                ? arpc(request.get("applicationCryptogram"), code) : request.get("issuerAuthenticationData");
        result.leaf("IssuerAuthenticationData", arpc)
                .leaf("IssuerScriptTemplate1", request.get("issuerScriptTemplate1"))
                .leaf("IssuerScriptTemplate2", request.get("issuerScriptTemplate2"))
                .leaf("MaskedPan", request.get("maskedPan"))
                .leaf("MobileApplicationVersionNo", request.get("mobileApplicationVersionNo"));
        if (request.get("pinData") != null) {
            result.open("PinData").leaf("Data", request.get("pinData")).leaf("Ksn", request.get("pinKsn")).close("PinData");
        }
        Product product = null;
        if (request.get("preProductId") != null) {
            result.open("PrepaidMerchandise").leaf("Description", request.get("preDescription"))
                    .leaf("NetworkId", request.get("preNetworkId")).leaf("ProductId", request.get("preProductId"))
                    .leaf("ProductType", request.get("preProductType")).leaf("ProductValue", request.get("preProductValue"))
                    .leaf("ProviderId", request.get("preProviderId")).leaf("ProviderName", request.get("preProviderName"))
                    .close("PrepaidMerchandise");
            for (Product candidate : products) {
                if (candidate.productId.equals(request.get("preProductId"))) {
                    product = candidate;
                }
            }
        }
        if (request.getBoolean("previousTransactionSet")) {
            result.open("PreviousTransaction").leaf("DateTime", replyDate(request.get("prevDateTime")))
                    .leaf("SequenceNumber", request.getLong("prevSequenceNumber"));
            if (request.fields.containsKey("prevTermTerminalId")) {
                result.open("Terminal").leaf("BatchNumber", request.getLong("prevTermBatchNumber"))
                        .leaf("CardAcceptorId", request.get("prevTermCardAcceptorId"))
                        .leaf("IsKeyExchangeAllowed", request.getBoolean("prevTermIsKeyExchangeAllowed"))
                        .leaf("IsKeyExchangeRequired", request.getBoolean("prevTermIsKeyExchangeRequired"))
                        .leaf("SequenceNumber", request.getLong("prevTermSequenceNumber"))
                        .leaf("SerialNumber", request.get("prevTermSerialNumber"))
                        .leaf("TerminalId", request.get("prevTermTerminalId")).close("Terminal");
            }
            result.leaf("TransactionType", request.get("prevTransactionType")).close("PreviousTransaction");
        }
        result.leaf("ResponseCode", code).leaf("ResponseMessage", responseMessage(code))
                .leaf("RetrievalReferenceNumber", reference).leaf("SequenceNumber", request.getLong("sequenceNumber"));
        if (request.get("sredData") != null) {
            result.open("SredData").leaf("Data", request.get("sredData")).leaf("Ksn", request.get("sredKsn")).close("SredData");
        }
        if (request.get("termTerminalId") != null) {
            result.open("Terminal").leaf("BatchNumber", request.getLong("termBatchNumber"))
                    .leaf("CardAcceptorId", request.get("termCardAcceptorId"))
                    .leaf("IsKeyExchangeAllowed", request.getBoolean("termIsKeyExchangeAllowed"))
                    .leaf("IsKeyExchangeRequired", request.getBoolean("termIsKeyExchangeRequired"));
            if (terminal != null) {
                result.open("Merchant");
                writeMerchant(result, terminal.merchant);
                result.close("Merchant");
            }
            result.leaf("SequenceNumber", request.getLong("termSequenceNumber"))
                    .leaf("SerialNumber", request.get("termSerialNumber"))
                    .leaf("TerminalId", request.get("termTerminalId")).close("Terminal");
        }
        for (String field : new String[] { "TerminalAppVersionNo", "TerminalApplicationVersionNumber",
                "TerminalCapabilities", "TerminalCountryCode", "TerminalEmvOsVersionNo", "TerminalReference",
                "TerminalVerificationResult" }) {
            result.leaf(field, request.get(lowerFirst(field)));
        }
        result.leaf("TipAmount", request.getLong("tipAmount"))
                .leaf("TransactionStatusInformation", request.get("transactionStatusInformation"))
                .leaf("TransactionType", type).leaf("UnpredictableNumber", request.get("unpredictableNumber"));
        if (approved && product != null) {
            long serial = lastVoucher.incrementAndGet();
            Calendar expiry = Calendar.getInstance();
            expiry.add(Calendar.YEAR, 1);
            String pin = digits(reference + product.productId + serial, 16);
            result.open("Voucher")
                    .leaf("ExpiryDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'", Locale.ENGLISH).format(expiry.getTime()))
                    .leaf("IssuerContactNumber", product.contactNumber)
                    .leaf("Message", product.description + ": load with PIN " + pin)
                    .leaf("Pin", pin).leaf("SerialNumber", String.format(Locale.ENGLISH, "V%09d", serial))
                    .close("Voucher");
        }
        result.close("Transaction");

        if (dcc != null) {
            result.open("AdditionalData").leaf("string", dccReply(dcc, request.get("maskedPan"), amount, reference))
                    .close("AdditionalData");
        } else if (!preAuthResults.isEmpty()) {
            result.open("AdditionalData");
            for (String answer : preAuthResults) {
                result.leaf("string", answer);
            }
            result.close("AdditionalData");
        }
    }

    private static String field(String value, char pad, int width) {
        StringBuilder text = new StringBuilder();
        for (int i = value.length(); i < width; i++) {
            text.append(pad);
        }
        return text.append(value).toString();
    }

    /**
     * The DCC answer: stage 1 offers the card's own currency when its BIN is a foreign one (issuer
     * designator 01, rate with a 3.50% mark-up, converted amount), else designator 00; stage 2
     * confirms the record it is sent. The 223-character Base24 S3 record uses the client's layout.
     */
    private String dccReply(Map<String, String> dcc, String maskedPan, long amount, String reference) {
        String stage = dcc.get("RequestStage");
        String record = dcc.get("Base24:S3");
        if (record != null && record.length() == 227 && record.startsWith("3223")) {
            record = record.substring(4);
        }
        long saved = amount;
        if (record != null && record.length() == 223) {
            saved = Long.parseLong(record.substring(128, 146).trim());
        }
        ForeignBin bin = maskedPan == null || maskedPan.length() < 6 ? null : foreignBins.get(maskedPan.substring(0, 6));
        boolean confirmation = !"1".equals(stage) && record != null && record.length() == 223;
        if (!confirmation && "1".equals(stage) && bin != null) {
            long effective = bin.rateMicros * 10350 / 10000;
            record = "01" + bin.numericCode + bin.alphaCode + bin.symbol + field(bin.name, ' ', 16)
                    + "0" + field(String.valueOf(bin.rateMicros), '0', 6) + "0"
                    + "0" + field(String.valueOf(effective), '0', 6) + "0"
                    + field("GATEWAY STAND-IN RATES", ' ', 31) + "B"
                    + new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(Calendar.getInstance().getTime())
                    + "710" + "+" + "0350" + "2" + field(String.valueOf((saved * effective + 500000) / 1000000), '0', 18)
                    + field("0", '0', 19) + "2" + field(String.valueOf(saved), '0', 18) + field("0", '0', 19)
                    + field("0", '0', 19) + field("0", '0', 19) + "0" + "0" + field("0", '0', 18);
        } else if (!confirmation) {
            record = "00" + "   " + "   " + " " + field("", ' ', 16) + "00000000" + "00000000" + field("", ' ', 31)
                    + " " + field("", ' ', 8) + "710" + "0" + "0000" + "0" + field("0", '0', 18) + field("0", '0', 19)
                    + "2" + field(String.valueOf(saved), '0', 18) + field("0", '0', 19) + field("0", '0', 19)
                    + field("0", '0', 19) + "0" + "0" + field("0", '0', 18);
        }
        return pair("Postilion:MetaData", "TenderDetailGUID=" + dcc.get("TenderDetailGUID") + ";RRN=" + reference)
                + pair("Base24Data", String.valueOf(dcc.get("SERVICE"))) + pair("Base24:S3", record)
                + pair("RequestStage", stage);
    }

    private static String lowerFirst(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Whether this gateway approved the transaction a void or timeout reversal names: on its terminal
     * (prevTermTerminalId, else the request's), with its sequence number and, where the request sends
     * one, its retrieval reference number.
     */
    private boolean approvedOriginal(Request request) {
        String terminalId = request.get("prevTermTerminalId") != null ? request.get("prevTermTerminalId") : request.get("termTerminalId");
        String reference = request.get("retrievalReferenceNumber");
        for (Map.Entry<String, Issued> entry : issued.entrySet()) {
            Issued original = entry.getValue();
            if ("00".equals(original.responseCode) && terminalId != null && terminalId.equals(original.terminalId)
                    && original.sequenceNumber == request.getLong("prevSequenceNumber")
                    && (reference == null || reference.isEmpty() || reference.equals(entry.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chip application (tag 4F) in a reader's encrypted card data, Base64 as the reply carries it,
     * or null. The data's key derives from its KSN as the card-reader stand-in's keys do; the data is
     * TLV, zero-padded.
     */
    private static String cardDataAid(String sredData, String sredKsn) {
        if (sredData == null || sredKsn == null) {
            return null;
        }
        try {
            byte[] data = CardReader.decryptUnder(TestCard.toHex(Base64.getMimeDecoder().decode(sredKsn)),
                    Base64.getMimeDecoder().decode(sredData));
            for (int at = 0; at < data.length && data[at] != 0; ) {
                // BER-TLV, as EMV card data uses it, allows tags of more than two bytes and
                // long-form lengths (0x81 or 0x82 followed by the length bytes). This walk stops
                // each tag after at most two bytes and always reads a single length byte, so a
                // 0x81 or 0x82 prefix is taken as the length itself.
                int start = at + ((data[at] & 0x1F) == 0x1F ? 2 : 1) + 1;
                int length = data[start - 1] & 0xFF;
                if (data[at] == 0x4F) {
                    return Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, start, start + length));
                }
                at = start + length;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Authorisation response cryptogram data as the card expects it (ARPC method 1 layout): the
     * application cryptogram XOR the response code, then the 2-byte response code.
     */
    private static String arpc(String applicationCryptogram, String code) {
        if (applicationCryptogram == null) {
            return null;
        }
        byte[] cryptogram = Base64.getMimeDecoder().decode(applicationCryptogram);
        byte[] arc = code.getBytes(StandardCharsets.US_ASCII);
        // Under EMV ARPC method 1, the first 8 bytes are the application cryptogram XOR the 2-byte
        // response code padded with zeros, then enciphered under the card's issuer key. This stub
        // does the XOR but enciphers nothing, so those 8 bytes depend on no key, while the
        // response code still follows in bytes 8 and 9.
        byte[] data = Arrays.copyOf(cryptogram, 10);
        data[0] ^= arc[0];
        data[1] ^= arc[1];
        data[8] = arc[0];
        data[9] = arc[1];
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digits(String seed, int count) {
        byte[] hash = sha256(seed);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; digits.length() < count; i++) {
            digits.append((hash[i % hash.length] & 0xff) % 10);
        }
        return digits.toString();
    }

    private void sendReceipt(Request request, Xml result) {
        if (authenticate(request) == null) {
            outcome(result, false, "User not authenticated.");
            return;
        }
        String reference = request.get("retrievalReferenceNumber");
        String channel = request.get("receiptChannel");
        String destination = request.get("receiptDestination");
        if (reference == null || !issued.containsKey(reference)) {
            outcome(result, false, "Unknown transaction " + reference + ".");
        } else if ("None".equals(channel)) {
            outcome(result, true, "No receipt requested.");
        } else if ("Email".equals(channel) && destination != null && destination.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            outcome(result, true, "Receipt for " + reference + " sent to " + destination + " by email.");
        } else if ("Sms".equals(channel) && destination != null && destination.matches("\\+?[0-9]{10,15}")) {
            outcome(result, true, "Receipt for " + reference + " sent to " + destination + " by SMS.");
        } else {
            outcome(result, false, "Invalid receipt destination '" + destination + "' for channel " + channel + ".");
        }
    }

    private void getServices(Request request, Xml result) {
        if (authenticate(request) == null) {
            return;
        }
        for (ServiceDef service : services) {
            writeService(result, service);
        }
    }

    private void getPrepaidMerchandise(Request request, Xml result) {
        UserDef user = authenticate(request);
        if (user == null) {
            outcome(result, false, "User not authenticated.");
            return;
        }
        String stan = request.get("initialSystemsTraceAuditNumber");
        if (user.terminal(request.get("termTerminalId")) == null) {
            outcome(result, false, "Terminal " + request.get("termTerminalId") + " is not linked to this user.");
            return;
        }
        if (stan == null || !stan.matches("[0-9]{6}")) {
            outcome(result, false, "Invalid systems trace audit number '" + stan + "'.");
            return;
        }
        outcome(result, true, products.size() + " products available.");
        result.leaf("LastSystemsTraceAuditNumber",
                String.format(Locale.ENGLISH, "%06d", (Long.parseLong(stan) + products.size()) % 1000000));
        result.open("PrepaidMerchandise");
        for (Product product : products) {
            result.open("PrepaidMerchandise").leaf("Description", product.description)
                    .leaf("NetworkId", product.networkId).leaf("ProductId", product.productId)
                    .leaf("ProductType", product.productType).leaf("ProductValue", product.productValue)
                    .leaf("ProviderId", product.providerId).leaf("ProviderName", product.providerName)
                    .close("PrepaidMerchandise");
        }
        result.close("PrepaidMerchandise");
    }

    private static boolean matchesMimeType(byte[] image, String mimeType) {
        switch (String.valueOf(mimeType)) {
            case "Jpeg": return image.length > 2 && (image[0] & 0xff) == 0xFF && (image[1] & 0xff) == 0xD8;
            case "Png": return image.length > 4 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
            case "Gif": return image.length > 4 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F';
            case "SvgXml": return new String(image, StandardCharsets.UTF_8).trim().startsWith("<");
            default: return false;
        }
    }

    private void saveSignature(Request request, Xml result) {
        if (authenticate(request) == null) {
            outcome(result, false, "User not authenticated.");
            return;
        }
        String reference = request.get("retrievalReferenceNumber");
        byte[] image = request.get("signature") == null ? new byte[0]
                : Base64.getMimeDecoder().decode(request.get("signature"));
        if (reference == null || !issued.containsKey(reference)) {
            outcome(result, false, "Unknown transaction " + reference + ".");
        } else if (image.length == 0) {
            outcome(result, false, "No signature.");
        } else if (!matchesMimeType(image, request.get("signatureMimeType"))) {
            outcome(result, false, "The signature is not a " + request.get("signatureMimeType") + " image.");
        } else {
            outcome(result, true, "Signature of " + image.length + " bytes saved for " + reference + ".");
        }
    }

    private void sendFeedback(Request request, Xml result) {
        if (authenticate(request) == null) {
            outcome(result, false, "User not authenticated.");
            return;
        }
        String message = request.get("feedbackMessage");
        if (message == null || message.trim().isEmpty()) {
            outcome(result, false, "Feedback message is empty.");
            return;
        }
        int entries = 0;
        if (request.get("logs") != null && !request.get("logs").isEmpty()) {
            for (String entry : request.get("logs").split("@")) {
                if (entry.split("\\|", -1).length >= 7) {
                    entries++;
                }
            }
        }
        outcome(result, true, "Feedback received with " + entries + " log entries.");
    }

    // ---- mandates: value-pair strings, each key and value as <width of length><length><text> ----

    private static String pair(String key, String value) {
        String keyLength = String.valueOf(key.length());
        String valueLength = String.valueOf(value.length());
        return keyLength.length() + keyLength + key + valueLength.length() + valueLength + value;
    }

    /** Splits the '|'-joined value-pair strings into one map each. */
    private static List<Map<String, String>> readRequests(String requests) {
        List<Map<String, String>> result = new ArrayList<>();
        Map<String, String> current = new LinkedHashMap<>();
        int at = 0;
        while (at < requests.length()) {
            if (requests.charAt(at) == '|') {
                result.add(current);
                current = new LinkedHashMap<>();
                at++;
                continue;
            }
            String[] keyValue = new String[2];
            for (int part = 0; part < 2; part++) {
                int width = requests.charAt(at) - '0';
                int length = Integer.parseInt(requests.substring(at + 1, at + 1 + width));
                at += 1 + width;
                keyValue[part] = requests.substring(at, at + length);
                at += length;
            }
            current.put(keyValue[0], keyValue[1]);
        }
        result.add(current);
        return result;
    }

    /**
     * One mandate's answer as a value-pair string: Rejected without a contract reference or a 6 to 16
     * digit debtor account, Pending for Tt2 (the debtor still has to authenticate it), else
     * Accepted with a MAC over the mandate.
     */
    private String mandateResult(String type, Map<String, String> mandate) {
        String trace = String.format(Locale.ENGLISH, "TK%08d", lastTrace.incrementAndGet());
        String contract = mandate.get("ContractReferenceNumber");
        String debtorAccount = mandate.get("DebtorAccountNumber");
        String identifier = mandate.containsKey("MessageIdentification")
                ? mandate.get("MessageIdentification") : "MI" + trace.substring(2);
        String status, message, mac = "";
        if (contract == null || contract.isEmpty()) {
            status = "Rejected";
            message = "ContractReferenceNumber is required.";
        } else if (debtorAccount == null || !debtorAccount.matches("[0-9]{6,16}")) {
            status = "Rejected";
            message = "DebtorAccountNumber must be 6 to 16 digits.";
        } else if ("Tt2".equals(type)) {
            status = "Pending";
            message = "Mandate " + contract + " sent to the debtor for authentication.";
        } else {
            status = "Accepted";
            message = "Mandate " + contract + " authenticated.";
            byte[] hash = sha256(type + contract + debtorAccount + trace);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format(Locale.ENGLISH, "%02X", hash[i]));
            }
            mac = hex.toString();
        }
        return pair("Message", message) + pair("ResultObject", contract == null ? "" : contract)
                + pair("Status", status) + pair("TraceKey", trace)
                + pair("MessageTransactionIdentifier", identifier) + pair("AuthMac", mac)
                + pair("AuthResponseCocde", "Rejected".equals(status) ? "99" : "00");
    }

    private void processMandate(Request request, Xml result) {
        if (authenticate(request) == null) {
            outcome(result, false, "User not authenticated.");
            return;
        }
        String type = request.get("mandateType");
        if (!Arrays.asList("Tt1", "Tt2", "TAuth", "Tt3").contains(type)) {
            outcome(result, false, "Unknown mandate type " + type + ".");
            return;
        }
        if (request.get("requests") == null || request.get("requests").isEmpty()) {
            outcome(result, false, "No mandate requests.");
            return;
        }
        List<Map<String, String>> mandates;
        try {
            mandates = readRequests(request.get("requests"));
        } catch (RuntimeException e) {
            outcome(result, false, "Malformed mandate request.");
            return;
        }
        boolean allAccepted = true;
        List<String> responses = new ArrayList<>();
        for (Map<String, String> mandate : mandates) {
            String answer = mandateResult(type, mandate);
            allAccepted &= !answer.contains(pair("Status", "Rejected"));
            responses.add(answer);
        }
        outcome(result, allAccepted, allAccepted ? mandates.size() + " mandate(s) processed."
                : "One or more mandates were rejected.");
        result.open("Responses");
        for (String response : responses) {
            result.leaf("string", response);
        }
        result.close("Responses");
    }
}
