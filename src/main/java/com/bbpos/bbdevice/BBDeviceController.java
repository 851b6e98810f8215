package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.bbdevice001.BarcodeDevice;
import com.bbpos.bbdevice001.PosController;
import com.bbpos.device.AudioDevice;
import java.util.Hashtable;
import java.util.Locale;

/**
 * All state below is static except the session strings, the receivers and the card mode, so it is
 * shared by every instance within the process.
 */
public class BBDeviceController {
	static BBDeviceController instance;
	static final byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00 };
	static byte[] encodedPrefix = { 0x43, 0x42, 0x2F, 0x4E, 0x6F, 0x50, 0x61 };
	static boolean amountInputEnabled;
	/**
	 * Bound to the main looper, so anything posted through this handler runs on the main thread,
	 * whichever thread posts it.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Keys are four-digit, zero-padded ISO 4217 numeric codes, so a lookup must use "0840", not
	 * "840". A code that is not listed returns null from get(), and Hashtable throws
	 * NullPointerException on a null key. The value is the number of digits after the decimal
	 * point: under "0048" (3 places) a minor-unit count of 1234 is 1.234, and under "0392" (0
	 * places) it is 1234.
	 */
	static final Hashtable<String, Integer> currencyDecimals = new Hashtable<>();
	static byte commandHeader;
	static int modelBufferSize;
	/**
	 * Starts false and stays false until something outside this class sets it.
	 */
	static boolean ackReceived = false;

    private static Context context;
    private static ClassLoader classLoader;

	static BBDeviceControllerListener listener;
	static BBDeviceControllerSPoCListener spocListener;
	static PosController delegateController = null;
	static AudioDevice audioController = null;
	static ApduHandler apduHandler = null;
	static BarcodeDevice barcodeDevice = null;

	BluetoothReceiver bluetoothReceiver;
	CommandQueue commandQueue;
	ResponseProcessor responseProcessor;
	DataBuffer dataBuffer;
	private static LinkMonitor linkMonitor;
	private static ReaderState readerState;
	private static PrefetchState prefetchState;
    private static AudioDeviceReceiver audioReceiver;

	static byte[] deviceId = null;
	static boolean bluetoothEnabled = false;

	private String sessionId = "";
	private String sessionKeyData = "";

	static CommandBuilder commandBuilder = null;

    enum ConnectionModule {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

	private static ConnectionModule connectionModule;

	enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	}

	private static ConnectionState connectionState = ConnectionState.IDLE;

    private static DeviceSession deviceSession;

	private static int originalVolume = 0;
	private static boolean commandsSuspended = false;
	/**
	 * Starts at -1, a value no real count can take, so an unset count cannot be mistaken for zero
	 * applications.
	 */
	private static int applicationCount = -1;

	private static boolean amountPending = false;
	/**
	 * Amounts are kept as strings, with "0" until a transaction sets them. The currency code
	 * starts empty.
	 */
	private static String transactionAmount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter currencyCharacters[] = null;

	static boolean isTransactionActive = false;
	static byte[] pendingData = null;
	/**
	 * Length and status both start at -1 rather than 0, so a real zero-length or zero-status value
	 * can be told apart from "nothing pending".
	 */
	static int pendingLength = -1;
	static int pendingStatus = -1;
	private static byte[] encryptData;
	private static int chunkIndex = 0;
	static boolean isAuthenticated = false;
	private boolean audioPluggedIn = false;
	private static boolean cardNumberRequested;
	CheckCardMode checkCardMode = null;
	private static boolean deviceInfoPending = false;

	static boolean autoLength = false;

	private static byte[] capkData;

	static boolean hasOtaController = false;
	static boolean hasSpocController = false;

	static {
		// Models in this list use the alternative command header values below
		boolean hasAudioJackBug = false;
		// Exact, case-insensitive match on Build.MODEL. This flag only selects the odd header
		// value further down; it does not affect the buffer size.
		if (Build.MODEL.equalsIgnoreCase("mb860")
				|| Build.MODEL.equalsIgnoreCase("droid2")
				|| Build.MODEL.equalsIgnoreCase("LG-P920")
				|| Build.MODEL.equalsIgnoreCase("DROIDX")
				|| Build.MODEL.equalsIgnoreCase("MB525")
				|| Build.MODEL.equalsIgnoreCase("ME722")
				|| Build.MODEL.equalsIgnoreCase("MT870")
				|| Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("XT882")
				|| Build.MODEL.equalsIgnoreCase("ME600")
				|| Build.MODEL.equalsIgnoreCase("HTC T528w")
				|| Build.MODEL.equalsIgnoreCase("milestone")
				|| Build.MODEL.equalsIgnoreCase("MB855")
				|| Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
				|| Build.MODEL.equalsIgnoreCase("MT680")
				|| Build.MODEL.equalsIgnoreCase("GT-P3110")
				|| Build.MODEL.equalsIgnoreCase("XT702")
				|| Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("Q10")
				|| Build.MODEL.equalsIgnoreCase("ME525+")
				|| Build.MODEL.equalsIgnoreCase("MB612")
				|| Build.MODEL.equalsIgnoreCase("XT1058")
				|| Build.MODEL.equalsIgnoreCase("DROID Pro")
				|| Build.MODEL.equalsIgnoreCase("DROID X2")
				|| Build.MODEL.equalsIgnoreCase("Motorola Electrify")
				|| Build.MODEL.equalsIgnoreCase("MT620")) {
			// The flag is only read once the buffer size is known, so both model checks must
			// finish before the header is picked.
			hasAudioJackBug = true;
		}

		// The buffer lists are tried in order and the first match wins. A model in this list gets
		// 2000 even if it also appears in the 4000 list.
		if (Build.MODEL.equalsIgnoreCase("L39H")
				|| Build.MODEL.equalsIgnoreCase("C6902")
				|| Build.MODEL.equalsIgnoreCase("C6903")
				|| Build.MODEL.equalsIgnoreCase("C6906")
				|| Build.MODEL.equalsIgnoreCase("GT-I8268")
				|| Build.MODEL.equalsIgnoreCase("vivo S3")
				|| Build.MODEL.equalsIgnoreCase("G17")
				|| Build.MODEL.equalsIgnoreCase("GHONG W100")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A65")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A500")
				|| Build.MODEL.equalsIgnoreCase("XT390")
				|| Build.MODEL.equalsIgnoreCase("VS930 4G")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("SCH-R680")
				|| Build.MODEL.equalsIgnoreCase("MT620")
				|| Build.MODEL.equalsIgnoreCase("Huawei-M835")
				|| Build.MODEL.equalsIgnoreCase("VS840 4G")
				|| Build.MODEL.equalsIgnoreCase("LG-LS840")
				|| Build.MODEL.equalsIgnoreCase("LG-P999")
				|| Build.MODEL.equalsIgnoreCase("SCH-I200")
				|| Build.MODEL.equalsIgnoreCase("SGH-T769")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				|| Build.MODEL.equalsIgnoreCase("YUSUN--W 800")
				|| Build.MODEL.equalsIgnoreCase("ZTE-T U830")
				|| Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			// Smallest buffer.
			modelBufferSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A360")
				   || Build.MODEL.equalsIgnoreCase("Lenovo A690")
				   || Build.MODEL.equalsIgnoreCase("Lenovo A789")
				   || Build.MODEL.equalsIgnoreCase("Lenovo A798T")
				   || Build.MODEL.equalsIgnoreCase("Lenovo S720")
				   || Build.MODEL.equalsIgnoreCase("Lenovo S880")
				   || Build.MODEL.equalsIgnoreCase("Nexus One")
				   || Build.MODEL.equalsIgnoreCase("HTC One X")
				   || Build.MODEL.equalsIgnoreCase("HTC X920e")
				   || Build.MODEL.equalsIgnoreCase("TOOKY T1982")
				   || Build.MODEL.equalsIgnoreCase("TOOKY T85")
				   || Build.MODEL.equalsIgnoreCase("Hyundai H6")
				   || Build.MODEL.equalsIgnoreCase("HUAWEI T8951")
				   || Build.MODEL.equalsIgnoreCase("R801")
				   || Build.MODEL.equalsIgnoreCase("XT800")
				   || Build.MODEL.equalsIgnoreCase("MI 1SC")
				   || Build.MODEL.equalsIgnoreCase("MI-One Plus")
				   || Build.MODEL.equalsIgnoreCase("MI 2")
				   || Build.MODEL.equalsIgnoreCase("MI 2S")
				   || Build.MODEL.equalsIgnoreCase("LG-LS970")
				   || Build.MODEL.equalsIgnoreCase("LG-E975")
				   || Build.MODEL.equalsIgnoreCase("ST25i")
				   || Build.MODEL.equalsIgnoreCase("LT22i")
				   || Build.MODEL.equalsIgnoreCase("K-Touch W619")
				   || Build.MODEL.equalsIgnoreCase("U705T")
				   || Build.MODEL.equalsIgnoreCase("HTC One X+")
				   || Build.MODEL.equalsIgnoreCase("C771")
				   || Build.MODEL.equalsIgnoreCase("ADR6400L")
				   || Build.MODEL.equalsIgnoreCase("VS920 4G")
				   || Build.MODEL.equalsIgnoreCase("LG-E739")
				   || Build.MODEL.equalsIgnoreCase("LG-MS840")
				   || Build.MODEL.equalsIgnoreCase("7260A")
				   || Build.MODEL.equalsIgnoreCase("Lenovo P700i")
				   || Build.MODEL.equalsIgnoreCase("R811")
				   || Build.MODEL.equalsIgnoreCase("GT-I9082i")
				   || Build.MODEL.equalsIgnoreCase("R821T")
				   || Build.MODEL.equalsIgnoreCase("2013022")
				   || Build.MODEL.equalsIgnoreCase("Lenovo A750")
				   || Build.MODEL.equalsIgnoreCase("H30-T00")
				   || Build.MODEL.equalsIgnoreCase("HTC S720t")
				   || Build.MODEL.equalsIgnoreCase("GT-I9082")
				   || Build.MODEL.equalsIgnoreCase("S36h")
				   || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
				   || Build.MODEL.equalsIgnoreCase("SM-N9009")
				   || Build.MODEL.equalsIgnoreCase("SM-N9005")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")
				   || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
			// The entries at the end of this list match by substring on the model upper-cased with
			// Locale.ENGLISH. A model string that only contains a name such as GT-I9300 therefore
			// still lands here. The fixed locale keeps the case mapping independent of the
			// device's language setting.
			modelBufferSize = 4000;
		} else {
			// Every model not named in either list gets the largest buffer.
			modelBufferSize = 7350;
		}

		// The header encodes both facts at once: each buffer size has an even base (2000 -> 2,
		// 4000 -> 0, 7350 -> 16), and the listed models use base + 1. For example, an unlisted
		// model with the default 7350 gets 16, and a flagged one gets 17. Adding a new buffer size
		// needs a new pair in both branches, or it falls into the last else.
		if (hasAudioJackBug) {
			if (modelBufferSize == 2000) {
				commandHeader = 3;
			} else if (modelBufferSize == 4000) {
				commandHeader = 1;
			} else { // modelBufferSize == 7350
				commandHeader = 17;
			}
		} else {
			// Same three sizes as above, without the +1.
			if (modelBufferSize == 2000) {
				commandHeader = 2;
			} else if (modelBufferSize == 4000) {
				commandHeader = 0;
			} else {
				commandHeader = 16;
			}
		}

		// Number of decimal places per ISO 4217 numeric currency code
		currencyDecimals.put("0108", 0);	// BIF
		// Zero-decimal currencies: amounts under these codes have no fractional digits.
		currencyDecimals.put("0152", 0);	// CLP
		currencyDecimals.put("0174", 0);	// KMF
		currencyDecimals.put("0218", 0);	// ECS
		currencyDecimals.put("0262", 0);	// DJF
		currencyDecimals.put("0324", 0);	// GNF
		currencyDecimals.put("0352", 0);	// *ISK
		currencyDecimals.put("0392", 0);	// JPY
		currencyDecimals.put("0410", 0);	// KRW
		currencyDecimals.put("0548", 0);	// VUV
		currencyDecimals.put("0600", 0);	// PYG
		currencyDecimals.put("0646", 0);	// RWF
		currencyDecimals.put("0704", 0);	// VND
		currencyDecimals.put("0800", 0);	// UGX
		currencyDecimals.put("0940", 0);	// UYI
		currencyDecimals.put("0950", 0);	// XAF
		currencyDecimals.put("0952", 0);	// XOF
		currencyDecimals.put("0953", 0);	// XPF
		currencyDecimals.put("0974", 0);	// BYR
		currencyDecimals.put("0990", 0);	// CLF
		// Two-decimal currencies, the largest group.
		currencyDecimals.put("0008", 2);	// ALL
		currencyDecimals.put("0012", 2);	// DZD
		currencyDecimals.put("0032", 2);	// ARS
		currencyDecimals.put("0036", 2);	// AUD
		currencyDecimals.put("0044", 2);	// BSD
		currencyDecimals.put("0050", 2);	// BDT
		currencyDecimals.put("0051", 2);	// AMD
		currencyDecimals.put("0052", 2);	// BBD
		currencyDecimals.put("0060", 2);	// BMD
		currencyDecimals.put("0064", 2);	// BTN
		currencyDecimals.put("0068", 2);	// BOB
		currencyDecimals.put("0072", 2);	// BWP
		currencyDecimals.put("0084", 2);	// BZD
		currencyDecimals.put("0090", 2);	// SBD
		currencyDecimals.put("0096", 2);	// BND
		currencyDecimals.put("0104", 2);	// *MMK
		currencyDecimals.put("0116", 2);	// KHR
		currencyDecimals.put("0124", 2);	// CAD
		currencyDecimals.put("0132", 2);	// CVE
		currencyDecimals.put("0136", 2);	// KYD
		currencyDecimals.put("0144", 2);	// LKR
		currencyDecimals.put("0156", 2);	// CNY
		currencyDecimals.put("0170", 2);	// COP
		currencyDecimals.put("0188", 2);	// CRC
		currencyDecimals.put("0191", 2);	// HRK
		currencyDecimals.put("0192", 2);	// CUP
		currencyDecimals.put("0203", 2);	// CZK
		currencyDecimals.put("0208", 2);	// DKK
		currencyDecimals.put("0214", 2);	// DOP
		currencyDecimals.put("0222", 2);	// SVC
		currencyDecimals.put("0230", 2);	// ETB
		currencyDecimals.put("0232", 2);	// ERN
		currencyDecimals.put("0238", 2);	// FKP
		currencyDecimals.put("0242", 2);	// FJD
		currencyDecimals.put("0270", 2);	// GMD
		currencyDecimals.put("0292", 2);	// GIP
		currencyDecimals.put("0320", 2);	// GTQ
		currencyDecimals.put("0328", 2);	// GYD
		currencyDecimals.put("0332", 2);	// HTG
		currencyDecimals.put("0340", 2);	// HNL
		currencyDecimals.put("0344", 2);	// HKD
		currencyDecimals.put("0348", 2);	// HUF
		currencyDecimals.put("0356", 2);	// INR
		currencyDecimals.put("0360", 2);	// IDR
		currencyDecimals.put("0364", 2);	// IRR
		currencyDecimals.put("0376", 2);	// ILS
		currencyDecimals.put("0388", 2);	// JMD
		currencyDecimals.put("0398", 2);	// KZT
		currencyDecimals.put("0404", 2);	// KES
		currencyDecimals.put("0408", 2);	// KPW
		currencyDecimals.put("0417", 2);	// KGS
		currencyDecimals.put("0418", 2);	// LAK
		currencyDecimals.put("0422", 2);	// LBP
		currencyDecimals.put("0426", 2);	// LSL
		currencyDecimals.put("0428", 2);	// LVL
		currencyDecimals.put("0430", 2);	// LRD
		currencyDecimals.put("0440", 2);	// LTL
		currencyDecimals.put("0446", 2);	// MOP
		currencyDecimals.put("0454", 2);	// MWK
		currencyDecimals.put("0458", 2);	// MYR
		currencyDecimals.put("0462", 2);	// MVR
		currencyDecimals.put("0478", 2);	// MRO
		currencyDecimals.put("0480", 2);	// MUR
		currencyDecimals.put("0484", 2);	// MXN
		currencyDecimals.put("0496", 2);	// MNT
		currencyDecimals.put("0498", 2);	// MDL
		currencyDecimals.put("0504", 2);	// MAD
		currencyDecimals.put("0516", 2);	// NAD
		currencyDecimals.put("0524", 2);	// NPR
		currencyDecimals.put("0532", 2);	// ANG
		currencyDecimals.put("0533", 2);	// AWG
		currencyDecimals.put("0554", 2);	// NZD
		currencyDecimals.put("0558", 2);	// NIO
		currencyDecimals.put("0566", 2);	// NGN
		currencyDecimals.put("0578", 2);	// NOK
		currencyDecimals.put("0586", 2);	// PKR
		currencyDecimals.put("0590", 2);	// PAB
		currencyDecimals.put("0598", 2);	// PGK
		currencyDecimals.put("0604", 2);	// PEN
		currencyDecimals.put("0608", 2);	// PHP
		currencyDecimals.put("0634", 2);	// QAR
		currencyDecimals.put("0643", 2);	// RUB
		currencyDecimals.put("0654", 2);	// SHP
		currencyDecimals.put("0678", 2);	// STD
		currencyDecimals.put("0682", 2);	// SAR
		currencyDecimals.put("0690", 2);	// SCR
		currencyDecimals.put("0694", 2);	// SLL
		currencyDecimals.put("0702", 2);	// SGD
		currencyDecimals.put("0706", 2);	// SOS
		currencyDecimals.put("0710", 2);	// ZAR
		currencyDecimals.put("0728", 2);	// SSP
		currencyDecimals.put("0748", 2);	// SZL
		currencyDecimals.put("0752", 2);	// SEK
		currencyDecimals.put("0756", 2);	// CHF
		currencyDecimals.put("0760", 2);	// SYP
		currencyDecimals.put("0764", 2);	// THB
		currencyDecimals.put("0776", 2);	// TOP
		currencyDecimals.put("0780", 2);	// TTD
		currencyDecimals.put("0784", 2);	// AED
		currencyDecimals.put("0807", 2);	// MKD
		currencyDecimals.put("0818", 2);	// EGP
		currencyDecimals.put("0826", 2);	// GBP
		currencyDecimals.put("0834", 2);	// TZS
		currencyDecimals.put("0840", 2);	// USD
		currencyDecimals.put("0858", 2);	// UYU
		currencyDecimals.put("0860", 2);	// UZS
		currencyDecimals.put("0882", 2);	// WST
		currencyDecimals.put("0886", 2);	// YER
		currencyDecimals.put("0901", 2);	// TWD
		currencyDecimals.put("0928", 2);	// VES
		currencyDecimals.put("0931", 2);	// CUC
		currencyDecimals.put("0932", 2);	// ZWL
		currencyDecimals.put("0934", 2);	// TMT
		currencyDecimals.put("0936", 2);	// GHS
		currencyDecimals.put("0937", 2);	// **VEF
		currencyDecimals.put("0938", 2);	// SDG
		currencyDecimals.put("0941", 2);	// RSD
		currencyDecimals.put("0943", 2);	// MZN
		currencyDecimals.put("0944", 2);	// AZN
		currencyDecimals.put("0946", 2);	// RON
		currencyDecimals.put("0947", 2);	// CHE
		currencyDecimals.put("0948", 2);	// CHW
		currencyDecimals.put("0949", 2);	// TRY
		currencyDecimals.put("0951", 2);	// XCD
		currencyDecimals.put("0967", 2);	// ZMW
		currencyDecimals.put("0968", 2);	// SRD
		currencyDecimals.put("0969", 2);	// MGA
		currencyDecimals.put("0970", 2);	// COU
		currencyDecimals.put("0971", 2);	// AFN
		currencyDecimals.put("0972", 2);	// TJS
		currencyDecimals.put("0973", 2);	// AOA
		currencyDecimals.put("0975", 2);	// BGN
		currencyDecimals.put("0976", 2);	// CDF
		currencyDecimals.put("0977", 2);	// BAM
		currencyDecimals.put("0978", 2);	// EUR
		currencyDecimals.put("0979", 2);	// MXV
		currencyDecimals.put("0980", 2);	// UAH
		currencyDecimals.put("0981", 2);	// GEL
		currencyDecimals.put("0984", 2);	// BOV
		currencyDecimals.put("0985", 2);	// PLN
		currencyDecimals.put("0986", 2);	// BRL
		currencyDecimals.put("0997", 2);	// USN
		currencyDecimals.put("0998", 2);	// USS
		currencyDecimals.put("0933", 2);	// BYN
		// Three-decimal currencies. Amounts here carry one more fractional digit than the
		// two-decimal group.
		currencyDecimals.put("0048", 3);	// BHD
		currencyDecimals.put("0368", 3);	// IQD
		currencyDecimals.put("0400", 3);	// JOD
		currencyDecimals.put("0414", 3);	// KWD
		currencyDecimals.put("0434", 3);	// LYD
		currencyDecimals.put("0512", 3);	// OMR
		currencyDecimals.put("0788", 3);	// TND
	}

	/**
	 * The letters A to Z come first and are declared in alphabetical order, followed by the symbol
	 * entries. Inserting a constant shifts the ordinal of every constant after it.
	 */
	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
		RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	public enum CheckCardMode {
		SWIPE_OR_INSERT,

		SWIPE,

		INSERT,

		TAP,

		SWIPE_OR_TAP,

		INSERT_OR_TAP,

		SWIPE_OR_INSERT_OR_TAP,

		MANUAL_PAN_ENTRY,

		QR_CODE,
	}

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, CASH, VOID, REVERSAL
	}

	/**
	 * Callbacks for the secure-session flow. Errors arrive with both a SPoCError value and a
	 * message string.
	 */
	public interface BBDeviceControllerSPoCListener {
		void onSPoCAttestationInProgress();

		void onSPoCRequestSetupSecureSession();

		void onSPoCSetupSecureSessionCompleted();

		void onSPoCError(SPoCError error, String message);
	}

	// Logging is disabled
	private void log(String msg) {
	}
	/**
	 * Holds the fully qualified class name, com.bbpos.bbdevice.BBDeviceController.
	 */
	private static final String LOG_TAG = BBDeviceController.class.getName();

}
