/*
 * Wraps a SOAP payment gateway for an Android point-of-sale app: request objects become ksoap2
 * calls, and the replies are parsed back into response objects. Every public network call takes
 * the same path. It checks that gateway credentials are held, builds a SoapObject of named
 * properties and wraps it in a .NET-style SOAP 1.1 envelope with an AuthHeader. It then optionally
 * routes through the proxy from ServiceConfiguration, calls the active URL and reads IsSuccessful,
 * Message and the call's own fields. The user name and password sit in static fields shared by all
 * instances, so GetLoggedInUserCall or setCredentials must fill them first. Failures are logged to
 * logcat and LogRepository, then rethrown.
 */
package com.dravator.paycorptransactlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.MatchResult;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import java.security.KeyStore;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class MobilePosService {
    /**
     * Namespace for the request body element and for both AuthHeader children. The SOAP action
     * strings passed to HttpTransportSE.call start with this same namespace, followed by the
     * service interface name and the method name, so the body element and the action always name
     * the same operation.
     */
    private static final String NAMESPACE = "http://tempuri.org/";

    private static String _serviceUrl = "https://gateway.example:4000/MobileGatewayService/MobilePosGatewayService.svc"; // URL and port
    /**
     * Static, so one user name is shared by every instance in the process. It is written by
     * setCredentials and by a successful GetLoggedInUserCall. A null here, or in the password,
     * makes each gateway call other than login return early without touching the network.
     */
    private static String _athUserName;
    /**
     * Paired with _athUserName. Both are sent as the userName and password body properties and
     * again inside the AuthHeader on every call that requires stored credentials.
     */
    private static String _athPassword;
    private final AccessConfiguration _accessConfiguration;
    /**
     * Kept for isHostReachable, which passes it to isOnline to reach the ConnectivityManager; the
     * constructor also hands it to ServiceConfiguration and LogRepository.
     */
    private final Context _context;
    /**
     * Receives the same tag, method and message pairs that LogInformation and LogError write to
     * logcat, so the stored log mirrors the console output.
     */
    private final LogRepository _logRepository;
	private boolean _usePrimaryUrl = true;

    /**
     * ServiceConfiguration is used only through static methods, so handing it the context here
     * affects every later read of the URL, domain, proxy, credentials or timeout, not just reads
     * made by this instance.
     */
    public MobilePosService(Context context){
        _context = context;
        ServiceConfiguration.setContext(_context);

		_logRepository = new LogRepository(_context);

		_accessConfiguration = ServiceConfiguration.getConfiguration();
    }

    /**
     * Called by each network method before connecting whenever ServiceConfiguration's domain is
     * not PROD, so it runs once per call, not once per process. The socket factory is set
     * statically on HttpsURLConnection, so it affects every later HTTPS connection opened that way
     * anywhere in the process. Any exception is only printed, which leaves whichever default
     * factory was already installed in place.
     */
    @SuppressLint("00")
	private static void installDefaultTrustManagers() {
        // Install trust managers backed by the platform's default trust store as the default SSL socket factory
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the platform's default trust anchors
            // rather than a custom store.
            tmf.init((KeyStore) null);
            final TrustManager[] trustManagers = tmf.getTrustManagers();
            final SSLContext sc = SSLContext.getInstance("TLS");
            // A null key manager array means no client certificate is offered; only server trust
            // and a fresh SecureRandom are configured.
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the header element that every call places in envelope.headerOut: an AuthHeader
     * element in NAMESPACE with a user child first and a pass child second, each holding the given
     * text. Callers other than GetLoggedInUserCall pass the static credentials, so the header
     * always carries the same pair as the userName and password body properties sent alongside it.
     */
    private Element buildAuthHeader(String athUserName, String athPassword){
        // Create elements for the Header
        Element header = new Element().createElement(NAMESPACE, "AuthHeader");
        Element childElement = new Element().createElement(NAMESPACE, "user");
        childElement.addChild(Node.TEXT, athUserName);
        header.addChild(Node.ELEMENT, childElement);

        // The variable is reused for the second child. The first element is already attached to
        // header, so reassigning the local loses nothing.
        childElement = new Element().createElement(NAMESPACE, "pass");
        childElement.addChild(Node.TEXT, athPassword);
        header.addChild(Node.ELEMENT, childElement);

        return header;
    }

    /**
     * Shared error sink for every network method's catch block. It falls back to a fixed text when
     * the exception carries no message, writes the method name and the message to logcat, prints
     * the stack trace and stores the same pair in the log repository. It does not swallow the
     * exception; each caller rethrows it afterwards.
     */
    private void LogError(Exception exception, String tag, String method){
        String msg  = exception.getMessage() == null ?
                "No exception message received." : exception.getMessage();

        // The method name and the message go out as two separate logcat lines under the same tag.
        Log.d(tag, "METHOD ERROR : " + method);
        Log.d(tag, msg);
        exception.printStackTrace();

		if (_logRepository != null) {
			_logRepository.writeError("Tag : " + tag + " Method: " + method,
					msg);
		}
    }

    /**
     * Writes one logcat line and stores the same tag, method and message in the log repository.
     * Each public call uses it on entry and around URL and proxy setup, so the stored log shows
     * which endpoint and proxy each request used.
     */
    private void LogInformation(String tag, String method, String message){
        Log.d(tag, "Method: " + method + " Message: " + message);

		if (_logRepository != null) {
			_logRepository.writeInformation("Tag : " + tag + " Method: "
					+ method, message);
		}
    }

	/**
	 * Reads the URL from ServiceConfiguration on every call instead of caching it, so a setUrl
	 * made between two requests takes effect on the very next one.
	 */
	private String getCurrentActiveUrl() {
        return ServiceConfiguration.getActiveUrl();
	}

    private SocketAddress createProxy(String proxyUrl) {
        if (proxyUrl != null) {

            Scanner sc = new Scanner(proxyUrl);
            String hostname = null;
            int port = 8080;
            try {
                if (proxyUrl.contains("https")) {
                    sc.findInLine("(https://|)([^:/]+)(:|)([0-9]*)(/|)");

                } else {
                    sc.findInLine("(http://|)([^:/]+)(:|)([0-9]*)(/|)");
                }
                // If findInLine found nothing, match() throws IllegalStateException. That
                // exception leaves createProxy and lands in the calling method's catch block,
                // where it is logged and rethrown.
                MatchResult result = sc.match();
                // Both patterns have five groups, so these groupCount tests pass whenever a match
                // exists; the real guard for the port is the empty-string check on group 4.
                if (result.groupCount() >= 2)
                    hostname = result.group(2);
                // An empty group 4 keeps the 8080 default. A digit run too long for an int makes
                // Integer.parseInt throw NumberFormatException, which propagates the same way as a
                // failed match.
                if (result.groupCount() >= 4 && result.group(4).length() != 0)
                    port = Integer.parseInt(result.group(4));
            } finally {
                // Closing in finally releases the Scanner even when match() or parseInt throws.
                sc.close();
            }
            if (hostname != null) {
                // Reachability is checked with a 10000 ms connect timeout but only logged. An
                // unreachable proxy still yields an address, and the failure shows up later when
                // the SOAP call tries to connect through it. The probe can therefore add up to
                // about ten seconds before each proxied call.
                if (!isHostReachable(hostname, port, 10000)) {
                    LogInformation("MobilePosService", "createProxy",
                            "Proxy host not reachable");
                }
                return new InetSocketAddress(hostname, port);
            }
        }
        return null;
    }

    /**
     * Asks ConnectivityManager for the active network. No active network, or one that is neither
     * connected nor connecting, counts as offline.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Probes a host by opening a plain TCP connection with the given timeout in milliseconds, then
     * closing it at once. It returns false with no socket work when isOnline reports the device
     * offline. It also returns false when connect throws an IOException, which covers timeouts,
     * refused connections and hosts that cannot be resolved.
     */
    private boolean isHostReachable(String hostname, int port, int timeOut) {
        if (!isOnline(_context)) {
            return false;
        }
        boolean status = false;
        // The socket is created outside the try block so that the finally block can always close
        // it.
        Socket sock = new Socket();
        try {
            // A port outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException.
            // That is not an IOException, so it escapes this method instead of turning into false.
            SocketAddress socketAddress = new InetSocketAddress(hostname, port);
            sock.connect(socketAddress, timeOut);
            // connect either returns connected or throws, so reaching this test means success;
            // status only becomes true here.
            if (sock.isConnected()) {
                status = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            status = false;
        } finally {
            // The socket is closed whether or not the connect succeeded.
            try {
                // Closing can itself throw IOException; that is printed and ignored so the
                // computed status is still returned.
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Maps one Transaction element of a SOAP reply into a Transaction object field by field, using
     * KSoapHelper defaults for absent tags. A missing propName gives an empty new Transaction,
     * while a present but null property gives null. Enum and number fields go through valueOf or
     * parse methods, so text they reject throws; inside Transaction that is logged and rethrown.
     * Nested PinData, SredData, PrepaidMerchandise, Terminal with Merchant and BankAccount,
     * Voucher and PreviousTransaction are filled only when their tags are present.
     */
    private static Transaction parseTransaction(SoapObject parent, String propName){
	    if (!parent.hasProperty(propName)) return new Transaction();

        // The cast assumes the property is a complex element; a primitive value under this name
        // raises ClassCastException.
        SoapObject soap = (SoapObject)parent.getProperty(propName);

        // Reached when the property exists but holds null. Returning null here differs from the
        // empty object returned for a missing property, so callers can tell the two cases apart.
        if (soap == null) return null;

        Transaction transaction = new Transaction();
        // Boolean.parseBoolean ignores case, so the service's True and the default False map as
        // expected; any other text reads as false.
        transaction.Authorised = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soap, "Authorised", "False"));
        transaction.RetrievalReferenceNumber = KSoapHelper.getSoapObjectValue(soap, "RetrievalReferenceNumber", "");
        // Enum.valueOf needs the exact constant name, so BudgetPeriod, Currency, DeviceType and
        // TransactionType must arrive spelled as the Java constants; an unknown name throws
        // IllegalArgumentException. CardDataInputMode and Account instead go through the enums'
        // own fromServiceStringValue mapping from service text.
        transaction.BudgetPeriod = BudgetPeriodEnum.valueOf(KSoapHelper.getSoapObjectValue(soap, "BudgetPeriod", "Straight"));
        transaction.CardDataInputMode = IsoCardDataInputModeEnum.fromServiceStringValue(KSoapHelper.getSoapObjectValue(soap, "CardDataInputMode", "Unspecified"));
        transaction.Account = IsoAccountTypeEnum.fromServiceStringValue(KSoapHelper.getSoapObjectValue(soap, "Account", "DefaultUnspecified"));
        // Amount is read as an integer string. The default 0 applies when the tag is absent, and
        // decimal text such as 12.50 makes Long.parseLong throw NumberFormatException.
        transaction.Amount = Long.parseLong(KSoapHelper.getSoapObjectValue(soap, "Amount", "0"));

        transaction.CardSequenceNumber = KSoapHelper.getSoapObjectValue(soap, "CardSequenceNumber", "");
        transaction.Currency = CurrencyCodeTypeCodeEnum.valueOf(KSoapHelper.getSoapObjectValue(soap, "Currency", "Zar"));
        transaction.CVV = KSoapHelper.getSoapObjectValue(soap, "CVV", "");
        // When DateTime is missing, the current date is formatted to the db string and immediately
        // parsed back, so the default is the moment of parsing rather than a fixed value.
        transaction.DateTime = KSoapHelper.convertDateFromString(KSoapHelper.getSoapObjectValue(soap, "DateTime", KSoapHelper.dateTimeToDbString(KSoapHelper.getCurrentDate())));
        transaction.Description = KSoapHelper.getSoapObjectValue(soap, "Description", "");
        transaction.DeviceType = DeviceTypesEnum.valueOf(KSoapHelper.getSoapObjectValue(soap, "DeviceType", "MswipeWisepad"));
        transaction.ExpiryDate = KSoapHelper.getSoapObjectValue(soap, "ExpiryDate", "");
        transaction.MaskedPan = KSoapHelper.getSoapObjectValue(soap, "MaskedPan", "");
        transaction.MobileApplicationVersionNo = KSoapHelper.getSoapObjectValue(soap, "MobileApplicationVersionNo",  "");

        // PIN data
        SoapObject soapSubObj;
        String pinData;
        String pinKSN;
        // PinData and SredData are parsed the same way. Each sub-object is created only when its
        // tag exists and is non-null; otherwise the field is left as the new Transaction set it.
        if (soap.hasProperty("PinData")) {
            soapSubObj = (SoapObject)soap.getProperty("PinData");

            if (soapSubObj != null){
                transaction.PinData = new DukptEncryptedData();
                pinData = KSoapHelper.getSoapObjectValue(soapSubObj, "Data",  "");
                pinKSN = KSoapHelper.getSoapObjectValue(soapSubObj, "Ksn",  "");
                // A string of length 0 or 1 becomes null instead of being decoded. For example, a
                // one-character Data value gives a null array, while any string of two or more
                // characters goes to base64ToArray.
                transaction.PinData.Data = pinData.length() > 1 ? KSoapHelper.base64ToArray(pinData) : null;
                transaction.PinData.Ksn = pinKSN.length() > 1 ? KSoapHelper.base64ToArray(pinKSN) : null;
            }
        }

        // SRED data
        if (soap.hasProperty("SredData")) {
            soapSubObj = (SoapObject)soap.getProperty("SredData");

            if (soapSubObj != null){
                transaction.SredData = new DukptEncryptedData();

                // pinData and pinKSN are reused as scratch strings for the SRED values; the
                // PinData arrays were already stored, so overwriting the strings does not affect
                // them.
                pinData = KSoapHelper.getSoapObjectValue(soapSubObj, "Data",  "");
                pinKSN = KSoapHelper.getSoapObjectValue(soapSubObj, "Ksn",  "");
                transaction.SredData.Data = pinData.length() > 1 ? KSoapHelper.base64ToArray(pinData) : null;
                transaction.SredData.Ksn = pinKSN.length() > 1 ? KSoapHelper.base64ToArray(pinKSN) : null;
            }
        }

        // PREPAID
        if (soap.hasProperty("PrepaidMerchandise")) {
            soapSubObj = (SoapObject)soap.getProperty("PrepaidMerchandise");

            if (soapSubObj != null) {
                // All seven prepaid fields are plain strings that default to empty, with no
                // parsing that could fail.
                transaction.PrepaidMerchandise = new PrepaidMerchandise();
                transaction.PrepaidMerchandise.Description = KSoapHelper.getSoapObjectValue(soapSubObj, "Description", "");
                transaction.PrepaidMerchandise.NetworkId = KSoapHelper.getSoapObjectValue(soapSubObj, "NetworkId", "");
                transaction.PrepaidMerchandise.ProductId = KSoapHelper.getSoapObjectValue(soapSubObj, "ProductId", "");
                transaction.PrepaidMerchandise.ProductType = KSoapHelper.getSoapObjectValue(soapSubObj, "ProductType", "");
                transaction.PrepaidMerchandise.ProductValue = KSoapHelper.getSoapObjectValue(soapSubObj, "ProductValue", "");
                transaction.PrepaidMerchandise.ProviderId = KSoapHelper.getSoapObjectValue(soapSubObj, "ProviderId", "");
                transaction.PrepaidMerchandise.ProviderName = KSoapHelper.getSoapObjectValue(soapSubObj, "ProviderName", "");
            }
        }

        // TERMINAL
        if (soap.hasProperty("Terminal")) {
            soapSubObj = (SoapObject) soap.getProperty("Terminal");

            if (soapSubObj != null) {
                // Terminal numbers default to 0 and flags to false when tags are missing.
                // SequenceNumber is parsed as a long but BatchNumber as an int, so a BatchNumber
                // above Integer.MAX_VALUE throws NumberFormatException.
                transaction.Terminal = new Terminal();
                transaction.Terminal.SerialNumber = KSoapHelper.getSoapObjectValue(soapSubObj, "SerialNumber", "");
                transaction.Terminal.TerminalId = KSoapHelper.getSoapObjectValue(soapSubObj, "TerminalId", "");
                transaction.Terminal.SequenceNumber = Long.parseLong(KSoapHelper.getSoapObjectValue(soapSubObj, "SequenceNumber", "0"));
                transaction.Terminal.BatchNumber = Integer.parseInt(KSoapHelper.getSoapObjectValue(soapSubObj, "BatchNumber", "0"));
                transaction.Terminal.CardAcceptorId = KSoapHelper.getSoapObjectValue(soapSubObj, "CardAcceptorId", "");
                transaction.Terminal.IsKeyExchangeAllowed = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapSubObj, "IsKeyExchangeAllowed", "False"));
                transaction.Terminal.IsKeyExchangeRequired = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapSubObj, "IsKeyExchangeRequired", "False"));

                if (soapSubObj.hasProperty("Merchant")) {
                    // soapSubObj is reassigned from the Terminal element to its Merchant child.
                    // Every Terminal field has already been read at this point, so the reads below
                    // refer only to the merchant.
                    soapSubObj = (SoapObject) soapSubObj.getProperty("Merchant");

                    if (soapSubObj != null) {
                        transaction.Terminal.Merchant = new Merchant();
                        transaction.Terminal.Merchant.IdNumber = KSoapHelper.getSoapObjectValue(soapSubObj, "IdNumber", "");
                        transaction.Terminal.Merchant.Id = Integer.parseInt(KSoapHelper.getSoapObjectValue(soapSubObj, "Id", "0"));
                        // Monetary limits and thresholds go through KSoapHelper.stringToDouble
                        // with 0.00 as the default text.
                        transaction.Terminal.Merchant.ThirtyDayLimitNotificationThreshold = KSoapHelper.stringToDouble(KSoapHelper.getSoapObjectValue(soapSubObj, "ThirtyDayLimitNotificationThreshold", "0.00"));
                        transaction.Terminal.Merchant.CardAcceptor = KSoapHelper.getSoapObjectValue(soapSubObj, "CardAcceptor", "");
                        transaction.Terminal.Merchant.IsActive = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapSubObj, "IsActive", "false"));
                        transaction.Terminal.Merchant.MonthlyLimitAmount = KSoapHelper.stringToDouble(KSoapHelper.getSoapObjectValue(soapSubObj, "MonthlyLimitAmount", "0.00"));
                        transaction.Terminal.Merchant.MonthlyLimitNotificationThreshold = KSoapHelper.stringToDouble(KSoapHelper.getSoapObjectValue(soapSubObj, "MonthlyLimitNotificationThreshold", "0.00"));
                        transaction.Terminal.Merchant.Name = KSoapHelper.getSoapObjectValue(soapSubObj, "Name", "");
                        transaction.Terminal.Merchant.SupervisorPin = KSoapHelper.getSoapObjectValue(soapSubObj, "SupervisorPin", "");
                        transaction.Terminal.Merchant.ThirtyDayLimitAmount = KSoapHelper.stringToDouble(KSoapHelper.getSoapObjectValue(soapSubObj, "ThirtyDayLimitAmount", "0.00"));

                        if (soapSubObj.hasProperty("BankAccount")) {
                            SoapObject soapBankAccObj;
                            // A separate variable holds the bank account so that soapSubObj still
                            // refers to the merchant.
                            soapBankAccObj = (SoapObject) soapSubObj.getProperty("BankAccount");

                            if (soapBankAccObj != null){
                                transaction.Terminal.Merchant.BankAccount = new BankAccount();

                                transaction.Terminal.Merchant.BankAccount.BranchCode = KSoapHelper.getSoapObjectValue(soapBankAccObj, "BranchCode", "");
                                transaction.Terminal.Merchant.BankAccount.Bank = KSoapHelper.getSoapObjectValue(soapBankAccObj, "Bank", "");
                                transaction.Terminal.Merchant.BankAccount.AccountNumber = KSoapHelper.getSoapObjectValue(soapBankAccObj, "AccountNumber", "");
                                transaction.Terminal.Merchant.BankAccount.AccountHolder = KSoapHelper.getSoapObjectValue(soapBankAccObj, "AccountHolder", "");
                            }
                        }
                    }
                }
            }
        }

        // VOUCHER
        if (soap.hasProperty("Voucher")) {
            soapSubObj = (SoapObject) soap.getProperty("Voucher");

            if (soapSubObj != null) {
                transaction.Voucher = new Voucher();
                // Voucher expiry uses the same fallback as DateTime: a missing tag becomes the
                // current date, formatted and then parsed back.
                transaction.Voucher.ExpiryDate = KSoapHelper.convertDateFromString(KSoapHelper.getSoapObjectValue(soapSubObj, "ExpiryDate", KSoapHelper.dateTimeToDbString(KSoapHelper.getCurrentDate())));
                transaction.Voucher.IssuerContactNumber = KSoapHelper.getSoapObjectValue(soapSubObj, "IssuerContactNumber", "");
                transaction.Voucher.Message = KSoapHelper.getSoapObjectValue(soapSubObj, "Message", "");
                transaction.Voucher.Pin = KSoapHelper.getSoapObjectValue(soapSubObj, "Pin", "");
                transaction.Voucher.SerialNumber = KSoapHelper.getSoapObjectValue(soapSubObj, "SerialNumber", "");
            }
        }

        // PREVIOUS TRANSACTION
        if (soap.hasProperty("PreviousTransaction")){
            // The element is fetched only to test it for null. The recursive call receives the
            // parent soap and the same name, so parseTransaction reads it again and parses the
            // nested transaction in full, including its own PreviousTransaction, with one level of
            // recursion per level of nesting.
            soapSubObj = (SoapObject)soap.getProperty("PreviousTransaction");

            if (soapSubObj != null){
                transaction.PreviousTransaction = parseTransaction(soap, "PreviousTransaction");
            }
        }

        transaction.ResponseCode = KSoapHelper.getSoapObjectValue(soap, "ResponseCode", "");
        // The raw code is read first and then replaced by the result of
        // KSoapHelper.convertIso1987To1993, so callers only ever see the converted code, never the
        // one the service sent.
        transaction.ResponseCode = KSoapHelper.convertIso1987To1993(transaction.ResponseCode);

        transaction.ResponseMessage = KSoapHelper.getSoapObjectValue(soap, "ResponseMessage", "");
        // This is the transaction's own sequence number; the terminal's SequenceNumber is a
        // separate field read in the Terminal block above.
        transaction.SequenceNumber = Long.parseLong(KSoapHelper.getSoapObjectValue(soap, "SequenceNumber",  "0"));

        // The EMV tag values arrive as base64 text and are decoded into byte arrays. The default
        // passed here is null, not an empty string, so an absent tag hands null to base64ToArray.
        transaction.ApplicationCryptogram = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "ApplicationCryptogram", null));
        transaction.ApplicationIdentifier = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "ApplicationIdentifier", null));
        transaction.ApplicationTransactionCounter = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "ApplicationTransactionCounter", null));
        transaction.ApplicationUsageControl = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "ApplicationUsageControl", null));
        transaction.CardholderVerificationMethodResults = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "CardholderVerificationMethodResults", null));
        transaction.CryptogramInformationData = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "CryptogramInformationData", null));
        transaction.DataAuthenticationCode = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "DataAuthenticationCode", null));
        transaction.IssuerActionCodeOnline = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "IssuerActionCodeOnline", null));
        transaction.IssuerApplicationData = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "IssuerApplicationData", null));
        transaction.IssuerAuthenticationData = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "IssuerAuthenticationData", null));
        transaction.IssuerScriptTemplate1 = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "IssuerScriptTemplate1", null));
        transaction.IssuerScriptTemplate2 = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "IssuerScriptTemplate2", null));
        transaction.TerminalApplicationVersionNumber = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "TerminalApplicationVersionNumber", null));
        transaction.TerminalCapabilities = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "TerminalCapabilities", null));
        transaction.TerminalCountryCode = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "TerminalCountryCode", null));
        transaction.UnpredictableNumber = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "UnpredictableNumber", null));
        transaction.TransactionStatusInformation = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "TransactionStatusInformation", null));
        transaction.TerminalVerificationResult = KSoapHelper.base64ToArray(KSoapHelper.getSoapObjectValue(soap, "TerminalVerificationResult", null));

        // Unlike the byte-array fields above, these version and reference fields stay as plain
        // strings that default to empty.
        transaction.TerminalAppVersionNo = KSoapHelper.getSoapObjectValue(soap, "TerminalAppVersionNo", "");
        transaction.TerminalEmvOsVersionNo = KSoapHelper.getSoapObjectValue(soap, "TerminalEmvOsVersionNo", "");
        transaction.TerminalReference = KSoapHelper.getSoapObjectValue(soap, "TerminalReference", "");

        transaction.TipAmount = Long.parseLong(KSoapHelper.getSoapObjectValue(soap, "TipAmount", "0"));
        // TransactionType defaults to Unknown when absent; otherwise it must match a constant name
        // exactly.
        transaction.TransactionType = TransactionTypesEnum.valueOf(KSoapHelper.getSoapObjectValue(soap, "TransactionType", "Unknown"));

	    return transaction;
    }

    // checks if string value passed is null or empty. If null OR empty, then and empty string is returned.
    // else input value is returned as is
    private static String IsNullEmpty(String val){
        // Only SendFeedback uses this. It turns a null field into an empty slot between the |
        // separators; without it, string concatenation would insert the four letters null.
        return (val == null) || val.isEmpty()  ? "" : val;
    }

	/**
	 * Set your ATH user name and Password
	 * 
	 * @param name
	 *            The ATH name to authenticate with
	 * @param pwd
	 *            The ATH password for that name
	 */
	public void setCredentials(final String name, final String pwd) {
		// The fields are static, so these values replace the credentials for every instance.
		// Nothing is checked: passing null for either one makes later calls return the
		// unauthenticated reply. The values are used as given until the next successful login or
		// the next setCredentials.
		_athUserName = name;
		_athPassword = pwd;
	}

	/**
	 * Stores the URL in ServiceConfiguration rather than in this instance. getCurrentActiveUrl
	 * reads it back on each call, so the change applies to later requests from any instance.
	 */
	public void setUrl(final String url) {
        ServiceConfiguration.setActiveUrl(url);
	}

    /**
     * Logs in through GetLoggedInUser and maps the signed-in user with their terminals and
     * merchants. Unlike the other calls it needs no stored credentials: the given pair goes into
     * both the body and the AuthHeader. It is copied into the static fields only when the reply's
     * IsSuccessful is true. No Base64 or date marshals are registered because every property sent
     * is a String. Any exception, including parse errors in the user data, is logged and rethrown.
     */
    public LoggedInUserResponse GetLoggedInUserCall(String username, String password) throws Exception {
        LogInformation("MobilePosService", "GetLoggedInUserCall", "Method called.");

        LoggedInUserResponse objResp = new LoggedInUserResponse();

        String methodName = "GetLoggedInUser";
        // Create the request
        SoapObject request = new SoapObject(NAMESPACE, methodName);
        // Properties are built by hand here rather than with KSoapHelper.buildPropertyInfo; each
        // one carries a name, a value and a String type.
        PropertyInfo pi = new PropertyInfo();
        pi.setName("userName");
        pi.setValue(username);
        pi.setType(String.class);
        request.addProperty(pi);

        pi = new PropertyInfo();
        pi.setName("password");
        pi.setValue(password);
        pi.setType(String.class);
        request.addProperty(pi);
        // Create the envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // dotNet makes ksoap2 encode the body the way .NET SOAP services expect; every call in
        // this class sets it.
        envelope.dotNet = true;
        // Add the request to the envelope
        envelope.setOutputSoapObject(request);
        // Set the AuthHeader
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(username, password);

        try {
            // On any domain other than PROD, the trust managers from the default store are
            // installed again before connecting; on PROD the existing default socket factory is
            // left untouched.
            if (ServiceConfiguration.getDomain() != ServiceConfigurationEnum.PROD){
                installDefaultTrustManagers();
            }

			LogInformation("MobilePosService", "GetLoggedInUserCall",
					"Calling Url : " + getCurrentActiveUrl());

            // A non-null proxy string routes the call through an HTTP proxy whose address comes
            // from createProxy; otherwise the transport connects directly. Both branches use the
            // same active URL and the ServiceConfiguration timeout.
            final String proxyHost = ServiceConfiguration.getProxy();
            HttpTransportSE androidHttpTransport = null;

            if (proxyHost != null) {
                Proxy proxyObj = new Proxy(Proxy.Type.HTTP,
                        this.createProxy(proxyHost));
                androidHttpTransport = new HttpTransportSE(proxyObj,
                        this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());

                LogInformation("MobilePosService", "GetLoggedInUserCall",
                        "Creating proxy host:" + proxyHost);

                ServiceConfiguration.ProxyUserCredentials credentials = ServiceConfiguration
                        .getProxyCredentials();
                // When proxy credentials are set, a ProxyAuthenticator becomes the process-wide
                // default Authenticator, so it also answers authentication requests for any other
                // connection in the process. When they are not set nothing changes, and an
                // authenticator installed by an earlier call stays active.
                if (credentials.isSet) {
                    LogInformation("MobilePosService", "GetLoggedInUserCall",
                            "Setting proxy credentials.");
                    ProxyAuthenticator authenticator = new ProxyAuthenticator();
                    authenticator.setCredentials(credentials.userName,
                            credentials.password);
                    Authenticator.setDefault(authenticator);
                }
            } else {
				androidHttpTransport = new HttpTransportSE(
						this.getCurrentActiveUrl(),
                        ServiceConfiguration.getTimeOut());
            }

			// The SOAP action is the service interface prefix plus the method name. call sends the
			// envelope and parses the reply into it; getResponse then returns the body's result,
			// which is cast to SoapObject.
			androidHttpTransport
					.call("http://tempuri.org/IMobilePosGatewayService/"
							+ methodName, envelope);
            // Get the response - allows for multiple property responses
            SoapObject response = (SoapObject) envelope.getResponse();

            // IsSuccessful defaults to false when the tag is missing, and Message defaults to an
            // empty string.
            objResp.IsSuccessful = Boolean.parseBoolean(KSoapHelper
                    .getSoapObjectValue(response, "IsSuccessful", "False"));
            objResp.Message = KSoapHelper.getSoapObjectValue(response,
                    "Message", "");

            // Only a successful login stores the pair in the static fields, so a failed attempt
            // leaves any earlier credentials in place for the other calls.
            if (objResp.IsSuccessful != false) {
				_athUserName = username;
				_athPassword = password;
            }

            // A null result ends the mapping here, with only IsSuccessful and Message set.
            if (response == null) {
                return objResp;
            }

            // SignedInUser is mapped only when the reply has that tag; otherwise it stays unset on
            // the response.
            if (response.hasProperty("SignedInUser")) {
                objResp.SignedInUser = new User();
                SoapObject objSignedInUser = (SoapObject) response.getProperty("SignedInUser");
                // ChangePasswordRequired and the profile strings default to False and to empty
                // strings respectively when their tags are absent.
                objResp.SignedInUser.ChangePasswordRequired = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(objSignedInUser, "ChangePasswordRequired", "False"));
                objResp.SignedInUser.Email = KSoapHelper.getSoapObjectValue(objSignedInUser, "Email", "");
                objResp.SignedInUser.FirstName = KSoapHelper.getSoapObjectValue(objSignedInUser, "FirstName", "");
                objResp.SignedInUser.LastName = KSoapHelper.getSoapObjectValue(objSignedInUser, "LastName", "");
                objResp.SignedInUser.Msisdn = KSoapHelper.getSoapObjectValue(objSignedInUser, "Msisdn", "");
                objResp.SignedInUser.Username = KSoapHelper.getSoapObjectValue(objSignedInUser, "Username", "");

                if (objSignedInUser != null) {
                    if (objSignedInUser.hasProperty("Terminals")) {
                        // The Terminals list is created as soon as the tag exists, so it can end
                        // up empty when no entry qualifies.
                        objResp.SignedInUser.Terminals = new ArrayList<Terminal>();
                        SoapObject soapTerminals = (SoapObject) objSignedInUser.getProperty("Terminals");
                        // Terminals is walked by position; entries that are not a SoapObject, such
                        // as primitive values, are skipped.
                        for (int i = 0; i < soapTerminals.getPropertyCount(); i++) {
                            Object soapObjRole = soapTerminals.getProperty(i);
                            if (soapObjRole instanceof SoapObject) {
                                Terminal objTerminal = new Terminal();
                                SoapObject soapObj = (SoapObject) soapObjRole;
                                objTerminal.BatchNumber = Integer.parseInt(KSoapHelper.getSoapObjectValue(soapObj, "BatchNumber", "0"));
                                objTerminal.CardAcceptorId = KSoapHelper.getSoapObjectValue(soapObj, "CardAcceptorId", "");
                                objTerminal.IsKeyExchangeAllowed = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapObj, "IsKeyExchangeAllowed", "False"));
                                objTerminal.IsKeyExchangeRequired = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapObj, "IsKeyExchangeRequired", "False"));
                                objTerminal.SequenceNumber = Long.parseLong(KSoapHelper.getSoapObjectValue(soapObj, "SequenceNumber", "0"));
                                objTerminal.SerialNumber = KSoapHelper.getSoapObjectValue(soapObj, "SerialNumber", "");
                                objTerminal.TerminalId = KSoapHelper.getSoapObjectValue(soapObj, "TerminalId", "");

                                if (soapObj.hasProperty("Merchant")) {
                                    Merchant objMerchant = new Merchant();
                                    // soapObjRole and soapObj are reused. From here on they refer
                                    // to the merchant, not to the terminal whose fields have
                                    // already been read.
                                    soapObjRole = soapObj.getProperty("Merchant");

                                    if (soapObjRole instanceof SoapObject) {
                                        soapObj = (SoapObject)soapObjRole;

                                        objMerchant.CardAcceptor = KSoapHelper.getSoapObjectValue(soapObj, "CardAcceptor", "");
                                        objMerchant.Id = Integer.parseInt(KSoapHelper.getSoapObjectValue(soapObj, "Id", "0"));

                                        objMerchant.IdNumber = KSoapHelper.getSoapObjectValue(soapObj, "IdNumber", "");
                                        objMerchant.IsActive = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapObj, "IsActive", "False"));
                                        // Merchant limits here use Double.parseDouble directly, so
                                        // text that is not a Java decimal number throws
                                        // NumberFormatException, which is caught, logged and
                                        // rethrown.
                                        objMerchant.MonthlyLimitAmount = Double.parseDouble(KSoapHelper.getSoapObjectValue(soapObj, "MonthlyLimitAmount", "0.00"));
                                        objMerchant.MonthlyLimitNotificationThreshold = Double.parseDouble(KSoapHelper.getSoapObjectValue(soapObj, "MonthlyLimitNotificationThreshold", "0.00"));
                                        objMerchant.Name = KSoapHelper.getSoapObjectValue(soapObj, "Name", "");
                                        objMerchant.SupervisorPin = KSoapHelper.getSoapObjectValue(soapObj, "SupervisorPin", "");
                                        objMerchant.ThirtyDayLimitAmount = Double.parseDouble(KSoapHelper.getSoapObjectValue(soapObj, "ThirtyDayLimitAmount", "0.00"));
                                        objMerchant.ThirtyDayLimitNotificationThreshold = Double.parseDouble(KSoapHelper.getSoapObjectValue(soapObj, "ThirtyDayLimitNotificationThreshold", "0.00"));

                                        // MerchantServices gets a new list as soon as the tag
                                        // exists, even when it ends up with no entries.
                                        if (soapObj.hasProperty("MerchantServices")) {
                                            objMerchant.MerchantServices = new ArrayList<MerchantService>();
                                            soapObjRole = soapObj.getProperty("MerchantServices");
                                            if (soapObjRole instanceof SoapObject) {
                                                SoapObject soapMerchantServices = (SoapObject) soapObjRole;
                                                for (int j = 0; j < soapMerchantServices.getPropertyCount(); j++) {
                                                    Object objMerchanServices = soapMerchantServices.getProperty(j);
                                                    if (objMerchanServices instanceof SoapObject) {
                                                        soapObjRole = objMerchanServices;
                                                        SoapObject soapObjMerchantService = (SoapObject) soapObjRole;
                                                        MerchantService objMerchantService = new MerchantService();
                                                        // ServiceStatus must match a ServiceStatusEnum
                                                        // constant name exactly and defaults to Cancelled
                                                        // when the tag is absent.
                                                        objMerchantService.ServiceStatus = ServiceStatusEnum.valueOf(KSoapHelper.getSoapObjectValue(soapObjMerchantService, "ServiceStatus", "Cancelled"));
                                                        
                                                        if (soapObjMerchantService.hasProperty("Service")) {
                                                            soapObjRole = soapObjMerchantService.getProperty("Service");
                                                            if (soapObjRole instanceof SoapObject) {
                                                                SoapObject soapService = (SoapObject) soapObjRole;
                                                                Service objService = new Service();
                                                                objService.Description = KSoapHelper.getSoapObjectValue(soapService, "Description", "");
                                                                // Like the other numeric reads, a missing Id
                                                                // defaults to 0.
                                                                objService.Id = Integer.parseInt(KSoapHelper.getSoapObjectValue(soapService, "Id", "0"));

                                                                objService.IsActive = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapService, "IsActive", "False"));
                                                                objService.Name = KSoapHelper.getSoapObjectValue(soapService, "Name", "");

                                                                objMerchantService.Service = objService;
                                                            }                                                            
                                                        }
                                                        // Each MerchantService is added whether or not it
                                                        // had a Service child; without one, its Service
                                                        // stays unset.
                                                        objMerchant.MerchantServices.add(objMerchantService);
                                                    }
                                                }
                                            }
                                        }

                                        if (soapObj.hasProperty("BankAccount")) {
                                            soapObjRole = soapObj.getProperty("BankAccount");
                                            if (soapObjRole instanceof SoapObject) {
                                                SoapObject soapBankAccount = (SoapObject) soapObjRole;
                                                BankAccount objBankAccount = new BankAccount();
                                                objBankAccount.AccountHolder = KSoapHelper.getSoapObjectValue(soapBankAccount, "AccountHolder", "");
                                                objBankAccount.AccountNumber = KSoapHelper.getSoapObjectValue(soapBankAccount, "AccountNumber", "");

                                                objBankAccount.Bank = KSoapHelper.getSoapObjectValue(soapBankAccount, "Bank", "");
                                                objBankAccount.BranchCode = KSoapHelper.getSoapObjectValue(soapBankAccount, "BranchCode", "");

                                                objMerchant.BankAccount = objBankAccount;
                                            }
                                        }
                                        objTerminal.Merchant = objMerchant;
                                    }
                                    objResp.SignedInUser.Terminals.add(objTerminal);
                                }
                            }
                        }
                    }
                    // Merchants is read independently of Terminals, so the same merchant can
                    // appear both inside a terminal and in this top-level list as two separate
                    // objects.
                    if (objSignedInUser.hasProperty("Merchants"))
                    {
                        objResp.SignedInUser.Merchants = new ArrayList<Merchant>();
                        Object objMerchants = objSignedInUser.getProperty("Merchants");

                        if (objMerchants instanceof SoapObject) {
                            SoapObject soapMerchants = (SoapObject) objMerchants;

                            for (int i = 0; i < soapMerchants.getPropertyCount(); i++){

                                // This loop casts each entry to SoapObject without an instanceof
                                // test, as do the MerchantServices, Service and BankAccount reads
                                // below. A primitive entry in any of them raises
                                // ClassCastException, which ends the whole call through the catch
                                // block.
                                SoapObject soapMerchant = (SoapObject)soapMerchants.getProperty(i);
                                Merchant objMerchant = new Merchant();
                                objMerchant.CardAcceptor = KSoapHelper.getSoapObjectValue(soapMerchant, "CardAcceptor", "");
                                objMerchant.Id = Integer.parseInt(KSoapHelper.getSoapObjectValue(soapMerchant, "Id", "0"));
                                objMerchant.IdNumber = KSoapHelper.getSoapObjectValue(soapMerchant, "IdNumber", "");
                                objMerchant.IsActive = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapMerchant, "IsActive", "False"));
                                objMerchant.MonthlyLimitAmount = Double.parseDouble(KSoapHelper.getSoapObjectValue(soapMerchant, "MonthlyLimitAmount", "0.00"));
                                objMerchant.MonthlyLimitNotificationThreshold = Double.parseDouble(KSoapHelper.getSoapObjectValue(soapMerchant, "MonthlyLimitNotificationThreshold", "0.00"));
                                objMerchant.Name = KSoapHelper.getSoapObjectValue(soapMerchant, "Name", "");
                                objMerchant.SupervisorPin = KSoapHelper.getSoapObjectValue(soapMerchant, "SupervisorPin", "");
                                objMerchant.ThirtyDayLimitAmount = Double.parseDouble(KSoapHelper.getSoapObjectValue(soapMerchant, "ThirtyDayLimitAmount", "0.00"));
                                objMerchant.ThirtyDayLimitNotificationThreshold = Double.parseDouble(KSoapHelper.getSoapObjectValue(soapMerchant, "ThirtyDayLimitNotificationThreshold", "0.00"));

                                if (soapMerchant.hasProperty("MerchantServices")) {
                                    objMerchant.MerchantServices = new ArrayList<MerchantService>();

                                    SoapObject soapMerchantServices = (SoapObject)soapMerchant.getProperty("MerchantServices");


                                    for (int j = 0; j < soapMerchantServices.getPropertyCount(); j++) {
                                        Object objMerchantService = soapMerchantServices.getProperty(j);
                                        if (objMerchantService instanceof SoapObject) {

                                            SoapObject soapMerchantService = (SoapObject) objMerchantService;
                                            MerchantService merchantService = new MerchantService();
                                            // The same ServiceStatus rule as in the terminal
                                            // branch applies: the exact constant name, or
                                            // Cancelled when the tag is absent.
                                            merchantService.ServiceStatus = ServiceStatusEnum.valueOf(KSoapHelper.getSoapObjectValue(soapMerchantService, "ServiceStatus", "Cancelled"));
                                            if (soapMerchantService.hasProperty("Service")) {
                                                SoapObject soapService = (SoapObject) soapMerchantService.getProperty("Service");
                                                Service service = new Service();
                                                service.Description = KSoapHelper.getSoapObjectValue(soapService, "Description", "");
                                                service.Id = Integer.parseInt(KSoapHelper.getSoapObjectValue(soapService, "Id", "0"));
                                                service.IsActive = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapService, "IsActive", "False"));
                                                service.Name = KSoapHelper.getSoapObjectValue(soapService, "Name", "");

                                                merchantService.Service = service;
                                            }
                                            objMerchant.MerchantServices.add(merchantService);
                                        }
                                    }
                                }

                                if (soapMerchant.hasProperty("BankAccount")) {
                                    SoapObject soapBankAccount = (SoapObject) soapMerchant.getProperty("BankAccount");
                                    BankAccount objBankAccount = new BankAccount();
                                    objBankAccount.AccountHolder = KSoapHelper.getSoapObjectValue(soapBankAccount, "AccountHolder", "");
                                    objBankAccount.AccountNumber = KSoapHelper.getSoapObjectValue(soapBankAccount, "AccountNumber", "");
                                    objBankAccount.Bank = KSoapHelper.getSoapObjectValue(soapBankAccount, "Bank", "");
                                    objBankAccount.BranchCode = KSoapHelper.getSoapObjectValue(soapBankAccount, "BranchCode", "");
                                    objMerchant.BankAccount = objBankAccount;
                                }

                                // Merchants are appended in the order the reply lists them.
                                objResp.SignedInUser.Merchants.add(objMerchant);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // On any exception the message is recorded, SignedInUser is cleared and the error is
            // logged; then the same exception is rethrown to the caller.
            objResp.Message = ex.getMessage() == null ? "No exception message received."
                    : ex.getMessage();
            objResp.SignedInUser = null;
			LogError(ex, "MobilePosService", "GetLoggedInUserCall");
			throw ex;
        }

        return objResp;
    }

    /**
     * Submits a card transaction through KsTransaction. The nested Transaction is flattened into a
     * long list of scalar properties in a fixed order; byte-array EMV fields are sent as base64
     * through MarshalBase64. Most optional parts still emit their property names, filled with
     * nulls or zeros when absent, while AdditionalData and Receipt add properties only when
     * present. request and request.Transaction must be non-null, since their fields are read
     * without checks.
     */
    public TransactionResponse Transaction(TransactionRequest request) throws Exception {
        LogInformation("MobilePosService", "Transaction", "Method called.");

        TransactionResponse objResp = new TransactionResponse();

        // Check if we've already got ATH credentials
        if (_athUserName == null || _athPassword == null) {
            objResp.IsSuccessful = false;
            objResp.Message = "User not currently authenticated";
			return objResp;
		}

		String methodName = "KsTransaction";
		// Create the request
		SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        // The credentials go in the body as well as in the AuthHeader built further down.
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("userName", _athUserName, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("password", _athPassword, String.class));

        // Account goes through the enum's service string mapping; a null account sends the enum's
        // service default instead.
        if (request.Transaction.Account != null) {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("accountType", request.Transaction.Account.toServiceStringValue(), String.class));
        } else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("accountType", IsoAccountTypeEnum.toServiceDefault(), String.class));
        }

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("amount", request.Transaction.Amount, Long.class));
		// Byte-array fields are declared with byte[].class; the MarshalBase64 registered below
		// writes them as base64 text.
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("applicationCryptogram", request.Transaction.ApplicationCryptogram, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("applicationIdentifier", request.Transaction.ApplicationIdentifier, byte[].class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("applicationInterchangeProfile", request.Transaction.ApplicationInterchangeProfile, byte[].class));

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("applicationTransactionCounter", request.Transaction.ApplicationTransactionCounter, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("applicationUsageControl", request.Transaction.ApplicationUsageControl, byte[].class));

		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("authorised", request.Transaction.Authorised, Boolean.class));

		// A null BudgetPeriod sends Straight, the same default parseTransaction uses when reading
		// a reply.
		if (request.Transaction.BudgetPeriod != null) {
			soapRequest
					.addProperty(KSoapHelper.buildPropertyInfo("budgetPeriod",
							request.Transaction.BudgetPeriod.name(),
							String.class));
		} else {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("budgetPeriod",
					"Straight", String.class));
		}

		soapRequest
				.addProperty(KSoapHelper.buildPropertyInfo("cvv", request.Transaction.CVV,
						String.class));

		// CardDataInputMode .
		if (request.Transaction.CardDataInputMode != null) {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("cardDataInputMode",
					request.Transaction.CardDataInputMode.toServiceStringValue(),
                    String.class));
		} else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("cardDataInputMode", IsoCardDataInputModeEnum.toServiceDefault(), String.class));
        }

		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("cardSequenceNumber",
				request.Transaction.CardSequenceNumber, String.class));

		soapRequest.addProperty(KSoapHelper.buildPropertyInfo(
				"cardholderVerificationMethodResults",
				request.Transaction.CardholderVerificationMethodResults, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("cryptogramInformationData",
				request.Transaction.CryptogramInformationData, byte[].class));

		// Currency .
		if (request.Transaction.Currency != null) {
			// A null Currency sends Zar, matching parseTransaction's default for replies.
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("currencyType",
					request.Transaction.Currency.name(), String.class));
		} else {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("currencyType", "Zar",
                    String.class));
		}

		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("dataAuthenticationCode",
				request.Transaction.DataAuthenticationCode, byte[].class));

		// Date time sent as the db date string with a trailing 0
        String dateTimeVal;
        // Every date this class sends gets the same appended 0: transaction, voucher expiry,
        // previous transaction, feedback and log dates. A change to the format therefore has to be
        // made in all of them together.
        dateTimeVal = KSoapHelper.dateTimeToDbString(request.Transaction.DateTime) + "0";

		
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("dateTime", dateTimeVal,
				String.class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("description",
				request.Transaction.Description, String.class));

		// DeviceType .
		if (request.Transaction.DeviceType != null) {
			// A null DeviceType sends MswipeWisepad, matching parseTransaction's default.
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("deviceType",
					request.Transaction.DeviceType.name(), String.class));
		} else {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("deviceType",
					"MswipeWisepad", String.class));
		}

		// emvTransactionType is always sent as null; no request field feeds it.
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("emvTransactionType", null,
				byte[].class));

		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("expiryDate",
				request.Transaction.ExpiryDate, String.class));

		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("issuerActionCodeOnline",
				request.Transaction.IssuerActionCodeOnline, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("issuerApplicationData",
				request.Transaction.IssuerApplicationData, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("issuerAuthenticationData",
				request.Transaction.IssuerAuthenticationData, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("issuerScriptTemplate1",
				request.Transaction.IssuerScriptTemplate1, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("issuerScriptTemplate2",
				request.Transaction.IssuerScriptTemplate2, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("maskedPan",
				request.Transaction.MaskedPan, String.class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("mobileApplicationVersionNo",
				request.Transaction.MobileApplicationVersionNo, String.class));

        // Note: Substituting DukptEncryptedData object arrays for just the Data and KSN arrays
		if (request.Transaction.PinData != null) {
			soapRequest
					.addProperty(KSoapHelper.buildPropertyInfo("pinData",
							request.Transaction.PinData.Data, byte[].class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("pinKsn",
					request.Transaction.PinData.Ksn, byte[].class));
		} else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("pinData", null, byte[].class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("pinKsn", null, byte[].class));
        }

		// Prepaid merchandise is sent as seven pre* strings, and the null branch sends the same
		// seven names with null values.
		if (request.Transaction.PrepaidMerchandise != null) {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preDescription", request.Transaction.PrepaidMerchandise.Description, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProviderName", request.Transaction.PrepaidMerchandise.ProviderName, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preNetworkId", request.Transaction.PrepaidMerchandise.NetworkId, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductId", request.Transaction.PrepaidMerchandise.ProductId, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductType", request.Transaction.PrepaidMerchandise.ProductType, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductValue", request.Transaction.PrepaidMerchandise.ProductValue, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProviderId", request.Transaction.PrepaidMerchandise.ProviderId, String.class));
		} else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preDescription", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProviderName", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preNetworkId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductType", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductValue", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProviderId", null, String.class));
        }
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("responseCode",
				request.Transaction.ResponseCode, String.class));
		soapRequest
				.addProperty(KSoapHelper.buildPropertyInfo("responseMessage",
						request.Transaction.ResponseMessage, String.class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo(
				"retrievalReferenceNumber",
				request.Transaction.RetrievalReferenceNumber, String.class));
		// This is the transaction's own sequence number; the terminal's sequence number goes out
		// separately as termSequenceNumber.
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("sequenceNumber",
				request.Transaction.SequenceNumber, Long.class));

        // Note: Substituting DukptEncryptedData object arrays for just the Data and KSN arrays
		if (request.Transaction.SredData != null) {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("sredData",
					request.Transaction.SredData.Data, byte[].class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("sredKsn",
					request.Transaction.SredData.Ksn, byte[].class));
		} else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("sredData", null, byte[].class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("sredKsn", null, byte[].class));
        }

		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("terminalAppVersionNo",
				request.Transaction.TerminalAppVersionNo, String.class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo(
				"terminalApplicationVersionNumber",
				request.Transaction.TerminalApplicationVersionNumber, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("terminalCapabilities",
				request.Transaction.TerminalCapabilities, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("terminalCountryCode",
				request.Transaction.TerminalCountryCode, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("terminalEmvOsVersionNo",
				request.Transaction.TerminalEmvOsVersionNo, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("terminalReference",
                request.Transaction.TerminalReference, String.class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("terminalVerificationResult",
				request.Transaction.TerminalVerificationResult, byte[].class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("tipAmount",
				request.Transaction.TipAmount, Long.class));
		soapRequest.addProperty(KSoapHelper.buildPropertyInfo(
				"transactionStatusInformation",
				request.Transaction.TransactionStatusInformation, byte[].class));

		// TransactionType .
		if (request.Transaction.TransactionType != null) {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("transactionType",
					request.Transaction.TransactionType.name(), String.class));
		} else {
			// A null TransactionType sends Purchase, whereas parseTransaction reads a missing
			// TransactionType as Unknown.
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("transactionType",
                    "Purchase", String.class));
		}

		soapRequest.addProperty(KSoapHelper.buildPropertyInfo("unpredictableNumber",
				request.Transaction.UnpredictableNumber, byte[].class));

		// Voucher
		if (request.Transaction.Voucher != null){
			// Date time sent as the db date string with a trailing 0
			String voucherDate = KSoapHelper.dateTimeToDbString(request.Transaction.Voucher.ExpiryDate) + "0";
			// The voucher property names go out exactly as written, vouMesasge included; renaming
			// any of them changes the request the service receives.
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouExpiryDate", voucherDate, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouMesasge", request.Transaction.Voucher.Message, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouSerialNumber", request.Transaction.Voucher.SerialNumber, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouIssuerContactNumber", request.Transaction.Voucher.IssuerContactNumber, String.class));

			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouPin", request.Transaction.Voucher.Pin, String.class));
		} else {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouExpiryDate", null, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouMesasge", null, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouSerialNumber", null, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouIssuerContactNumber", null, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouPin", null, String.class));
		}

		// Terminal
		if (request.Transaction.Terminal != null){
			// With a Terminal, its seven term* properties are sent, and the termMerc* ones follow
			// only when the Terminal has a Merchant. A Terminal without a merchant therefore sends
			// no termMerc names at all, while a missing Terminal sends every term and termMerc
			// name as null.
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termBatchNumber", request.Transaction.Terminal.BatchNumber, Integer.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeRequired", request.Transaction.Terminal.IsKeyExchangeRequired, Boolean.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSequenceNumber", request.Transaction.Terminal.SequenceNumber, Long.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSerialNumber", request.Transaction.Terminal.SerialNumber, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termTerminalId", request.Transaction.Terminal.TerminalId, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termCardAcceptorId", request.Transaction.Terminal.CardAcceptorId, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeAllowed", request.Transaction.Terminal.IsKeyExchangeAllowed, Boolean.class));

			if (request.Transaction.Terminal.Merchant != null){
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercCardAcceptor", request.Transaction.Terminal.Merchant.CardAcceptor, String.class));

				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercId", request.Transaction.Terminal.Merchant.Id, Integer.class));
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercIdNumber", request.Transaction.Terminal.Merchant.IdNumber, String.class));
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercIsActive", request.Transaction.Terminal.Merchant.IsActive, Boolean.class));
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercName", request.Transaction.Terminal.Merchant.Name, String.class));
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercSupervisorPin", request.Transaction.Terminal.Merchant.SupervisorPin, String.class));
			}
		} else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termBatchNumber", null, Integer.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeRequired", null, Boolean.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSequenceNumber", null, Long.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSerialNumber", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termTerminalId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termCardAcceptorId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeAllowed", null, Boolean.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercCardAcceptor", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercId", null, Integer.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercIdNumber", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercIsActive", null, Boolean.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercName", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercSupervisorPin", null, String.class));
		}

		// AdditionalData - concatinate string values with a |
		if (request.AdditionalData != null){
			// Items are joined with | and no separator follows the last one. For example, [a, b,
			// c] becomes a|b|c, a one-item list is sent as that item alone, and an empty list
			// sends an empty string. A null item is appended as the text null.
			StringBuilder addiData = new StringBuilder();
			int index = 0;
			for (String data : request.AdditionalData){
				addiData.append(index < (request.AdditionalData.size() - 1) ? data + "|" : data);
				index++;
			}

			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("addiData", addiData.toString(), String.class));
		}

		// Previous transaction
		if (request.Transaction.PreviousTransaction != null) {
			// previousTransactionSet records whether the prev* values come from a real previous
			// transaction. When it is false, the prev* properties are still sent as nulls, zeros
			// and false.
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("previousTransactionSet", true, Boolean.class));

			//Set the date/time attribute
			final String prevDate = KSoapHelper.dateTimeToDbString(request.Transaction.PreviousTransaction.DateTime) + "0";
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevDateTime", prevDate, String.class));

            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevSequenceNumber", request.Transaction.PreviousTransaction.SequenceNumber, Long.class));

            // A null previous TransactionType sends Purchase, the same default as for the current
            // transaction.
            if (request.Transaction.PreviousTransaction.TransactionType != null) {
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTransactionType", request.Transaction.PreviousTransaction.TransactionType.name(), String.class));
            } else {
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTransactionType", "Purchase", String.class));
            }

			//Set the terminal attribute
			if (request.Transaction.PreviousTransaction.Terminal != null) {
				// The prevTerm* properties are added only when the previous transaction has a
				// Terminal; otherwise they are left out. The branch with no previous transaction,
				// by contrast, sends them as zeros, nulls and false.
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermBatchNumber", request.Transaction.PreviousTransaction.Terminal.BatchNumber, Integer.class));
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermIsKeyExchangeRequired", request.Transaction.PreviousTransaction.Terminal.IsKeyExchangeRequired, Boolean.class));
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermSequenceNumber", request.Transaction.PreviousTransaction.Terminal.SequenceNumber, Long.class));
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermSerialNumber", request.Transaction.PreviousTransaction.Terminal.SerialNumber, String.class));
				soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermTerminalId", request.Transaction.PreviousTransaction.Terminal.TerminalId, String.class));
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermCardAcceptorId", request.Transaction.PreviousTransaction.Terminal.CardAcceptorId, String.class));
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermIsKeyExchangeAllowed", request.Transaction.PreviousTransaction.Terminal.IsKeyExchangeAllowed, Boolean.class));
			}
		} else {
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("previousTransactionSet", false, Boolean.class));

			//Set the date/time attribute
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevDateTime", null, String.class));

            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevSequenceNumber", 0, Long.class));

            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTransactionType", null, String.class));

            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermBatchNumber", 0, Integer.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermIsKeyExchangeRequired", false, Boolean.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermSequenceNumber", 0, Long.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermSerialNumber", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermTerminalId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermCardAcceptorId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("prevTermIsKeyExchangeAllowed", false, Boolean.class));
		}

		// Receipt
		if (request.Receipt != null){
            // Receipt properties are added only when a Receipt is given, with no placeholders
            // otherwise. A Receipt whose Channel is null throws NullPointerException on name().
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("resChannel", request.Receipt.Channel.name(), String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("resDestination", request.Receipt.Destination, String.class));
			soapRequest.addProperty(KSoapHelper.buildPropertyInfo("resAppLabel", request.Receipt.ApplicationLabel, String.class));
		}

		// Create the envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;

		// Add the request to the envelope
		envelope.setOutputSoapObject(soapRequest);

		// Set the AuthHeader
		envelope.headerOut = new Element[1];
		envelope.headerOut[0] = buildAuthHeader(_athUserName, _athPassword);

		// Set Class for Base64 serialization (Required for ksn and pin data)
		final MarshalDates marshalDate = new MarshalDates();
		final MarshalBase64 marsh = new MarshalBase64();

		// Both marshals are registered on this envelope only, so they shape just this call's
		// serialization. MarshalBase64 lets the byte-array properties be written as base64 text.
		marshalDate.register(envelope);
		marsh.register(envelope);

		try {
            if (ServiceConfiguration.getDomain() != ServiceConfigurationEnum.PROD){
                installDefaultTrustManagers();
            }

			LogInformation("MobilePosService", "Transaction",
					"Calling Url : " + getCurrentActiveUrl());
            // Same transport setup as GetLoggedInUserCall: a proxied or direct HttpTransportSE on
            // the active URL, with the ServiceConfiguration timeout.
            final String proxyHost = ServiceConfiguration.getProxy();
            HttpTransportSE androidHttpTransport = null;

            if (proxyHost != null) {
                Proxy proxyObj = new Proxy(Proxy.Type.HTTP, this.createProxy(proxyHost));
				androidHttpTransport = new HttpTransportSE(proxyObj, this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());

                LogInformation("MobilePosService",
                        "GetLoggedInUserCall", "Creating proxy host:"
                                + proxyHost);

                ServiceConfiguration.ProxyUserCredentials credentials = ServiceConfiguration
                        .getProxyCredentials();
                // As in GetLoggedInUserCall, set proxy credentials replace the process-wide
                // Authenticator, and unset ones leave the previous one active.
                if (credentials.isSet) {
                    LogInformation("MobilePosService", "GetLoggedInUserCall", "Setting proxy credentials.");
                    ProxyAuthenticator authenticator = new ProxyAuthenticator();
                    authenticator.setCredentials(credentials.userName,
                            credentials.password);
                    Authenticator.setDefault(authenticator);
                }
            } else {
				androidHttpTransport = new HttpTransportSE(this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());
            }

			androidHttpTransport.call("http://tempuri.org/IMobilePosGatewayService/" + methodName, envelope);

			// Get the response - allows for multiple property responses
			final SoapObject response = (SoapObject) envelope.getResponse();

            objResp.IsSuccessful = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(response, "IsSuccessful", "False"));
            objResp.Message = KSoapHelper.getSoapObjectValue(response, "Message", "");

            // The nested transaction is parsed only when the reply has a Transaction tag, so
            // parseTransaction's missing-tag branch is not reached from here and
            // objResp.Transaction otherwise stays unset.
            if (response.hasProperty("Transaction")) {
                objResp.Transaction = parseTransaction(response, "Transaction");
            }

            // AdditionalData becomes a list of the text of the primitive children, in reply order.
            // Complex children are skipped, and the list is created even if no child qualifies.
            if (response.hasProperty("AdditionalData")) {
                objResp.AdditionalData = new ArrayList<>();
                Object soapObjAdditionalData = response.getProperty("AdditionalData");
                if (soapObjAdditionalData instanceof SoapObject) {
                    SoapObject soapAdditionalData = (SoapObject) soapObjAdditionalData;
                    int count = soapAdditionalData.getPropertyCount();
                    for (int i = 0; i < count; i++) {
                        Object item = soapAdditionalData.getProperty(i);

                        if (item instanceof SoapPrimitive) {
                            if (item != null){
                                objResp.AdditionalData.add(item.toString());
                            }
                        }
                    }
                }
            }

		} catch (final Exception ex) {
			// A failure sets IsSuccessful to false and records the message, then logs and rethrows
			// the same exception.
			objResp.IsSuccessful = false;
			objResp.Message = ex.getMessage() == null ? "No exception message received."
					: ex.getMessage();

			LogError(ex, "MobilePosService", "Transaction");
			throw ex;
		}

		return objResp;
	}

    /**
     * Asks the gateway to send a receipt for a completed transaction through KsSendReceipt. It
     * sends the receipt's channel, destination and application label plus a subset of the
     * transaction's fields, along with the same term*, vou* and pre* groups as Transaction, using
     * nulls when a part is absent. request.Receipt, its Channel and request.Transaction must be
     * non-null. The reply supplies only IsSuccessful and Message.
     */
    public SendReceiptResponse SendReceipt(SendReceiptRequest request) throws Exception {
        LogInformation("MobilePosService", "SendReceipt", "Method called.");

        SendReceiptResponse objResp = new SendReceiptResponse();

        // Check if we've already got ATH credentials
        if (_athUserName == null || _athPassword == null) {
            objResp.IsSuccessful = false;
            objResp.Message = "User not currently authenticated";
            return objResp;
        }

        // Create the request
        SoapObject soapRequest = new SoapObject(NAMESPACE, "KsSendReceipt");

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("userName", _athUserName, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("password", _athPassword, String.class));

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("receiptApplicationLabel", request.Receipt.ApplicationLabel, String.class));
        // The channel is sent by enum constant name, so a null Channel throws NullPointerException
        // here, before any network activity.
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("receiptChannel", request.Receipt.Channel.name(), String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("receiptDestination", request.Receipt.Destination, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("description", request.Transaction.Description, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("applicationIdentifier", request.Transaction.ApplicationIdentifier, byte[].class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("maskedPan", request.Transaction.MaskedPan, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("sequenceNumber", request.Transaction.SequenceNumber, Long.class));

        // These use the same defaults as Transaction: the enum's service default for a null input
        // mode, and Purchase for a null type.
        if (request.Transaction.CardDataInputMode != null) {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("cardDataInputMode", request.Transaction.CardDataInputMode.toServiceStringValue(), String.class));
        } else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("cardDataInputMode", IsoCardDataInputModeEnum.toServiceDefault(), String.class));
        }

        if (request.Transaction.TransactionType != null) {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("transactionType", request.Transaction.TransactionType.name(), String.class));
        } else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("transactionType", "Purchase", String.class));
        }

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("amount", request.Transaction.Amount, Long.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("tipAmount", request.Transaction.TipAmount, Long.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("cardholderVerificationMethodResults", request.Transaction.CardholderVerificationMethodResults, byte[].class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("responseMessage", request.Transaction.ResponseMessage, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("dataAuthenticationCode", request.Transaction.DataAuthenticationCode, byte[].class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("retrievalReferenceNumber", request.Transaction.RetrievalReferenceNumber, String.class));

        // Date time sent as the db date string with a trailing 0
        final String dateTimeVal = KSoapHelper.dateTimeToDbString(request.Transaction.DateTime) + "0";

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("dateTime", dateTimeVal, String.class));

        // Terminal
        if (request.Transaction.Terminal != null){
            // As in Transaction, the termMerc* names go out only when the Terminal has a Merchant.
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termBatchNumber", request.Transaction.Terminal.BatchNumber, Integer.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeRequired", request.Transaction.Terminal.IsKeyExchangeRequired, Boolean.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSequenceNumber", request.Transaction.Terminal.SequenceNumber, Long.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSerialNumber", request.Transaction.Terminal.SerialNumber, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termTerminalId", request.Transaction.Terminal.TerminalId, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termCardAcceptorId", request.Transaction.Terminal.CardAcceptorId, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeAllowed", request.Transaction.Terminal.IsKeyExchangeAllowed, Boolean.class));

            if (request.Transaction.Terminal.Merchant != null){
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercCardAcceptor", request.Transaction.Terminal.Merchant.CardAcceptor, String.class));
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercId", request.Transaction.Terminal.Merchant.Id, Integer.class));
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercIdNumber", request.Transaction.Terminal.Merchant.IdNumber, String.class));
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercIsActive", request.Transaction.Terminal.Merchant.IsActive, Boolean.class));
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercName", request.Transaction.Terminal.Merchant.Name, String.class));
                soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercSupervisorPin", request.Transaction.Terminal.Merchant.SupervisorPin, String.class));

            }
        } else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termBatchNumber", null, Integer.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeRequired", null, Boolean.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSequenceNumber", null, Long.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSerialNumber", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termTerminalId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termCardAcceptorId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeAllowed", null, Boolean.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercCardAcceptor", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercId", null, Integer.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercIdNumber", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercIsActive", null, Boolean.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercName", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termMercSupervisorPin", null, String.class));
        }

        // Voucher
        if (request.Transaction.Voucher != null){
            // Date time sent as the db date string with a trailing 0
            final String voucherDate = KSoapHelper.dateTimeToDbString(request.Transaction.Voucher.ExpiryDate) + "0";
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouExpiryDate", voucherDate, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouMesasge", request.Transaction.Voucher.Message, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouSerialNumber", request.Transaction.Voucher.SerialNumber, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouIssuerContactNumber", request.Transaction.Voucher.IssuerContactNumber, String.class));

            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouPin", request.Transaction.Voucher.Pin, String.class));
        } else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouExpiryDate", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouMesasge", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouSerialNumber", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouIssuerContactNumber", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("vouPin", null, String.class));
        }

        // PREPAID
        if (request.Transaction.PrepaidMerchandise != null) {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preDescription", request.Transaction.PrepaidMerchandise.Description, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProviderName", request.Transaction.PrepaidMerchandise.ProviderName, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preNetworkId", request.Transaction.PrepaidMerchandise.NetworkId, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductId", request.Transaction.PrepaidMerchandise.ProductId, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductType", request.Transaction.PrepaidMerchandise.ProductType, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductValue", request.Transaction.PrepaidMerchandise.ProductValue, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProviderId", request.Transaction.PrepaidMerchandise.ProviderId, String.class));
        } else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preDescription", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProviderName", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preNetworkId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductId", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductType", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProductValue", null, String.class));
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("preProviderId", null, String.class));
        }

        // Create the envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // The envelope is set up the same way as in Transaction: .NET encoding, one AuthHeader,
        // and the date and Base64 marshals.
        envelope.dotNet = true;

        // Add the request to the envelope
        envelope.setOutputSoapObject(soapRequest);

        // Set the AuthHeader
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(_athUserName, _athPassword);

        // Set Class for Base64 serialization (Required for ksn and pin data)
        final MarshalDates marshalDate = new MarshalDates();
        final MarshalBase64 marsh = new MarshalBase64();

        marshalDate.register(envelope);
        marsh.register(envelope);

        try {
            if (ServiceConfiguration.getDomain() != ServiceConfigurationEnum.PROD){
                installDefaultTrustManagers();
            }

            LogInformation("MobilePosService", "SendReceipt",
                    "Calling Url : " + getCurrentActiveUrl());
            final String proxyHost = ServiceConfiguration.getProxy();
            HttpTransportSE androidHttpTransport = null;

            if (proxyHost != null) {
                Proxy proxyObj = new Proxy(Proxy.Type.HTTP, this.createProxy(proxyHost));
                androidHttpTransport = new HttpTransportSE(proxyObj, this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());

                LogInformation("MobilePosService",
                        "GetLoggedInUserCall", "Creating proxy host:"
                                + proxyHost);

                ServiceConfiguration.ProxyUserCredentials credentials = ServiceConfiguration
                        .getProxyCredentials();
                if (credentials.isSet) {
                    LogInformation("MobilePosService", "GetLoggedInUserCall", "Setting proxy credentials.");
                    ProxyAuthenticator authenticator = new ProxyAuthenticator();
                    authenticator.setCredentials(credentials.userName,
                            credentials.password);
                    Authenticator.setDefault(authenticator);
                }
            } else {
                androidHttpTransport = new HttpTransportSE(this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());
            }

            // The SOAP action is written out in full here instead of being built from a methodName
            // variable. It names the same operation as the KsSendReceipt body element above, so a
            // rename has to change both.
            androidHttpTransport.call("http://tempuri.org/IMobilePosGatewayService/KsSendReceipt", envelope);

            // Get the response - allows for multiple property responses
            final SoapObject response = (SoapObject) envelope.getResponse();

            // Only the success flag and the message are read from the reply; nothing else from it
            // is kept.
            objResp.IsSuccessful = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(response, "IsSuccessful", "False"));
            objResp.Message = KSoapHelper.getSoapObjectValue(response, "Message", "");

        } catch (final Exception ex) {
            objResp.IsSuccessful = false;
            objResp.Message = ex.getMessage() == null ? "No exception message received." : ex.getMessage();

            LogError(ex, "MobilePosService", "SendReceipt");
            throw ex;
        }

        return objResp;
    }

    /**
     * Fetches the service catalogue from GetServices and returns it as a list. Without stored
     * credentials it returns an empty list, which looks the same as a catalogue with no entries.
     * Each complex child of the reply becomes a Service, and primitive children are skipped.
     * Errors are logged and rethrown, so no partial list is returned.
     */
    public ArrayList<Service> GetServices() throws Exception {
        LogInformation("MobilePosService", "GetServices", "Method called.");

        ArrayList<Service> result = new ArrayList<>();

        // Check if we've already got ATH credentials
        if (_athUserName == null || _athPassword == null) {
            return result;
        }

        String methodName = "GetServices";
        // Create the request
        SoapObject request = new SoapObject(NAMESPACE, methodName);

        // add in auth elements
        request.addProperty(KSoapHelper.buildPropertyInfo("userName", _athUserName, String.class));
        // The request carries nothing but the credentials, both in the body and in the AuthHeader.
        request.addProperty(KSoapHelper.buildPropertyInfo("password", _athPassword, String.class));

        // Create the envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;

        // Add the request to the envelope
        envelope.setOutputSoapObject(request);

        // Set the AuthHeader
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(_athUserName, _athPassword);

        // Set Class for Base64 serialization (Required for ksn and pin data)
        final MarshalDates marshalDate = new MarshalDates();
        final MarshalBase64 marsh = new MarshalBase64();

        marshalDate.register(envelope);
        marsh.register(envelope);

        try {
            if (ServiceConfiguration.getDomain() != ServiceConfigurationEnum.PROD){
                installDefaultTrustManagers();
            }

            LogInformation("MobilePosService", "GetServices",
                    "Calling Url : " + getCurrentActiveUrl());
            final String proxyHost = ServiceConfiguration.getProxy();
            HttpTransportSE androidHttpTransport = null;

            if (proxyHost != null) {
                Proxy proxyObj = new Proxy(Proxy.Type.HTTP, this.createProxy(proxyHost));
                androidHttpTransport = new HttpTransportSE(proxyObj, this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());

                LogInformation("MobilePosService",
                        "GetLoggedInUserCall", "Creating proxy host:"
                                + proxyHost);

                ServiceConfiguration.ProxyUserCredentials credentials = ServiceConfiguration
                        .getProxyCredentials();
                if (credentials.isSet) {
                    LogInformation("MobilePosService", "GetLoggedInUserCall", "Setting proxy credentials.");
                    ProxyAuthenticator authenticator = new ProxyAuthenticator();
                    authenticator.setCredentials(credentials.userName,
                            credentials.password);
                    Authenticator.setDefault(authenticator);
                }
            } else {
                androidHttpTransport = new HttpTransportSE(this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());
            }

            androidHttpTransport.call("http://tempuri.org/IMobilePosGatewayService/" + methodName, envelope);

            final SoapObject response = (SoapObject) envelope.getResponse();

            // The children are read directly from the response element rather than from a named
            // list property.
            int count = response.getPropertyCount();
            for (int i = 0; i < count; i++) {

                Object object = response.getProperty(i);
                if (object instanceof SoapObject) {
                    SoapObject soapObj = (SoapObject) object;
                    Service item = new Service();
                    item.Name = KSoapHelper.getSoapObjectValue(soapObj, "Name", "");
                    // The default here is lower-case false; parseBoolean treats it the same as
                    // False.
                    item.IsActive = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(soapObj, "IsActive", "false"));
                    item.Id = Integer.parseInt(KSoapHelper.getSoapObjectValue(soapObj, "Id", "0"));
                    item.Description = KSoapHelper.getSoapObjectValue(soapObj, "Description", "");

                    result.add(item);
                }
            }
        } catch (final Exception ex) {
            LogError(ex, "MobilePosService", "GetServices");
            throw ex;
        }

        return result;
    }

    /// <summary>
    /// Get's available Receipt types
    /// </summary>
    public ArrayList<String> GetReceiptTypes() {
        // No gateway call is made. The list is fixed in code and gated only on stored credentials:
        // it holds None, Sms and Email in that order when credentials are held, and is empty
        // otherwise.
        LogInformation("MobilePosService", "GetReceiptTypes", "Method called.");

        ArrayList<String> result = new ArrayList<>();

        // Check if we've already got ATH credentials
        if (_athUserName == null || _athPassword == null) {
            return result;
        }

        result.add("None");
        result.add("Sms");
        result.add("Email");
        return result;
    }

    /**
     * Requests the prepaid products offered to a terminal through KsGetPrepaidMerchandise. The
     * request's InitialSystemsTraceAuditNumber and all seven term* fields are sent, so
     * request.Terminal must be non-null, because its fields are read without a check. The reply's
     * LastSystemsTraceAuditNumber and its PrepaidMerchandise list are copied into the response.
     */
    public PrepaidMerchandiseResponse GetPrepaidMerchandise(PrepaidMerchandiseRequest request) throws Exception {
        LogInformation("MobilePosService", "GetPrepaidMerchandise", "Method called.");

        PrepaidMerchandiseResponse objResp = new PrepaidMerchandiseResponse();

        // Check if we've already got ATH credentials
        if (_athUserName == null || _athPassword == null) {
            objResp.IsSuccessful = false;
            objResp.Message = "User not currently authenticated";
            return objResp;
        }

        String methodName = "KsGetPrepaidMerchandise";
        // Create the request
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        // add in auth elements
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("userName", _athUserName, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("password", _athPassword, String.class));

        // add in request elements
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("initialSystemsTraceAuditNumber", request.InitialSystemsTraceAuditNumber, String.class));
        // Unlike Transaction, this call sends no termMerc* fields, only the terminal's own.
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termBatchNumber", request.Terminal.BatchNumber, Integer.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeRequired", request.Terminal.IsKeyExchangeRequired, Boolean.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSequenceNumber", request.Terminal.SequenceNumber, Long.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termSerialNumber", request.Terminal.SerialNumber, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termTerminalId", request.Terminal.TerminalId, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termCardAcceptorId", request.Terminal.CardAcceptorId, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("termIsKeyExchangeAllowed", request.Terminal.IsKeyExchangeAllowed, Boolean.class));


        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;

        // Add the request to the envelope
        envelope.setOutputSoapObject(soapRequest);

        // Set the AuthHeader
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(_athUserName, _athPassword);

        // Set Class for Base64 serialization (Required for ksn and pin data)
        final MarshalDates marshalDate = new MarshalDates();
        final MarshalBase64 marsh = new MarshalBase64();

        marshalDate.register(envelope);
        marsh.register(envelope);

        try {
            if (ServiceConfiguration.getDomain() != ServiceConfigurationEnum.PROD){
                installDefaultTrustManagers();
            }

            LogInformation("MobilePosService", "GetPrepaidMerchandise", "Calling Url : " + getCurrentActiveUrl());
            final String proxyHost = ServiceConfiguration.getProxy();
            HttpTransportSE androidHttpTransport = null;

            if (proxyHost != null) {
                Proxy proxyObj = new Proxy(Proxy.Type.HTTP, this.createProxy(proxyHost));
                androidHttpTransport = new HttpTransportSE(proxyObj, this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());

                LogInformation("MobilePosService",
                        "GetLoggedInUserCall", "Creating proxy host:"
                                + proxyHost);

                ServiceConfiguration.ProxyUserCredentials credentials = ServiceConfiguration
                        .getProxyCredentials();
                if (credentials.isSet) {
                    LogInformation("MobilePosService", "GetLoggedInUserCall", "Setting proxy credentials.");
                    ProxyAuthenticator authenticator = new ProxyAuthenticator();
                    authenticator.setCredentials(credentials.userName,
                            credentials.password);
                    Authenticator.setDefault(authenticator);
                }
            } else {
                androidHttpTransport = new HttpTransportSE(this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());
            }

            androidHttpTransport.call("http://tempuri.org/IMobilePosGatewayService/" + methodName, envelope);

            SoapObject response = (SoapObject) envelope.getResponse();

            objResp.IsSuccessful = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(response, "IsSuccessful", "False"));
            objResp.Message = KSoapHelper.getSoapObjectValue(response, "Message", "");
            // LastSystemsTraceAuditNumber defaults to an empty string when the tag is absent.
            objResp.LastSystemsTraceAuditNumber = KSoapHelper.getSoapObjectValue(response, "LastSystemsTraceAuditNumber", "");

            // The PrepaidMerchandise list is created as soon as the tag exists, so it can be empty
            // when no child qualifies.
            if (response.hasProperty("PrepaidMerchandise")) {
                objResp.PrepaidMerchandise = new ArrayList<>();

                Object rewardList = response.getProperty("PrepaidMerchandise");
                if (rewardList instanceof SoapObject) {
                    SoapObject soapRewardList = (SoapObject) rewardList;
                    int count = soapRewardList.getPropertyCount();

                    // Each complex child becomes one PrepaidMerchandise whose seven strings
                    // default to empty; primitive children are skipped.
                    for (int i = 0; i < count; i++) {
                        Object reward = soapRewardList.getProperty(i);

                        if (reward instanceof SoapObject) {
                            SoapObject soapMerchandise = (SoapObject) reward;
                            PrepaidMerchandise merchandise = new PrepaidMerchandise();
                            merchandise.ProviderName = KSoapHelper.getSoapObjectValue(soapMerchandise, "ProviderName", "");
                            merchandise.ProviderId = KSoapHelper.getSoapObjectValue(soapMerchandise, "ProviderId", "");
                            merchandise.ProductValue = KSoapHelper.getSoapObjectValue(soapMerchandise, "ProductValue", "");
                            merchandise.ProductType = KSoapHelper.getSoapObjectValue(soapMerchandise, "ProductType", "");
                            merchandise.Description = KSoapHelper.getSoapObjectValue(soapMerchandise, "Description", "");
                            merchandise.NetworkId = KSoapHelper.getSoapObjectValue(soapMerchandise, "NetworkId", "");
                            merchandise.ProductId = KSoapHelper.getSoapObjectValue(soapMerchandise, "ProductId", "");
                            objResp.PrepaidMerchandise.add(merchandise);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure sets IsSuccessful to false and records the message, then logs and rethrows
            // the same exception.
            objResp.IsSuccessful = false;
            objResp.Message = ex.getMessage() == null ? "No exception message received." : ex.getMessage();

            LogError(ex, "MobilePosService", "GetPrepaidMerchandise");
            throw ex;
        }

        return objResp;
    }

    /**
     * Uploads a captured signature through KsSaveSignature and ties it to a transaction by
     * retrieval reference number, sequence number, date and terminal id. request.Signature, its
     * SignatureMimeType and request.Transaction must be non-null. The signature bytes go out as
     * base64 through the registered MarshalBase64.
     */
    public SaveSignatureResponse SaveSignature(SaveSignatureRequest request) throws Exception {
        LogInformation("MobilePosService", "SaveSignature", "Method called.");

        SaveSignatureResponse objResp = new SaveSignatureResponse();

        // Check if we've already got ATH credentials
        if (_athUserName == null || _athPassword == null) {
            objResp.IsSuccessful = false;
            objResp.Message = "User not currently authenticated";
            return objResp;
        }

        String methodName = "KsSaveSignature";
        // Create the request
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("userName", _athUserName, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("password", _athPassword, String.class));

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("signature", request.Signature.Signature, byte[].class));
        // The MIME type is sent by enum constant name.
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("signatureMimeType", request.Signature.SignatureMimeType.name(), String.class));

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("retrievalReferenceNumber", request.Transaction.RetrievalReferenceNumber, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("sequenceNumber", request.Transaction.SequenceNumber, Long.class));

        // Date time sent as the db date string with a trailing 0
        final String dateTimeVal = KSoapHelper.dateTimeToDbString(request.Transaction.DateTime) + "0";
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("dateTime", dateTimeVal, String.class));

        // A missing Terminal sends terminalId as null instead of leaving the property out.
        if (request.Transaction.Terminal != null) {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("terminalId", request.Transaction.Terminal.TerminalId, String.class));
        } else {
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("terminalId", null, String.class));
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;

        // Add the request to the envelope
        envelope.setOutputSoapObject(soapRequest);

        // Set the AuthHeader
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(_athUserName, _athPassword);

        // Set Class for Base64 serialization (Required for ksn and pin data)
        final MarshalDates marshalDate = new MarshalDates();
        final MarshalBase64 marsh = new MarshalBase64();

        marshalDate.register(envelope);
        marsh.register(envelope);

        try {
            if (ServiceConfiguration.getDomain() != ServiceConfigurationEnum.PROD){
                installDefaultTrustManagers();
            }

            LogInformation("MobilePosService", "SaveSignature", "Calling Url : " + getCurrentActiveUrl());
            final String proxyHost = ServiceConfiguration.getProxy();
            HttpTransportSE androidHttpTransport = null;

            if (proxyHost != null) {
                Proxy proxyObj = new Proxy(Proxy.Type.HTTP, this.createProxy(proxyHost));
                androidHttpTransport = new HttpTransportSE(proxyObj, this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());

                LogInformation("MobilePosService",
                        "GetLoggedInUserCall", "Creating proxy host:"
                                + proxyHost);

                ServiceConfiguration.ProxyUserCredentials credentials = ServiceConfiguration
                        .getProxyCredentials();
                if (credentials.isSet) {
                    LogInformation("MobilePosService", "GetLoggedInUserCall", "Setting proxy credentials.");
                    ProxyAuthenticator authenticator = new ProxyAuthenticator();
                    authenticator.setCredentials(credentials.userName,
                            credentials.password);
                    Authenticator.setDefault(authenticator);
                }
            } else {
                androidHttpTransport = new HttpTransportSE(this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());
            }

            androidHttpTransport.call("http://tempuri.org/IMobilePosGatewayService/" + methodName, envelope);

            // Get the response - allows for multiple property responses
            final SoapObject response = (SoapObject) envelope.getResponse();

            // Only the success flag and the message come back from this call.
            objResp.IsSuccessful = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(response, "IsSuccessful", "False"));
            objResp.Message = KSoapHelper.getSoapObjectValue(response, "Message", "");

        } catch (final Exception ex) {
            objResp.IsSuccessful = false;
            objResp.Message = ex.getMessage() == null ? "No exception message received." : ex.getMessage();

            LogError(ex, "MobilePosService", "SaveSignature");
            throw ex;
        }

        return objResp;
    }

    /**
     * Sends a feedback message and, optionally, a batch of log entries through KsSendFeedback. The
     * feedback date gets the same appended 0 as other dates. All log entries are packed into one
     * logs string, and when Logs is null that property is not sent at all. The reply supplies only
     * IsSuccessful and Message.
     */
    public FeedbackResponse SendFeedback(FeedbackRequest request) throws Exception {
        LogInformation("MobilePosService", "SendFeedback", "Method called.");

        FeedbackResponse objResp = new FeedbackResponse();

        // Check if we've already got ATH credentials
        if (_athUserName == null || _athPassword == null) {
            objResp.IsSuccessful = false;
            objResp.Message = "User not currently authenticated";
            return objResp;
        }

        String methodName = "KsSendFeedback";
        // Create the request
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("userName", _athUserName, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("password", _athPassword, String.class));

        // Date time sent as the db date string with a trailing 0
        final String dateTimeVal = KSoapHelper.dateTimeToDbString(request.Feedback.FeedbackDate) + "0";

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("feedbackDate", dateTimeVal, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("feedbackMessage", request.Feedback.FeedbackMessage, String.class));

        // Logs - fields joined with |, entries joined with @
        if (request.Logs != null){
            int index = 0;
            StringBuilder myLogs = new StringBuilder();
            String temp;
            for (FeedbackLogs log : request.Logs){

                // Each entry holds seven fields joined by |: FeedbackId, Level, LogDate with the
                // appended 0, ProcessId, Tag, Text and ThreadId. For example, FeedbackId 7, Level
                // Info, a null ProcessId, Tag T, Text x and ThreadId 12 give
                // 7|Info|<date>0||T|x|12, with the null becoming an empty slot.
                temp = "";
                temp = temp.concat(IsNullEmpty(String.valueOf(log.FeedbackId)) + "|");
                temp = temp.concat(IsNullEmpty(log.Level) + "|");
                // The date is not passed through IsNullEmpty; what it contributes depends only on
                // what dateTimeToDbString returns for LogDate.
                temp = temp.concat(KSoapHelper.dateTimeToDbString(log.LogDate) + "0" + "|");
                temp = temp.concat(IsNullEmpty(log.ProcessId) + "|");
                temp = temp.concat(IsNullEmpty(log.Tag) + "|");
                temp = temp.concat(IsNullEmpty(log.Text) + "|");
                temp = temp.concat(IsNullEmpty(log.ThreadId));

                // Entries are joined with @ and the last one gets no trailing @, so two entries e1
                // and e2 become e1@e2, and a single entry is sent alone.
                myLogs.append(index < (request.Logs.size() - 1) ? temp + "@" : temp);
                index++;
            }

            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("logs", myLogs.toString(), String.class));
        }

        // Create the envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        // Set the AuthHeader
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(_athUserName, _athPassword);

        // Set Class for Base64 serialization (Required for ksn and pin data)
        final MarshalDates marshalDate = new MarshalDates();
        final MarshalBase64 marsh = new MarshalBase64();

        // Here the marshals are registered before the body is attached, the reverse of the other
        // methods. The order does not matter, because the envelope uses both only when call
        // serializes it.
        marshalDate.register(envelope);
        marsh.register(envelope);

        // Add the request to the envelope
        envelope.setOutputSoapObject(soapRequest);

        try {
            if (ServiceConfiguration.getDomain() != ServiceConfigurationEnum.PROD){
                installDefaultTrustManagers();
            }

            LogInformation("MobilePosService", "SendFeedback", "Calling Url : " + getCurrentActiveUrl());
            final String proxyHost = ServiceConfiguration.getProxy();
            HttpTransportSE androidHttpTransport = null;

            if (proxyHost != null) {
                Proxy proxyObj = new Proxy(Proxy.Type.HTTP, this.createProxy(proxyHost));
                androidHttpTransport = new HttpTransportSE(proxyObj, this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());

                LogInformation("MobilePosService",
                        "GetLoggedInUserCall", "Creating proxy host:"
                                + proxyHost);

                ServiceConfiguration.ProxyUserCredentials credentials = ServiceConfiguration.getProxyCredentials();
                if (credentials.isSet) {
                    LogInformation("MobilePosService", "GetLoggedInUserCall", "Setting proxy credentials.");
                    ProxyAuthenticator authenticator = new ProxyAuthenticator();
                    authenticator.setCredentials(credentials.userName,
                            credentials.password);
                    Authenticator.setDefault(authenticator);
                }
            } else {
                androidHttpTransport = new HttpTransportSE(this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());
            }

            androidHttpTransport.call("http://tempuri.org/IMobilePosGatewayService/" + methodName, envelope);

            final SoapObject response = (SoapObject) envelope.getResponse();

            objResp.IsSuccessful = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(response, "IsSuccessful", "False"));
            objResp.Message = KSoapHelper.getSoapObjectValue(response, "Message", "");

        } catch (final Exception ex) {
            objResp.IsSuccessful = false;
            objResp.Message = ex.getMessage() == null ? "No exception message received." : ex.getMessage();

            LogError(ex, "MobilePosService", "SendFeedback");
            throw ex;
        }

        return objResp;
    }

    /**
     * Sends a mandate request of a given MandateType through KsProcessMandate and returns the
     * reply's primitive Responses as strings. The Requests strings are packed into one requests
     * property joined with |. request.MandateType must be non-null. A null Requests leaves the
     * requests property out, and an empty list sends an empty string.
     */
    public MandateResponse ProcessMandate(MandateRequest request) throws Exception {
        LogInformation("MobilePosService", "ProcessMandate", "Method called.");

        MandateResponse objResp = new MandateResponse();

        // Check if we've already got ATH credentials
        if (_athUserName == null || _athPassword == null) {
            objResp.IsSuccessful = false;
            objResp.Message = "User not currently authenticated";
            return objResp;
        }

        String methodName = "KsProcessMandate";
        // Create the request
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("userName", _athUserName, String.class));
        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("password", _athPassword, String.class));

        soapRequest.addProperty(KSoapHelper.buildPropertyInfo("mandateType", request.MandateType.name(), String.class));

        // requests - concatinate string values with a |
        if (request.Requests != null){
            int index = 0;
            StringBuilder addiData = new StringBuilder();
            for (String data : request.Requests){
                // Same joining as AdditionalData in Transaction: [r1, r2] becomes r1|r2.
                addiData.append(index < (request.Requests.size() - 1) ? data + "|" : data);

                index++;
            }
            soapRequest.addProperty(KSoapHelper.buildPropertyInfo("requests", addiData.toString(), String.class));
        }

        // Create the envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        // Set the AuthHeader
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(_athUserName, _athPassword);

        // Set Class for Base64 serialization (Required for ksn and pin data)
        final MarshalDates marshalDate = new MarshalDates();
        final MarshalBase64 marsh = new MarshalBase64();

        marshalDate.register(envelope);
        marsh.register(envelope);

        // Add the request to the envelope
        envelope.setOutputSoapObject(soapRequest);

        try {
            if (ServiceConfiguration.getDomain() != ServiceConfigurationEnum.PROD){
                installDefaultTrustManagers();
            }

            LogInformation("MobilePosService", "ProcessMandate", "Calling Url : " + getCurrentActiveUrl());
            final String proxyHost = ServiceConfiguration.getProxy();
            HttpTransportSE androidHttpTransport = null;

            if (proxyHost != null) {
                Proxy proxyObj = new Proxy(Proxy.Type.HTTP, this.createProxy(proxyHost));
                androidHttpTransport = new HttpTransportSE(proxyObj, this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());

                LogInformation("MobilePosService",
                        "GetLoggedInUserCall", "Creating proxy host:"
                                + proxyHost);

                ServiceConfiguration.ProxyUserCredentials credentials = ServiceConfiguration
                        .getProxyCredentials();
                if (credentials.isSet) {
                    LogInformation("MobilePosService", "GetLoggedInUserCall", "Setting proxy credentials.");
                    ProxyAuthenticator authenticator = new ProxyAuthenticator();
                    authenticator.setCredentials(credentials.userName,
                            credentials.password);
                    Authenticator.setDefault(authenticator);
                }
            } else {
                androidHttpTransport = new HttpTransportSE(this.getCurrentActiveUrl(), ServiceConfiguration.getTimeOut());
            }

            androidHttpTransport.call("http://tempuri.org/IMobilePosGatewayService/" + methodName, envelope);

            final SoapObject response = (SoapObject) envelope.getResponse();

            objResp.IsSuccessful = Boolean.parseBoolean(KSoapHelper.getSoapObjectValue(response, "IsSuccessful", "False"));
            objResp.Message = KSoapHelper.getSoapObjectValue(response, "Message", "");

            // Responses are collected only from primitive children, in reply order; complex
            // children are skipped, and the list exists whenever the tag does.
            if (response.hasProperty("Responses")) {
                objResp.Responses = new ArrayList<>();

                Object soapResponses = response.getProperty("Responses");
                if (soapResponses instanceof SoapObject) {
                    int count = ((SoapObject) soapResponses).getPropertyCount();
                    for (int i = 0; i < count; i++) {
                        Object item = ((SoapObject) soapResponses).getProperty(i);

                        if (item instanceof SoapPrimitive) {
                            if (item != null){
                                objResp.Responses.add(item.toString());
                            }
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            // A failure sets IsSuccessful to false and records the message, then logs and rethrows
            // the same exception.
            objResp.IsSuccessful = false;
            objResp.Message = ex.getMessage() == null ? "No exception message received." : ex.getMessage();

            LogError(ex, "MobilePosService", "ProcessMandate");
            throw ex;
        }
        return objResp;
    }
}
