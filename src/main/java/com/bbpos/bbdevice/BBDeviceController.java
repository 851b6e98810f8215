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
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import android.annotation.SuppressLint;
import com.bbpos.device.AudioEnumMapper;
import java.io.PipedInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import android.annotation.TargetApi;
import java.util.List;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.ArrayList;
import android.graphics.Rect;
import java.util.regex.Pattern;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import java.util.Arrays;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.Manifest;
import androidx.core.content.ContextCompat;
import java.lang.reflect.InvocationTargetException;
import android.content.BroadcastReceiver;
import android.content.Intent;

/**
 * All state below is static except the session strings, the receivers and the card mode, so it is
 * shared by every instance within the process.
 */
public class BBDeviceController {
	static BBDeviceController instance = null;
	static final byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00 };
	static byte[] encodedPrefix = { 0x43, 0x42, 0x2F, 0x4E, 0x6F, 0x50, 0x61 };

	static boolean amountInputEnabled = false;
	/**
	 * Built with the main looper, so anything posted here runs on the main thread whatever thread
	 * posts it. It is created once when the class loads and shared by all instances.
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

    /**
     * This is sent as the first byte of the initSession message.
     */
    static byte commandHeader;
	static int modelBufferSize;

	/**
	 * Static, shared by every instance; set only by an ACK status in handleResponse.
	 */
	static boolean ackReceived = false; 	// record if an ack has been received for an issued CommandPacket
	
	/**
	 * Static, so one Context is shared by every instance; all permission checks read it.
	 */
	private static Context context;
	/**
	 * Static class loader used to load the SPoC controller class by name in sendSPoCCommand and
	 * sendSPoCMessage.
	 */
	private static ClassLoader classLoader;
    /**
     * Static, so one listener is shared by every controller instance, and callbacks go to
     * whichever listener was set last.
     */
    static BBDeviceControllerListener listener;

	static BBDeviceControllerSPoCListener spocListener;

	/**
	 * Receives the call whenever bluetoothEnabled is true, instead of a command packet being built
	 * here.
	 */
	static com.bbpos.bbdevice001.PosController delegateController = null;
	static AudioDevice audioController = null;								// audio controller main class

    static ApduHandler apduHandler = null;
    static com.bbpos.bbdevice001.BarcodeDevice barcodeDevice = null;
    com.bbpos.bbdevice.BluetoothReceiver bluetoothReceiver;
    private static CommandQueue commandQueue;
	private static LinkMonitor linkMonitor;
    private static HeadsetPlugReceiver audioReceiver;

	/**
	 * Compared against 0x0321 in enableInputAmount to decide whether the amount type byte is sent.
	 */
	static byte[] deviceId = null;

    /**
     * While this is set, calls not handled by the audio path are forwarded to delegateController
     * instead of being built here.
     */
    static boolean bluetoothEnabled = false;

	private String sessionId = "";
	private String sessionKeyData = "";

	static CommandBuilder commandBuilder = null;

	/**
	 * Finer than ConnectionMode. Bluetooth is split into v2.0 and v4.0, and the rest of the values
	 * match one to one.
	 */
	enum ConnectionType {
		NONE, 						/** Nothing connected */
		AUDIO, 						/** Audio */
		BLUETOOTH_2, 				/** Bluetooth v2.0 */
		BLUETOOTH_4,				/** Bluetooth v4.0 (BLE) */
		SERIAL, 					/** Serial interface */
		USB							/** USB */
	}

	private static ConnectionType connectionModule;

	/*
	 * Enums
	 */
	enum ConnectionState
		{
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
		}

	private static ConnectionState connectionState = ConnectionState.IDLE;

	private static int originalVolume = 0;

	private static boolean commandsSuspended = false; 		// flag to indicate if all pending commands are suspended or not
	/**
	 * Starts at -1, a value no real count can take, so an unset count cannot be mistaken for zero
	 * applications.
	 */
	private static int applicationCount = -1;
    /**
     * Set when the device asks for an amount before a transaction type is known, so a later amount
     * supplied by the app can be matched to that pending request.
     */
    private static boolean amountPending = false;
	/**
	 * Amounts are kept as strings, with "0" until a transaction sets them. The currency code
	 * starts empty.
	 */
	private static String transactionAmount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
    /**
     * When non-null, an amount request from the device is answered at once by
     * sendTransactionData() instead of being forwarded to the listener.
     */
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

    /**
     * Pending upload buffer, sent chunk by chunk from chunkIndex by sendPendingDataChunk.
     */
    private static byte[] encryptData = null;
	/**
	 * Shared by sendPendingDataChunk and sendPendingLargeDataChunk, so both transfers advance the
	 * same counter. It counts chunks already handed to a sender thread.
	 */
	private static int chunkIndex = 0;
    static boolean isAuthenticated = false;
	private boolean audioPluggedIn = false;

	/**
	 * When set, EMV card data replies are reported as a card number.
	 */
	private static boolean cardNumberRequested;
	CheckCardMode checkCardMode = null;

	/**
	 * When set, device-info replies go to the OTA controller instead of the listener.
	 */
	private static boolean deviceInfoPending=false;

    // Set when an APDU is sent without an explicit length
    static boolean autoLength = false;

    /**
     * Pending TLV-encoded CAPK, sent chunk by chunk from chunkIndex by sendPendingLargeDataChunk.
     */
    private static byte[] capkData = null;

	static boolean hasOtaController = false;
	/**
	 * Gates every SPoC request; when false, no reflective lookup is attempted.
	 */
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
	 * An enum of currency characters.<br><br>
	 * 货币特征枚举列表。
	 *
	 */
	public enum CurrencyCharacter {
		/** A */
		A,
		/** B */
		B,
		/** C */
		C,
		/** D */
		D,
		/** E */
		E,
		/** F */
		F,
		/** G */
		G,
		/** H */
		H,
		/** I */
		I,
		/** J */
		J,
		/** K */
		K,
		/** L */
		L,
		/** M */
		M,
		/** N */
		N,
		/** O */
		O,
		/** P */
		P,
		/** Q */
		Q,
		/** R */
		R,
		/** S */
		S,
		/** T */
		T,
		/** U */
		U,
		/** V */
		V,
		/** W */
		W,
		/** X */
		X,
		/** Y */
		Y,
		/** Z */
		Z,
		/** RUPEE */
		RUPEE,
		/** YEN */
		YEN,
		/** POUND */
		POUND,
		/** EURO */
		EURO,
		/** WON */
		WON,
		/** DIRHAM */
		DIRHAM,
		/** RIYAL */
		RIYAL,
		/** RIYAL_2 */
		RIYAL_2,
		/** DOLLAR */
		DOLLAR,
		/** Space */
		SPACE,
		/** Slash and dot */
		SLASH_AND_DOT,
		/** Dot */
		DOT,
		/** YUAN */
		YUAN,
		/** NEW_SHEKEL */
		NEW_SHEKEL,
	}

	/**
	 * An enum array for checkCard modes.<br><br>
	 * 读卡模式类型枚举列表。
	 *
	 */
	public enum CheckCardMode {
		/**
		 * Set up the SmartPOS for magnetic strip card and ICC contact card transactions.
		 * <br><br>
		 * 设置SmartPOS磁条卡和ICC卡的交易。
		 */
		SWIPE_OR_INSERT,
		/**
		 * Set up the SmartPOS for magnetic strip card transactions only.
		 * <br><br>
		 * 为刷卡设置SmartPOS。
		 */
		SWIPE,
		/**
		 * Set up the SmartPOS for contact SmartCard transactions only.
		 * <br><br>
		 * 设置SmartPOS插入ICC卡的交易。
		 */
		INSERT,
		/**
		 * Set up the SmartPOS for contactless card transactions.
		 * <br><br>
		 * 设置SmartPOS非接触卡的交易。
		 */
		TAP,
		/**
		 * Set up the SmartPOS for magnetic strip card and contactless card transactions.
		 * <br><br>
		 * 设置SmartPOS磁条卡和非接卡的交易。
		 */
		SWIPE_OR_TAP,
		/**
		 * Set up the SmartPOS for contact smart card and contactless card transactions.
		 * <br><br>
		 * 设置SmartPOS接触式智能卡和非接卡的交易。
		 */
		INSERT_OR_TAP,
		/**
		 * Set up the SmartPOS for magnetic strip card, contact smart card, and contactless  card transactions.
		 * <br><br>
		 * 设置SmartPOS刷卡，接触式智能卡和非接式卡的交易。
		 */
		SWIPE_OR_INSERT_OR_TAP,
		/**
		 * Set up the SmartPOS for manual PAN card transactions.
		 * <br><br>
		 * 设置SmartPOS人工卡交易。
		 */
		MANUAL_PAN_ENTRY,
		/**
		 * Set up the SmartPOS for getting the information of QR code.
		 * <br><br>
		 * 为获取二维码的信息，设置SmartPOS。
		 */
		QR_CODE,
	}

	/**
	 * An enum of transaction types.<br><br>
	 * 交易类型枚举列表。
	 *
	 */
	public enum TransactionType {
		/**
		 * Goods transaction.
		 * <br><br>
		 * 商品交易。
		 */
		GOODS,
		/**
		 * Services transaction.
		 * <br><br>
		 * 服务交易。
		 */
		SERVICES,
		/**
		 * Cashback transaction.
		 * <br><br>
		 * Cashback交易。
		 */
		CASHBACK,
		/**
		 * Inquiry transaction.
		 * <br><br>
		 * 查询交易。
		 */
		INQUIRY,
		/**
		 * Transfer transaction.
		 * <br><br>
		 * 转账交易。
		 */
		TRANSFER,
		/**
		 * Payment transaction.
		 * <br><br>
		 * 支付交易。
		 */
		PAYMENT,
		/**
		 * Refund transaction.
		 * <br><br>
		 * 退货交易。
		 */
		REFUND,
		/**
		 * Cash transaction.
		 * <br><br>
		 * 现金交易。
		 */
		CASH,
		/**
		 * Void transaction.
		 * <br><br>
		 * 作废交易。
		 */
		VOID,
		/**
		 * Reversal transaction.
		 * <br><br>
		 * 交易冲正。
		 */
		REVERSAL,
	}

	/**
	 * The four callbacks are delivered on the main thread through the handler, and only when a
	 * listener is set.
	 */
	public static interface BBDeviceControllerSPoCListener {
		public void onSPoCError(SPoCError spocError, String errorMessage);

		public void onSPoCSetupSecureSessionCompleted();

		public void onSPoCRequestSetupSecureSession();

		public void onSPoCAttestationInProgress();
	}

	// Logging is disabled
	private void log(String msg) {
	}
	/**
	 * Holds the fully qualified class name, com.bbpos.bbdevice.BBDeviceController.
	 */
	private static final String LOG_TAG = BBDeviceController.class.getName();
	private static BluetoothConnection bluetoothChannel;

	/**
	 * The one record of which transport is active. NONE is the only mode from which a scan or a
	 * new connection may start. Every method branches on it before touching a channel.
	 */
	private static ConnectionType connectionMode;
	private static final String SPOC_BBDeviceSPoCController = "com.bbpos.bbdevice.SPoC_BBDeviceSPoCController";
    DeviceState usbDriver;
    CommandTimeoutTask audioDriver;
	LinkMonitor bleManager;

	enum NotifyType
		{
		NotifyOnBTv2Disconnected,
		NotifyOnError
		}

	/**
	 * Constructs a BBDeviceController object to facilitate communication between application and mobile device. 
	 *  
	 * @param	context: context of the application.
	 * @param	listener: the listener for receiving the events from BBDeviceController class.
	 */
	BBDeviceController(Context context, BBDeviceControllerListener listener)
		{
		Logger.log("[BBDeviceController] [BBDeviceController]");
		BBDeviceController.context = context;
		BBDeviceController.listener = listener;
		Logger.enable();

		// HexUtil holds this controller statically; each new construction replaces it.
		HexUtil.controller = this;

		clearPendingState();
		commandQueue = new CommandQueue(this);
		bluetoothChannel = new BluetoothConnection(context, this);
		apduHandler = new ApduHandler(this);
		commandBuilder = new CommandBuilder(this);
		barcodeDevice = new BarcodeDevice(context, commandBuilder);
		setConnectionMode(ConnectionType.NONE);
		hasOtaController = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
		hasSpocController = isClassAvailable("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");

		log("[BBDeviceController] [BBDeviceController] hasReferenceBBDeviceSPoCController : " + hasSpocController);
		if (hasSpocController)
			{
			classLoader = BBDeviceController.class.getClassLoader();

			try
				{
				Class SPoCController = classLoader.loadClass(SPOC_BBDeviceSPoCController);
				// Every declared method taking (Context, int) is invoked statically with 0,
				// whatever its name. Any failure is only logged and construction continues.
				for (Method method : SPoCController.getDeclaredMethods())
					{
					Class<?>[] parameterTypes = method.getParameterTypes();
					if (parameterTypes.length == 2 && parameterTypes[0] == Context.class && parameterTypes[1] == int.class)
						{
						method.setAccessible(true);
						method.invoke(null, context, 0);
						}
					}
				}
			catch (Throwable e)
				{
				log("[BBDeviceController] e : " + e);
				e.printStackTrace();
				}
			}
		audioDriver = new CommandTimeoutTask(this);
		usbChannel = new UsbChannel(context);
		bluetoothReceiver = new BluetoothReceiver();
		bleManager = new LinkMonitor();
		usbDriver = new DeviceState(this);
		}

	private void ensureAudioDriver()
		{
		if (audioController == null)
			{
			audioController = AudioDevice.getInstance(context, apduHandler);
			}
		}

	/**
	 * Class.forName also initializes the class. Only ClassNotFoundException maps to false; other
	 * linkage errors propagate to the caller.
	 */
	static boolean isClassAvailable(String className)
		{
		try
			{
			Class.forName(className);
			}
		catch (ClassNotFoundException e)
			{
			return false;
			}
		return true;
		}

	/**
	 * Compares as unsigned bytes over the length of baA only, so baB must be at least that long. A
	 * null baA always ranks lower.
	 */
	static int compareBytes(byte[] baA, byte[] baB)
		{
		if (baA == null) { return -1; }
		for (int i = 0; i < baA.length; i++)
			{
			if ((0xff & baA[i]) > (0xff & baB[i]))
				{
				return 1;
				}
			else if ((0xff & baA[i]) < (0xff & baB[i])) { return -1; }
			}

		return 0;
		}

	private void onConnectionDropped(String msg, boolean reset)
		{
		invokeOtaFunction(true, msg);
		setConnectionState(ConnectionState.CONNECTED);
		clearPendingState();
		bluetoothReceiver.reset();
		// Only a full reset restarts the USB driver; the OTA callback and attestation run either
		// way here.
		if (reset)
			{
			usbDriver.reset();
			}
		startSPoCAttestation();
		}

	private void resetToIdle(String msg, boolean reset)
		{
		// Bluetooth is marked disabled before the mode is cleared, so later disconnect paths skip
		// the delegate calls.
		bluetoothEnabled = false;
		setConnectionMode(ConnectionType.NONE);
		resetTransactionState();
		setConnectionState(ConnectionState.IDLE);
		clearPendingState();
		bluetoothReceiver.reset();
		// Unlike a dropped connection, going idle runs the OTA callback, USB reset and attestation
		// only when reset is true.
		if (reset)
			{
			invokeOtaFunction(true, msg);
			usbDriver.reset();
			startSPoCAttestation();
			}
		}

	/**
	 * Get a BBDeviceController instance. Only one instance will be created at a time. If BBDeviceController instance not exist, a new instance will be created and returned. Otherwise, the existing instance will be returned.
	 * @param context: the context of the application.
	 * @param listener: the listener for receiving the events from BBDeviceController class. 
	 * @return the BBDeviceController instance.
	 * @throws IllegalArgumentException if listener is null, or if context is null when a new instance has to be created.
	 */
	public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener)
		{
		Logger.log("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);

		if (listener != null)
			{
			if (instance == null)
				{
				// Context is checked only when the first instance is built; later calls ignore it
				// and only replace the shared listener.
				if (context == null) { throw new IllegalArgumentException("Context cannot be null"); }
				instance = new BBDeviceController(context, listener);
				}
			else
				{
				BBDeviceController.listener = listener;
				}
			// Recreates the handler if it was cleared, so the returned instance always has one.
			if (apduHandler == null)
				{
				apduHandler = new ApduHandler(instance);
				}
			return instance;
			}
		else
			{
			throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
			}
		}

	// returns the current instance; the arguments are ignored
	private static BBDeviceController getCurrentInstance(float amount, String curryCode, char timeoutSeconds, String accountEntryDetail)
		{
		return instance;
		}

	public static synchronized String getApiVersion()
		{
		String result = getVersionString();
		Logger.log("[BBDeviceController] [getApiVersion] versionStr " + result);
		return result;
		}

	static String getVersionString()
		{
		return "3.6.2-beta3";
		}

	public static synchronized byte[] getImageCommand(Bitmap bitmap, int cutoff)
		{
		Logger.log("[BBDeviceController] [getImageCommand] bitmap : " + bitmap + ", threshold : " + cutoff);

		// bitmap in width > 384 is too wide to be printed
		if (bitmap.getWidth() > 384) { return null; }

		boolean lastBlack;
		int count;

		// measure using run-length encoding
		lastBlack = false;
		count = 0;
		ByteArrayOutputStream baos0 = new ByteArrayOutputStream();
		byte[] imageBinary = new byte[bitmap.getWidth() * bitmap.getHeight()];
		for (int y = 0; y < bitmap.getHeight(); y++)
			{
			lastBlack = false;
			count = 0;

			// width
			byte[] rleBytes = HexUtil.toBytes("1B2A43");
			baos0.write(rleBytes, 0, rleBytes.length);
			// Width goes out low byte first; two bytes are needed because widths up to 384 do not
			// fit in one.
			baos0.write((byte)bitmap.getWidth());
			baos0.write((byte)(bitmap.getWidth() >> 8));

			for (int x = 0; x < bitmap.getWidth(); x++)
				{
				boolean currentBlack;
				int pixel = bitmap.getPixel(x, y);

				boolean isOpaque = ((pixel >> 24) & 0xFF) >= 50;
				// A pixel is black only if its alpha is at least 50 and the plain average of R, G
				// and B is below cutoff, so transparent pixels always print white whatever their
				// colour.
				boolean isBlack = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3 < cutoff;
				currentBlack = isOpaque && isBlack;

				if (currentBlack)
					{
					imageBinary[x + y * bitmap.getWidth()] = 1;
					if (lastBlack)
						{
						// same color
						count++;

						// A run longer than 255 is split as 255 followed by a zero-length run of
						// the other colour, which keeps the alternation intact. Example: 300 white
						// pixels emit 255, 0, 45.
						if (count > 0xFF)
							{
							baos0.write(0xFF);
							baos0.write(0);
							count -= 0xFF;
							}
						}
					else
						{
						lastBlack = true;
						// Runs alternate and the first run of a row is always white, so a row that
						// starts black first emits a white run of 0.
						baos0.write((byte)count);
						count = 1;
						}
					}
				else
					{
					imageBinary[x + y * bitmap.getWidth()] = 0;
					if (!lastBlack)
						{
						// same color
						count++;

						if (count > 0xFF)
							{
							baos0.write(0xFF);
							baos0.write(0);
							count -= 0xFF;
							}
						}
					else
						{
						lastBlack = false;
						baos0.write((byte)count);
						count = 1;
						}
					}
				}

			if (count > 0)
				{
				baos0.write((byte)count);
				count = 0;
				}

			baos0.write(0x0A);
			}
		byte[] rleCommand = baos0.toByteArray();

		// pad the last band with zeros if height % 8 != 0, then merge the image data vertically
		byte[] verticalBytes = new byte[bitmap.getWidth() * (int)Math.ceil(bitmap.getHeight() / 8.0)];
		for (int x = 0; x < bitmap.getWidth(); x++)
			{
			for (int y = 0; y < (int)Math.ceil(bitmap.getHeight() / 8.0); y++)
				{
				for (int i = 0; i < 8; i++)
					{
					int curY = y * 8 + i;
					if (curY < bitmap.getHeight())
						{
						verticalBytes[x + y * bitmap.getWidth()] |= imageBinary[x + curY * bitmap.getWidth()] << (7 - i);
						}
					}
				}
			}

		baos0.reset();

		// measure using vertical format
		for (int y = 0; y < verticalBytes.length / bitmap.getWidth(); y++)
			{
			// width
			byte[] widthBytes = HexUtil.toBytes("1B2A00");
			baos0.write(widthBytes, 0, widthBytes.length);
			baos0.write((byte)bitmap.getWidth());
			baos0.write((byte)(bitmap.getWidth() >> 8));

			byte[] curBytes = new byte[bitmap.getWidth()];
			System.arraycopy(verticalBytes, y * bitmap.getWidth(), curBytes, 0, curBytes.length);
			baos0.write(curBytes, 0, curBytes.length);

			baos0.write(0x0A);
			}
		byte[] verticalCommand = baos0.toByteArray();

		// choose the smaller byte array between two formats
		if (rleCommand.length < verticalCommand.length)
			{
			return rleCommand;
			}
		else
			{
			return verticalCommand;
			}
		}

	public static synchronized byte[] getBarcodeCommand(Hashtable<String, String> barcodeData)
		{
		Logger.log("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);

		String barcodeDataString = barcodeData.get("barcodeDataString");
		String barcodeHeight = barcodeData.get("barcodeHeight");
		String barcodeType = barcodeData.get("barcodeType");

		// All three keys are required; a missing key, empty data, a non-integer height, an unknown
		// type or a character absent from the table all return null.
		if (barcodeDataString == null || barcodeHeight == null || barcodeType == null) { return null; }

		if (barcodeDataString.equals("")) { return null; }

		int height;

		try
			{
			height = Integer.parseInt(barcodeHeight);
			}
		catch (Exception e)
			{
			return null;
			}

		if (barcodeType.equals("39"))
			{
			// code 39: start and stop pattern
			String barcodeString = "1001011011010"; // '*'

			for (int i = 0; i < barcodeDataString.length(); i++)
				{
				char c = barcodeDataString.charAt(i);
				if (!BarcodeTables.code39Index.containsKey(c)) { return null; }
				int index = BarcodeTables.code39Index.get(c);
				String pattern = BarcodeTables.code39Patterns[index];
				// The trailing 0 is the narrow gap between code 39 characters; the stop pattern
				// added below has none after it.
				barcodeString += pattern + "0";
				}
			barcodeString += "100101101101"; // '*'

			// One module per dot, so the same 384 limit as for images applies; longer data returns
			// null rather than a clipped barcode.
			if (barcodeString.length() > 384) { return null; }

			return BarcodeEncoder.encode(barcodeString, height);
			}
		else if (barcodeType.equals("128"))
			{
			// code 128: start pattern
			String barcodeString = "11010010000"; // 'Start B'
			// Checksum starts from the start code value 104 and adds each symbol's table index
			// times its 1-based position. Example: indexes 33 and 34 give 104 + 33 + 2*34 = 205,
			// and 205 % 103 = 102 selects the check pattern.
			int checkSum = 104;
			int offset = 1;

			for (int i = 0; i < barcodeDataString.length(); i++)
				{
				char c = barcodeDataString.charAt(i);
				if (!BarcodeTables.code128Index.containsKey(c)) { return null; }
				int index = BarcodeTables.code128Index.get(c);
				String pattern = BarcodeTables.code128Patterns[index];
				barcodeString += pattern;
				checkSum += offset * index;
				offset++;
				}

			// code 128: check sum
			int remainder = checkSum % 103;
			String pattern = BarcodeTables.code128Patterns[remainder];
			barcodeString += pattern;

			// code 128: stop pattern
			barcodeString += "1100011101011";

			if (barcodeString.length() > 384) { return null; }

			return BarcodeEncoder.encode(barcodeString, height);
			}
		else
			{
			return null;
			}
		}

	public static synchronized byte[] getUnicodeCommand(String data)
		{
		Logger.log("[BBDeviceController] [getUnicodeCommand] s : " + data);
		// A null string gives an empty array, not a command with zero length.
		if (data == null) { return new byte[0]; }
		data = TextNormalizer.normalize(data);

		// Each char is written as two bytes, high byte first, after normalization. Example: "AB"
		// yields 4 data bytes and a header of 1C 55 04 00.
		byte[] rawBytes = new byte[data.length() * 2];
		for (int i = 0; i < data.length(); i++)
			{
			char c = data.charAt(i);
			int msb = (c >> 8) & 0xFF;
			int lsb = c & 0xFF;
			rawBytes[i * 2] = (byte)msb;
			rawBytes[i * 2 + 1] = (byte)lsb;
			}
		byte[] byteArray = new byte[rawBytes.length + 4];
		byteArray[0] = 0x1C;
		byteArray[1] = 0x55;
		// The length counts bytes, not chars, and is stored low byte first.
		byteArray[2] = (byte)(rawBytes.length & 0xFF);
		byteArray[3] = (byte)((rawBytes.length >> 8) & 0xFF);

		System.arraycopy(rawBytes, 0, byteArray, 4, rawBytes.length);
		return byteArray;
		}

	private synchronized void startUsb2(String serviceUuid)
		{
		// USB host mode needs API level 15 or higher and the USB host feature; otherwise an error
		// is reported and nothing changes.
		if (Build.VERSION.SDK_INT < 15 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))
			{
			onError(Error.USB_NOT_SUPPORTED, "");
			return;
			}

		// Starting USB is allowed only when no link is active; every other mode reports an error
		// naming it.
		if (getConnectionType() == ConnectionType.NONE)
			{
			setConnectionMode(ConnectionType.USB);
			setConnectionState(ConnectionState.CONNECTING);
			usbDriver.reset();
			usbDriver.setDisplayName(serviceUuid);
			// An empty array, not null, marks that no device id has been read yet.
			deviceId = new byte[] {};

			// The connection is stopped before it is started so a new link always begins from a
			// clean state.
			stopConnection();
			startConnection();
			}
		else if (connectionMode == ConnectionType.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_4)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
			}
		else if (connectionMode == ConnectionType.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
			}
		else if (connectionMode == ConnectionType.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
			}
		}

	private void scanBtv2(String[] strArray, int iSeconds)
		{
		// Scanning is allowed only with no active link.
		if (connectionMode == ConnectionType.NONE)
			{
			bluetoothChannel.scanBtv2(strArray, iSeconds);
			}
		else if (connectionMode == ConnectionType.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_4)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
			}
		else if (connectionMode == ConnectionType.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
			}
		else if (connectionMode == ConnectionType.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
			}
		}

	private void stopScanBtv2()
		{
		bluetoothChannel.stopScanBtv2();
		notifyBluetoothScanStopped();
		}

	private void connectBtv2(BluetoothDevice device)
		{
		if (connectionMode == ConnectionType.NONE)
			{
			setConnectionMode(ConnectionType.BLUETOOTH_2);
			setConnectionState(ConnectionState.CONNECTING);
			bluetoothChannel.connect(device);
			}
		else if (connectionMode == ConnectionType.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_4)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
			}
		else if (connectionMode == ConnectionType.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
			}
		else if (connectionMode == ConnectionType.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
			}
		}

	private void disconnectBtv2()
		{
		if (connectionMode == ConnectionType.BLUETOOTH_2)
			{
			// The delegate is told to stop only while bluetooth is enabled; the disconnect event
			// and mode reset happen regardless.
			if (bluetoothEnabled)
				{
				delegateController.stopPinEntry();
				delegateController.stopBluetooth2();
				}
			bluetoothChannel.notifyEvent(NotifyType.NotifyOnBTv2Disconnected);
			setConnectionMode(ConnectionType.NONE);
			}
		else if (connectionMode == ConnectionType.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_4)
			{
			onError(
					Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
					"Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
			}
		else if (connectionMode == ConnectionType.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
			}
		else if (connectionMode == ConnectionType.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
			}
		else
			{
			// With no link at all the error is COMM_LINK_UNINITIALIZED rather than a wrong-mode
			// error.
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
			}

		}

	@Deprecated
	private void scanBtv4(String[] strArray, int iSeconds)
		{
		if (connectionMode == ConnectionType.NONE)
			{
			// BLE needs API level 18 or higher and the BLE feature; this check runs only once the
			// mode is confirmed NONE.
			if (Build.VERSION.SDK_INT < 18 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
				onError(Error.BTV4_NOT_SUPPORTED, "");
				return;
				}
			bluetoothChannel.scanBtv4(strArray, iSeconds);
			}
		else if (connectionMode == ConnectionType.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while audio is started");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth 2.0 is connected");
			}
		else if (connectionMode == ConnectionType.BLUETOOTH_4)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth low energy is connected");
			}
		else if (connectionMode == ConnectionType.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while serial is connected");
			}
		else if (connectionMode == ConnectionType.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while USB is connected");
			}
		}

	@Deprecated
	private void stopScanBtv4()
		{
		// The BLE support check runs here whatever the current connection mode.
		if (Build.VERSION.SDK_INT < 18 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
			onError(Error.BTV4_NOT_SUPPORTED, "");
			return;
			}
		bluetoothChannel.stopScanBtv4();
		postNoOpOne();
		}

	private static CommandSender audioChannel;

	private String vendorToken = "";

    private String pendingTag = "";

	/**
	 * An enum of device models.<br><br>
	 * 设备型号的枚举列表。
	 *
	 */
	enum DeviceModel {
		// WisePOS1
		/** WisePOS1 */
		WisePOS1,
		// WisePOS2
		/** WisePOS2 */
		WisePOS2,
		// WisePOS1_1
		/** WisePOS1_1 */
		WisePOS1_1,
		// WisePOS+
		/** WisePOS+ */
		WisePOSPlus,
		// WisePOS 7
		/** WisePOS 7 */
		WisePOS_SEVEN,
	}

	/**
	 * An enum of battery statuses.<br><br>
	 * 电池状态的枚举列表。
	 *
	 */
	public enum BatteryStatus {
		// The battery level is low.
		/**
		 * 电池电量低。
		 */
		LOW,
		// The battery level is critically low.
		/**
		 * 电池电量极低。
		 */
		CRITICALLY_LOW
	}

	/**
	 * SPoC errors
	 */
	public static enum SPoCError {
		/**
		 * An unknown error has occurred.
		 */
		UNKNOWN,
		/**
		 * Device is NOT a SCRP device
		 */
		NOT_SCRP_DEVICE,
		/**
		 * No network connection is available
		 */
		NO_NETWORK_CONNECTION,
		/**
		 * COTS device is not supported
		 */
		COTS_DEVICE_NOT_SUPPORTED,
		/**
		 * Debug mode is enabled
		 */
		DEBUG_MODE_IS_ENABLED,
		/**
		 * SDK needs to be updated
		 */
		REQUIRED_SDK_UPDATE,
		/**
		 * Firmware needs to be updated
		 */
		REQUIRED_FIRMWARE_UPDATE,
		/**
		 * Location service is disabled
		 */
		LOCATION_SERVICE_IS_DISABLED,
		/**
		 * Secure session setup error
		 */
		SETUP_ERROR,
		/**
		 * Cannot communicate with the server
		 */
		SERVER_COMM_ERROR,
		/**
		 * Cannot open secure channel
		 */
		SECURE_CHANNEL_ERROR,
		/**
		 * Attestation has failed in  SCRP trusted device
		 */
		ATTESTATION_FAILED,
		/**
		 * Pin pad lost focus
		 */
		PINPAD_LOST_FOCUS,
		/**
		 * SCRP device has been tampered
		 */
		SCRP_DEVICE_TAMPERED,
		/**
		 * SCRP device and app pair do not match
		 */
		SCRP_DEVICE_AND_APP_PAIR_NOT_MATCH,
		/**
		 * App has been decommissioned
		 */
		APP_DECOMMISSIONED
	}

	public static enum SessionError {
		/**
		 * Firmware is NOT supported
		 */
		FIRMWARE_NOT_SUPPORTED,
		/**
		 * Session is invalid
		 */
		INVALID_SESSION,
		/**
		 * Vendor token is invalid
		 */
		INVALID_VENDOR_TOKEN,
		/**
		 * Session is not initialized
		 */
		SESSION_NOT_INITIALIZED
	}

	@Deprecated
    private void connectBluetoothLowEnergy(BluetoothDevice device) {
        // Only NONE may start a low-energy connection. Every other mode reports
        // INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE and changes nothing.
        if (connectionMode == ConnectionType.NONE) {
            // Needs API 18 and the bluetooth_le system feature. Otherwise BTV4_NOT_SUPPORTED is
            // reported and mode and state are left alone.
            if (Build.VERSION.SDK_INT >= 18) {
                if (context.getPackageManager().hasSystemFeature(
                        "android.hardware.bluetooth_le")) {
                    // Mode and state are set before connecting, so later mode checks already see
                    // BLUETOOTH_4.
                    setConnectionMode(ConnectionType.BLUETOOTH_4);
                    setConnectionState(ConnectionState.CONNECTING);
                    bluetoothChannel.prepareConnection();
                    bluetoothChannel.connect(device, true);
                } else {
                    this.onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED, "");
                    return;
                }
            } else {
                this.onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED, "");
                return;
            }
        }
        else if (connectionMode == ConnectionType.AUDIO) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
            return;
        }
        else if (connectionMode == ConnectionType.BLUETOOTH_2) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
            return;
        }
        else if (connectionMode == ConnectionType.BLUETOOTH_4) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
            return;
        }
        else if (connectionMode == ConnectionType.SERIAL) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
            return;
        }
        else if (connectionMode == ConnectionType.USB) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
            return;
        }
    }

	/**
	 * decode a TLV formatted String into a String-String Map
	 * @param TLV the TLV formatted String
	 * @return String-String Map presenting the encoded TLV
	 */
	public static synchronized Hashtable<String, String> decodeTlv(String TLV) {
		Logger.debug("[BBDeviceController] [decodeTlv] tlv : " + TLV);
		return TlvParser.decode(TLV);
	}

	/**
	 * encode a String-String Map into TLV formatted String
	 * @param map the String-String Map to be converted to TLV format
	 * @return TLV formatted string
	 */
	public static synchronized String encodeTlv(Hashtable<String, String> map) {
		Logger.debug("[BBDeviceController] [encodeTlv] data : " + map);
		return PosController.encodeTlv(map);
	}
	
	/**
	 * set debug log enabled or not.
	 * @param isEnabled true to enable the debug log, false to disable the debug log
	 */
	public static synchronized void setDebugLogEnabled(boolean isEnabled) {
		Logger.debug("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);
		Logger.setDebugLogEnabled(isEnabled, instance);
		AudioEnumMapper.setDebugLogEnabled(isEnabled);
	}
	
	/**
	 * get if the debug log is enabled
	 * @return true if the debug log is enabled
	 */
	public static synchronized boolean isDebugLogEnabled() {
		boolean result = Logger.isDebugLogEnabled();
		Logger.debug("[BBDeviceController] [isDebugLogEnabled] result : " + result);
		return result;
	}

    // picks the device model from the Android version, Build.MODEL and Build.HARDWARE
    static DeviceModel detectHardwareModel() {
        // The order of checks decides ties. An API 19 device whose model is P1000 still returns
        // WisePOS1. Model names are checked before hardware names, and an unmatched device falls
        // back to WisePOS1_1.
        if (Build.VERSION.SDK_INT < 21) {
            return DeviceModel.WisePOS1;
        }
        
        if (Build.MODEL.equalsIgnoreCase("P1000")
            || Build.MODEL.equalsIgnoreCase("WiseposPlus")) {
            return DeviceModel.WisePOSPlus;
        }
        if (Build.HARDWARE.equalsIgnoreCase("mt6735")) {
            return DeviceModel.WisePOS2;
        }
        if (Build.HARDWARE.equalsIgnoreCase("MT6771")) {
            return DeviceModel.WisePOS_SEVEN;
        }
        return DeviceModel.WisePOS1_1;
    }

    // dispatches a SPoC request code with its data to the delegate or the SPoC callbacks
    private void handleSpocCommand(int command, byte[] data, float optionalFloatValue, short dataLength, char eotChar) {
        String dataHex = BarcodeEncoder.toHexString(data);

        if (command == 0x07d1) { // sendPinEntryResult
            // With no connection the data is not sent; SPoC attestation is started instead. The
            // same rule applies to the next three codes.
            if (this.getConnectionType() != ConnectionType.NONE) {
                Logger.debug("[BBDeviceController] [sendPinEntryResult] [SPoC]");
                delegateController.sendRawCommand(dataHex);
            } else {
                this.startSPoCAttestation();
            }
        } else if (command == 0x07d4) { // cancelPinEntry
            if (this.getConnectionType() != ConnectionType.NONE) {
                Logger.debug("[BBDeviceController] [cancelPinEntry] [SPoC]");
                delegateController.cancelPinEntry();
            } else {
                this.startSPoCAttestation();
            }
        } else if (command == 0x07d5) { // bypassPinEntry
            if (this.getConnectionType() != ConnectionType.NONE) {
                Logger.debug("[BBDeviceController] [bypassPinEntry] [SPoC]");
                delegateController.bypassPinEntry();
            } else {
                this.startSPoCAttestation();
            }
        } else if (command == 0x07d0) { // onInternalRequest1DataExchangeFromPinCVMToBBDevice
            // The data is stored as the pending command before the busy check, so the scheduled
            // audioDriver task has it when the link is busy.
            if (this.getConnectionType() != ConnectionType.NONE) {
                usbDriver.setPendingCommand(dataHex);
                if (bluetoothReceiver.isBusy()) {
                    log("[onInternalRequest1DataExchangeFromPinCVMToBBDevice] Send SPoC command directly. But device busy with command or waiting for callback: " + bluetoothReceiver.getCurrentCommand() + " *** (SPoC Command)");
                    audioDriver.schedule();
                    return;
                }

                bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.SEND_COMMAND_SPOC_DIRECTLY);

                delegateController.sendRawCommand(dataHex);
            } else {
                this.startSPoCAttestation();
            }
        } else if (command == 0x07d2) { // SPoC secure session status
            // "00" continues to EMV SPoC step 2, "01" reports SETUP_ERROR, and any other value
            // asks for a new secure session.
            if (dataHex.equalsIgnoreCase("00")) {
                this.startEmvSPoCStep2();
            } else if (dataHex.equalsIgnoreCase("01")) {
                usbDriver.clearExtras();
                this.onSPoCError(SPoCError.SETUP_ERROR, "SPoC secure provisioning is executing");
            } else {
                usbDriver.clearExtras();
                this.onSPoCRequestSetupSecureSession();
            }
        } else if (command == 0x07d3) {
            this.onSPoCSetupSecureSessionCompleted();
        } else if (command == 0x07d6) {
            this.releaseSerial();
        } else if (command == 0x07d7) {
            this.onSPoCAttestationInProgress();
        }
    }

    // maps a SPoC error code to SPoCError and reports it, except for code 2900
    private void handleSpocError(int command, byte[] data, char value, float dataLength2, String attestationStartDateStr) {
        // Pending audioDriver callbacks are removed for every error code, including the one that
        // is not reported.
        handler.removeCallbacks(audioDriver);

        SPoCError spocError = SPoCErrorMapper.fromCode(command);
        String spocErrorMsg;
        // StandardCharsets exists only from API 19. Both branches decode ISO-8859-1, one char per
        // byte, so any byte value maps to a char.
        if (Build.VERSION.SDK_INT >= 19) {
            spocErrorMsg = new String(data, StandardCharsets.ISO_8859_1);
        } else {
            spocErrorMsg = new String(data, Charset.forName("ISO-8859-1"));
        }

        // 0x0b54 is 2900. For it, extras are kept and no SPoC error callback is raised.
        if (command != 0x0b54) {
            usbDriver.clearExtras();
            this.onSPoCError(spocError, spocErrorMsg);
        }
    }

    public void setSPoCListener(BBDeviceControllerSPoCListener listener) {
        BBDeviceController.spocListener = listener;
    }

    /**
     * The old delegate is released at once, but the new one is built later on the main looper.
     * Until that Runnable runs, delegateController is null. The connection type is read when the
     * Runnable runs, not when it is posted.
     */
    void startConnection() {
        if (delegateController != null) {
            delegateController.releaseAll();
            delegateController = null;
        }

        if (this.getConnectionType() == ConnectionType.BLUETOOTH_2) {
            bluetoothChannel.isConnected = false;
        }

        handler.post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (BBDeviceController.this.getConnectionType() == ConnectionType.BLUETOOTH_2) {
                    delegateController = new PosController(context, new DelegateListener(instance));
                    bluetoothChannel.detachBluetooth2();
                    delegateController.connectBluetooth2Socket(bluetoothChannel.connectedDevice, BluetoothConnection.socket);
                    bluetoothEnabled = true;
                }
                else if (BBDeviceController.this.getConnectionType() == ConnectionType.BLUETOOTH_4) {
                    delegateController = new PosController(context, new DelegateListener(instance));
                    PipedInputStream inStream = bluetoothChannel.openInputStream();
                    // Without an input stream the new delegate stays unstarted and
                    // bluetoothEnabled is left unchanged.
                    if (inStream == null) {
                        return;
                    }
                    delegateController.connectBluetooth4Device(bluetoothChannel.gatt, bluetoothChannel.characteristic, inStream, bluetoothChannel.lock);
                    bluetoothEnabled = true;
                }
                else if (BBDeviceController.this.getConnectionType() == ConnectionType.SERIAL) {
                    // For serial, USB and audio the flag is set before the delegate starts; for
                    // both Bluetooth modes it is set only after start is called.
                    bluetoothEnabled = true;
                    delegateController = new PosController(context, new DelegateListener(instance));
                    delegateController.startSerial();
                }
                else if (BBDeviceController.this.getConnectionType() == ConnectionType.USB) {
                    bluetoothEnabled = true;
                    delegateController = new PosController(context, new DelegateListener(instance));
                    delegateController.startUsbPort(usbDriver.getDisplayName());
                }
                else if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
                    bluetoothEnabled = true;
                    delegateController = new PosController(context, new DelegateListener(instance));
                    delegateController.startAudio();
                    // audioMode is read at run time, so a change made before the Runnable runs is
                    // applied.
                    delegateController.setAudioPlugged(audioMode);
                }
            }
        });
    }

    /**
     * Stops by the delegate's own connection mode, not this class's connectionMode. For any other
     * mode it is only released. Does nothing when no delegate exists.
     */
    void stopConnection() {
        if (delegateController != null) {
            if (delegateController.getConnectionMode() == PosController.ConnectionMode.AUDIO) {
                delegateController.stopAudio();
            }
            else if (delegateController.getConnectionMode() == PosController.ConnectionMode.USB) {
                delegateController.stopUsb();
            }
            else if (delegateController.getConnectionMode() == PosController.ConnectionMode.BLUETOOTH_2) {
                delegateController.stopBluetooth2();
            }
            else if (delegateController.getConnectionMode() == PosController.ConnectionMode.BLUETOOTH_4) {
                delegateController.stopBluetooth4();
            }
            else if (delegateController.getConnectionMode() == PosController.ConnectionMode.SERIAL) {
                delegateController.stopSerial();
            }
            delegateController.releaseAll();
            delegateController = null;
        }
    }

    private boolean audioMode = false;

	/**
	 * Clears the pending data and the tag together.
	 */
	void clearPendingState() {
		vendorToken = "";
		this.clearPendingTag();
	}

	String getPendingData() {
		return vendorToken;
	}
	
	void setPendingData(String data) {
		vendorToken = data;
	}
	

	/**
	 * Resets both the local tag and CommandPacket's static tag fields, which must stay in step.
	 */
	void clearPendingTag() {
		pendingTag = "";
		CommandPacket.tagPresent = false;
		CommandPacket.tagValue = null;
	}
	
	String getPendingTag() {
		return pendingTag;
	}
	
	/**
	 * The tag must be a hex string. Its bytes and the present flag are pushed into CommandPacket's
	 * static fields, so they apply to every packet until clearPendingTag.
	 */
	void setPendingTag(String tag) {
		pendingTag = tag;
		CommandPacket.tagPresent = true;
		CommandPacket.tagValue = BarcodeEncoder.hexToBytes(pendingTag);
	}

	void setConnectionMode(ConnectionType connectionMode) {
		BBDeviceController.connectionMode = connectionMode;
	}

	ConnectionType getConnectionMode2() {
		return connectionMode;
	}

	void setConnectionState(ConnectionState connectionState) {
		BBDeviceController.connectionState = connectionState;
	}

	ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * A new CommandPacket clears the suspended and ack flags before sending. Only audio and the
	 * two Bluetooth modes have a channel here. SERIAL, USB and NONE report COMM_LINK_UNINITIALIZED
	 * and still return true.
	 */
	boolean sendCommand(Command cmd) {
		if (cmd instanceof CommandPacket) {
			commandsSuspended = false;
			ackReceived = false;
		}
		
		if (connectionMode == ConnectionType.AUDIO) {
			return audioChannel.send(cmd);
		}
		else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
			return bluetoothChannel.process(cmd);
		}
		else {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
	}

	/**
	 * Sends the status code with 0x00 as its second byte.
	 */
	void sendStatusCode(byte cmd) {
		TransformedCommand tfCmd = new TransformedCommand(cmd, (byte)0x00);
		this.sendCommand(tfCmd);
	}

	void sendStatusCodeWithFlag(byte cmd) {
		TransformedCommand tfCmd = new TransformedCommand(cmd, (byte)0xf2);
		this.sendCommand(tfCmd);
	}

	/**
	 * Clears ackReceived first, so after this call it is true only when the status was 0xf0 or
	 * 0xf2. While commands are suspended the response is dropped and the channel is not advanced.
	 */
	void handleResponse(TransformedCommand tfCmd) {
		ackReceived = false;
		
		// check if all pending commands are suspended
		if (commandsSuspended) {
			return;
		}
		
		// 0xf2 counts as an ACK, the same byte sendStatusCodeWithFlag puts in its second field.
		if (tfCmd.getStatus() == (byte)0xf0 || tfCmd.getStatus() == (byte)0xf2) {    // ACK
			ackReceived = true;
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.onResponseReceived(tfCmd);
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.onAck();
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf1) {  // NAK
			// A NAK is acted on only when it matches the channel's current command; a stale NAK is
			// ignored and the channel is not advanced. Here the callbacks fire before the channel
			// processes the response.
			if (connectionMode == ConnectionType.AUDIO) {
				if (audioChannel.getLastCommandCode() == tfCmd.getCommand()) {
					if (tfCmd.getCommand() == (byte)0x7e) {
						this.onReturnCancelCheckCardResult(false);
					}
					else if (tfCmd.getCommand() == (byte)0x5c) {
						if (amountInputEnabled) {
							this.onReturnEnableInputAmountResult(false);
						}
						else {
							this.onReturnDisableInputAmountResult(false);
						}
					}
					else {
						this.onError(Error.CMD_NOT_AVAILABLE, "");
					}
					audioChannel.onResponseReceived(tfCmd);
				}
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				if (bluetoothChannel.getCurrentCommand() == tfCmd.getCommand()) {
					if (tfCmd.getCommand() == (byte)0x7e) {
						this.onReturnCancelCheckCardResult(false);
					}
					else if (tfCmd.getCommand() == (byte)0x5c) {
						if (amountInputEnabled) {
							this.onReturnEnableInputAmountResult(false);
						}
						else {
							this.onReturnDisableInputAmountResult(false);
						}
					}
					else if (tfCmd.getCommand() == BluetoothConnection.INIT_SESSION_COMMAND) {
						if (this.getConnectionType() == ConnectionType.BLUETOOTH_2) {
							this.sendStatusCode(BluetoothConnection.INIT_SESSION_COMMAND);
						}
						else if (this.getConnectionType() == ConnectionType.BLUETOOTH_4) {
							this.sendStatusCodeWithFlag(BluetoothConnection.INIT_SESSION_COMMAND);
						}
					}
					else {
						this.onError(Error.CMD_NOT_AVAILABLE, "");
					}
					bluetoothChannel.process(tfCmd);
				}
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf3) {  // Timeout
			this.onError(Error.TIMEOUT, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.onResponseReceived(tfCmd);
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
			
		}
		else if (tfCmd.getStatus() == (byte)0xf4) {
			// ignored
		}
		else if (tfCmd.getStatus() == (byte)0xf5) {     // Battery low
			// On a low-battery status the pending 0x7e or 0x5c result is still reported as
			// successful, and 0x68 still sends the next large-data chunk, before onBatteryLow.
			if (tfCmd.getCommand() == (byte)0x7e) {
				this.onReturnCancelCheckCardResult(true);
			}
			else if (tfCmd.getCommand() == (byte)0x5c) {
				if (amountInputEnabled) {
					this.onReturnEnableInputAmountResult(true);
				}
				else {
					this.onReturnDisableInputAmountResult(true);
				}
			}
			else if (tfCmd.getCommand() == (byte)0x68) {
				this.sendPendingLargeDataChunk();
			}
			this.onBatteryLow(BatteryStatus.LOW);
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.onResponseReceived(tfCmd);
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf6) {     // Battery critically low
			this.onBatteryLow(BatteryStatus.CRITICALLY_LOW);
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.onResponseReceived(tfCmd);
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf7) {     // Device busy
			this.onError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.onResponseReceived(tfCmd);
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf8) {     // Invalid session
			this.onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.onResponseReceived(tfCmd);
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf9) {
			this.onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.onResponseReceived(tfCmd);
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else {
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.onResponseReceived(tfCmd);
			}
			else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
			
			if (tfCmd.getCommand() == (byte)0x7e) {
				this.onReturnCancelCheckCardResult(true);
			}
			else if (tfCmd.getCommand() == (byte)0x5c) {
				if (amountInputEnabled) {
					this.onReturnEnableInputAmountResult(true);
				}
				else {
					this.onReturnDisableInputAmountResult(true);
				}
			}
			else if (tfCmd.getCommand() == (byte)0x68) {
				this.sendPendingLargeDataChunk();
			}
		}

	}

	/**
	 * Amounts go back to the string "0", not empty; the currency becomes empty and the type null.
	 */
	void resetTransactionState() {
		BBDeviceController.transactionAmount = "0";
		BBDeviceController.cashbackAmount = "0";
		BBDeviceController.transactionType = null;
		BBDeviceController.currencyCode = "";
	}

	/**
	 * All listener callbacks are posted through this handler, which is bound to the main looper, so
	 * they run on the UI thread in the order they were posted.
	 */

	/**
	 * An enum of all possible check card result types.<br><br>
	 * 读卡结果类型的枚举列表。
	 *
	 */
	public enum CheckCardResult {
		/**
		 * Indicates no swipe or contact encountered.
		 * <br><br>
		 * 显示不刷卡或接触
		 * */
		NO_CARD,
		/**
		 * Indicates that a contact smart card is inserted.
		 * <br><br>
		 * 表明接触式智能卡被插入。
		 * */
		INSERTED_CARD,
		/**
		 * Indicates that the inserted card is not an ICC card.
		 * <br><br>
		 * 表明插入的卡不是ICC卡。
		 * */
		NOT_ICC,
		/**
		 * Indicates that a bad swipe is encountered.
		 * <br><br>
		 * 表明刷卡失败。
		 * */
		BAD_SWIPE,
		/**
		 * Indicates that a good swipe is encountered.
		 * <br><br>
		 * 表明刷卡成功。
		 * */
		MSR,
		/** @hide */
		MAG_HEAD_FAIL,
		/** @hide */
		USE_ICC_CARD,
		/**
		 * Indicates that a NFC card is detected.
		 * <br><br>
		 * 表明NFC卡被检测到。
		 */
		TAP_CARD_DETECTED,
		/**
		 * Capture card number by manual input.
		 * <br><br>
		 * 通过手动输入捕获卡号。
		 */
		MANUAL_PAN_ENTRY,
	}

	/**
	 * Builds the amount command: amount (6 bytes), cashback (6 bytes), currency code bytes, then
	 * one transaction-type byte.
	 */
	void sendTransactionData() {
		String amount = transactionAmount;
		String cashback = cashbackAmount;
		String currencyCode = BBDeviceController.currencyCode;
		TransactionType transactionType = BBDeviceController.transactionType;
		
		int moneyDecimals = 2;
		if (currencyDecimals.containsKey(currencyCode))
			moneyDecimals = currencyDecimals.get(currencyCode);

		// Each amount is split at the dot into whole and fractional digits. The whole part is
		// left-padded and the fraction right-padded with zeros, giving 12 digits in total. For
		// example, "12.5" with 2 decimals becomes "0000000012" + "50" = "000000001250", which is 6
		// bytes after hexToBytes.
		String amountCents = "";
		String cashbackCents = "";
		int amountDot = amount.indexOf(".");
		int cashbackDot = cashback.indexOf(".");
		if (amountDot != -1) {
			String tmp = amount;
			amount = amount.substring(0, amountDot);
			amountCents = tmp.substring(amountDot + 1);
		}
		if (cashbackDot != -1) {
			String tmp = cashback;
			cashback = cashback.substring(0, cashbackDot);
			cashbackCents = tmp.substring(cashbackDot + 1);
		}
		while (amount.length() < 12-moneyDecimals) {
			amount = "0" + amount;
		}
		while (cashback.length() < 12-moneyDecimals) {
			cashback = "0" + cashback;
		}
		while (amountCents.length() < moneyDecimals) {
			amountCents = amountCents + "0";
		}
		while (cashbackCents.length() < moneyDecimals) {
			cashbackCents = cashbackCents + "0";
		}
		amount = amount + amountCents;
		cashback = cashback + cashbackCents;
		byte[] amountBytes = HexUtil.hexToBytes(amount);
		byte[] cashbackBytes = HexUtil.hexToBytes(cashback);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// On an invalid currency code nothing is sent, and amountPending and the transaction state
		// are left as they were.
		if (!ByteUtils.isHexString(currencyCode)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		byte[] currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
		if (transactionType == TransactionType.GOODS) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) {
			// INQUIRY sends zero amount and cashback of the same 6-byte width, ignoring the stored
			// amounts.
			byte[] zero = { 0, 0, 0, 0, 0, 0 };
			baos.write(zero, 0, zero.length);
			baos.write(zero, 0, zero.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x14);
		} else if (transactionType == TransactionType.CASH) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x17);
		} else if (transactionType == TransactionType.VOID) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x5A);
		} else if (transactionType == TransactionType.REVERSAL) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x5B);
		}
		
		// Currency display data is appended only during an active transaction: the decimals count,
		// the character count, then the bytes of each character.
		if (isTransactionActive) {
			if (currencyCharacters != null) {
				baos.write((byte)moneyDecimals);
				baos.write((byte)currencyCharacters.length);
				
				for (int i = 0; i < currencyCharacters.length; i++) {
					byte[] bytes = CurrencyCodes.characterBytes.get(currencyCharacters[i]);
					baos.write(bytes, 0, bytes.length);
				}
			}
		}
		
		CommandPacket command = new CommandPacket((byte)0x04, baos.toByteArray()); 
		sendCommand(command);
		// Cleared after sendCommand whatever it returns, so the amount is not sent again.
		amountPending = false;
		resetTransactionState();
	}
	
	/**
	 * Sends the next chunk of encryptData: 80 bytes over BLUETOOTH_4, 240 otherwise. For 500 bytes
	 * at 240 the chunks are 240, 240 and 20, with a total count of 3.
	 */
	void sendPendingDataChunk() {
		int chunkLength;
		if (connectionMode == ConnectionType.BLUETOOTH_4) {
			chunkLength = 80;
		} else {
			chunkLength = 240;
		}
		
		int dataLength = chunkLength;
		if (chunkIndex*chunkLength + chunkLength > encryptData.length) {
			dataLength = encryptData.length - chunkIndex*chunkLength;
		}
		
		// Returns once every byte has been sent.
		if (dataLength <= 0) {
			return;
		}
		// The chunk is copied here with the current chunkIndex, but the index is only advanced on
		// the sender thread. A second call made before that thread runs would copy the same chunk
		// again.
		byte[] chunk = new byte[dataLength];
		System.arraycopy(encryptData, chunkIndex*chunkLength, chunk, 0, dataLength);
		final int finalChunkLength = dataLength;
		final byte[] finalChunk = chunk;

		commandQueue.clear();
		new Thread(new Runnable() {
			public void run() {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The payload is header byte, total chunk count, 1-based chunk number, then the
				// data.
				baos.write(commandHeader);
				baos.write((int)Math.ceil(encryptData.length/(double)chunkLength));
				chunkIndex++;
				baos.write(chunkIndex);
				baos.write(finalChunk, 0, finalChunkLength);
				
				CommandPacket command = new CommandPacket((byte)0x42, baos.toByteArray());
				boolean ret = sendCommand(command);
				
				// 若無法發送則觸發錯誤回呼
				if (!ret) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}
	
	/**
	 * Same framing as sendPendingDataChunk, but over capkData with a fixed 240-byte chunk.
	 */
	void sendPendingLargeDataChunk() {
		int chunkLength = 240;
		
		if (chunkIndex*chunkLength + chunkLength > capkData.length) {
			chunkLength = capkData.length - chunkIndex*chunkLength;
		}
		
		if (chunkLength <= 0) {
			return;
		}
		byte[] chunk = new byte[chunkLength];
		System.arraycopy(capkData, chunkIndex*240, chunk, 0, chunkLength);

		new Thread(new Runnable() {
			public void run() {
				// With Bluetooth enabled the chunk is refused before chunkIndex advances, so a
				// later call retries the same chunk.
				if (BBDeviceController.bluetoothEnabled) {
					onError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(commandHeader);
				baos.write((int)Math.ceil(capkData.length/240.0));
				chunkIndex++;
				baos.write(chunkIndex);
				baos.write(chunk, 0, chunk.length);
				commandQueue.clear();
				
				CommandPacket command = new CommandPacket((byte)0x68, baos.toByteArray());
				boolean ret = sendCommand(command);
				
				// 若無法發送則觸發錯誤回呼
				if (!ret) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}
	
	void queueCommand(CommandPacket command) {
		// While commands are suspended the command is dropped without any callback.
		if (commandsSuspended) {
			return;
		}
		
		// A new command code, or a command with no data, first cancels pending audio output or
		// drops the Bluetooth link. A repeat of the last code with data leaves the current link
		// alone.
		if (commandQueue.getLastCommand() != command.getCommandCode() || command.getDataLength() == 0) {
			if (connectionMode == ConnectionType.AUDIO) {
				audioChannel.cancelPending();
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothChannel.disconnect();
			}
		}

		commandQueue.enqueue(command);
	}

	void onIdle() {
	}
	
	void notifyBluetooth2ScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.log("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + ByteUtils.listToString(foundDevices));
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}
	
	void connectBluetooth2Device(BluetoothDevice bluetoothDevice) {
		if (BBDeviceController.bluetoothEnabled) {
			// Hold the connected callback back while the state reports pending checks
			usbDriver.setState(getSPoCStatusBits());
			usbDriver.setFlags(getSPoCFlag());
			
			// Either value being positive marks the driver as connected. That delays the connected
			// callback until the device info has been requested.
			if (usbDriver.getState() > 0 || usbDriver.getFlags() > 0) {
				usbDriver.setConnected(true);
			}
		}
		
		// The connected flag may already be set from earlier, even when Bluetooth is not enabled.
		if (usbDriver.isConnected()) {
			usbDriver.setBluetoothDevice(bluetoothDevice);
			// The device info request waits 500 ms on the main thread. onBTConnected is not posted
			// on this path.
			handler.postDelayed(new Runnable() {
				public void run() {
					requestDeviceInfoSerial();
				}
			}, 500);
		} else {
			notifyBluetooth2Connected(bluetoothDevice, true);
		}
	}
	
	void notifyBluetooth2Connected(final BluetoothDevice bluetoothDevice, boolean runOnGuiThread) {
		Logger.log("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);		
		
		// The connection state is updated before onBTConnected is posted.
		onConnectionDropped("Bluetooth connected", runOnGuiThread);
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
		
		if (BBDeviceController.bluetoothEnabled && usbDriver.getState() <= 0) {
			usbDriver.getFlags();
		}
	}
	
	void onBluetooth2Disconnected() {
		if (!usbDriver.isPaired()) {
			Logger.log("[BBDeviceController] [onBTDisconnected] (2)");
		}
		
		resetToIdle("", false);
		
		// A paired driver reports FAIL_TO_START_BT and never calls onBTDisconnected. The firmware
		// version is read before reset.
		if (usbDriver.isPaired()) {
			String firmwareVersion = usbDriver.getFirmwareVersion();
			usbDriver.reset();
			handleError(Error.FAIL_TO_START_BT, firmwareVersion, false);
		} else {
			// The unpaired path resets the driver and starts attestation before the listener is
			// told of the disconnect.
			invokeOtaFunction(true, "Bluetooth disconnected");
			usbDriver.reset();
			startSPoCAttestation();
			
			handler.post(new Runnable() {
				public void run() {
					listener.onBTDisconnected();
				}
			});
		}
	}
	
	void notifyBluetoothScanStopped() {
		Logger.log("[BBDeviceController] [onBTScanStopped] (2)");
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanStopped();
			}
		});
	}
	
	void notifyBluetoothScanTimeout() {
		Logger.log("[BBDeviceController] [onBTScanTimeout] (2)");
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanTimeout();
			}
		});
	}

	void notifyBluetooth4ScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.log("[BBDeviceController] [onBTReturnScanResults] (4) foundDevices : " + ByteUtils.listToString(foundDevices));
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}
	
	void connectBluetooth4Device(BluetoothDevice bluetoothDevice) {
		if (BBDeviceController.bluetoothEnabled) {
			// Hold the connected callback back while the state reports pending checks
			usbDriver.setState(getSPoCStatusBits());
			usbDriver.setFlags(getSPoCFlag());
			
			if (usbDriver.getState() > 0 || usbDriver.getFlags() > 0) {
				usbDriver.setConnected(true);
			}
		}
		
		if (usbDriver.isConnected()) {
			usbDriver.setBluetoothDevice(bluetoothDevice);
			handler.postDelayed(new Runnable() {
				public void run() {
					requestDeviceInfoSerial();
				}
			}, 500);
		} else {
			notifyBluetooth4Connected(bluetoothDevice, true);
		}
	}
	
	void notifyBluetooth4Connected(final BluetoothDevice bluetoothDevice, boolean runOnGuiThread) {
		Logger.log("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);		
		
		onConnectionDropped("Bluetooth connected", runOnGuiThread);
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
		
		if (BBDeviceController.bluetoothEnabled && usbDriver.getState() <= 0) {
			usbDriver.getFlags();
		}
	}
	
	void onBluetooth4Disconnected() {
		if (!usbDriver.isPaired()) {
			Logger.log("[BBDeviceController] [onBTDisconnected] (4)");
		}
		
		resetToIdle("", false);
		
		if (usbDriver.isPaired()) {
			String firmwareVersion = usbDriver.getFirmwareVersion();
			usbDriver.reset();
			handleError(Error.FAIL_TO_START_BT, firmwareVersion, false);
		} else {
			invokeOtaFunction(true, "Bluetooth disconnected");
			usbDriver.reset();
			startSPoCAttestation();
			
			handler.post(new Runnable() {
				public void run() {
					listener.onBTDisconnected();
				}
			});
		}
	}

	@TargetApi(19)	
	void handlePairingStatus() {
        // 重設狀態
        resetToIdle("", false);

        // 根據不同的配對狀態回報錯誤
        LinkMonitor.PairingStatus status = bleManager.status;

        // Statuses not listed here report no error, but the manager is still reset.
        if (status == LinkMonitor.PairingStatus.PASSKEY_INCORRECT) {
            onError(Error.PAIRING_ERROR_INCORRECT_PASSKEY, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.MOBILE_NOT_SUPPORT_LE_SECURE_CONNECTION) {
            onError(Error.BLE_SECURE_CONNECTION_NOT_SUPPORTED, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.CRC) {
            onError(Error.FAIL_TO_START_BT, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.INCORRECT_LENGTH) {
            onError(Error.FAIL_TO_START_BT, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.DEVICE_BEING_LINKED_TO_ANOTHER_MOBILE_ALREADY) {
            onError(Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.UNKNOWN) {
            onError(Error.FAIL_TO_START_BT, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.PASSKEY_TIMEOUT) {
            onError(Error.PAIRING_ERROR, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.OTHER_ERROR_FROM_FW) {
            onError(Error.PAIRING_ERROR, bleManager.getErrorMessage());
        }
        
        // Reset only after getErrorMessage has been read for the callback.
        bleManager.reset();
    }

	void postNoOpOne() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	void postNoOpTwo() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	void onBTRequestPairing() {
		Logger.log("[BBDeviceController] [onBTRequestPairing]");
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTRequestPairing();
			}
		});
	}
	
	void onSerialConnected() {
		Logger.log("[BBDeviceController] [onSerialConnected]");
		
		// The connection state is updated before onSerialConnected is posted.
		onConnectionDropped("Serial connected", false);
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialConnected();
			}
		});
	}

	void onSerialDisconnected() {
		Logger.log("[BBDeviceController] [onSerialDisconnected]");		
		
		// The controller is reset to idle before the disconnect callback is posted.
		resetToIdle("Serial disconnected", true);
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialDisconnected();
			}
		});
	}

	void onUsbConnected() {
		Logger.log("[BBDeviceController] [onUsbConnected]");
		
		onConnectionDropped("USB connected", false);
		handler.post(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	void onUsbDisconnected() {
		Logger.log("[BBDeviceController] [onUsbDisconnected]");		
		
		resetToIdle("USB disconnected", true);
		handler.post(new Runnable() {
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	void notifyCheckCardResult(CheckCardResult cardStatus) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		bluetoothReceiver.reset();
		onReturnCheckCardResult(cardStatus, null);
	}
	
	void onReturnCheckCardResult(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus + ", decodeData : " + (decodeData == null ? null : decodeData.keySet()));
		bluetoothReceiver.reset();

		handler.post(new Runnable() {
			public void run() {
				// These sleeps run on the main thread, so they hold up the UI for 100 ms before
				// the listener gets an inserted or swiped card.
				if (cardStatus == CheckCardResult.INSERTED_CARD) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else if (cardStatus == CheckCardResult.MSR) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				
				listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}
	
	void onReturnCancelCheckCardResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
		bluetoothReceiver.reset();
		// Extras held by the driver are cleared before the cancel result is reported.
		usbDriver.clearExtras();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}

	/**
	 * An enum of PIN entry results.<br><br>
	 * PIN码进入结果枚举列表。
	 *
	 */
	public enum PinEntryResult {
		/** ENTERED */
		/** 已输入 */
		ENTERED,
		/**
		 * Entry is bypassed.
		 * <br><br>
		 * 跳过输入。
		 */
		BYPASS,
		/**
		 * Entry is canceled.
		 * <br><br>
		 * 已取消输入。
		 */
		CANCEL,
		/**
		 * Entry timed out.
		 * <br><br>
		 * 输入超时。
		 */
		TIMEOUT,
		/**
		 * Entered PIN length is wrong.
		 * <br><br>
		 * PIN码长度不正确。
		 */
		WRONG_PIN_LENGTH,
		/**
		 * PIN is incorrect.
		 * <br><br>
		 * PIN码不正确。
		 */
		INCORRECT_PIN,
	}

	/**
	 * An enum of phone number entry results.<br><br>
	 * 电话号码进入结果枚举列表。
	 *
	 */
	public static enum PhoneEntryResult {
		/**
		 * Phone number is entered.
		 * <br><br>
		 * 电话号码已输入。
		 */
		ENTERED,
		/**
		 * Timed out when waiting for user to enter a phone number.
		 * <br><br>
		 * 等待用户输入手机号码时超时。
		 */
		TIMEOUT,
		/**
		 * User canceled the phone number entry.
		 * <br><br>
		 * 用户已取消手机号码条目。
		 */
		CANCEL,
		/**
		 * The phone number entered has a wrong length.
		 * <br><br>
		 * 输入的电话号码长度不正确。
		 */
		WRONG_LENGTH,
		/**
		 * Phone entry was bypassed.
		 * <br><br>
		 * 电话入口被跳过。
		 */
		BYPASS,
	}

	/**
	 * An enum of available results that might be returned, only to be processed by the callback invoked.<br><br>
	 * 返回结果枚举列表。
	 *
	 */
	public static enum TransactionResult {
		/**
		 * The transaction result is approved.
		 * <br><br>
		 * 交易结果已批准。
		 */
		APPROVED,
		/**
		 * The transaction result is terminated.
		 * <br><br>
		 * 交易结果被终止。
		 */
		TERMINATED,
		/**
		 * The transaction result is declined.
		 * <br><br>
		 * 交易结果被拒绝。
		 */
		DECLINED,
		/**
		 * The transaction is canceled or timed out.
		 * <br><br>
		 * 交易被取消或超时。
		 */
		CANCELED_OR_TIMEOUT,
		/**
		 * Failed to access CAPK location.
		 * <br><br>
		 * 无法访问CAPK地点。
		 */
		CAPK_FAIL,
		/**
		 * The inserted card is not an ICC card.
		 * <br><br>
		 * 插入的卡是不是一个ICC卡。
		 */
		NOT_ICC,
		/**
		 * Application selection failed.
		 * <br><br>
		 * 应用选择失败。
		 */
		SELECT_APP_FAIL,
		/**
		 * A device error occurred.
		 * <br><br>
		 * 设备错误。
		 */
		DEVICE_ERROR,
		/**
		 * The application is blocked.
		 * <br><br>
		 * 应用程序被阻止。
		 */
		APPLICATION_BLOCKED,
		/**
		 *  An ICC card is removed, causing the termination of the transaction.
		 * <br><br>
		 *  ICC卡被拔出，导致事务终止。
		 */
		ICC_CARD_REMOVED,
		/**
		 * The card is blocked.
		 * <br><br>
		 * 该卡被阻止。
		 */
		CARD_BLOCKED,
		/**
		 * The type of card is not supported.
		 * <br><br>
		 * 该类型卡不被支持。
		 */
		CARD_NOT_SUPPORTED,
		/**
		 * Conditions were not met.
		 * <br><br>
		 * 条件不符合。
		 */
		CONDITION_NOT_SATISFIED,
		/**
		 * The ICC card data is invalid.
		 * <br><br>
		 * ICC卡数据是无效的。
		 */
		INVALID_ICC_DATA,
		/**
		 * Some mandatory data is missing.
		 * <br><br>
		 * 一些强制数据是缺失的。
		 */
		MISSING_MANDATORY_DATA,
		/**
		 * No EMV application is found.
		 * <br><br>
		 * 没有找到EMV应用。
		 */
		NO_EMV_APPS,
		/**
		 * No match for card scheme.
		 * <br><br>
		 * 卡类型不匹配。
		 */
		CARD_SCHEME_NOT_MATCHED,
		/**
		 * Canceled transaction.
		 * <br><br>
		 * 交易被取消。
		 */
		CANCELED,
		/**
		 * Transaction timeout.
		 * <br><br>
		 * 交易超时。
		 */
		TIMEOUT,
	}

	/**
	 * Enums for {@link BBDeviceControllerListener#onReturnUpdateTerminalSettingResult(TerminalSettingStatus)}
	 * <br><br>
	 * 
	 * {@link BBDeviceControllerListener#onReturnUpdateGprsSettingsResult(boolean, Hashtable)}
	 * <br><br>
	 * and {@link BBDeviceControllerListener#onReturnUpdateWiFiSettingsResult(boolean, Hashtable)}<br>
	 */
	public static enum TerminalSettingStatus {
		SUCCESS, // update success
		TAG_NOT_FOUND, // tag not found
		LENGTH_INCORRECT, // length incorrect
		TLV_INCORRECT, // tlv incorrect
		BOOTLOADER_NOT_SUPPORT, // not supported in bootloader
		TAG_NOT_ALLOWED_TO_ACCESS, // tag not allowed to access
		USER_DEFINED_DATA_NOT_ENALBLED, // user defined data not enabled
		TAG_NOT_WRITTEN_CORRECTLY, // tag was not written correctly
        INVALID_VALUE, // value is invalid
	}

	/**
	 * An enum of available error codes for printing.<br><br>
	 * 打印错误代码枚举列表。
	 *
	 */
	public enum PrintResult {
		/** SUCCESS */
		/** 成功 */
		SUCCESS,
		/** NO_PAPER_OR_COVER_OPENED */
		/** 未放纸或打开盖 */
		NO_PAPER_OR_COVER_OPENED,
		/**
		 * Wrong format of printer command.
		 * <br><br>
		 * 打印格式错误命令。
		 */
		WRONG_PRINTER_COMMAND,
		/**
		 * Printer is overheated.
		 * <br><br>
		 * 打印机过热。
		 */
		OVERHEAT,
		/**
		 * Printer error.
		 * <br><br>
		 * 打印机问题。
		 */
		PRINTER_ERROR,
	}

	/**
	 * Runs once the device answers a device-info request. While a connection is being set up it
	 * checks the reported identity; otherwise it forwards the info to the ready step, the OTA
	 * controller or the listener.
	 */
	void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoData) {
		// Reset before anything else, as every handler here does, so the receiver is free for the
		// next command.
		this.bluetoothReceiver.reset();
		if (deviceInfoData.containsKey("bID")) {
			usbDriver.setDeviceName(deviceInfoData.get("bID"));
		}
		if (deviceInfoData.containsKey("serialNumber")) {
			usbDriver.setSerialNumber(deviceInfoData.get("serialNumber"));
		}
		if (usbDriver.isConnected()) {
			usbDriver.setParameters(deviceInfoData);
			// Cleared here so only the first reply after connecting runs the identity check; later
			// replies take the else branch.
			usbDriver.setConnected(false);

			String address = usbDriver.getAddress();
			String bID = usbDriver.getDeviceName();
			String serialNumber = usbDriver.getSerialNumber();
			// Mismatch test, all case-insensitive. With address "AB12", bID "CD34" and serial ""
			// it is a mismatch; if bID or serial equals "AB12" it passes. An empty address always
			// passes.
			if (!address.equalsIgnoreCase("")
					&& (bID.equalsIgnoreCase("") || !address
					.equalsIgnoreCase(bID))
					&& (serialNumber.equalsIgnoreCase("") || !address
					.equalsIgnoreCase(serialNumber))) {
				usbDriver.setPaired(true);
				// The firmware version field carries the mismatch text, so code reading it after
				// the disconnect sees why the link dropped.
				usbDriver.setFirmwareVersion("Device serial number not match");

				// State goes to CONNECTED first; the disconnect is posted to the main looper so it
				// runs after this state change.
				setConnectionState(ConnectionState.CONNECTED);
				handler.post(new Runnable() {
					@Override
					public void run() {
						disconnectBTInternal();
					}
				});
			} else {
				// Any mode other than BLUETOOTH_2 is reported as a Bluetooth 4 connection.
				if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
					notifyBluetooth2Connected(usbDriver.getBluetoothDevice(),
							false);
				} else {
					notifyBluetooth4Connected(usbDriver.getBluetoothDevice(),
							false);
				}
			}
		} else {
			Logger.log("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : "+deviceInfoData);
			// The ready flag is consumed once: the secure-session setup runs instead of any
			// listener callback, and this reply is not forwarded.
			if (usbDriver.isReady()) {
				usbDriver.setReady(false);
				setupSPoCSecureSession();
				return;
			}
			// While an info request is pending for OTA, the data goes to the OTA controller, not
			// the listener.
			if(deviceInfoPending) {
				try {
					// Stored as the string "true" or "false".
					deviceInfoData.put("isNewProtocol", "" + bluetoothEnabled);
                    BBDeviceOTAController.getInstance(null,null).internalFunction2(deviceInfoData);
				} catch (Throwable t) {
					onError(Error.UNKNOWN, "");
				}
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onReturnDeviceInfo(deviceInfoData);
					}
				});
			}

		}

	}

	/**
	 * Only logs and resets the receiver; no listener callback is made. The same holds for the card
	 * balance, mag-stripe card number and APDU exchange handlers.
	 */
	void onReturnEmvTransactionLog(
			final String[] transactionLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : "
				+ transactionLogs);
		this.bluetoothReceiver.reset();
	}

	void onReturnEmvLoadLog(
			final String[] loadLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : "
				+ loadLogs);
		this.bluetoothReceiver.reset();
	}

	/**
	 * The extras are cleared and the SPoC status is requested before the result is posted, so they
	 * run before the listener hears the outcome.
	 */
	void onReturnTransactionResult2(
			final TransactionResult transResult, final Hashtable<String,String> extras) {
		Logger.log("[BBDeviceController] [onReturnTransactionResult] transResult : "
				+ transResult);

        this.bluetoothReceiver.reset();
		usbDriver.clearExtras();
		requestSPoCStatus();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnTransactionResult(transResult);
			}
		});
	}

	void onReturnBatchData(final String tlvDatas) {
		Logger.log("[BBDeviceController] [onReturnBatchData]");
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnBatchData(tlvDatas);
			}
		});
	}

	void onReturnReversalData(final String tlvData) {
		Logger.log("[BBDeviceController] [onReturnReversalData]");
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReversalData(tlvData);
			}
		});
	}

	void onReturnAmountConfirmResult(final boolean isConfirmed) {
		Logger.log("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : "
				+ isConfirmed);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Delivery waits 100 ms, and this sleep blocks the main looper for that time
				// because the runnable runs there.
				try{
					Thread.sleep(100);
				}catch(Exception e){}
				listener.onReturnAmountConfirmResult(isConfirmed);
			}
		});
	}

	void onReturnPinEntryResult(final PinEntryResult pinEntryResult,
            final Hashtable<String, String> pinEntryData) {
		Logger.log("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : "
				+ pinEntryResult);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPinEntryResult(pinEntryResult, pinEntryData);
			}
		});
	}

	void onReturnPhoneNumber(final PhoneEntryResult phoneEntryResult,
            final String phone) {
		Logger.log("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : "
				+ phoneEntryResult + ", phoneNumber : " + phone);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPhoneNumber(phoneEntryResult, phone);
			}
		});
	}

	void onReturnEmvCardBalance(boolean success,
			String tlvData) {
		Logger.log("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
	}

	void onReturnEmvCardDataResult(final boolean success,
			final String tlvData) {
		Logger.log("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : "
				+ success);
		// When a card number was requested, the same reply is turned into onReturnEmvCardNumber
		// instead of the raw TLV callback.
		if (!cardNumberRequested) {
			this.bluetoothReceiver.reset();
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReturnEmvCardDataResult(success, tlvData);
				}
			});
		} else {
			this.bluetoothReceiver.reset();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!success) {
						listener.onReturnEmvCardNumber(false, "");
					} else {

						String cardOutputTlv = tlvData;
						Hashtable<String, String> tags = decodeTlv(cardOutputTlv);
						// A reply without the maskedPAN tag is reported as failure with an empty
						// number.
						String maskedPanString = tags.get("maskedPAN");
						if (maskedPanString == null) {
							listener.onReturnEmvCardNumber(false, "");
						} else {
							// Pad nibbles become X, then trailing X are cut: "476173FFFFFF0010FFF"
							// gives "476173XXXXXX0010". An all-F value ends as "" yet is still
							// reported as success.
							String cardNumber = maskedPanString.replaceAll(
									"f", "X").replaceAll("F", "X");
							while (cardNumber.endsWith("X")) {
								cardNumber = cardNumber.substring(0,
										cardNumber.length() - 1);
							}
							listener.onReturnEmvCardNumber(true, cardNumber);
						}
					}
				}
			});
		}
	}

	void onReturnEmvCardNumber(final boolean success, final String cardNumber) {
		Logger.log("[BBDeviceController] [onReturnEmvCardNumber] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEmvCardNumber(success, cardNumber);
			}
		});
	}

	void onReturnCAPKList(final List<CAPK> capkList) {
		Logger.log("[BBDeviceController] [onReturnCAPKList] capkList : "
				+ ByteUtils.capkListToString(capkList));
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnCAPKList(capkList);
			}
		});
	}

	void onReturnCAPKDetail(final CAPK capk) {
		Logger.log("[BBDeviceController] [onReturnCAPKDetail] capk : "
				+ ByteUtils.capkToString(capk));
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnCAPKDetail(capk);
			}
		});
	}

	void onReturnCAPKLocation(final String location) {
		// In removal mode a location reply is the first step of removing a CAPK, not a result for
		// the listener.
		if (this.bluetoothReceiver.getCommandType() == BluetoothReceiver.CommandType.REMOVE_CAPK) {
			// An empty location means no matching key, so the removal fails at once.
			if (location.equalsIgnoreCase("")) {
				onReturnRemoveCAPKResult(false);
			} else {
				// Overwrite the slot at this location with a placeholder key to remove it
				CAPK capk = new CAPK();
				capk.location = location;
				capk.rid = "0000000000";
				capk.index = "01";
				capk.exponent = "03";
				capk.size = "0008";
				capk.modulus = "00";
				capk.checksum = "9289F9BACC19CAAEB62EBB060E2DF0BA82D2EDE2";
				// The command type stays REMOVE_CAPK so the store result below is reported as a
				// removal.
				this.bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.REMOVE_CAPK, 1);
				storeCapk(capk);
			}
		} else {
			Logger.log("[BBDeviceController] [onReturnCAPKLocation] location : "
					+ location);
			this.bluetoothReceiver.reset();
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReturnCAPKLocation(location);
				}
			});
		}
	}

	void onReturnUpdateCAPKResult(final boolean success) {
		// Result of the placeholder store from onReturnCAPKLocation; it is reported through
		// onReturnRemoveCAPKResult.
		if (this.bluetoothReceiver.getCommandType() == BluetoothReceiver.CommandType.REMOVE_CAPK) {
			onReturnRemoveCAPKResult(success);
		} else {
			Logger.log("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : "
					+ success);
			this.bluetoothReceiver.reset();
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReturnUpdateCAPKResult(success);
				}
			});
		}
	}

	void onReturnRemoveCAPKResult(final boolean success) {
		Logger.log("[BBDeviceController] [onReturnRemoveCAPKResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnRemoveCAPKResult(success);
			}
		});
	}

	void onReturnEmvReportList(final Hashtable<String, String> emvReportList) {
		Logger.log("[BBDeviceController] [onReturnEmvReportList] data : "
				+ emvReportList);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEmvReportList(emvReportList);
			}
		});
	}

	void onReturnEmvReport(final String emvReport) {
		Logger.log("[BBDeviceController] [onReturnEmvReport]");
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEmvReport(emvReport);
			}
		});
	}

	void onReturnMagStripeCardNumber(CheckCardResult checkCardResult,
			String cardNumberString) {
		Logger.log("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : "
				+ checkCardResult);
		this.bluetoothReceiver.reset();
	}

	void onReturnEncryptPinResult(final boolean success,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEncryptPinResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEncryptPinResult(success, data);
			}
		});
	}

	void onReturnEncryptDataResult(final boolean success,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEncryptDataResult(success, data);
			}
		});
	}

	void onReturnInjectSessionKeyResult(final boolean success,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnInjectSessionKeyResult(success, data);
			}
		});
	}

	void onReturnViposBatchExchangeApduResult(
			final Hashtable<Integer, String> returnApdus) {
		Logger.log("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : "
				+ returnApdus);
		this.bluetoothReceiver.reset();
	}

	void onReturnViposExchangeApduResult(final String returnApdu) {
		Logger.log("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : "
				+ returnApdu);
		this.bluetoothReceiver.reset();
	}

	void onReturnPowerOnIccResult(final boolean success,
			final String ksn, final String atr, final int atrLength) {
		Logger.log("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + success + ", atrLength : " + atrLength);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPowerOnIccResult(success, ksn, atr, atrLength);
			}
		});
	}

	void onReturnPowerOffIccResult(final boolean success) {
		Logger.log("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPowerOffIccResult(success);
			}
		});
	}

	void onReturnApduResult(final boolean success,
			final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnApduResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnApduResult(success, data);
			}
		});
	}

	void onReturnPrintResult(final PrintResult printResult) {
		Logger.log("[BBDeviceController] [onReturnPrintResult] printResult : "
				+ printResult);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPrintResult(printResult);
			}
		});
	}

	void onReturnAmount(final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnAmount] data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnAmount(data);
			}
		});
	}

	void onReturnUpdateAIDResult(
			final Hashtable<String, TerminalSettingStatus> aidResult) {
		Logger.log("[BBDeviceController] [onReturnUpdateAIDResult] data : "
				+ aidResult);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateAIDResult(aidResult);
			}
		});
	}

	void onReturnUpdateGprsSettingsResult(final boolean success,
			final Hashtable<String, TerminalSettingStatus> data) {
		Logger.log("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : "
				+ success + ", data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(success, data);
			}
		});
	}

	void onReturnUpdateTerminalSettingResult(
			final TerminalSettingStatus terminalSettingStatus) {
		Logger.log("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : "
				+ terminalSettingStatus);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
			}
		});
	}

	void onReturnUpdateWiFiSettingsResult(final boolean success,
			final Hashtable<String, TerminalSettingStatus> data) {
		Logger.log("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : "
				+ success + ", data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(success, data);
			}
		});
	}

	void onReturnReadAIDResult(final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnReadAIDResult] data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadAIDResult(data);
			}
		});
	}

	void onReturnReadGprsSettingsResult(final boolean success,
			final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : "
				+ success + ", data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadGprsSettingsResult(success, data);
			}
		});
	}

	/**
	 * The BBDeviceController class can be used to perform communication and transaction with the
	 * device via audio, Bluetooth, serial or USB connection.
	 */

	/**
	 * An enum of key identifications for the function keys.<br><br>
	 * 功能键枚举列表。
	 *
	 */
	public enum FunctionKey {
		/**
		 * Function key F1.<br><br>
		 * 功能键F1。
		 */
		F1,
		/**
		 * Function key F2.<br><br>
		 * 功能键F2。
		 */
		F2,
		/**
		 * Function key F3.<br><br>
		 * 功能键F3。
		 */
		F3,
	}

	/**
	 * An enum structure for the prompt results.<br><br>
	 * 提示结果的枚举结构.
	 *
	 */
	public static enum DisplayPromptResult {
		/**
		 * Cancelled by a command.
		 * <br><br>
		 * 被命令取消。
		 */
		CANCELLED_BY_COMMAND,
		/**
		 * Indicates that the display has ended.
		 * <br><br>
		 * 显示结束。
		 */
		DISPLAY_END,
		/**
		 * The user pressed the confirm button.
		 *<br><br>
		 * 用户按下了确认按钮。
		 */
		CONFIRM_BUTTON_PRESSED,
		/**
		 * The user pressed the cancel button.
		 *<br><br>
		 * 单击取消按钮。
		 */
		CANCEL_BUTTON_PRESSED,
		/**
		 * Indicates that the button confirmation is timed out.
		 *<br><br>
		 * 表明按钮确认超时。
		 */
		BUTTON_CONFIRMATION_TIMEOUT,
	}

	/**
	 * An enum of account selection results.<br><br>
	 * 帐户选择结果枚举列表.
	 *
	 */
	public static enum AccountSelectionResult {
		/**
		 * Account is successfully selected by the customer.<br><br>
		 * 客户对账户的选择成功。
		 */
		SUCCESS,
		/**
		 * Account selection is canceled.<br><br>
		 * 账户选择被取消。
		 */
		CANCEL,
		/**
		 * Account is not selected for a predetermined period of time.<br><br>
		 * 账户超时，没有被选择。
		 */
		TIMEOUT,
		/**
		 * Account selected is invalid.<br><br>
		 * 账户选择无效。
		 */
		INVALID_SELECTION,
	}

	/**
	 * An enum of contactless's status tones.<br><br>
	 * 非接触式状态音调枚举列表.
	 *
	 */
	public static enum ContactlessStatusTone {
		/**
		 * The operation is successful.<br><br>
		 * 操作成功. 
		 */
		SUCCESS,
		/**
		 * The operation is failed or canceled.<br><br>
		 * 操作失败, 取消.
		 */
		ALERT,
	}

	/**
	 * An enum of contactless status.<br><br>
	 * 非接触式状态列表.
	 *
	 */
	public enum ContactlessStatus {
		/**
		 * Contactless is not ready.<br><br>
		 * 非接触式未准备就绪.
		 */
		NOT_READY,
		/**
		 * Contactless is ready, while no card detected.<br><br>
		 * 非接触式准备就绪，而没有检测到卡。
		 */
		IDLE,
		/**
		 * Contactless is ready to read a tap card.<br><br>
		 * 非接触式准备读卡.
		 */
		READY_TO_READ,
		/**
		 * The tap card is processing.<br><br>
		 * 刷卡是处理过程.
		 */
		PROCESSING,
		/**
		 * Card read success.<br><br>
		 * 刷卡成功.
		 */
		CARD_READ_SUCCESS,
		/**
		 * Contactless processing error, or the card is not removed.<br><br>
		 * 非接触式处理错误或卡未移开.
		 */
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED,
	}

	/**
	 * An enum of PIN entry sources.<br><br>
	 * PIN键盘的来源枚举列表。
	 *
	 */
	public enum PinEntrySource {
		/**
		 * Enters the PIN code from mobile phone.
		 * <br><br>
		 * 从手持设备上输入PIN码。
		 */
		PHONE,
		/**
		 * Enters the PIN code by pressing the mechanical keypad.
		 * <br><br>
		 * 通过机械键盘输入PIN码。
		 */
		KEYPAD,
		/**
		 * Enters the PIN code on the SmartPOS device.
		 * <br><br>
		 * 在智能刷卡器上输入PIN码。
		 */
		SMARTPOS,
	}

	/**
	 * An enum of connection modes.<br><br>
	 * 已选连接模式的枚举列表。
	 *
	 */
	public enum ConnectionMode {
		/**
		 * NONE
		 */
		NONE,
		/**
		 * Audio
		 * <br><br>
		 * 音频传输模式
		 */
		AUDIO,
		/**
		 * Bluetooth
		 * <br><br>
		 * 蓝牙传输模式
		 */
		BLUETOOTH,
		/**
		 * Serial
		 * <br><br>
		 * 串口传输模式
		 */
		SERIAL,
		/**
		 * USB
		 * <br><br>
		 * USB传输模式
		 */
		USB,
	}

    /**
     * Builds the tag-to-result map for a terminal setting read and delivers it on the main thread.
     * The tag is taken only when the pending command is READ_TERMINAL_SETTING. Any other command
     * yields an empty tag and the "Unknown DOL" key.
     */
    void returnTerminalSettingStatus(final TerminalSettingStatus result, final String value) {
        final String tag;
        // The command type and data are read before bluetoothReceiver.reset() below, so they
        // describe the command that produced this result.
        if (bluetoothReceiver.getCommandType() == com.bbpos.bbdevice.BluetoothReceiver.CommandType.READ_TERMINAL_SETTING) {
            tag = bluetoothReceiver.getCommandData().toUpperCase();
        } else {
            tag = "";
        }
        // Reset happens on the calling thread, before the map is built on the main thread. The tag
        // was already copied into a final local, so the runnable does not depend on receiver
        // state.
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!tag.equalsIgnoreCase("")) {
                    List<String> tags = ByteUtils.splitTags(tag);
                    // With several tags, every tag gets the same whole value or status; the value
                    // is not split per tag. For example, tags 9F1A and 5F2A both map to the full
                    // value string.
                    if (tags.size() > 1) {
                        Hashtable<String, Object> data = new Hashtable<String, Object>();
                        for (int i = 0; i < tags.size(); i++) {
                            if (result == TerminalSettingStatus.SUCCESS) {
                                data.put(tags.get(i).toUpperCase(), value);
                            } else {
                                data.put(tags.get(i).toUpperCase(), result);
                            }
                        }
                        // Goes through onReturnReadTerminalSettingResult, which resets the
                        // receiver again and posts once more. The listener therefore runs one
                        // main-loop turn after this runnable.
                        onReturnReadTerminalSettingResult(data);
                    } else {
                        Hashtable<String, Object> data = new Hashtable<String, Object>();
                        if (result == TerminalSettingStatus.SUCCESS) {
                            // The tag was upper-cased where it was read, so single-tag keys match
                            // the upper-cased keys of the multi-tag branch.
                            data.put(tag, value);
                        } else {
                            data.put(tag, result);
                        }
                        onReturnReadTerminalSettingResult(data);
                    }
                } else {
                    Hashtable<String, Object> data = new Hashtable<String, Object>();
                    if (result == TerminalSettingStatus.SUCCESS) {
                        // Fallback key used when no READ_TERMINAL_SETTING command was pending.
                        data.put("Unknown DOL", value);
                    } else {
                        data.put("Unknown DOL", result);
                    }
                    onReturnReadTerminalSettingResult(data);
                }
            }
        });
    }

    /**
     * Each of the following device callbacks follows the same order: log, reset the receiver on
     * the calling thread, then post the listener call to the main thread. The receiver is thus
     * cleared before the app sees the event and can issue its next command.
     */
    void onReturnReadTerminalSettingResult(final Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnReadTerminalSettingResult] data : " + data);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadTerminalSettingResult(data);
            }
        });
    }

    void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadWiFiSettingsResult(isSuccess, data);
            }
        });
    }

    void onDeviceDisplayingPrompt() {
        Logger.log("[BBDeviceController] [onDeviceDisplayingPrompt]");

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceDisplayingPrompt();
            }
        });
    }

    void onRequestKeypadResponse() {
        Logger.log("[BBDeviceController] [onRequestKeypadResponse]");

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestKeypadResponse();
            }
        });
    }

    void onReturnDisplayPromptResult(final DisplayPromptResult result) {
        Logger.log("[BBDeviceController] [onReturnDisplayPromptResult] result : " + result);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisplayPromptResult(result);
            }
        });
    }

    void onReturnFunctionKey(final FunctionKey funcKey) {
        Logger.log("[BBDeviceController] [onReturnFunctionKey] funcKey : " + funcKey);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnFunctionKey(funcKey);
            }
        });
    }

    void onReturnEnableAccountSelectionResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableAccountSelectionResult(isSuccess);
            }
        });
    }

    void onReturnDisableAccountSelectionResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableAccountSelectionResult(isSuccess);
            }
        });
    }

    void onReturnAccountSelectionResult(final AccountSelectionResult result, final int accountType) {
        Logger.log("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + result + ", selectedAccountType : " + accountType);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAccountSelectionResult(result, accountType);
            }
        });
    }

    void onReturnEnableInputAmountResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableInputAmountResult(isSuccess);
            }
        });
    }

    void onReturnDisableInputAmountResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableInputAmountResult(isSuccess);
            }
        });
    }

    void onPrintDataCancelled() {
        Logger.log("[BBDeviceController] [onPrintDataCancelled]");

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataCancelled();
            }
        });
    }

    void onPrintDataEnd() {
        Logger.log("[BBDeviceController] [onPrintDataEnd]");

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataEnd();
            }
        });
    }

    void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only listeners implementing ListenerAdapter.ExtendedListener receive this
                // result. For a plain listener, the result is logged and dropped.
                if (listener instanceof ListenerAdapter.ExtendedListener) {
                    ((ListenerAdapter.ExtendedListener) listener).onReturnKeyExchangeResult(isSuccess, data);
                }
            }
        });
    }

    void onRequestPanConfirm() {
        Logger.log("[BBDeviceController] [onRequestPanConfirm]");
        bluetoothReceiver.reset();

    }
    void onReturnPanConfirmResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnPanConfirmResult]");
        bluetoothReceiver.reset();

    }

    void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + data);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same rule as the key exchange result: delivered only to an ExtendedListener.
                if (listener instanceof ListenerAdapter.ExtendedListener) {
                    ((ListenerAdapter.ExtendedListener)listener).onReturnInjectMasterKeyResult(isSuccess, data);
                }
            }
        });
    }

    void onReturnIntegrityCheckResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same rule: a plain listener never sees the integrity check result.
                if (listener instanceof ListenerAdapter.ExtendedListener) {
                    ((ListenerAdapter.ExtendedListener)listener).onReturnIntegrityCheckResult(isSuccess);
                }
            }
        });
    }

    void onReturnDisableInjectMasterKey(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
        bluetoothReceiver.reset();
    }

    /**
     * Device asks for the transaction amount. If a transaction type is already set, the data is
     * sent straight back and the listener is not called.
     */
    void onRequestSetAmount() {
        Logger.log("[BBDeviceController] [onRequestSetAmount]");
        bluetoothReceiver.reset();
        // Called before branching, so it runs whether or not the listener is asked.
        requestSPoCInfo();
        if (transactionType != null) {
            sendTransactionData();
        } else {
            // Marked before the post, so the flag is already set when the listener answers on the
            // main thread.
            amountPending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestSetAmount();
                }
            });
        }

    }

    void onRequestSelectApplication(final ArrayList<String> appList) {
        Logger.log("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
        bluetoothReceiver.reset();
        requestSPoCInfo();
        // Stored before the listener is called, so the count of offered applications is known when
        // the app replies. An empty list stores 0. A null list throws here, before anything is
        // posted.
        applicationCount = appList.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectApplication(appList);
            }
        });
    }

    void onRequestPinEntry(final PinEntrySource pinEntrySource) {
        Logger.log("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(pinEntrySource);
            }
        });
    }

    void onReturnSetPinPadButtonsResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnSetPinPadButtonsResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnSetPinPadButtonsResult(isSuccess);
            }
        });
    }

    /**
     * Answered automatically with true on the main thread. The listener is never asked about
     * server connectivity.
     */
    void onRequestCheckServerConnectivity() {
        Logger.log("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the receiver reset above, so the reply goes out with no command
                // pending in the receiver.
                sendServerConnectivity(true);
            }
        });
    }

    /**
     * The TLV string is passed to the listener unchanged. It is also written to the log in full.
     */
    void onRequestOnlineProcess(final String tlv) {
        Logger.log("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
        bluetoothReceiver.reset();
        requestSPoCInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    void onRequestTerminalTime() {
        Logger.log("[BBDeviceController] [onRequestTerminalTime]");
        bluetoothReceiver.reset();
        requestSPoCInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    void onRequestDisplayText(final DisplayText displayText) {
        Logger.log("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayText(displayText);
            }
        });
    }

    void onRequestDisplayAsterisk(final int numOfAsterisk) {
        Logger.log("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numOfAsterisk);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayAsterisk(numOfAsterisk);
            }
        });
    }

    void onRequestDisplayLEDIndicator(final ContactlessStatus contactlessStatus) {
        Logger.log("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + contactlessStatus);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayLEDIndicator(contactlessStatus);
            }
        });
    }

    void onRequestProduceAudioTone(final ContactlessStatusTone contactlessStatusTone) {
        Logger.log("[BBDeviceController] [onRequestProduceAudioTone] tone : " + contactlessStatusTone);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestProduceAudioTone(contactlessStatusTone);
            }
        });
    }

    void onRequestClearDisplay() {
        Logger.log("[BBDeviceController] [onRequestClearDisplay]");
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }

    void onRequestReferProcess(final String pan) {
        Logger.log("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
        bluetoothReceiver.reset();
    }
    void onRequestAdviceProcess(final String resultTable) {
        Logger.log("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + resultTable);
        bluetoothReceiver.reset();
    }

    void onRequestFinalConfirm() {
        Logger.log("[BBDeviceController] [onRequestFinalConfirm]");
        bluetoothReceiver.reset();
        requestSPoCInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    void onRequestVerifyID(final String idType) {
        Logger.log("[BBDeviceController] [onRequestVerifyID] tlv : " + idType);
        bluetoothReceiver.reset();
    }

    void onWaitingForCard(final CheckCardMode checkCardMode) {
        Logger.log("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    void onWaitingReprintOrPrintNext() {
        Logger.log("[BBDeviceController] [onWaitingReprintOrPrintNext]");
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingReprintOrPrintNext();
            }
        });
    }

    void onRequestPrintData(final int lastIndex, final boolean isContinuous) {
        // The log labels isContinuous as isReprint; the listener receives isContinuous under its
        // own name.
        Logger.log("[BBDeviceController] [onRequestPrintData] index : " + lastIndex + ", isReprint : " + isContinuous);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(lastIndex, isContinuous);
            }
        });
    }

    /**
     * Handles low battery. A critically low battery during connection setup, with usbDriver
     * already connected, ends the session through the teardown for the current mode. The listener
     * is told in every case.
     */
    void onBatteryLow(final BatteryStatus batteryStatus) {
        Logger.log("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
        // All three conditions must hold. A LOW status, or a critical one after connection has
        // finished, skips teardown.
        if (getConnectionState() == ConnectionState.CONNECTING && usbDriver.isConnected() && batteryStatus == BatteryStatus.CRITICALLY_LOW) {
            // The state moves to CONNECTED before the mode-specific stop runs below.
            setConnectionState(ConnectionState.CONNECTED);
            if (getConnectionMode() == ConnectionMode.BLUETOOTH) {
                // BLE & BT
                usbDriver.setPaired(true);
                // This message is stored as the firmware version, so code reading the version
                // afterwards sees this text rather than a real version.
                usbDriver.setFirmwareVersion("Battery critically low during prefetch device info");
                // The Bluetooth disconnect is posted rather than called directly. It is queued
                // before the listener post below, so on the main thread it runs first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectBTInternal();
                    }
                });
            } else if (getConnectionMode() == ConnectionMode.AUDIO) {
                stopAudio();
            } else if (getConnectionMode() == ConnectionMode.SERIAL) {
                stopSerial();
            } else if (getConnectionMode() == ConnectionMode.USB) {
                stopUsb();
            }
        }
        // Runs for any critically low report, whether or not teardown happened above.
        if (batteryStatus == BatteryStatus.CRITICALLY_LOW) {
            requestSPoCReset();
        }
        // Posted for both LOW and CRITICALLY_LOW, after any teardown work has been queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    void onBTv2DeviceNotFound() {
        Logger.log("[BBDeviceController] [onBTv2DeviceNotFound]");
    }

    /**
     * Unlike most callbacks here, the receiver is not reset.
     */
    void onNoAudioDeviceDetected() {
        Logger.log("[BBDeviceController] [onNoAudioDeviceDetected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }
        });
    }

    void onDeviceHere(final boolean isHere) {
        Logger.log("[BBDeviceController] [onDeviceHere] isHere : " + isHere);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }
        });
    }

    void onAudioDevicePlugged() {
        Logger.log("[BBDeviceController] [onAudioDevicePlugged]");
        // Only an audio connection clears the receiver on plug events, so a command pending on
        // Bluetooth, serial or USB survives a headset being plugged in.
        if (getConnectionType() == ConnectionType.AUDIO) {
            bluetoothReceiver.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }
        });
    }

    void onAudioDeviceUnplugged() {
        Logger.log("[BBDeviceController] [onAudioDeviceUnplugged]");
        // Same rule as plugging in: the receiver is reset only for an audio connection.
        if (getConnectionType() == ConnectionType.AUDIO) {
            bluetoothReceiver.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }
        });
    }

    void onSessionInitialized() {
        Logger.log("[BBDeviceController] [onSessionInitialized]");
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });
    }

	/**
	 * Class for managing communication with BBPOS devices. This class provides methods that enable
	 * the communication between an application and a BBPOS device. Callbacks implemented using the
	 * {@link BBDeviceControllerListener} will provide the application with the response corresponding
	 * to the methods called here.
	 */

	/**
	 * An enum of VAS results.<br><br>
	 * VAS结果的枚举列表。
	 *
	 */
	public static enum VASResult {
		/**
		 * The operation has been executed successfully.<br><br>
		 * 操作已成功执行。
		 */
		SUCCESS,

		/**
		 * No VAS data was found.<br><br>
		 * 没有找到VAS数据。
		 */
		VAS_DATA_NOT_FOUND,

		/**
		 * The VAS data is not activated.<br><br>
		 * VAS数据未激活。
		 */
		VAS_DATA_NOT_ACTIVATED,

		/**
		 * User intervention is required.<br><br>
		 * 需要用户干预。
		 */
		USER_INTERVENTION_REQUIRED,

		/**
		 * The command data is incorrect.<br><br>
		 * 命令数据不正确。
		 */
		INCORRECT_COMMAND_DATA,

		/**
		 * The application version is not supported.<br><br>
		 * 不支持当前应用版本。
		 */
		UNSUPPORTED_APP_VERSION,

		/**
		 * A non-VAS card is detected.<br><br>
		 * 检测到非VAS卡。
		 */
		NON_VAS_CARD_DETECTED,
	}

	/**
	 * An enum of NFC detect card results.<br><br>
	 * 检测非接卡结果的枚举列表。
	 *
	 */
	public enum NfcDetectCardResult {
		/**
		 * Waiting for a card.
		 * <br><br>
		 * 等待刷卡
		 */
		WAITING_FOR_CARD,
		/**
		 * A card is detected.
		 * <br><br>
		 * 检测到卡。
		 */
		CARD_DETECTED,
		/**
		 * Waiting for the card to be removed.
		 * <br><br>
		 * 等待卡拔出。
		 */
		WAITING_CARD_REMOVAL,
		/**
		 * The card has been removed.
		 * <br><br>
		 * 卡已拔出。
		 */
		CARD_REMOVED,
		/**
		 * No card is detected after a period of time.
		 * <br><br>
		 * 一段时间后，没有检测到卡。
		 */
		TIMEOUT,
		/**
		 * Detected card is not supported.
		 * <br><br>
		 * 不支持此卡。
		 */
		CARD_NOT_SUPPORTED,
		/**
		 * Multiple cards are detected.
		 * <br><br>
		 * 检测到多张卡。
		 */
		MULTIPLE_CARD_DETECTED,
	}

	public enum AudioAutoConfigError {
		/**
		 * Used to indicate that the phone is not supported.<br><br>
		 * 当前手机不被支持。
		 */
		PHONE_NOT_SUPPORTED,
		/**
		 * The auto config process was interrupted.<br><br>
		 * 检测过程被打断。
		 */
		INTERRUPTED,
	}

	/**
	 * Clears the pending command before reporting, so the next command can be sent from within the
	 * listener callback.
	 */
	void onSessionError(final SessionError sessionError, final String errorMessage) {
		Logger.log("[BBDeviceController] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
		bluetoothReceiver.reset();

		// With an OTA controller present, it is told of the failure first, then the listener gets
		// the original error below.
		if (hasOtaController) {
			if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
				invokeOtaFunction(true, "Session not initialized");
			} else if (sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
				invokeOtaFunction(true, "Fimware not supported");
			} else if (sessionError == SessionError.INVALID_SESSION) {
				invokeOtaFunction(true, "Invalid session");
			} else if (sessionError == SessionError.INVALID_VENDOR_TOKEN) {
				invokeOtaFunction(true, "Invalid Vendor Token");
			}
		}

		// Attestation restarts for every session error, whether or not an OTA controller is
		// present.
		startSPoCAttestation();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSessionError(sessionError, errorMessage);
			}
		});
	}

	/**
	 * Errors from the device path always clear the pending command, because isFromOtaController is
	 * false.
	 */
	void onError(Error errorState, String errorMessage) {
		handleError(errorState, errorMessage, false);
	}

	void handleError(final Error errorState, final String errorMessage, boolean isFromOtaController) {
		// A busy or timed-out direct SPoC command, or a busy reply to command 0CF5, skips the normal error handling
		if ((bluetoothReceiver.getCommandType() == BluetoothReceiver.CommandType.SEND_COMMAND_SPOC_DIRECTLY || (errorState == Error.DEVICE_BUSY && errorMessage.indexOf("(send command ID : 0CF5") >= 0)) && (errorState == Error.DEVICE_BUSY || errorState == Error.TIMEOUT)) {
			// Only the pending command is cleared and work is rescheduled. No state change, OTA
			// message or listener callback follows for this case.
			bluetoothReceiver.reset();
			audioDriver.schedule();
			return;
		}
		// An error raised by the OTA controller keeps the pending command in bluetoothReceiver.
		// Every other error drops it.
		if (!isFromOtaController) {
			bluetoothReceiver.reset();
		}

		// Errors that arrive while still connecting, with usbDriver already reporting connected,
		// abort the connection attempt instead of being reported as ordinary errors.
		if (getConnectionState() == ConnectionState.CONNECTING && usbDriver.isConnected()) {
			if (hasOtaController) {
				if (errorState == Error.FAIL_TO_START_AUDIO) {
					invokeOtaFunction(true, "Fail to start audio");
				} else if (errorState == Error.FAIL_TO_START_BT) {
					invokeOtaFunction(true, "Fail to start bluetooth");
				} else if (errorState == Error.FAIL_TO_START_SERIAL) {
					invokeOtaFunction(true, "Fail to start serial");
				} else if (errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY) {
					invokeOtaFunction(true, "Pairing error. Incorrect BLE passkey");
				} else if (errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE) {
					invokeOtaFunction(true, "Pairing error. Already paired with another device");
				} else if (errorState == Error.NFC_NOT_SUPPORTED) {
					invokeOtaFunction(true, "NFC not supported");
				} else if (errorState == Error.NFC_PERMISSION_DENIED) {
					invokeOtaFunction(true, "NFC permission denied");
				} else if (errorState == Error.NFC_DISABLED) {
					invokeOtaFunction(true, "NFC disabled");
				} else if (errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
					invokeOtaFunction(true, "Current APP is not the default NFC service");
				}
			}

			// Setup and permission failures reset to IDLE/NONE and are reported to the listener.
			// Any other error during connecting tears down the active transport silently instead.
			if (errorState == Error.USB_DEVICE_NOT_FOUND
					|| errorState == Error.USB_DEVICE_PERMISSION_DENIED
					|| errorState == Error.USB_NOT_SUPPORTED
					|| errorState == Error.BLUETOOTH_PERMISSION_DENIED
					|| errorState == Error.BTV4_NOT_SUPPORTED
					|| errorState == Error.FAIL_TO_START_AUDIO
					|| errorState == Error.FAIL_TO_START_BT
					|| errorState == Error.FAIL_TO_START_SERIAL
					|| errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY
					|| errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE
					|| errorState == Error.NFC_NOT_SUPPORTED
					|| errorState == Error.NFC_PERMISSION_DENIED
					|| errorState == Error.NFC_DISABLED
					|| errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
				setConnectionState(ConnectionState.IDLE);
				setConnectionMode(ConnectionType.NONE);
				usbDriver.reset();
				Logger.log("[BBDeviceController] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);

				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onError(errorState, errorMessage);
					}
				});
			} else {
				// Read before the state is cleared below, so the branch acts on the mode that was
				// active when the error arrived.
				ConnectionMode currentMode = getConnectionMode();
				setConnectionState(ConnectionState.IDLE);
				usbDriver.reset();

				if (currentMode == ConnectionMode.BLUETOOTH) {
					// The link is marked paired, given a placeholder firmware string and set back
					// to CONNECTED right after IDLE, so the posted disconnectBTInternal runs
					// against a connected state.
					usbDriver.setPaired(true);
					usbDriver.setFirmwareVersion("Communication error during prefetch device info");
					setConnectionState(ConnectionState.CONNECTED);
					// Posted rather than called so the disconnect runs on the main thread after
					// this error handling returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							disconnectBTInternal();
						}
					});
				} else if (currentMode == ConnectionMode.AUDIO) {
					stopAudio();
				} else if (currentMode == ConnectionMode.SERIAL) {
					stopSerial();
				} else if (currentMode == ConnectionMode.USB) {
					stopUsb();
					setConnectionMode(ConnectionType.NONE);
				}
			}
		} else {
			Logger.log("[BBDeviceController] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);

			if (hasOtaController) {
				if (errorState == Error.COMM_ERROR) {
					invokeOtaFunction(true, "Communication error");
				} else if (errorState == Error.CRC_ERROR) {
					invokeOtaFunction(true, "CRC error");
				} else if (errorState == Error.DEVICE_BUSY) {
					invokeOtaFunction(true, "Device busy");
				} else if (errorState == Error.INPUT_INVALID) {
					invokeOtaFunction(true, "Input invalid");
				} else if (errorState == Error.UNKNOWN) {
					invokeOtaFunction(true, "Unknown");
				} else if (errorState == Error.CMD_NOT_AVAILABLE) {
					invokeOtaFunction(true, "Device cannot support OTA");
				} else if (errorState == Error.TIMEOUT) {
					invokeOtaFunction(true, "Device timeout");
				} else if (errorState == Error.FAIL_TO_START_AUDIO) {
					invokeOtaFunction(true, "Fail to start audio");
				} else if (errorState == Error.FAIL_TO_START_BT) {
					invokeOtaFunction(true, "Fail to start bluetooth");
				} else if (errorState == Error.FAIL_TO_START_SERIAL) {
					invokeOtaFunction(true, "Fail to start serial");
				} else if (errorState == Error.PAIRING_ERROR) {
					invokeOtaFunction(true, "Pairing error");
				} else if (errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY) {
					invokeOtaFunction(true, "Pairing error. Incorrect BLE passkey");
				} else if (errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE) {
					invokeOtaFunction(true, "Pairing error. Already paired with another device");
				} else if (errorState == Error.NFC_NOT_SUPPORTED) {
					invokeOtaFunction(true, "NFC not supported");
				} else if (errorState == Error.NFC_PERMISSION_DENIED) {
					invokeOtaFunction(true, "NFC permission denied");
				} else if (errorState == Error.NFC_DISABLED) {
					invokeOtaFunction(true, "NFC disabled");
				} else if (errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
					invokeOtaFunction(true, "Current APP is not the default NFC service");
				}
			}

			// Extras are cleared for every error outside the connecting branch, before any state
			// reset.
			usbDriver.clearExtras();

			// These errors end the connection even when not connecting. Unlike the connecting
			// branch, PAIRING_ERROR is also included here.
			if (errorState == Error.USB_DEVICE_NOT_FOUND
					|| errorState == Error.USB_DEVICE_PERMISSION_DENIED
					|| errorState == Error.USB_NOT_SUPPORTED
					|| errorState == Error.BLUETOOTH_PERMISSION_DENIED
					|| errorState == Error.BTV4_NOT_SUPPORTED
					|| errorState == Error.FAIL_TO_START_AUDIO
					|| errorState == Error.FAIL_TO_START_BT
					|| errorState == Error.FAIL_TO_START_SERIAL
					|| errorState == Error.PAIRING_ERROR
					|| errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY
					|| errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE
					|| errorState == Error.NFC_NOT_SUPPORTED
					|| errorState == Error.NFC_PERMISSION_DENIED
					|| errorState == Error.NFC_DISABLED
					|| errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
				setConnectionState(ConnectionState.IDLE);
				setConnectionMode(ConnectionType.NONE);
				usbDriver.reset();
			}

			// Link, PCI and tamper errors restart SPoC attestation before the listener hears about
			// the error.
			if (errorState == Error.COMM_LINK_UNINITIALIZED
					|| errorState == Error.PCI_ERROR
					|| errorState == Error.TAMPER) {
				startSPoCAttestation();
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(errorState, errorMessage);
				}
			});
		}
	}

	/**
	 * Logs and forwards only. Unlike handleError, it neither clears the pending command nor
	 * changes connection state.
	 */
	void notifyError(final Error errorState, final String errorMessage) {
		Logger.log("[BBDeviceController] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(errorState, errorMessage);
			}
		});
	}

	void onAudioAutoConfigProgressUpdate(final double percentage) {
		Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioAutoConfigProgressUpdate(percentage);
			}
		});
	}

	/**
	 * Auto-config completion and error both end the pending command. Progress updates do not,
	 * since the command is still running.
	 */
	void onAudioAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
		Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
			}
		});
	}

	void onAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
		Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioAutoConfigError(autoConfigError);
			}
		});
	}

	/**
	 * This, clearPendingCommandAfterAck and clearPendingResponse all perform the same reset of
	 * bluetoothReceiver.
	 */
	void clearPendingCommand() {
		bluetoothReceiver.reset();
	}

	void clearPendingCommandAfterAck() {
		bluetoothReceiver.reset();
	}

	void onPowerDown() {
		Logger.log("[BBDeviceController] [onPowerDown]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPowerDown();
			}
		});
	}

	/**
	 * Power-button and barcode-reader connection events leave the pending command untouched. They
	 * can arrive while a command is still outstanding.
	 */
	void onPowerButtonPressed() {
		Logger.log("[BBDeviceController] [onPowerButtonPressed]");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPowerButtonPressed();
			}
		});
	}

	void onDeviceReset() {
		Logger.log("[BBDeviceController] [onDeviceReset]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceReset();
			}
		});
	}

	void onEnterStandbyMode() {
		Logger.log("[BBDeviceController] [onEnterStandbyMode]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEnterStandbyMode();
			}
		});
	}

	void onRequestDisconnect() {
		Logger.log("[BBDeviceController] [onRequestDisconnect]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The connection type is read when the Runnable runs, not when the request
				// arrived. Both Bluetooth versions use the same disconnect.
				if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
					disconnectBT();
				} else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
					disconnectBT();
				} else if (getConnectionType() == ConnectionType.AUDIO) {
					stopAudio();
				} else if (getConnectionType() == ConnectionType.SERIAL) {
					stopSerial();
				} else if (getConnectionType() == ConnectionType.USB) {
					stopUsb();
				}
			}
		});
	}

	void onReturnNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnNfcDataExchangeResult(isSuccess, data);
			}
		});
	}

	void onReturnNfcDetectCardResult(final NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnNfcDetectCardResult(nfcDetectCardResult, data);
			}
		});
	}

	void onReturnControlLEDResult(final boolean isSuccess, final String errorMessage) {
		Logger.log("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + errorMessage);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnControlLEDResult(isSuccess, errorMessage);
			}
		});
	}

	void onReturnVasResult(final VASResult result, final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnVasResult] result : " + result + ", data : " + data);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnVasResult(result, data);
			}
		});
	}

	void onRequestStartEmv() {
		Logger.log("[BBDeviceController] [onRequestStartEmv]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestStartEmv();
			}
		});
	}

	void clearPendingResponse() {
		bluetoothReceiver.reset();
	}

	void onRequestPhonePinEntry() {
		Logger.log("[BBDeviceController] [onRequestPinEntry]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestPinEntry(PinEntrySource.PHONE);
			}
		});
	}

	void onBarcodeReaderConnected() {
		Logger.log("[BBDeviceController] [onBarcodeReaderConnected]");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBarcodeReaderConnected();
			}
		});
	}

	void onBarcodeReaderDisconnected() {
		Logger.log("[BBDeviceController] [onBarcodeReaderDisconnected]");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBarcodeReaderDisconnected();
			}
		});
	}

	void onReturnBarcode(final String barcode) {
		Logger.log("[BBDeviceController] [onReturnBarcode] barcode : " + barcode);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnBarcode(barcode);
			}
		});
	}

	/**
	 * Debug messages are dropped: nothing is logged or forwarded to the listener.
	 */
	void onDebugMessage(final String debugMessage) {
	}

	/**
	 * Release devices connections, and remove instance of BBDeviceController.
	 */
	public synchronized void releaseBBDeviceController() {
		Logger.log("[BBDeviceController] [releaseBBDeviceController]");

		// Stops the connection only when a Bluetooth delegate exists. The delegate reference
		// itself is left in place.
		if (delegateController != null) {
			stopConnection();
		}
		if (audioController != null) {
			if (audioController instanceof AudioDevice) {
				audioController.release();
			} else {
				audioController.dispose();
			}
			// Cleared so later requests cannot reach a released audio device.
			audioController = null;
		}
		apduHandler = null;
		// Leaves the mode at NONE even if no transport was active, and no delegate in use.
		setConnectionMode(ConnectionType.NONE);
		bluetoothEnabled = false;
	}

	/**
	 * Request for retrieving a BBPOS device's general information.
	 */
	public synchronized void getDeviceInfo() {
		Logger.log("[BBDeviceController] [getDeviceInfo]");
		requestDeviceInfo();
	}

	/**
	 * Audio connections and the Bluetooth delegate handle the request themselves. Only the
	 * remaining path builds a raw command here.
	 */
	void requestDeviceInfo() {
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getDeviceInfo();
		} else if (bluetoothEnabled) {
			delegateController.getDeviceInfo();
		} else {
			// In audio mode, an unplugged headset is reported through onNoAudioDeviceDetected and
			// no command is sent.
			if (connectionMode == ConnectionType.AUDIO) {
				if (!audioReceiver.isHeadsetPlugged()) {
					BBDeviceController.this.onNoAudioDeviceDetected();
					return;
				}
			}

			// Parser state and the pending flag are cleared before sending, so a stale partial
			// response cannot be matched to this request.
			commandQueue.clear();
			deviceInfoPending = false;
			// The payload is a single byte, commandHeader, sent under command code 0x08.
			byte[] data = new byte[1];
			data[0] = commandHeader;
			Command command = new CommandPacket((byte)0x08, data);
			sendCommand(command);
		}
	}

	/**
	 * Same flow as requestDeviceInfo, except the Bluetooth delegate is asked for USB status
	 * instead of device info.
	 */
	void requestDeviceInfoSerial() {
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getDeviceInfo();
		} else if (bluetoothEnabled) {
			delegateController.getUsbStatus();
		} else {
			if (connectionMode == ConnectionType.AUDIO) {
				if (!audioReceiver.isHeadsetPlugged()) {
					BBDeviceController.this.onNoAudioDeviceDetected();
					return;
				}
			}

			commandQueue.clear();
			deviceInfoPending = false;
			byte[] data = new byte[1];
			data[0] = commandHeader;
			Command command = new CommandPacket((byte)0x08, data);
			sendCommand(command);
		}
	}

	/**
	 * Request for the key serial number (KSN).
	 */
	void getKsn() {
		Logger.log("[BBDeviceController] [getKsn]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getKsn();
		} else if (bluetoothEnabled) {
			delegateController.startUsb();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	// Amount, card check and PIN entry commands, routed to the audio controller, the PosController delegate,
	// or the device command queue.

	public synchronized boolean setAmount(Hashtable<String, Object> amountHashtable) {
		Logger.log("[BBDeviceController] [setAmount] data : " + BarcodeEncoder.describe(amountHashtable));
		if (getConnectionType() == ConnectionType.AUDIO) {
			if (amountHashtable.containsKey("transactionType")) {
				TransactionType type;
				try {
					type = (TransactionType) amountHashtable.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
				AudioEnumMapper.AudioTransactionType audioType = EnumConverter.toAudioTransactionType(type);
				if (audioType == null) {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
				amountHashtable.put("transactionType", audioType);
			}

			if (amountHashtable.containsKey("currencyCharacters")) {
				amountHashtable.remove("currencyCharacters");
			}
			return audioController.setAmount(amountHashtable);
		} else if (bluetoothEnabled) {

			if (amountHashtable.containsKey("transactionType")) {
				TransactionType type;
				try {
					type = (TransactionType) amountHashtable.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
				PosController.TransactionType posType = BarcodeEncoder.toPosTransactionType(type);
				if (posType == null) {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
				amountHashtable.put("transactionType", posType);
			}

			if (amountHashtable.containsKey("currencyCharacters")) {
				PosController.CurrencyCharacter[] posCurrencyChars;
				CurrencyCharacter[] chars;
				try {
					chars = (CurrencyCharacter[]) amountHashtable.get("currencyCharacters");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
					return false;
				}
				posCurrencyChars = BarcodeEncoder.toPosCurrencyCharacters(chars);
				if (posCurrencyChars == null) {
					onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
					return false;
				}
				amountHashtable.put("currencyCharacters", posCurrencyChars);
			}

			return delegateController.setAmount(amountHashtable);

		} else if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return true;
		}
		String amount = null;
		try {
			amount = (String) amountHashtable.get("amount");
		} catch (Exception e) {
			amount = "";
		}
		String cashbackAmount = null;
		try {
			cashbackAmount = (String) amountHashtable.get("cashbackAmount");
		} catch (Exception e) {
			cashbackAmount = "";
		}
		String currencyCode = null;
		try {
			currencyCode = (String) amountHashtable.get("currencyCode");
		} catch (Exception e) {
			currencyCode = "";
		}
		TransactionType transactionType = null;
		try {
			transactionType = (TransactionType) amountHashtable.get("transactionType");
		} catch (Exception e) {
			transactionType = null;
		}
		CurrencyCharacter[] currencyCharacters = null;
		try {
			currencyCharacters = (CurrencyCharacter[]) amountHashtable.get("currencyCharacters");
		} catch (Exception e) {
			currencyCharacters = null;
		}

		return setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
	}

	public synchronized boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
		Logger.log("[BBDeviceController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + BarcodeEncoder.describeCurrencyCharacters(currencyCharacters));
		if (getConnectionType() == ConnectionType.AUDIO) {
			return audioController.setAmount(amount, cashbackAmount, currencyCode, EnumConverter.toAudioTransactionType(transactionType));
		} else if (bluetoothEnabled) {
			Hashtable<String, Object> dataBundle = new Hashtable<String, Object>();
			if (amount != null) {
				dataBundle.put("amount", amount);
			}
			if (cashbackAmount != null) {
				dataBundle.put("cashbackAmount", cashbackAmount);
			}
			if (currencyCode != null) {
				dataBundle.put("currencyCode", currencyCode);
			}
			PosController.TransactionType posTransactionType = BarcodeEncoder.toPosTransactionType(transactionType);
			if (posTransactionType == null) {
				onError(Error.INPUT_INVALID, "");
				return false;
			}
			dataBundle.put("transactionType", posTransactionType);

			if (currencyCharacters != null) {
				PosController.CurrencyCharacter[] posCurrencyCharacters = BarcodeEncoder.toPosCurrencyCharacters(currencyCharacters);
				dataBundle.put("currencyCharacters", posCurrencyCharacters);
			}

			return delegateController.setAmount(dataBundle);
		} else if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return true;
		} else {
			if (amount == null || amount.equals("")) {
				amount = "0";
			}
			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}

			try {
				if (HexUtil.toBytes(currencyCode).length != 2) {
					onError(Error.INPUT_INVALID, "");
					return false;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return false;
			}

			if (transactionType == null) {
				onError(Error.INPUT_INVALID, "");
				return false;
			}

			if (currencyDecimals.containsKey(currencyCode)) {
				int decimals = currencyDecimals.get(currencyCode).intValue();
				if (currencyCharacters != null && (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
					onError(Error.INPUT_INVALID, "");
					return false;
				}
				String pattern;
				if (decimals > 0) {
					pattern = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
				} else {
					pattern = "\\d{1,12}";
				}
				if (!Pattern.matches(pattern, amount)) {
					onError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				}
				double a = Double.parseDouble(amount);
				if (!Pattern.matches(pattern, cashbackAmount)) {
					onError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				}
				double c = Double.parseDouble(cashbackAmount);
				if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND || transactionType == TransactionType.CASH) {
					if (a <= 0) {
						onError(Error.INPUT_INVALID, "");
						return false;
					}
					if (c > 0) {
						onError(Error.CASHBACK_NOT_SUPPORTED, "");
						return false;
					}
				} else if (transactionType == TransactionType.CASHBACK) {
					if (c <= 0) {
						onError(Error.INPUT_INVALID, "");
						return false;
					}
				}
				if (a == 0) {
					amount = "0";
				}
				transactionAmount = amount;
				if (c == 0) {
					cashbackAmount = "0";
				}
				BBDeviceController.cashbackAmount = cashbackAmount;
				BBDeviceController.currencyCode = currencyCode;
				BBDeviceController.transactionType = transactionType;
				BBDeviceController.currencyCharacters = currencyCharacters;
				if (amountPending) {
					sendTransactionData();
				} else {
					commandQueue.clear();
					byte[] data = new byte[1];
					data[0] = commandHeader;
					if (!sendCommand(new CommandPacket((byte) 0x7c, data))) {
						onError(Error.DEVICE_BUSY, "");
					}
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return false;
			}
		}

		return true;
	}

	public synchronized void cancelSetAmount() {
		Logger.log("[BBDeviceController] [cancelSetAmount]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.cancelSetAmount();
		} else if (bluetoothEnabled) {
			delegateController.cancelSetAmount();
		} else if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			amountPending = false;
			transactionAmount = "0";
			cashbackAmount = "0";
			currencyCode = "";
			transactionType = null;
			byte[] data = new byte[1];
			data[0] = (byte) 0xf4;
			if (!sendCommand(new CommandPacket((byte) 0x04, data))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void checkCard(Hashtable<String, Object> checkCardDataHashtable) {
		Logger.log("[BBDeviceController] [checkCard] data : " + checkCardDataHashtable);
		if (getConnectionType() == ConnectionType.AUDIO) {
			if (checkCardDataHashtable == null) {
				checkCardDataHashtable = new Hashtable<String, Object>();
			}
			if (checkCardDataHashtable.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode) checkCardDataHashtable.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				AudioEnumMapper.AudioCheckCardMode audioCheckCardMode = EnumConverter.toAudioCheckCardMode(checkCardMode);
				if (audioCheckCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				checkCardDataHashtable.put("checkCardMode", audioCheckCardMode);
			} else {
				checkCardDataHashtable.put("checkCardMode", AudioEnumMapper.AudioCheckCardMode.SWIPE_OR_INSERT);
			}

			audioController.checkCard(checkCardDataHashtable);
		} else if (bluetoothEnabled) {
			Hashtable<String, Object> dataBundle = new Hashtable<String, Object>();

			if (checkCardDataHashtable.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode) checkCardDataHashtable.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				PosController.CheckCardMode posCheckCardMode = BarcodeEncoder.toPosCheckCardMode(checkCardMode);
				if (posCheckCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				dataBundle.put("checkCardMode", posCheckCardMode);
			} else {
				dataBundle.put("checkCardMode", PosController.CheckCardMode.SWIPE_OR_INSERT);
			}

			if (checkCardDataHashtable.containsKey("checkCardTimeout")) {
				dataBundle.put("checkCardTimeout", checkCardDataHashtable.get("checkCardTimeout"));
			}
			if (checkCardDataHashtable.containsKey("orderID")) {
				dataBundle.put("orderID", checkCardDataHashtable.get("orderID"));
			}
			if (checkCardDataHashtable.containsKey("randomNumber")) {
				dataBundle.put("randomNumber", checkCardDataHashtable.get("randomNumber"));
			}
			if (checkCardDataHashtable.containsKey("encPinKey")) {
				dataBundle.put("encPinKey", checkCardDataHashtable.get("encPinKey"));
			}
			if (checkCardDataHashtable.containsKey("encDataKey")) {
				dataBundle.put("encDataKey", checkCardDataHashtable.get("encDataKey"));
			}
			if (checkCardDataHashtable.containsKey("encMacKey")) {
				dataBundle.put("encMacKey", checkCardDataHashtable.get("encMacKey"));
			}
			if (checkCardDataHashtable.containsKey("amount")) {
				dataBundle.put("amount", checkCardDataHashtable.get("amount"));
			}
			if (checkCardDataHashtable.containsKey("data")) {
				dataBundle.put("data", checkCardDataHashtable.get("data"));
			}
			if (checkCardDataHashtable.containsKey("qrCodeData")) {
				dataBundle.put("qrCodeData", checkCardDataHashtable.get("qrCodeData"));
			}
			if (checkCardDataHashtable.containsKey("cardType")) {
				dataBundle.put("cardType", checkCardDataHashtable.get("cardType"));
			}

			delegateController.checkCard(dataBundle);

		} else {
			CheckCardMode checkCardMode = null;
			try {
				checkCardMode = (CheckCardMode) checkCardDataHashtable.get("checkCardMode");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
			} else {
				if (checkCardMode == null) {
					checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
				}
				this.checkCardMode = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(commandHeader);
				switch (checkCardMode) {
				case SWIPE_OR_INSERT:
					this.checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
					break;
				case SWIPE:
					this.checkCardMode = CheckCardMode.SWIPE;
					baos.write(0x02);
					break;
				case INSERT:
					this.checkCardMode = CheckCardMode.INSERT;
					baos.write(0x01);
					break;
				default:
				}
				commandQueue.clear();
				if (!sendCommand(new CommandPacket((byte) 0x7a, baos.toByteArray()))) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	public synchronized void startSwipe() {
		Logger.log("[BBDeviceController] [startSwipe]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.startSwipe();
		} else if (bluetoothEnabled) {
			Hashtable<String, Object> dataBundle = new Hashtable<String, Object>();
			dataBundle.put("checkCardMode", PosController.CheckCardMode.SWIPE);
			delegateController.checkCard(dataBundle);
		} else if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			byte[] data = new byte[1];
			data[0] = commandHeader;
			if (!sendCommand(new CommandPacket((byte) 0xfa, data))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void cancelCheckCard() {
		Logger.log("[BBDeviceController] [cancelCheckCard]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			apduHandler.cancelCheckCardPending = true;
			audioController.cancelCheckCard();
		} else if (bluetoothEnabled) {
			delegateController.cancelCheckCard();
		} else if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			if (!sendCommand(new CommandPacket((byte) 0x7e, null))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void startPinEntry(Hashtable<String, Object> dataHashtable) {
		Logger.log("[BBDeviceController] [startPinEntry] data : " + dataHashtable);
		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startPinEntry is not available in audio channel");
		} else if (bluetoothEnabled) {
			Hashtable<String, Object> dataBundle = new Hashtable<String, Object>();

			if (dataHashtable.containsKey("randomNumber")) {
				dataBundle.put("randomNumber", dataHashtable.get("randomNumber"));
			}
			if (dataHashtable.containsKey("pinEntryTimeout")) {
				dataBundle.put("pinEntryTimeout", dataHashtable.get("pinEntryTimeout"));
			}
			if (dataHashtable.containsKey("pan")) {
				dataBundle.put("pan", dataHashtable.get("pan"));
			}

			delegateController.startPinEntry(dataBundle);

		} else if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			boolean result;
			if (dataHashtable.containsKey("pan")) {
				String data = "";
				Object panObj = null;
				try {
					panObj = dataHashtable.get("pan");
					if (panObj != null) {
						String tlv = BarcodeEncoder.encodeField(panObj, "DF03");
						if (tlv == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						data = data + tlv;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				byte[] tlvBytes = BarcodeEncoder.toBytes(data);
				byte[] newData = new byte[tlvBytes.length + 1];
				System.arraycopy(tlvBytes, 0, newData, 1, tlvBytes.length);
				newData[0] = commandHeader;

				result = sendCommand(new CommandPacket((byte) 0x70, newData));
			} else {
				byte[] data = new byte[1];
				data[0] = commandHeader;

				result = sendCommand(new CommandPacket((byte) 0x70, data));
			}

			if (!result) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void cancelPinEntry() {
		Logger.log("[BBDeviceController] [cancelPinEntry]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
		} else if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.cancelPinEntry();
		} else if (bluetoothEnabled) {
			delegateController.cancelPinEntry();
		} else if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			byte[] data = new byte[1];
			data[0] = (byte) 0xfe;
			if (!sendCommand(new CommandPacket((byte) 0x0a, data))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void bypassPinEntry() {
		Logger.log("[BBDeviceController] [bypassPinEntry]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.bypassPinEntry();
		} else if (bluetoothEnabled) {
			delegateController.bypassPinEntry();
		} else if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			byte[] data = new byte[1];
			data[0] = (byte) 0xff;
			if (!sendCommand(new CommandPacket((byte) 0x0a, data))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void sendPinEntryResult(String pin) {
		Logger.log("[BBDeviceController] [sendPinEntryResult]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.sendPinEntryResult(pin);
		} else if (bluetoothEnabled) {
			delegateController.sendPinEntryResult(pin);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public synchronized void setPinPadButtons(Hashtable<String, Rect> dataHashtable) {
		Logger.log("[BBDeviceController] [setPinPadButtons] pinButton : " + dataHashtable);
		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "setPinPadButtons is not available in audio channel");
		} else if (bluetoothEnabled) {
			delegateController.setPinPadButtons(dataHashtable);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Connection state, the command header and the delegates are static, so every instance shares
	 * them.
	 */

	/**
	 * An enum of available emv options.<br><br>
	 * handleEmv的枚举类
	 *
	 */
	public enum EmvOption {
		/** START */
		START,
		/** START_WITH_FORCE_ONLINE */
		START_WITH_FORCE_ONLINE,
	}

	/**
	 * Sends a command to start getting the phone number.
	 */
	public synchronized void startGetPhoneNumber() {
		Logger.log("[BBDeviceController] [startGetPhoneNumber]");

		// Rejected on the audio channel before any other check, so nothing is queued or delegated.
		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
			return;
		}

		if (bluetoothEnabled == true) {
			delegateController.startGetPhoneNumber();
			return;
		}
		else {
			// With an audio connection and no headset plugged in, only onNoAudioDeviceDetected is
			// raised and nothing is sent.
			if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		// Pending queued commands are discarded before this one is sent.
		commandQueue.clear();

		byte[] data = new byte[1];
		// The payload is only the shared command header byte.
		data[0] = commandHeader;

		// A false return from sendCommand means the command was not accepted, which is reported as
		// DEVICE_BUSY.
		if (!sendCommand(new CommandPacket((byte) 114, data))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Sends a command to cancel getting the phone number.
	 */
	public synchronized void cancelGetPhoneNumber() {
		Logger.log("[BBDeviceController] [cancelGetPhoneNumber]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
			return;
		}

		if (bluetoothEnabled == true) {
			delegateController.cancelGetPhoneNumber();
			return;
		}
		else {
			if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		// Pending queued commands are discarded before the cancel is sent.
		commandQueue.clear();

		byte[] data = new byte[1];
		data[0] = commandHeader;

		// A false return from sendCommand is reported as DEVICE_BUSY.
		if (!sendCommand(new CommandPacket((byte) 116, data))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Send a command to indicate the start of the EMV transaction
	 *
	 * @param data the start emv parameter.
	 */
	public synchronized void startEmv(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [startEmv] data : " + BarcodeEncoder.formatData(data));

		// Device states 1 and 3 use the alternative start path
		if (usbDriver.getState() == 1
				|| usbDriver.getState() == 3) {
			startEmvSPoC(data);
		} else {
			doStartEmv(data);
		}
	}

	/**
	 * Picks one of three paths in order: audio channel, Bluetooth delegate, or a direct command
	 * packet. Each path resolves emvOption the same way, reports INPUT_INVALID on any rejected
	 * value and then sends nothing.
	 */
	void doStartEmv(Hashtable<String, Object> data) {
		log("[BBDeviceController] [startEmvOrig] data : " + BarcodeEncoder.formatData(data));

		// The caller's table is changed in place. emvOption, transactionType and checkCardMode are
		// replaced by their audio forms, and currencyCharacters is removed. A null table is
		// replaced by an empty one.
		if (getConnectionType() == ConnectionType.AUDIO) {
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			EmvOption emvOption;
			// Accepted forms are null, an EmvOption, or the strings "", "START" and
			// "START_WITH_FORCE_ONLINE". Null and "" mean START, and any other value is rejected.
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			data.put("emvOption", EnumConverter.convert(emvOption));

			// Currency characters are not passed on the audio channel.
			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}

			if (data.containsKey("transactionType")) {
				TransactionType transactionTypeObj = null;
				try {
					// A value of the wrong type fails this cast and is reported as INPUT_INVALID.
					transactionTypeObj = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.device.AudioEnumMapper.AudioTransactionType transactionType = EnumConverter.convert(transactionTypeObj);
				if (transactionType == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					data.put("transactionType", transactionType);
				}
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardModeObj = null;
				try {
					checkCardModeObj = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.device.AudioEnumMapper.AudioCheckCardMode checkCardMode = EnumConverter.convert(checkCardModeObj);
				if (checkCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					data.put("checkCardMode", checkCardMode);
				}
			} else {
				// When no card mode is given, INSERT is the default.
				data.put("checkCardMode", com.bbpos.device.AudioEnumMapper.AudioCheckCardMode.INSERT);
			}

			audioController.startEmv(data);
		} else if (bluetoothEnabled == true) {
			// Only the keys copied below reach the delegate, so anything else, such as cardScheme,
			// is dropped. The caller's table is left unchanged here.
			Hashtable<String, Object> params = new Hashtable<String, Object>();

			EmvOption emvOption;
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// Maps the local option onto the delegate's own enum, since the two enum types are not
			// interchangeable.
			switch (emvOption) {
			case START:
				params.put("emvOption", com.bbpos.bbdevice001.PosController.EmvOption.START);
				break;
			case START_WITH_FORCE_ONLINE:
				params.put("emvOption", com.bbpos.bbdevice001.PosController.EmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// -------------------------Optional parameters-----------------------------------

			if (data.containsKey("orderID")) {
				params.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				params.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("epbRandomNumber")) {
				params.put("epbRandomNumber", data.get("epbRandomNumber"));
			}
			if (data.containsKey("checkCardTimeout")) {
				params.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				params.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				params.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				params.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				params.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				params.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				params.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				params.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				params.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object obj = data.get("currencyCharacters");
				// Must be a CurrencyCharacter array; any other type is rejected before the
				// delegate is called.
				if (obj instanceof CurrencyCharacter[]) {
					params.put("currencyCharacters", BarcodeEncoder.encode((CurrencyCharacter[]) obj));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}

			if (data.containsKey("encPinKey")) {
				params.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				params.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				params.put("encMacKey", data.get("encMacKey"));
			}

			if (data.containsKey("transactionType")) {
				TransactionType transactionTypeObj = null;
				try {
					transactionTypeObj = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				// The local TransactionType is converted to the delegate's type, and a null result
				// is treated as invalid input.
				com.bbpos.bbdevice001.PosController.TransactionType transactionType = BarcodeEncoder.encodeEnum(transactionTypeObj);
				if (transactionType == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					params.put("transactionType", transactionType);
				}
			}

			if (data.containsKey("terminalTime")) {
				params.put("terminalTime", data.get("terminalTime"));
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardModeObj = null;
				try {
					checkCardModeObj = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				// The local CheckCardMode is converted the same way, and a null result is
				// rejected.
				com.bbpos.bbdevice001.PosController.CheckCardMode checkCardMode = BarcodeEncoder.encodeEnum(checkCardModeObj);
				if (checkCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					params.put("checkCardMode", checkCardMode);
				}
			} else {
				// INSERT is the default here too, matching the audio path.
				params.put("checkCardMode", com.bbpos.bbdevice001.PosController.CheckCardMode.INSERT);
			}

			if (data.containsKey("enableDisplayText")) {
				params.put("enableDisplayText", data.get("enableDisplayText"));
			}
			if (data.containsKey("systemRef")) {
				params.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				params.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				params.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				params.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				params.put("authCode", data.get("authCode"));
			}
			if (data.containsKey("data")) {
				params.put("data", data.get("data"));
			}
			if (data.containsKey("agnosInitTransactionParameter")) {
				params.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
			}
			if (data.containsKey("disableQuickChip")) {
				params.put("disableQuickChip", data.get("disableQuickChip"));
			}
			if (data.containsKey("currencyExponent")) {
				params.put("currencyExponent", data.get("currencyExponent"));
			}
			if (data.containsKey("qrCodeData")) {
				params.put("qrCodeData", data.get("qrCodeData"));
			}

			delegateController.startEmv(params);
		} else {
			// Direct-command path, used when the connection is neither audio nor Bluetooth.
			if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// Pending queued commands are dropped before this one is sent.
			commandQueue.clear();

			EmvOption emvOption;
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			boolean returnValue;
			// Only devices whose id compares at or above the "0338" bytes get the TLV payload.
			// Older devices get just the header and option bytes, so timeouts, amounts and the
			// other keys are ignored for them.
			if (BBDeviceController.compareBytes(BBDeviceController.deviceId, HexUtil.hexToBytes("0338")) >= 0) {
				String tlvStr = "";
				// The DF39 entry is always written first, with the fixed value 100, before any
				// caller-supplied entries.
				tlvStr += BarcodeEncoder.encode(100, "DF39");
				
				// The String casts below throw ClassCastException for non-String values. The catch
				// at the end turns that, like any other exception, into INPUT_INVALID with nothing
				// sent.
				try {
					Object obj;

					if ((obj = data.get("checkCardTimeout")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF60");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("pinEntryTimeout")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF61");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("selectApplicationTimeout")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF64");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("setAmountTimeout")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF65");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("onlineProcessTimeout")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF67");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("finalConfirmTimeout")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF68");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("systemRef")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF8236");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						} else {
							// The length is checked only after encoding succeeded. systemRef must
							// be exactly 24 characters.
							String systemRefStr = (String) obj;
							if (systemRefStr.length() != 24) {
								onError(Error.INPUT_INVALID, "");
								return;
							}
						}
						tlvStr += str;
					}

					if ((obj = data.get("transactionNo")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF826C");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("transactionDate")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF826D");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						} else {
							String transactionDateStr = (String) obj;
							// transactionDate must be exactly 4 characters.
							if (transactionDateStr.length() != 4) {
								onError(Error.INPUT_INVALID, "");
								return;
							}
						}
						tlvStr += str;
					}

					if ((obj = data.get("voidType")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF8234");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("authCode")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF8235");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						} else {
							String authCodeStr = (String) obj;
							// authCode must be exactly 12 characters.
							if (authCodeStr.length() != 12) {
								onError(Error.INPUT_INVALID, "");
								return;
							}
						}
						tlvStr += str;
					}

					if ((obj = data.get("checkCardMode")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF0E");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					Object amount = data.get("amount");
					Object cashbackAmount = data.get("cashbackAmount");
					// A single amount entry is built when either amount or cashbackAmount is
					// present. currencyCode and transactionType go with it even when they are
					// absent (null).
					if (amount != null || cashbackAmount != null) {
						String str = BarcodeEncoder.encode(amount, cashbackAmount, data.get("currencyCode"), data.get("transactionType"));
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("currencyCharacters")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF32");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("cardScheme")) != null) {
						String str = BarcodeEncoder.encode(obj, "DF8318");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}

				byte[] tlvBytes = BarcodeEncoder.toBytes(tlvStr);

				// Layout is [commandHeader][option][TLV bytes...], so 10 TLV bytes give a 12-byte
				// payload.
				byte[] newData = new byte[2 + tlvBytes.length];
				System.arraycopy(tlvBytes, 0, newData, 2, tlvBytes.length);
				newData[0] = commandHeader;
				
				// The second byte carries the option: 0 for START, 1 for START_WITH_FORCE_ONLINE.
				if (emvOption == EmvOption.START) {
					newData[1] = 0;
					returnValue = sendCommand(new CommandPacket((byte) -122, newData));
				} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					newData[1] = 1;
					returnValue = sendCommand(new CommandPacket((byte) -122, newData));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				// Two-byte payload only: [commandHeader][option].
				byte[] newData = null;

				if (emvOption == EmvOption.START) {
					newData = new byte[2];
					newData[0] = commandHeader;
					newData[1] = 0;
					returnValue = sendCommand(new CommandPacket((byte) -122, newData));
				} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					newData = new byte[2];
					newData[0] = commandHeader;
					newData[1] = 1;
					returnValue = sendCommand(new CommandPacket((byte) -122, newData));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}

			// A false return from sendCommand is reported as DEVICE_BUSY. No retry is made.
			if (!returnValue) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * An enum structure for the prompt type.<br><br>
	 * 提示类型的枚举结构。
	 *
	 */
	public enum DisplayPromptOption {
		/**
		 * Displays the prompt on the screen only.
		 * <br><br>
		 * 只显示屏幕上的提示。
		 */
		DISPLAY_ONLY,
		/**
		 * Displays the prompt on the screen with confirm buttons.
		 * <br><br>
		 * 用确认按钮在屏幕上显示提示。
		 */
		DISPLAY_WITH_CONFIRM_BUTTONS,
		/**
		 * Displays the prompt on the screen only with no timeout
		 * <br><br>
		 * 仅在屏幕上显示提示，没有超时
		 */
		DISPLAY_ONLY_WITHOUT_TIMEOUT,
	}
    
    /**
     * Stores the caller's params in usbDriver extras for startEmvSPoCStep2 to read. Non-null
     * extras mark a start as pending, so a second call before they are cleared reports DEVICE_BUSY
     * and leaves the first params in place.
     */
    void startEmvSPoC(final Hashtable<String, Object> params) {
    	log("[BBDeviceController] [startEmvSPoC]");
    	if(getConnectionType() == ConnectionType.NONE) {
    		onError(Error.COMM_LINK_UNINITIALIZED, ""); 
    		return;
    	}
    	if (usbDriver.getExtras() != null) {
			notifyError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: startEmv *****"); 
			return;
		}
    	usbDriver.setExtras(params);
    	stopSPoCSession();
    }
    
    /**
     * Second half of startEmvSPoC. It needs the Bluetooth link and the params stored by the first
     * half, and it rebuilds them into the delegate's own key set and enum types.
     */
    void startEmvSPoCStep2() {
    	log("[BBDeviceController] [startEmvSPoC_Step2]");
    	if(bluetoothEnabled == false) {
    		onError(Error.UNKNOWN, "Invalid startEmv (1)"); 
    		return;
    	}
    	if(usbDriver.getExtras() == null) {
    		onError(Error.UNKNOWN, "Invalid startEmv (2)"); 
    		return;
    	}
    	Hashtable<String, Object> params = usbDriver.getExtras();
    	bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.START_EMV);
    	
    	final Hashtable<String, Object> emvParams = new Hashtable<String, Object>();
    	EmvOption emvOption;
		// emvOption may be absent (START), an EmvOption, or one of the strings "", "START" or
		// "START_WITH_FORCE_ONLINE". Any other string or type is INPUT_INVALID.
		if(params.get("emvOption")==null) {
			emvOption = EmvOption.START;
		}
		else if(params.get("emvOption") instanceof EmvOption) {
			emvOption = (EmvOption)params.get("emvOption");
		}
		else if(params.get("emvOption") instanceof String) {
			if(params.get("emvOption").equals("") || params.get("emvOption").equals("START")) {
				emvOption = EmvOption.START;
			}
			else if(params.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				emvOption = EmvOption.START_WITH_FORCE_ONLINE;
			}
			else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}
		else {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		// Maps this class's EmvOption onto PosController's. The default branch only matters if a
		// constant is added to EmvOption without a mapping here.
		switch(emvOption) {
			case START:
				emvParams.put("emvOption", PosController.EmvOption.START);
				break;
			case START_WITH_FORCE_ONLINE:
				emvParams.put("emvOption", PosController.EmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(Error.INPUT_INVALID, "");
				return;
		}
    			
    			
		// Plain keys are copied only when present and are passed through unchecked. Any error
		// return below happens before startEmv, so nothing reaches the device for a rejected
		// request.
		if (params.containsKey("orderID")) { emvParams.put("orderID", params.get("orderID")); }  
		if (params.containsKey("randomNumber")) { emvParams.put("randomNumber", params.get("randomNumber")); }
		if (params.containsKey("epbRandomNumber")) { emvParams.put("epbRandomNumber", params.get("epbRandomNumber")); }
		if (params.containsKey("checkCardTimeout")) { emvParams.put("checkCardTimeout", params.get("checkCardTimeout")); }
		if (params.containsKey("pinEntryTimeout")) { emvParams.put("pinEntryTimeout", params.get("pinEntryTimeout")); }
		if (params.containsKey("selectApplicationTimeout")) { emvParams.put("selectApplicationTimeout", params.get("selectApplicationTimeout")); }
		if (params.containsKey("setAmountTimeout")) { emvParams.put("setAmountTimeout", params.get("setAmountTimeout")); }
		if (params.containsKey("onlineProcessTimeout")) { emvParams.put("onlineProcessTimeout", params.get("onlineProcessTimeout")); }
		if (params.containsKey("finalConfirmTimeout")) { emvParams.put("finalConfirmTimeout", params.get("finalConfirmTimeout")); }
		if (params.containsKey("amount")) { emvParams.put("amount", params.get("amount")); }
		if (params.containsKey("cashbackAmount")) { emvParams.put("cashbackAmount", params.get("cashbackAmount")); }
		if (params.containsKey("currencyCode")) { emvParams.put("currencyCode", params.get("currencyCode")); }
		
		if (params.containsKey("currencyCharacters")) {
			Object obj = params.get("currencyCharacters");
			// Only a CurrencyCharacter[] is accepted. Because a Hashtable holds no null values, a
			// present key always has a non-null value here.
			if (obj instanceof CurrencyCharacter[]) {
				emvParams.put("currencyCharacters", ByteUtils.convertCurrencyCharacters((CurrencyCharacter[])obj));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}
		
		if (params.containsKey("encPinKey")) { emvParams.put("encPinKey", params.get("encPinKey")); }
		if (params.containsKey("encDataKey")) { emvParams.put("encDataKey", params.get("encDataKey")); }
		if (params.containsKey("encMacKey")) { emvParams.put("encMacKey", params.get("encMacKey")); }
		
		if (params.containsKey("transactionType")) {
			TransactionType transactionType = null;
			try {
				// A value of the wrong type throws ClassCastException, which is reported as
				// INPUT_INVALID. A null result from the converter means no PosController
				// counterpart exists.
				transactionType = (TransactionType) params.get("transactionType");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			PosController.TransactionType value = ByteUtils.convertTransactionType(transactionType);
			if(value == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			emvParams.put("transactionType", value);
		}
	
		if (params.containsKey("terminalTime")) { emvParams.put("terminalTime", params.get("terminalTime")); }
		
		if (params.containsKey("checkCardMode")) {
			CheckCardMode checkCardMode = null;
			try {
				checkCardMode = (CheckCardMode) params.get("checkCardMode");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			PosController.CheckCardMode value = ByteUtils.convertCheckCardMode(checkCardMode);
			if(value == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			emvParams.put("checkCardMode", value);
		}
		else {
			// With no checkCardMode given, the card is read by insertion only.
			emvParams.put("checkCardMode", PosController.CheckCardMode.INSERT);
		}
		if (params.containsKey("enableDisplayText")) { emvParams.put("enableDisplayText", params.get("enableDisplayText")); }
		if (params.containsKey("systemRef")) { emvParams.put("systemRef", params.get("systemRef")); }
		if (params.containsKey("transactionNo")) { emvParams.put("transactionNo", params.get("transactionNo")); }
		if (params.containsKey("transactionDate")) { emvParams.put("transactionDate", params.get("transactionDate")); }
		if (params.containsKey("voidType")) { emvParams.put("voidType", params.get("voidType")); }
		
		if (params.containsKey("authCode")) { emvParams.put("authCode", params.get("authCode")); }
		if (params.containsKey("data")) { emvParams.put("data", params.get("data")); }
		if (params.containsKey("agnosInitTransactionParameter")) { emvParams.put("agnosInitTransactionParameter", params.get("agnosInitTransactionParameter")); }
		if (params.containsKey("disableQuickChip")) { emvParams.put("disableQuickChip", params.get("disableQuickChip")); }

		if (params.containsKey("currencyExponent")) { emvParams.put("currencyExponent", params.get("currencyExponent")); }
		if (params.containsKey("qrCodeData")) { emvParams.put("qrCodeData", params.get("qrCodeData")); }

    	
    	delegateController.startEmv(emvParams);
    }
    
    /**
     * Routes in a fixed order: the audio controller, then the Bluetooth delegate, then a direct
     * command packet. The same order is used by the other senders below.
     */
    public synchronized void selectApplication(int index) {
    	Logger.log("[BBDeviceController] [selectApplication] index : "+index);
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		audioController.selectApplication(index); 
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.selectApplication(index); 
    		return;
    	}
    	if(connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}

    	// While applicationCount is still -1, no index passes this check, so every call reports
    	// INPUT_OUT_OF_RANGE and sends a cancellation.
    	if (index>=0 && index<applicationCount) {
    		// the device counts applications from 1
    		byte data[] = new byte[1];
    		// Value 0 in command 6 means cancel (see cancelSelectApplication), which is why the
    		// index is shifted. For example, index 2 is sent as 3.
    		data[0] = (byte)(index+1);
    		boolean status = sendCommand(new CommandPacket((byte)6, data));
        	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    	}
    	else {
    		onError(Error.INPUT_OUT_OF_RANGE, "");
    		// An out-of-range index both reports an error and ends the selection on the device.
    		cancelSelectApplication();
    	}	
    }
    public synchronized void cancelSelectApplication() {
    	Logger.log("[BBDeviceController] [cancelSelectApplication]");
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		audioController.cancelSelectApplication(); 
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.cancelSelectApplication(); 
    		return;
    	}
    	if(connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
    	
    	// requesting cancellation
		byte data[] = new byte[1];
		data[0] = (byte)0;
		boolean status = sendCommand(new CommandPacket((byte)6, data));
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }

    void sendServerConnectivity(boolean isConnected) {
    	Logger.log("[BBDeviceController] [sendServerConnectivity] isConnected : "+isConnected);
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		audioController.sendServerConnectivity(isConnected);
    		return;
    	}
    	// Over Bluetooth this returns without sending anything or reporting an error.
    	if(bluetoothEnabled) {
    		return;
    	}
    	if(connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
    	
    	byte data[] = new byte[1];
    	// The byte is the inverse of the flag: 0 means connected, 1 means not connected.
    	data[0] = (byte)(isConnected?0:1);
		boolean status = sendCommand(new CommandPacket((byte)12, data));
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    public synchronized void sendOnlineProcessResult(String tlv) {
    	Logger.log("[BBDeviceController] [sendOnlineProcessResult] tlv : "+tlv);
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		audioController.sendOnlineProcessResult(tlv);
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendOnlineProcessResult(tlv);
    		return;
    	}
    	if(connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
		boolean status;
    	// A null tlv sends command 18 with no payload. A non-null tlv must be hex before it is
    	// converted to bytes.
    	if(tlv!=null) {
    		if(ByteUtils.isHexString(tlv)==false) {
    			onError(Error.INPUT_INVALID, "Invalid HEX string"); 
    			return;
    		}    		
    		status = sendCommand(new CommandPacket((byte)18, HexUtil.hexToBytes(tlv)));
    	}
    	else {
    		status = sendCommand(new CommandPacket((byte)18, null));
    	}
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    public synchronized void sendTerminalTime(String terminalTime) {
    	Logger.log("[BBDeviceController] [sendTerminalTime] terminalTime : "+terminalTime);
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		audioController.sendTerminalTime(terminalTime);
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendTerminalTime(terminalTime);
    		return;
    	}
    	if(connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
    	
    	// Exactly 12 characters, read as six two-digit decimal pairs. Each pair becomes the byte
    	// with that value, not BCD. For example, "123456789012" becomes 12, 34, 56, 78, 90, 12. A
    	// non-numeric pair throws and is reported as INPUT_INVALID_FORMAT.
    	if(terminalTime.length()!=12) {
    		onError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	
    	// each pair of decimal digits becomes one byte
    	byte data[];
    	try {
	    	int len = terminalTime.length()/2;
	    	int j = 0;
	    	data = new byte[len];
	    	for(int i=0; i<terminalTime.length()-1; i+=2) {
	    		String str = terminalTime.substring(i, i+2);
	    		data[j++] = (byte) (Integer.parseInt(str)&0xff);
	    	}
    	}
    	catch(Exception e) {
    		onError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	} 
		// The command byte is 0x80.
		boolean status = sendCommand(new CommandPacket((byte)-128, data));
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    public synchronized void sendFinalConfirmResult(boolean isConfirmed) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : "+isConfirmed);
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		audioController.sendFinalConfirmResult(isConfirmed);
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendFinalConfirmResult(isConfirmed);
    		return;
    	}
    	if(connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
		boolean status;
    	// 0 means confirmed and 1 means declined.
    	if(isConfirmed) {
    		byte data[] = new byte[1];
    		data[0] = (byte)0;
    		status = sendCommand(new CommandPacket((byte)36, data));
    	}
    	else {
    		byte data[] = new byte[1];
    		data[0] = (byte)1;
    		status = sendCommand(new CommandPacket((byte)36, data));
    	}
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    public synchronized void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : "+isConfirmed+", tlv : "+tlv);
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		audioController.sendFinalConfirmResult(isConfirmed, tlv);
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendFinalConfirmResult(isConfirmed, tlv);
    		return;
    	}
    	if(connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}

    	// On the direct path only the confirm byte is sent, so the packet matches the one-argument
    	// overload and tlv is not included.
    	boolean status;
    	if(isConfirmed) {
    		byte data[] = new byte[1];
    		data[0] = (byte)0;
    		status = sendCommand(new CommandPacket((byte)36, data));
    	}
    	else {
    		byte data[] = new byte[1];
    		data[0] = (byte)1;
    		status = sendCommand(new CommandPacket((byte)36, data));
    	}
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    
    /**
     * Printing exists only over Bluetooth. Both the audio and direct paths report
     * CMD_NOT_AVAILABLE.
     */
    public synchronized void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) { 
    	Logger.log("[BBDeviceController] [startPrint] numOfReceipt : "+numOfReceipt+", reprintOrPrintNextTimeout : "+reprintOrPrintNextTimeout);
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "startPrint is not available in audio channel");
    		return;
    	}
    	if(bluetoothEnabled) {
    		
    		final Hashtable<String, Object> printParams = new Hashtable<String, Object>();
    		printParams.put("numOfReceipt", numOfReceipt);
    		// The delegate receives the timeout under the key "reprintTimeout".
    		printParams.put("reprintTimeout", reprintOrPrintNextTimeout);
    		delegateController.startReprint(printParams);
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    public synchronized void sendPrintData(byte[] data) {
    	Logger.log("[BBDeviceController] [sendPrintData] data : "+ByteUtils.toHexString(data));
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendPrintData(data);
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    
    public synchronized void displayPrompt(Hashtable<String, Object> data) {
    	Logger.log("[BBDeviceController] [displayPrompt] data : "+data);
    	
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "displayPrompt is not available in audio channel");
    		return;
    	}

    	DisplayPromptOption displayOption = null;
    	// The option is type-checked before the channel check, so a wrong type is reported as
    	// INPUT_INVALID even when the command would be unavailable anyway.
    	try { displayOption = (DisplayPromptOption)data.get("option"); } catch(Exception e) { onError(Error.INPUT_INVALID, "Invalid option"); return; }

    	if(bluetoothEnabled) {
    		
    		// Overwrites "option" in the caller's own Hashtable with its converted value before
    		// handing the table to the delegate.
    		if(displayOption != null) { data.put("option", ByteUtils.displayPromptOptionToValue(displayOption)); }
    		delegateController.displayPrompt(data);
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    
    public synchronized void cancelDisplayPrompt() {
    	Logger.log("[BBDeviceController] [cancelDisplayPrompt]");
    	
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "cancelDisplayPrompt is not available in audio channel");
    		return;
    	}

    	if(bluetoothEnabled) {
    		
    		delegateController.cancelDisplayPrompt();
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    
    public synchronized void enableAccountSelection(Hashtable<String, Object> data) {
    	Logger.log("[BBDeviceController] [enableAccountSelection] data : "+data);
    	
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
    		return;
    	}

    	if(bluetoothEnabled) {
    		
    		delegateController.enableAccountSelection(data);
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    
    public synchronized void disableAccountSelection() {
    	Logger.log("[BBDeviceController] [disableAccountSelection]");
    	
    	if(getConnectionType() == ConnectionType.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
    		return;
    	}

    	if(bluetoothEnabled) {
    		
    		delegateController.disableAccountSelection();
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }

	/**
	 * Controller for the card reader device.
	 */

	/**
	 * An enum of available amount options to be displayed.<br><br>
	 * 金额输入类型的枚举列表。
	 *
	 */
	public enum AmountInputType {
		/**
		 * Displays amount input only.
		 * <br><br>
		 * 只显示输入金额。
		 */
		AMOUNT_ONLY,
		/**
		 * Displays amount and cashback input only.
		 * <br><br>
		 * 只显示金额和返现输入。
		 */
		AMOUNT_AND_CASHBACK,
		/**
		 * Displays cashback input only.
		 * <br><br>
		 * 只显示返现输入。
		 */
		CASHBACK_ONLY,
		/**
		 * Displays tips input only.
		 * <br><br>
		 * 只显示小费输入。
		 */
		TIPS_ONLY,
		/**
		 * Displays amount and tips input.
		 * <br><br>
		 * 显示金额和小费输入。
		 */
		AMOUNT_AND_TIPS,
		/**
		 * Displays amount and tips input in percentage.
		 * <br><br>
		 * 显示金额和百分比小费输入。
		 */
		AMOUNT_AND_TIPS_IN_PERCENTAGE,
	}

	/**
	 * Calls the device to input amount.
	 * @param data the amount input parameters
	 */
	public synchronized void enableInputAmount(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [enableInputAmount] data : " + data);

		if (getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
			return;
		}

		String currencyCode = null;
		CurrencyCharacter[] characters;
		AmountInputType amountInputType = null;
		Object currencyExponent = null;

		// A value of the wrong type raises ClassCastException and a null data map raises
		// NullPointerException; both end as INPUT_INVALID. An absent key just yields null.
		try {
			currencyCode = (String) data.get("currencyCode");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid currencyCode");
			return;
		}

		try {
			characters = (CurrencyCharacter[]) data.get("currencyCharacters");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
			return;
		}

		try {
			amountInputType = (AmountInputType) data.get("amountInputType");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid amountInputType");
			return;
		}

		// Forwarded only over Bluetooth; the direct packet takes its decimal count from
		// currencyDecimals instead.
		currencyExponent = data.get("currencyExponent");

		// Bluetooth receives the fields before any of the checks below, so a missing currencyCode
		// is not reported on this path.
		if (bluetoothEnabled) {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			// Hashtable rejects null values, so each field is put only when present. Keys absent
			// from data are left out rather than sent empty.
			if (currencyCode != null) {
				params.put("currencyCode", currencyCode);
			}
			if (characters != null) {
				params.put("currencyCharacters", BarcodeEncoder.encodeCurrencyCharacters(characters));
			}
			if (currencyExponent != null) {
				params.put("currencyExponent", currencyExponent);
			}
			if (amountInputType != null) {
				params.put("amountInputType", BarcodeEncoder.encodeAmountInputType(amountInputType));
			}
			if (data.containsKey("setAmountTimeout")) {
				params.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("amount")) {
				params.put("amount", data.get("amount"));
			}
			if (data.containsKey("tipsAmount1")) {
				params.put("tipsAmount1", data.get("tipsAmount1"));
			}
			if (data.containsKey("tipsAmount2")) {
				params.put("tipsAmount2", data.get("tipsAmount2"));
			}
			if (data.containsKey("tipsAmount3")) {
				params.put("tipsAmount3", data.get("tipsAmount3"));
			}
			if (data.containsKey("tipsPercentage1")) {
				params.put("tipsPercentage1", data.get("tipsPercentage1"));
			}
			if (data.containsKey("tipsPercentage2")) {
				params.put("tipsPercentage2", data.get("tipsPercentage2"));
			}
			if (data.containsKey("tipsPercentage3")) {
				params.put("tipsPercentage3", data.get("tipsPercentage3"));
			}
			delegateController.enableInputAmount(params);
			return;
		}

		else if (connectionMode == ConnectionType.AUDIO) {
			if (!audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		if (currencyCode == null) {
			this.onError(Error.INPUT_INVALID, "currencyCode is missing");
			return;
		}

		// Left-pads the code with zeros to four hex digits, so "123" becomes "0123" and decodes to
		// the two bytes 0x01 0x23. Longer codes are not trimmed and fail the two-byte check below.
		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}

		byte[] currencyCodeBytes;
		try {
			currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
			if (currencyCodeBytes.length != 2) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		// The lookup uses the padded code, so keys in currencyDecimals must be four-digit strings.
		// A code with no entry is rejected as INPUT_INVALID.
		if (currencyDecimals.containsKey(currencyCode)) {
			int decimal = currencyDecimals.get(currencyCode);

			// default currency character is $
			if (characters != null) {
				// One to three currency characters are accepted.
				if (characters.length < 1 || characters.length > 3) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			else {
				characters = new CurrencyCharacter[1];
				characters[0] = CurrencyCharacter.DOLLAR;
			}

			amountInputEnabled = true;

			// Payload layout: header, 0x00 for enable, two currency bytes, decimal count,
			// character count, the bytes of each character, then an optional type byte. With only
			// the default character the count byte is 0x01.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(commandHeader);
			baos.write((byte) 0x00); // enable
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write((byte) decimal);
			baos.write((byte) characters.length);
			for (int i = 0; i < characters.length; i++) {
				byte[] characterBytes = CurrencyCodes.characterBytes.get(characters[i]);
				baos.write(characterBytes, 0, characterBytes.length);
			}

			// The type byte is written only for a device id of at least 0x0321 and a non-null
			// type. Only the three amount and cashback types have a code, so tips types add no
			// byte.
			if (compareBytes(deviceId, HexUtil.hexToBytes("0321")) >= 0 && amountInputType != null) {
				if (amountInputType == AmountInputType.AMOUNT_ONLY) {
					baos.write((byte) 0);
				}
				else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
					baos.write((byte) 1);
				}
				else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
					baos.write((byte) 2);
				}
			}

			// Enable and disable share command code 92; the second payload byte (0x00 or 0x01)
			// tells them apart.
			CommandPacket packet = new CommandPacket((byte) 92, baos.toByteArray());
			if (!sendCommand(packet))
				this.onError(Error.DEVICE_BUSY, "");
		}
		else {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
	}

	/**
	 * Calls the device to disable input amount.
	 */
	public synchronized void disableInputAmount() {
		Logger.debug("[BBDeviceController] [disableInputAmount]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
			return;
		}

		if (bluetoothEnabled) {
			delegateController.disableInputAmount();
			return;
		}

		else if (connectionMode == ConnectionType.AUDIO) {
			if (!audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		amountInputEnabled = false;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(commandHeader);
		baos.write((byte) 0x01); // disable

		CommandPacket packet = new CommandPacket((byte) 92, baos.toByteArray());
		if (!sendCommand(packet))
			this.onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Updates the AID settings.
	 * @param data
	 */
	public synchronized void updateAID(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [updateAID] data : " + data);

		// Unlike the GPRS and Wi-Fi calls, AID update is served on the audio channel through
		// audioController.
		if (getConnectionType() == ConnectionType.AUDIO) {
			apduHandler.aidPending = data.get("aid");
			audioController.updateAID(data);
			return;
		}

		if (bluetoothEnabled) {
			delegateController.updateAID(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Sets the GPRS data
	 * @param data
	 */
	public synchronized void updateGprsSettings(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [updateGprsSettings] data : " + data);

		if (getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
			return;
		}

		// GPRS settings go only over Bluetooth; every other connection gets CMD_NOT_AVAILABLE.
		if (bluetoothEnabled) {
			delegateController.updateGprsSettings(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Sends command to update terminal setting
	 * @param tlv
	 */
	public synchronized void updateTerminalSetting(String tlv) {
		Logger.debug("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);

		if (getConnectionType() == ConnectionType.AUDIO) {
			apduHandler.aidPending = null;
			audioController.updateTerminalSetting(tlv);
			return;
		}

		if (bluetoothEnabled) {
			delegateController.updateTerminalSetting(tlv);
			return;
		}

		else if (connectionMode == ConnectionType.AUDIO) {
			if (!audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		// 480 hex digits is 240 bytes, the most one update accepts.
		if (tlv.length() > 480) {
			this.onError(Error.INPUT_OUT_OF_RANGE, "");
			return;
		}

		// Two hex digits make one byte, so an odd length cannot be decoded.
		if (tlv.length() % 2 != 0) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}

		if (!BarcodeEncoder.isHexString(tlv)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		Hashtable<String, String> tlvData = TlvParser.decode(tlv);

		// Only one TLV may be written per call.
		if (tlvData.size() > 1) {
			this.onError(Error.INPUT_INVALID, "Multiple TLV");
			return;		
		}
		
		// An empty parse is reported through the result callback as TLV_INCORRECT, not through
		// onError.
		if (tlvData.size() == 0) {
			this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
			return;
		}

		Object[] tlvTags = tlvData.keySet().toArray();
		java.util.Arrays.sort(tlvTags);

		String[] tags = new String[tlvTags.length];
		System.arraycopy(tlvTags, 0, tags, 0, tlvTags.length);

		for (String tag : tags) {
			int tagValue = 0;
			try {
				tagValue = Integer.parseInt(tag, 16);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
			}
			// Listed tags without a length check of their own are accepted at any length.
			if (tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A") || tag.equalsIgnoreCase("5F2A") ||
					tag.equalsIgnoreCase("5F36") || tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16") ||
					tag.equalsIgnoreCase("9F1C") || tag.equalsIgnoreCase("DF8238") || tag.equalsIgnoreCase("DF8272") ||
					tag.equalsIgnoreCase("DF8273") || tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275") ||
					tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277") || tag.equalsIgnoreCase("DF8367") ||
					tag.equalsIgnoreCase("DF8370") || tag.equalsIgnoreCase("DF837B") || tag.equalsIgnoreCase("DFDF02") ||
					tag.equalsIgnoreCase("DFDF05") || tag.equalsIgnoreCase("DFDF45") || tag.equalsIgnoreCase("DFDF46")) {
				String tagValueStr = tlvData.get(tag);
				if (tag.equalsIgnoreCase("9F01")) {
					// Lengths are counted in hex digits, so 12 digits here is the 6 bytes the
					// message names. The same halving applies to every check below.
					if (tagValueStr.length() != 12) {
						this.onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F1A")) {
					if (tagValueStr.length() != 4) {
						this.onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("5F2A")) {
					if (tagValueStr.length() != 4) {
						this.onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("5F36")) {
					if (tagValueStr.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F4E")) {
					// any length accepted
				}
				else if (tag.equalsIgnoreCase("9F16")) {
					if (tagValueStr.length() != 30) {
						this.onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F1C")) {
					if (tagValueStr.length() != 16) {
						this.onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF8367")) {
					if (tagValueStr.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF8370")) {
					if (tagValueStr.length() != 2 && tagValueStr.length() != 8) {
						this.onError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF837B")) {
					if (tagValueStr.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
						return;
					}
				}
			}
			else if (tagValue >= 0xDF8400 && tagValue <= 0xDF847F) {
				// allow update
			}
			else {
				// Any tag outside the list and outside DF8400 to DF847F is refused through the
				// result callback, not through onError.
				this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
				return;
			}
		}

		if (!BarcodeEncoder.isHexString(tlv)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		byte[] data = HexUtil.hexToBytes(tlv);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(commandHeader);
		baos.write(data, 0, data.length);
		commandQueue.clear();

		// Payload is the header followed by the TLV bytes exactly as given. Writes use command 70,
		// reads use 72.
		CommandPacket packet = new CommandPacket((byte) 70, baos.toByteArray());
		if (!sendCommand(packet))
			this.onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Sets the Wi-Fi data
	 * @param data
	 */
	public synchronized void updateWiFiSettings(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [updateWiFiSettings] data : " + data);

		if (getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
			return;
		}

		if (bluetoothEnabled) {
			delegateController.updateWiFiSettings(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads the AID settings.
	 * @param aidVersion the application index
	 */
	public synchronized void readAID(String aidVersion) {
		Logger.debug("[BBDeviceController] [readAID] appIndex : " + aidVersion);

		// AID read is also served over audio, while the GPRS and Wi-Fi reads are refused there.
		if (getConnectionType() == ConnectionType.AUDIO) {
			apduHandler.aidPending = aidVersion;
			audioController.readAID(aidVersion);
			return;
		}

		if (bluetoothEnabled) {
			delegateController.readAID(aidVersion);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads the GPRS data
	 */
	public synchronized void readGprsSettings() {
		Logger.debug("[BBDeviceController] [readGprsSettings]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
			return;
		}

		if (bluetoothEnabled) {
			delegateController.readGprsSettings();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Sends command to read terminal setting
	 * @param dol
	 */
	public synchronized void readTerminalSetting(String dol) {
		Logger.debug("[BBDeviceController] [readTerminalSetting] dol : " + dol);

		// The busy check and startCommand come before routing, so the audio and Bluetooth paths
		// are tracked as well as the direct one.
		if (bluetoothReceiver.isBusy()) {
			handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + bluetoothReceiver.getCurrentCommand() + " ***", true);
			return;
		}

		bluetoothReceiver.startCommand(BluetoothReceiver.CommandType.READ_TERMINAL_SETTING, 0, dol);

		if (getConnectionType() == ConnectionType.AUDIO) {
			apduHandler.aidPending = null;
			audioController.readTerminalSetting(dol);
			return;
		}

		if (bluetoothEnabled) {
			delegateController.readTerminalSetting(dol);
			return;
		}

		else if (connectionMode == ConnectionType.AUDIO) {
			if (!audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		// An empty or odd-length DOL is rejected before any parsing.
		if (dol.length() == 0 || dol.length() % 2 != 0) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}

		if (!BarcodeEncoder.isHexString(dol)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		List<String> tlvData = BarcodeEncoder.parseTags(dol);

		// Only one tag may be read per call.
		if (tlvData.size() > 1) {
			this.onError(Error.INPUT_INVALID, "Read multiple tags not supported.");
			return;		
		}
		
		if (tlvData.size() == 0) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		int tag = 0;
		try {
			// The DOL is treated as a bare tag, so the whole string is parsed and compared against
			// the allowed list.
			tag = Integer.parseInt(dol, 16);
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
		}
		// This readable list also holds 9F33 and 9F35, which updateTerminalSetting does not allow
		// to be written.
		if (dol.equalsIgnoreCase("9F01") || dol.equalsIgnoreCase("9F1A") || dol.equalsIgnoreCase("5F2A") ||
				dol.equalsIgnoreCase("5F36") || dol.equalsIgnoreCase("9F4E") || dol.equalsIgnoreCase("9F16") ||
				dol.equalsIgnoreCase("9F1C") || dol.equalsIgnoreCase("DF8238") || dol.equalsIgnoreCase("DF8272") ||
				dol.equalsIgnoreCase("DF8273") || dol.equalsIgnoreCase("DF8274") || dol.equalsIgnoreCase("DF8275") ||
				dol.equalsIgnoreCase("DF8276") || dol.equalsIgnoreCase("DF8277") || dol.equalsIgnoreCase("9F33") ||
				dol.equalsIgnoreCase("9F35") || dol.equalsIgnoreCase("DF8367") ||
				dol.equalsIgnoreCase("DF8370") || dol.equalsIgnoreCase("DF837B") || dol.equalsIgnoreCase("DFDF02") ||
				dol.equalsIgnoreCase("DFDF05") || dol.equalsIgnoreCase("DFDF45") || dol.equalsIgnoreCase("DFDF46")) {
			// allow read
		}
		else if (tag >= 0xDF8400 && tag <= 0xDF847F) {
			// allow read
		}
		else {
			this.onError(Error.INPUT_INVALID, "Tag " + dol + " not allowed to read");
			return;
		}

		if (!BarcodeEncoder.isHexString(dol)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		byte[] data = HexUtil.hexToBytes(dol);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(commandHeader);
		baos.write(data, 0, data.length);
		commandQueue.clear();

		CommandPacket packet = new CommandPacket((byte) 72, baos.toByteArray());
		if (!sendCommand(packet))
			this.onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Reads the Wi-Fi data
	 */
	public synchronized void readWiFiSettings() {
		Logger.debug("[BBDeviceController] [readWiFiSettings]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
			return;
		}

		if (bluetoothEnabled) {
			delegateController.readWiFiSettings();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Calls the device to get EMV card data.
	 */
	public synchronized void getEmvCardData() {
		Logger.debug("[BBDeviceController] [getEmvCardData]");

		// The packet sent below is the same as in getEmvCardNumber; this flag is the only
		// difference between the two requests. It is set before routing, so it holds whichever
		// channel takes the call.
		cardNumberRequested = false;
		
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getEmvCardData();
			return;
		}

		if (bluetoothEnabled) {
			delegateController.getEmvCardData();
			return;
		}

		else if (connectionMode == ConnectionType.AUDIO) {
			if (!audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		commandQueue.clear();
		byte[] sendData = new byte[1];
		sendData[0] = commandHeader;

		CommandPacket packet = new CommandPacket((byte) 44, sendData);
		if (!sendCommand(packet))
			this.onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Calls the device to get EMV card number and expiry date.
	 */
	public synchronized void getEmvCardNumber() {
		Logger.debug("[BBDeviceController] [getEmvCardNumber]");

		// The packet is identical to getEmvCardData's; setting this flag to true is the only
		// difference.
		cardNumberRequested = true;

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getEmvCardNumber();
			return;
		}

		if (bluetoothEnabled) {
			delegateController.getEmvCardNumber();
			return;
		}

		else if (connectionMode == ConnectionType.AUDIO) {
			if (!audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		commandQueue.clear();
		byte[] sendData = new byte[1];
		sendData[0] = commandHeader;

		CommandPacket packet = new CommandPacket((byte) 44, sendData);
		if (!sendCommand(packet))
			this.onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Every field that holds connection, queue and chunk state is static and so shared by all
	 * instances. The synchronized methods lock only the instance they are called on.
	 */

	public enum EncryptionMethod {
		TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19,
		MAC_METHOD_1, MAC_METHOD_2 
	}

	public enum EncryptionKeyUsage {
		TEK, TAK, TPK,
	}

	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BOTH,
		BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY
	}

	public enum EncryptionPaddingMethod {
		ZERO_PADDING, PKCS7,
	}
	
	public synchronized void getCAPKList() {
		Logger.debug("[BBDeviceController] [getCAPKList]");
		// Refused while the tracker is busy, on every channel, including audio and the delegate.
		// Otherwise the command type is recorded before dispatch.
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.GET_CAPK_LIST);

			// Dispatch order: the audio controller first, then the delegate when bluetoothEnabled
			// is set, and only otherwise the frame is built and sent here.
			if (getConnectionType() == ConnectionType.AUDIO) {
				audioController.getCAPKList();
			} else if (bluetoothEnabled) {
				delegateController.getCAPKList();
            } else {
                // On the local path, an audio connection with no headset plugged in stops before
                // anything is queued.
                if (connectionMode == ConnectionType.AUDIO
                        && audioReceiver.isHeadsetPlugged() == false) {
                    onNoAudioDeviceDetected();
                } else {
                    commandQueue.clear();
                    // This request carries only the header byte and no TLV data.
                    byte[] data = {commandHeader};
                    if (sendCommand(new CommandPacket(
                            (byte) 110, data)) == false) {
                        // A false result from sendCommand is reported as DEVICE_BUSY with an empty
                        // message.
                        onError(Error.DEVICE_BUSY, "");
                    }
                }
            }
		}
	}

	/**
	 * Get CAPK (Certificate Authority Public Key) Detail
	 * 
	 * @param location CAPK location in hexadecimal string
	 */
	public synchronized void getCAPKDetail(String location) {
		Logger.debug("[BBDeviceController] [getCAPKDetail] location : "
				+ location);
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.GET_CAPK_DETAIL);

			if (getConnectionType() == ConnectionType.AUDIO) {
				audioController.getCAPKDetail(location);
			} else if (bluetoothEnabled) {
				delegateController.getCAPKDetail(location);
			} else {
				if (connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
					onNoAudioDeviceDetected();
				}
				else if (ByteUtils.isValidHexString(location) == false) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
				}
				else {
					Hashtable<String, String> validateData = new Hashtable<String, String>();
					validateData.put("location", location);
					boolean isValid = ByteUtils.validateInput(validateData);
					if (isValid == false) {
						onError(Error.INPUT_INVALID, "Invalid CAPK location");
					} else {
						// Odd-length hex is padded on the left to whole bytes before the length is
						// computed. For example, "ABC" becomes "0ABC", and encodeLength receives
						// 2.
						if (location.length() % 2 != 0) {
							location = "0" + location;
						}

						String data = "";
						// The frame is commandHeader followed by the TLV bytes. Here that is one
						// TLV object with tag DF824A holding the location.
						data += "DF824A"
								+ TlvParser.encodeLength(location.length() / 2)
								+ location;
						
						// The concatenated string is checked again because the encoded length is
						// part of it too.
						if (ByteUtils.isValidHexString(data) == false) {
							onError(Error.INPUT_INVALID, "Invalid HEX string");
						} else {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							out.write(commandHeader);
							byte[] dataBytes = HexUtil.hexToBytes(data);
							out.write(dataBytes, 0, data.length() / 2);

							commandQueue.clear();
							if (sendCommand(new CommandPacket(
									(byte) 100,
									out.toByteArray())) == false) {
								onError(Error.DEVICE_BUSY, "");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Find CAPK (Certificate Authority Public Key) location using RID and index 
	 * @param info a Hashtable with the following keys
	 * <br>"rid": Registered Application Identifier (RID) in hex string
	 * <br>"index": CA index in hex string
	 */
	public synchronized void findCAPKLocation(Hashtable<String, String> info) {
		Logger.debug("[BBDeviceController] [findCAPKLocation] data : "
				+ info);
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.FIND_CAPK_LOCATION);
			findCAPKLocationInternal(info);
		}
	}

    /**
     * Callers must run the busy check and record the command type first, because this method does
     * neither. findCAPKLocation and removeCAPK both send the same command 102 frame through here
     * and differ only in the command type recorded beforehand.
     */
    public synchronized void findCAPKLocationInternal(Hashtable<String, String> info) {
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.findCAPKLocation(info);
        } else if (bluetoothEnabled) {
            delegateController.findCAPKLocation(info);
        } else {
            if (connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
                onNoAudioDeviceDetected();
            } else {
                String rid = info.get("rid");
                String index = info.get("index");

                // Both keys are required. A missing key is reported before the whole map is
                // validated.
                if (rid == null || index == null) {
                    onError(Error.INPUT_INVALID, "");
                } else {
                    boolean isValid = ByteUtils.validateInput(info);
                    if (isValid == false) {
                        onError(Error.INPUT_INVALID, "Invalid input");
                    } else {
                        String data = "";
                        if (index.length() % 2 != 0) {
                            index = "0" + index;
                        }
                        // Index (9F22) comes first and RID (DF824B) second. The order here is the
                        // reverse of the order in storeCapk.
                        data += "9F22" + TlvParser.encodeLength(index.length() / 2) + index;

                        if (rid.length() % 2 != 0) {
                            rid = "0" + rid;
                        }
                        data += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;

                        if (ByteUtils.isValidHexString(data) == false) {
                            onError(Error.INPUT_INVALID, "Invalid HEX string");
                        } else {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            out.write(commandHeader);
                            byte[] dataBytes = HexUtil.hexToBytes(data);
                            out.write(dataBytes, 0, data.length() / 2);

                            commandQueue.clear();
                            if (sendCommand(new CommandPacket(
                                    (byte) 102, out.toByteArray())) == false) {
                                onError(Error.DEVICE_BUSY, "");
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Remove CAPK (Certificate Authority Public Key) stored in the device 
	 * @param info a Hashtable with the following keys
	 * <br>"rid": Registered Application Identifier (RID) in hex string
	 * <br>"index": CA index in hex string
	 */
	public synchronized void removeCAPK(Hashtable<String, String> info) {
		Logger.debug("[BBDeviceController] [removeCAPK] data : " + info);
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.REMOVE_CAPK);
            findCAPKLocationInternal(info);
		}
	}

	/**
	 * Update CAPK (Certificate Authority Public Key) to the device.
	 */
	public synchronized void updateCAPK(CAPK capk) {
		Logger.debug("[BBDeviceController] [updateCAPK] CAPK : "
				+ ByteUtils.capkToString(capk));
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.UPDATE_CAPK);
			storeCapk(capk);
		}
	}

	synchronized void storeCapk(CAPK capk) {
		// The CAPK is converted to each channel's own type. Validation and the checksum check
		// happen only on the local path.
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.updateCAPK(EnumConverter.toAudioCapk(capk));
		} else if (bluetoothEnabled) {
			delegateController.loadCapk(ByteUtils.toDelegateCapk(capk));
		} else {
			if (connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			}
			else if (ByteUtils.isValidCapk(capk) == false) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
			} else if (ByteUtils.calculateCapkChecksum(capk).equalsIgnoreCase(capk.checksum) == false) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
			} else {
				// The TLV objects go in this order: location, RID, index, exponent, size, modulus,
				// checksum. Each value is padded to whole bytes the same way.
				String data = "";

				String location = capk.location;
				if (location.length() % 2 != 0) {
					location = "0" + location;
				}
				data += "DF824A" + TlvParser.encodeLength(location.length() / 2) + location;

				String rid = capk.rid;
				if (rid.length() % 2 != 0) {
					rid = "0" + rid;
				}
				data += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;

				String index = capk.index;
				if (index.length() % 2 != 0) {
					index = "0" + index;
				}
				data += "9F22" + TlvParser.encodeLength(index.length() / 2) + index;

				String exponent = capk.exponent;
				if (exponent.length() % 2 != 0) {
					exponent = "0" + exponent;
				}
				data += "DF824D" + TlvParser.encodeLength(exponent.length() / 2) + exponent;

				String size = capk.size;
				if (size.length() % 2 != 0) {
					size = "0" + size;
				}
				data += "DF8250" + TlvParser.encodeLength(size.length() / 2) + size;

				String modulus = capk.modulus;
				if (modulus.length() % 2 != 0) {
					modulus = "0" + modulus;
				}
				data += "DF824E" + TlvParser.encodeLength(modulus.length() / 2) + modulus;

				String checksum = capk.checksum;
				if (checksum.length() % 2 != 0) {
					checksum = "0" + checksum;
				}
				data += "DF824F" + TlvParser.encodeLength(checksum.length() / 2) + checksum;

				if (ByteUtils.isValidHexString(data) == false) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
				} else {
					// The CAPK is sent as a multi-chunk upload from capkData instead of as a
					// single command. Unlike the single commands, no commandHeader byte is put in
					// front of it here.
					capkData = HexUtil.hexToBytes(data);
					chunkIndex = 0;

					sendPendingLargeDataChunk();
				}
			}
		}
	}

	/**
	 * Get EMV report for all applications inserted 
	 */
	public synchronized void getEmvReportList() {
		Logger.debug("[BBDeviceController] [getEmvReportList]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getEmvReportList();
		} else if (bluetoothEnabled) {
			delegateController.getEmvReportList();
		} else {
			if (connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			} else {
				commandQueue.clear();
				byte[] data = {commandHeader};
				if (sendCommand(new CommandPacket(
						(byte) 106, data)) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Get EMV report for a specific application, based on the Application Index 
	 * @param applicationIndex Specifies the index of the application as a hexadecimal string. Example: "01"
	 */
	public synchronized void getEmvReport(String applicationIndex) {
		Logger.debug(
				"[BBDeviceController] [getEmvReport] applicationIndex : "
						+ applicationIndex);
		// Unlike the CAPK methods, this one has no busy check and records no command type.
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getEmvReport(applicationIndex);
		} else if (bluetoothEnabled) {
			delegateController.getEmvReport(applicationIndex);
		} else {
			if (connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			} else {
				// The index is padded to whole bytes, so "1" is sent as DF24 with a length of 1
				// and value 01.
				if (applicationIndex.length() % 2 != 0) {
					applicationIndex = "0" + applicationIndex;
				}

				String data = "";
				data += "DF24"
						+ TlvParser.encodeLength(applicationIndex.length() / 2)
						+ applicationIndex;
				
				if (ByteUtils.isValidHexString(data) == false) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					out.write(commandHeader);
					byte[] dataBytes = HexUtil.hexToBytes(data);
					out.write(dataBytes, 0, data.length() / 2);

					commandQueue.clear();
					if (sendCommand(new CommandPacket(
							(byte) 108,
							out.toByteArray())) == false) {
						onError(Error.DEVICE_BUSY, "");
					}
				}
			}
		}
	}

	/**
	 * Encrypts a PIN through the audio or delegate channel; other channels report CMD_NOT_AVAILABLE.
	 */
	public synchronized void encryptPin(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [encryptPin]");
		
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.encryptPin(data);
		} else if (bluetoothEnabled) {
			delegateController.encryptPin(data);
		} else {
			// Only the audio and delegate channels support this, and every other channel reports
			// CMD_NOT_AVAILABLE.
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * @param dataSettings the following keys
	 * <li>"data": data to be encrypted, hex string. Length is in multiples of 16
	 * <li>"encryptionMethod": an EncryptionMethod
	 * <li>"encryptionPaddingMethod": an EncryptionPaddingMethod
	 * <li>"encryptionKeySource": an EncryptionKeySource
	 * <li>"keyUsage": an EncryptionKeyUsage
	 */
	public synchronized void encryptDataWithSettings(
			Hashtable<String, Object> dataSettings) {
		Logger.debug(
				"[BBDeviceController] [encryptDataWithSettings] data : "
						+ dataSettings);
		if (getConnectionType() == ConnectionType.AUDIO) {
			try {
				if (dataSettings.containsKey("encryptionMethod")) {
					// The conversions overwrite the values in the caller's Hashtable. After this
					// call the map no longer holds the enum constants. A value of the wrong type
					// throws ClassCastException, which is reported as INPUT_INVALID. The catch
					// also covers the audioController call.
					dataSettings.put("encryptionMethod",
							EnumConverter.toAudioValue((EncryptionMethod) dataSettings
									.get("encryptionMethod")));
				}
				if (dataSettings.containsKey("encryptionKeySource")) {
					dataSettings
							.put("encryptionKeySource",
									EnumConverter.toAudioValue((EncryptionKeySource) dataSettings
											.get("encryptionKeySource")));
				}
				
				if (dataSettings.containsKey("encryptionPaddingMethod")) {
					dataSettings
							.put("encryptionPaddingMethod",
									EnumConverter.toAudioValue((EncryptionPaddingMethod) dataSettings
											.get("encryptionPaddingMethod")));
				}
				if (dataSettings.containsKey("keyUsage")) {
					dataSettings
							.put("keyUsage",
									EnumConverter.toAudioValue((EncryptionKeyUsage) dataSettings
											.get("keyUsage")));
				}
                audioController.encryptDataWithSettings(dataSettings);
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
            }
        } else if (bluetoothEnabled) {
            try {
                if (dataSettings.containsKey("encryptionMethod")) {
                    dataSettings.put("encryptionMethod",
                            ByteUtils.toDelegateValue((EncryptionMethod) dataSettings.get("encryptionMethod")));
                }
                if (dataSettings.containsKey("encryptionKeySource")) {
                    dataSettings.put("encryptionKeySource",
                            ByteUtils.toDelegateValue((EncryptionKeySource) dataSettings.get("encryptionKeySource")));
                }
                if (dataSettings.containsKey("encryptionPaddingMethod")) {
                    dataSettings.put("encryptionPaddingMethod",
                            ByteUtils.toDelegateValue((EncryptionPaddingMethod) dataSettings.get("encryptionPaddingMethod")));
                }
                if (dataSettings.containsKey("keyUsage")) {
                    dataSettings.put("keyUsage",
                            ByteUtils.toDelegateValue((EncryptionKeyUsage) dataSettings.get("keyUsage")));
                }
                delegateController.encryptDataWithSettings(dataSettings);
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
            }
            return;
        } else {
            if (connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
                onNoAudioDeviceDetected();
            } else {
                // The queue is reset before the input is validated, so it is reset even when the
                // call ends in INPUT_INVALID.
                commandQueue.clear();
                // A Hashtable cannot hold null values, so when the key is present the value is
                // non-null. A value that is not a String is caught below.
                if (dataSettings.containsKey("data") == false) {
                    onError(Error.INPUT_INVALID, "");
                } else {
                    // This path reads only "data" from the settings map.
                    String data = "";
                    try {
                        data = (String) dataSettings.get("data");
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    // The length is counted in hex characters, so it must be a whole number of
                    // 8-byte blocks. For example, 32 characters make 16 bytes and pass, while 20
                    // characters are rejected.
                    if (data.length() % 16 != 0) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    } else {
                        if (ByteUtils.isValidHexString(data) == false) {
                            onError(Error.INPUT_INVALID, "Invalid HEX string");
                        } else {
                            encryptData = HexUtil.hexToBytes(data);
                            chunkIndex = 0;
                            sendPendingDataChunk();
                        }
                    }
                }
            }
        }
	}

	/**
	 * input: <ul>
	 * <li>"data": the key data, sent as TLV data object DF827D. Hexadecimal string
	 * <br>or, when "data" is missing or empty:
	 * <li>"index": key index, 0 to 4
	 * <li>"encSK": encrypted session key, 8 or 16 bytes. Hexadecimal string
	 * <li>"kcv": key check value, 3 bytes. Hexadecimal string
	 * </ul>
	 */
    public synchronized void injectSessionKey(Hashtable<String, String> info) {
        Logger.debug("[BBDeviceController] [injectSessionKey] data : " + info);

        if (getConnectionType() == ConnectionType.AUDIO) {
            // The audio channel is refused outright and never reaches the audio controller.
            onError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
        } else if (bluetoothEnabled) {
            delegateController.injectSessionKey(info);
        } else {
            if (connectionMode == ConnectionType.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
                onNoAudioDeviceDetected();
            } else {
                String data = info.get("data");
                String keyIndex = info.get("index");
                String encSK = info.get("encSK");
                String kcv = info.get("kcv");

                // A non-empty "data" takes precedence. The index/encSK/kcv branch is used only
                // when "data" is null or empty, and then all three must be non-empty.
                if ((data != null) && (data.equals("") == false)) {
                    commandQueue.clear();
                    // The local copy is cleared so that the payload is built only from the TLV
                    // encoding.
                    data = "";

                    String tlvData = "";
                    Object key;
                    // Already known to be non-empty from the check above. The value is re-read and
                    // wrapped as a TLV object with tag DF827D. A null result from buildTlv means
                    // the key could not be encoded.
                    if ((key = info.get("data")) != null) {
                        tlvData = ByteUtils.buildTlv(key, "DF827D");
                        if (tlvData == null) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                        data += tlvData;
                    }

                    if (ByteUtils.isValidHexString(data) == false) {
                        onError(Error.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] dataBytes = HexUtil.hexToBytes(data);
                        out.write(commandHeader);
                        out.write(dataBytes, 0, dataBytes.length);

                        // A byte value of -94 is sent as 0xA2.
                        if (sendCommand(new CommandPacket(
                                (byte) -94,
                                out.toByteArray())) == false) {
                            onError(Error.DEVICE_BUSY, "");
                        } else {
                            // Set as soon as sendCommand accepts the frame, before any reply from
                            // the device.
                            isAuthenticated = true;
                        }
                    }
                } else if ((keyIndex != null) && (encSK != null) && (kcv != null)
                        && (keyIndex.equals("") == false) && (encSK.equals("") == false) && (kcv.equals("") == false)) {

                    int index;
                    try {
                        // The index is parsed as a decimal, so a hex digit such as "A" ends in
                        // INPUT_INVALID.
                        index = Integer.parseInt(keyIndex);
                        if ((index < 0) || (index > 4)) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }

                    byte[] sessionKey;
                    try {
                        sessionKey = HexUtil.hexToBytes(encSK);
                        // Only 8-byte or 16-byte encrypted keys are accepted. A hex conversion
                        // failure is also reported as INPUT_INVALID.
                        if ((sessionKey.length != 16) && (sessionKey.length != 8)) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }

                    byte[] checkValue;
                    try {
                        checkValue = HexUtil.hexToBytes(kcv);
                        if (checkValue.length != 3) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }

                    commandQueue.clear();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The length byte counts the key, the index byte and the 3-byte KCV. A 16-byte
                    // key gives 16 + 1 + 3 = 20 (0x14), and an 8-byte key gives 12 (0x0C).
                    byte[] header = HexUtil.hexToBytes(
                            "A8000101" + HexUtil.toHexString((byte) (sessionKey.length + 1 + checkValue.length))
                    );
                    out.write(commandHeader);
                    out.write(header, 0, header.length);
                    // Writes the low byte of the index, which is already limited to 0 to 4.
                    out.write(index);
                    out.write(sessionKey, 0, sessionKey.length);
                    out.write(checkValue, 0, checkValue.length);

                    // A byte value of -112 is sent as 0x90. The payload is the header, then the
                    // length-prefixed block of the index, key and KCV.
                    if (sendCommand(new CommandPacket(
                            (byte) -112, out.toByteArray())) == false) {
                        onError(Error.DEVICE_BUSY, "");
                    } else {
                        isAuthenticated = true;
                    }
                } else {
                    onError(Error.INPUT_INVALID, "");
                }

            }
        }

    }

	/**
	 * Command to power on ICC (Integrated Circuit Card). 
	 */
	public synchronized void powerOnIcc(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [powerOnIcc]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			// The data map is passed on only to the delegate. The audio path and the local command
			// 38 do not use it.
			audioController.powerOnIcc();
		} else if (bluetoothEnabled) {
			delegateController.powerOnIcc(data);
		} else {
			if (connectionMode == ConnectionType.AUDIO
					&& audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			} else {
				commandQueue.clear();
				byte[] dataBytes = { commandHeader };
				if (sendCommand(new CommandPacket(
						(byte) 38,
						dataBytes)) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Command to power off ICC (Integrated Circuit Card). 
	 */
	public synchronized void powerOffIcc() {
		Logger.debug("[BBDeviceController] [powerOffIcc]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.powerOffIcc();
		} else if (bluetoothEnabled) {
			delegateController.powerOffIcc();
		} else {
			if (connectionMode == ConnectionType.AUDIO
					&& audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			} else {
				commandQueue.clear();
				byte[] dataBytes = { commandHeader };
				// Like power on, this sends only the header byte.
				if (sendCommand(new CommandPacket(
						(byte) 40, dataBytes)) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * An enum of available LED modes.<br><br>
	 * 可用的LED模式枚举列表。
	 *
	 */
	public enum LEDMode {
		/**
		 * To use/display system default LED status/color.
		 * <br><br>
		 * 使用系统默认的LED状态/颜色。
		 */
		DEFAULT,
		/**
		 * To keep the selected LED in ON state.
		 * <br><br>
		 * 保持您选择的LED保持状态。
		 */
		ON,
		/**
		 * To turn the selected LED off.
		 * <br><br>
		 * 关闭所选的LED。
		 */
		OFF,
		/**
		 * To make the selected LED blink.
		 * <br><br>
		 * 使所选的LED闪烁。
		 */
		FLASH,

	}

	/**
	 * An enum of NFC read ndef record types.<br><br>
	 * 读取NFC Ndef记录类型的枚举列表。
	 *
	 */
	public enum ReadNdefRecord {
		/**
		 * Reads the first NdefRecord in Ndef Message.
		 * <br><br>
		 * 读取第一个Ndef记录。
		 */
		READ_1ST,
		/**
		 * Reads the next NdefRecord in NdefMessage after its last invocation.
		 * <br><br>
		 * 读取下一个NdefRecord。
		 */
		READ_NEXT,
	}

	/**
	 * An enum structure for the different VAS terminal modes.<br><br>
	 * VAS终端模式的枚举结构.
	 *
	 */
	public static enum VASTerminalMode {
		/**
		 * VAS only mode.<br><br>
		 * 仅VAS模式.
		 */
		VAS,

		/**
		 * Dual mode, handling both VAS and payment.<br><br>
		 * 双模式,处理VAS和付款.
		 */
		DUAL,

		/**
		 * Single mode.<br><br>
		 * 单一模式.
		 */
		SINGLE,

		/**
		 * Payment only mode.<br><br>
		 * 仅付款模式.
		 */
		PAYMENT,
	}

    /**
     * The audio link is checked first, then the delegate, then the local packet path. Only the
     * local path rejects an empty or non-hex APDU string. A missing "apdu" or a value of any other
     * type reports INPUT_INVALID on every path.
     */
    public synchronized void sendApdu(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [sendApdu] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            if (data.containsKey("apdu")) {
                String apdu = null;
                if (data.get("apdu") instanceof String) {
                    apdu = (String) data.get("apdu");
                } else {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                if (data.containsKey("apduLength")) {
                    if (data.get("apduLength") instanceof String) {
                        try {
                            audioController.sendApdu(apdu, Integer.parseInt((String) data.get("apduLength")));
                        } catch (Exception e) {
                            onError(Error.INPUT_INVALID, "");
                        }
                    } else if (data.get("apduLength") instanceof Integer) {
                        audioController.sendApdu(apdu, (Integer) data.get("apduLength"));
                    } else {
                        onError(Error.INPUT_INVALID, "");
                    }
                } else {
                    audioController.sendApduAutoLength(apdu);
                }
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            return;
        }

        if (bluetoothEnabled) {
            delegateController.sendApdu(data);
            return;
        }

        // This stays 0 when the caller gives no "apduLength", and autoLength then marks the packet
        // as carrying no explicit length.
        int apduLength = 0;
        String hexString;
        if (data.containsKey("apdu")) {
            if (data.get("apdu") instanceof String) {
                hexString = (String) data.get("apdu");
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        } else {
            onError(Error.INPUT_INVALID, "");
            return;
        }
        if (data.containsKey("apduLength")) {
            if (data.get("apduLength") instanceof String) {
                try {
                    apduLength = Integer.parseInt((String) data.get("apduLength"));
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            } else if (data.get("apduLength") instanceof Integer) {
                apduLength = (Integer) data.get("apduLength");
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        }
        if (hexString.length() == 0 || !BarcodeEncoder.isHexString(hexString)) {
            onError(Error.INPUT_INVALID, "");
            return;
        }

        // This is static, so the flag keeps the last sendApdu caller's choice until the next call
        // sets it again. It is set before the queue is cleared and the packet is sent.
        if (data.containsKey("apduLength")) {
            autoLength = false;
        } else {
            autoLength = true;
        }

        // Any commands still queued are dropped before this APDU goes out.
        commandQueue.clear();
        if (!BarcodeEncoder.isHexString(hexString)) {
            onError(Error.INPUT_INVALID, "Invalid HEX string");
            return;
        }

        // The payload is a two-byte big-endian length followed by the APDU bytes. For example,
        // apduLength 300 gives 0x01 0x2C. Only the low 16 bits survive, so 65536 gives 0x00 0x00
        // and -1 gives 0xFF 0xFF. Without "apduLength" the prefix is 0x00 0x00.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write((byte) ((apduLength >> 8) & 0xFF));
        b.write((byte) ((apduLength & 0xFF)));
        byte[] apdu = HexUtil.hexToBytes(hexString);
        b.write(apdu, 0, apdu.length);
        // A false return from sendCommand is reported as DEVICE_BUSY.
        if (!sendCommand(new CommandPacket((byte) 0x78, b.toByteArray())))
            onError(Error.DEVICE_BUSY, "");
    }

    public synchronized void initSession(String tag) {
        // The tag value is masked, and only whether it is null shows in the log.
        Logger.log("[BBDeviceController] [initSession] vendorToken : " + (tag == null ? "null" : "***"));
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.initSession(tag);
            return;
        }
        if (bluetoothEnabled) {
            delegateController.initSession(tag);
            return;
        }
        if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
            onNoAudioDeviceDetected();
            return;
        }

        commandQueue.clear();
        String encodeTLV = "";
        if (tag != null && !tag.equalsIgnoreCase("")) {
            try {
                String tagTlv = BarcodeEncoder.buildTlv(tag, "DF8303");
                if (tagTlv == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                encodeTLV += tagTlv;
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        }
        // This is reached for null and empty tags too. The early returns above leave the pending
        // data untouched when the TLV cannot be built.
        setPendingData(tag);

        // The message is three header bytes (commandHeader, 0x00, 0xFA) followed by the TLV bytes.
        // With a null or empty tag the TLV is empty, and the message is exactly those three bytes.
        byte[] bytes = BarcodeEncoder.toBytes(encodeTLV);
        byte[] message = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, message, 3, bytes.length);
        message[0] = commandHeader;
        message[1] = (byte) 0x00;
        message[2] = (byte) 0xFA;
        sendCommand(new CommandPacket(BluetoothConnection.INIT_SESSION_COMMAND, message));
    }

    public synchronized boolean isSessionInitialized() {
        Logger.log("[BBDeviceController] [isSessionInitialized]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            return audioController.isSessionInitialized();
        }
        if (bluetoothEnabled) {
            return delegateController.isSessionInitialized();
        }
        // A session counts as initialized only while the token initSession stored is non-null and non-empty.
        return (getPendingData() != null && !getPendingData().equalsIgnoreCase("")) ? true : false;
    }

    public synchronized void resetSession() {
        Logger.log("[BBDeviceController] [resetSession]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.resetSession();
            return;
        }
        if (bluetoothEnabled) {
            delegateController.resetSession();
            return;
        }
        clearPendingState();
    }

    /**
     * The audio configuration calls are not gated on the connection mode, so they run before
     * startAudio as well.
     */
    public synchronized void startAudioAutoConfig() {
        Logger.log("[BBDeviceController] [startAudioAutoConfig]");
        ensureAudioDriver();
        audioController.startAutoConfig();
    }

    public synchronized void cancelAudioAutoConfig() {
        Logger.log("[BBDeviceController] [cancelAudioAutoConfig]");
        ensureAudioDriver();
        audioController.cancelAutoConfig();
    }

    public synchronized void setAudioAutoConfig(String config) {
        Logger.log("[BBDeviceController] [setAudioAutoConfig] settings : " + config);
        ensureAudioDriver();
        audioController.setAutoConfig(config);
    }

    public synchronized void resetAudioConfig() {
        Logger.log("[BBDeviceController] [resetConfig]");
        ensureAudioDriver();
        audioController.resetConfig();
    }

    /**
     * On both forwarding paths the caller's table is changed in place, so "vasTerminalMode" is
     * replaced by the driver's own type. Passing the same table again fails the enum cast and
     * reports INPUT_INVALID, as does a mode the converter maps to null.
     */
    public synchronized void startNfcDetection(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [startNfcDetection] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            if (data.containsKey("vasTerminalMode")) {
                VASTerminalMode vasTerminalMode = null;
                try {
                    vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.device.AudioConstants.AudioVasModeValue vas = EnumConverter.toVasMode(vasTerminalMode);
                if (vas == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                data.put("vasTerminalMode", vas);
            }

            audioController.startNfcDetection(data);
            return;
        }
        if (bluetoothEnabled) {
            if (data.containsKey("vasTerminalMode")) {
                VASTerminalMode vasTerminalMode = null;
                try {
                    vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.bbdevice001.PosController.AppType appType = BarcodeEncoder.toAppType(vasTerminalMode);
                if (appType == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                data.put("vasTerminalMode", appType);
            }

            delegateController.startNfcDetection(data);
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    public synchronized void startBarcodeReader() {
        Logger.log("[BBDeviceController] [startBarcodeReader]");
        // Barcode calls are refused by device model alone, whatever the connection mode. All other
        // models go straight to barcodeDevice.
        if (detectHardwareModel() == DeviceModel.WisePOS_SEVEN) {
            onError(Error.CMD_NOT_AVAILABLE, "startBarcodeReader is not supported in this device (7)");
            return;
        }
        barcodeDevice.startBarcodeReader();
    }

    public synchronized void stopBarcodeReader() {
        Logger.log("[BBDeviceController] [stopBarcodeReader]");
        if (detectHardwareModel() == DeviceModel.WisePOS_SEVEN) {
            onError(Error.CMD_NOT_AVAILABLE, "stopBarcodeReader is not supported in this device (7)");
            return;
        }
        barcodeDevice.stopBarcodeReader();
    }

    public synchronized boolean getBarcode() {
        Logger.log("[BBDeviceController] [getBarcode]");
        if (detectHardwareModel() == DeviceModel.WisePOS_SEVEN) {
            onError(Error.CMD_NOT_AVAILABLE, "getBarcode is not supported in this device (7)");
            return false;
        }
        return barcodeDevice.getBarcode();
    }

    public synchronized void stopNfcDetection(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [stopNfcDetection] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.stopNfcDetection(data);
            return;
        }
        if (bluetoothEnabled) {
            delegateController.stopNfcDetection(data);
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * Unlike startNfcDetection, this works on a shallow clone, so the caller's table keeps its
     * ReadNdefRecord value. A "readNdefRecord" value of another type throws ClassCastException,
     * which is not caught here.
     */
    public synchronized void nfcDataExchange(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [nfcDataExchange] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            Hashtable<String, Object> convertedData = (Hashtable<String, Object>) data.clone();
            if (data.containsKey("readNdefRecord")) {
                convertedData.put("readNdefRecord", EnumConverter.toNdefRecord((ReadNdefRecord) data.get("readNdefRecord")));
            }
            audioController.nfcDataExchange(convertedData);
            return;
        }
        if (bluetoothEnabled) {
            Hashtable<String, Object> convertedData = (Hashtable<String, Object>) data.clone();
            if (data.containsKey("readNdefRecord")) {
                convertedData.put("readNdefRecord", BarcodeEncoder.toNdefRecord((ReadNdefRecord) data.get("readNdefRecord")));
            }
            delegateController.nfcDataExchange(convertedData);
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * This is available only through the delegate. Otherwise it reports CMD_NOT_AVAILABLE.
     */
    public synchronized void powerDown() {
        Logger.log("[BBDeviceController] [powerDown]");
        if (bluetoothEnabled) {
            delegateController.powerDown();
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    public synchronized void enterStandbyMode() {
        Logger.log("[BBDeviceController] [enterStandbyMode]");
        if (bluetoothEnabled) {
            delegateController.enterStandbyMode();
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * LED control exists only through the delegate. Entries without a "mode" key are forwarded
     * unchanged.
     */
    public synchronized void controlLED(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [controlLED] data : " + data);
        if (bluetoothEnabled) {

            // The keys are a snapshot, so replacing values during the loop is allowed. Sorting
            // needs mutually comparable keys, so a non-String key throws. The order is
            // lexicographic, so "ledIndex10" comes before "ledIndex2".
            Object[] keyArray = data.keySet().toArray();
            Arrays.sort(keyArray);

            for (Object keyObject : keyArray) {
                String key = (String) keyObject;
                if (key.startsWith("ledIndex")) {
                    Hashtable<String, Object> ledData = (Hashtable<String, Object>) data.get(key);
                    if (ledData.containsKey("mode")) {
                        LEDMode ledMode;
                        try {
                            ledMode = (LEDMode) ledData.get("mode");
                        } catch (Exception e) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                        com.bbpos.bbdevice001.PosController.LedMode posLEDMode = BarcodeEncoder.toLedMode(ledMode);
                        if (posLEDMode == null) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                        // The caller's table is rewritten in place. If a later entry is invalid,
                        // the method returns with earlier entries already converted.
                        ledData.put("mode", posLEDMode);
                        data.put(key, ledData);
                    }
                }
            }

            delegateController.controlLED(data);
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * Unlike the public calls, this is not synchronized, and it does nothing without an active
     * delegate.
     */
    void releaseSerial() {
        if (bluetoothEnabled) {
            delegateController.stopSerial();
            return;
        }
    }

    public synchronized void isDeviceHere() {
        Logger.log("[BBDeviceController] [isDeviceHere]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.isDeviceHere();
            return;
        }
        if (bluetoothEnabled) {
            delegateController.isDeviceHere();
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * On API 23 and above, every device is scanned and any TYPE_WIRED_HEADSET makes the result
     * true. Other wired types such as headphones do not count. Older releases fall back to
     * isWiredHeadsetOn.
     */
    @TargetApi(23)
    public synchronized boolean isAudioDevicePlugged() {
        Logger.log("[BBDeviceController] [isAudioDevicePlugged]");
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    result = true;
                }
            }
            Logger.log("[BBDeviceController] [isAudioDevicePlugged] result : " + result);
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            result = audioManager.isWiredHeadsetOn();
        }
        return result;
    }

    ConnectionType getConnectionType() {
        return connectionMode;
    }

    /**
     * Both Bluetooth kinds collapse into BLUETOOTH. A null connectionMode matches no branch and
     * yields NONE.
     */
    public synchronized ConnectionMode getConnectionMode() {
        ConnectionMode result = ConnectionMode.NONE;
        if (getConnectionType() == ConnectionType.AUDIO) {
            result = ConnectionMode.AUDIO;
        } else if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
            result = ConnectionMode.BLUETOOTH;
        } else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
            result = ConnectionMode.BLUETOOTH;
        } else if (getConnectionType() == ConnectionType.NONE) {
            result = ConnectionMode.NONE;
        } else if (getConnectionType() == ConnectionType.SERIAL) {
            result = ConnectionMode.SERIAL;
        } else if (getConnectionType() == ConnectionType.USB) {
            result = ConnectionMode.USB;
        } else {
            result = ConnectionMode.NONE;
        }
        Logger.log("[BBDeviceController] [getConnectionMode] result : " + result);
        return result;
    }

    /**
     * The permission is checked before the mode. Serial starts only from NONE. Mode and state are
     * set to SERIAL/CONNECTING before startConnection, so any later start or stop call made during
     * connecting gets the "connecting" error.
     */
    public synchronized void startSerial() {
        Logger.log("[BBDeviceController] [startSerial]");
        Logger.log("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        if (!hasBbposPermission()) {
            onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
            return;
        }

        if (connectionMode == ConnectionType.NONE) {
            setConnectionMode(ConnectionType.SERIAL);
            setConnectionState(ConnectionState.CONNECTING);
            startConnection();
            return;
        }

        if (connectionMode == ConnectionType.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
            return;
        }
        if (connectionMode == ConnectionType.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
            return;
        }
        if (connectionMode == ConnectionType.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
            return;
        }
        if (connectionMode == ConnectionType.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
            return;
        }
        if (connectionMode == ConnectionType.SERIAL) {
            if (getConnectionState() == ConnectionState.CONNECTING) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial because serial is connecting.");
                return;
            } else {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
                return;
            }
        }
    }

    public synchronized void stopSerial() {
        Logger.log("[BBDeviceController] [stopSerial]");

        if (!hasBbposPermission()) {
            onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
            return;
        }

        // Stopping is refused while connecting. The delegate may be null here. Only the mode is
        // reset to NONE, and the connection state is left as it was.
        if (connectionMode == ConnectionType.SERIAL) {
            if (getConnectionState() == ConnectionState.CONNECTING) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is connecting.");
                return;
            }

            if (delegateController != null) {
                delegateController.stopSerial();
            }
            setConnectionMode(ConnectionType.NONE);
            return;
        }
        if (connectionMode == ConnectionType.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
            return;
        }

        if (connectionMode == ConnectionType.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
            return;
        }
        if (connectionMode == ConnectionType.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
            return;
        }
        if (connectionMode == ConnectionType.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
            return;
        }
        if (connectionMode == ConnectionType.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
            return;
        }
    }

    /**
     * Audio starts only from NONE. The mode is set to AUDIO before the driver starts. The APDU
     * handler is created once and reused across later starts.
     */
    public synchronized void startAudio() {
        Logger.log("[BBDeviceController] [startAudio]");
        Logger.log("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        if (!hasRecordAudioPermission()) {
            onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
            return;
        }
        if (connectionMode == ConnectionType.NONE) {
            setConnectionMode(ConnectionType.AUDIO);
            if (apduHandler == null) {
                apduHandler = new ApduHandler(instance);
            }
            ensureAudioDriver();
            audioController.startAudio();
        } else if (connectionMode == ConnectionType.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
        } else if (connectionMode == ConnectionType.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionType.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionType.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
        } else if (connectionMode == ConnectionType.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
        }
    }

	/**
	 * Front controller for reader connections. All connection state is static, so every instance
	 * shares one mode. The public methods are synchronized on the instance, so they only serialize
	 * calls made through the same instance. Refused operations are reported through onError with
	 * INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE or COMM_LINK_UNINITIALIZED rather than thrown.
	 */
	private static UsbChannel usbChannel;

	public synchronized void stopAudio() {
		Logger.log("[BBDeviceController] [stopAudio]");

		// The permission check comes before the mode check, so even stopping reports
		// AUDIO_PERMISSION_DENIED when RECORD_AUDIO is missing.
		if (!hasRecordAudioPermission()) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionType.AUDIO) {
			// The session is reset before audio stops. The mode goes back to NONE last.
			audioController.resetSession();
			audioController.stopAudio();
			setConnectionMode(ConnectionType.NONE);
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionType.NONE) {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	public synchronized String[] getUsbDeviceNames() {
		// Returns a new array of the channel's device names, which is empty when there are none.
		return usbChannel.getDeviceNames().toArray(new String[0]);
	}

	public synchronized void startUsbWithDeviceName(String deviceName) {
		Logger.log("[BBDeviceController] [startUsb] deviceName : " + deviceName);
		Logger.log("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		startUsb2(deviceName);
	}

	public synchronized void startUsb() {
		Logger.log("[BBDeviceController] [startUsb]");
		Logger.log("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// Same as startUsbWithDeviceName with an empty name.
		startUsb2("");
	}

	public synchronized void stopUsb() {
		Logger.log("[BBDeviceController] [stopUsb]");

		// USB is handled only on API 15+ devices that report the USB host feature. Elsewhere
		// USB_NOT_SUPPORTED is reported with an empty message, whatever the mode.
		if (Build.VERSION.SDK_INT >= 15 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionType() == ConnectionType.USB) {
				// A USB link that is still connecting cannot be stopped. The caller has to wait
				// until it finishes first.
				if (getConnectionState() == ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
				} else {
					stopConnection();
				}
			} else if (connectionMode == ConnectionType.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
			} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
			} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
			} else if (connectionMode == ConnectionType.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
			} else if (connectionMode == ConnectionType.NONE) {
				onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
			}
		}
		else {
			onError(Error.USB_NOT_SUPPORTED, "");
		}
	}

	public synchronized void startBTScan(String[] deviceNamePrefix, int scanTimeout) {
		Logger.log("[BBDeviceController] [startBTScan] deviceNamePrefix : " + Arrays.toString(deviceNamePrefix) + ", scanTimeout : " + scanTimeout);

		// The Bluetooth permission is checked before the location permission. When both are
		// missing, only BLUETOOTH_PERMISSION_DENIED is reported.
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		if (!hasLocationPermission()) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}

		if (connectionMode == ConnectionType.NONE) {
			// A negative timeout is clamped to 0 before it is passed to either scanner.
			if (scanTimeout < 0) {
				scanTimeout = 0;
			}
			// Classic discovery always runs. The LE scan is added only on API 18+ with the LE
			// feature, the same condition stopBTScan uses to stop it.
			scanBtv2(deviceNamePrefix, scanTimeout);

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				scanBtv4(deviceNamePrefix, scanTimeout);
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
		}
	}

	public synchronized void stopBTScan() {
		Logger.log("[BBDeviceController] [stopBTScan]");

		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		if (!hasLocationPermission()) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}

		if (connectionMode == ConnectionType.NONE) {
			stopScanBtv2();

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				stopScanBtv4();
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
		}
	}

	public synchronized void connectBT(BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [connectBT] bluetoothDevice : " + BarcodeEncoder.formatDeviceName(bluetoothDevice));
		Logger.log("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE + ", API version : " + getVersionString());

		connectBluetooth(bluetoothDevice, "");
	}

	void connectBluetooth(final BluetoothDevice bluetoothDevice, String checkUSB) {
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		if (connectionMode == ConnectionType.NONE) {
			// Any running discovery is stopped before connecting. stopLeScan is only called where
			// the LE feature exists.
			bluetoothChannel.stopScan();
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				bluetoothChannel.stopLeScan();
			}
			// Both helpers are reset on every attempt, so no USB tag from an earlier call carries
			// over. The USB driver is enabled and tagged only when a non-blank checkUSB is passed.
			// connectBT passes none, so there it is only reset.
			bleManager.reset();
			usbDriver.reset();
			if (checkUSB != null && !checkUSB.equalsIgnoreCase("")) {
				usbDriver.setEnabled(true);
				usbDriver.setPendingTag(checkUSB);
			}

			// On API 18+ with the LE feature, only a device reporting DEVICE_TYPE_LE can take the
			// GATT path. Classic, dual and any other type all use the classic socket path. Below
			// API 18 getType is never called, since BluetoothDevice.getType does not exist there.
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					connectBtv2(bluetoothDevice);
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					// prefer the bonded classic device when one exists
					BluetoothDevice actualDevice;
					if ((actualDevice = bluetoothChannel.findBondedDevice(bluetoothDevice)) == null) {
						connectBluetoothLowEnergy(bluetoothDevice);
					} else {
						connectBtv2(actualDevice);
					}
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					connectBtv2(bluetoothDevice);
				} else {
					connectBtv2(bluetoothDevice);
				}
			} else {
				connectBtv2(bluetoothDevice);
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	/**
	 * Adopts an already-opened classic socket. It is accepted only when no link is active.
	 */
	public synchronized void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		Logger.log("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);

		if (connectionMode == ConnectionType.NONE) {
			// The mode is set before connect is called. Anything that checks the mode while the
			// connection is being opened already sees BLUETOOTH_2 rather than NONE.
			setConnectionMode(ConnectionType.BLUETOOTH_2);
			bluetoothChannel.connect(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	public synchronized void disconnectBT() {
		Logger.log("[BBDeviceController] [disconnectBT]");
		disconnectBTInternal();
	}

	public synchronized void disconnectBTInternal() {
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		if (connectionMode == ConnectionType.BLUETOOTH_2) {
			// Same rule as stopUsb: a link that is still connecting is not torn down.
			if (getConnectionState() == ConnectionState.CONNECTING) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect Bluetooth because Bluetooth is connecting.");
				return;
			} else {
				disconnectBtv2();
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (getConnectionState() == ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect Bluetooth because Bluetooth is connecting.");
				} else {
					disconnectBtv4();
				}
			}
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}
	}

	/**
	 * LE counterpart of internalFunction1. It adopts an existing GATT, characteristic and input
	 * pipe, and passes the lock object through to the channel. It needs API 18+ with the LE
	 * feature, otherwise BTV4_NOT_SUPPORTED is reported.
	 */
	public synchronized void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
		Logger.log("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);

		if (connectionMode == ConnectionType.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				setConnectionMode(ConnectionType.BLUETOOTH_4);
				bluetoothChannel.connect(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
			} else {
				onError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}

	/**
	 * Sends a caller-supplied hex command. In audio mode the raw string goes to audioController.
	 * When bluetoothEnabled is set it goes to delegateController. Otherwise it is validated and
	 * framed here.
	 */
	public synchronized void internalFunction3(String data) {
		Logger.log("[BBDeviceController] [internalFunction3] command : " + data);

		if (getConnectionType() == BBDeviceController.ConnectionType.AUDIO) {
			audioController.sendData(data);
		}
		else {
			if (bluetoothEnabled) {
				delegateController.sendRawCommand(data);
			}
			else {
				if (connectionMode==BBDeviceController.ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
					onNoAudioDeviceDetected();
				}
				else {
					// Null or empty input is rejected before the hex check, so isValidHex and
					// hexToBytes never see null.
					if(data==null||data.equals("")){
						onError(BBDeviceController.Error.INPUT_INVALID, "");
					} else if(!BarcodeEncoder.isValidHex(data)){
						onError(BBDeviceController.Error.INPUT_INVALID, "Invalid HEX string");
					} else {
						// The payload is commandHeader followed by the decoded bytes. Example:
						// "0A0B" gives a 3-byte payload of header, 0x0A, 0x0B.
						ByteArrayOutputStream arguStream = new ByteArrayOutputStream();
						arguStream.write(commandHeader);
						byte[] dataBytes = HexUtil.hexToBytes(data);
						arguStream.write(dataBytes, 0, dataBytes.length);
						// A false return from sendCommand is reported as DEVICE_BUSY. The packet
						// is not retried.
						if (sendCommand(new CommandPacket((byte) -112, arguStream.toByteArray()))==false) {
							onError(BBDeviceController.Error.DEVICE_BUSY, "");
						}
					}
				}
			}
		}
	}

	public synchronized void internalFunction4() {
		Logger.log("[BBDeviceController] [internalFunction4]");

		if (getConnectionType() == BBDeviceController.ConnectionType.AUDIO) {
			audioController.resetAudio();
		}
		else {
			if (bluetoothEnabled) {
				delegateController.getPinPadButtons();
			}
			else {
				if (connectionMode==BBDeviceController.ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
					onNoAudioDeviceDetected();
				}
				else {
					// The queue is emptied first, so this request is not held behind earlier
					// queued commands.
					commandQueue.clear();
					// The flag is raised before sending, so it is already set when any reply
					// arrives.
					deviceInfoPending = true;
					// The payload is commandHeader alone. Unlike internalFunction3, a false return
					// from sendCommand is not reported here.
					byte[] data = new byte[1];
					data[0] = commandHeader;
					sendCommand(new CommandPacket((byte) 8, data));
				}
			}
		}
	}

	/**
	 * Disconnects LE only from BLUETOOTH_4. The delegate's PIN entry is stopped and the delegate
	 * disconnected before the channel closes. The mode returns to NONE only after the channel
	 * disconnect call returns.
	 */
	void disconnectBtv4() {
		if (connectionMode == ConnectionType.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (bluetoothEnabled) {
					delegateController.stopPinEntry();
					delegateController.stopBluetooth4();
				}
				bluetoothChannel.disconnect();
				setConnectionMode(ConnectionType.NONE);
			} else {
				onError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
		} else {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
		}
	}

	/**
	 * ensureAudioDriver is called before audioController is used, because audioController starts
	 * as null.
	 */
	public synchronized void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
		Logger.log("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);
		ensureAudioDriver();
		audioController.setDetectDevicePlugged(detectDeviceChange);
	}

	public static interface BBDeviceControllerListener {
		/** 
		 * Enter listener for bluetooth scan parameter. 
		 * 
		 * @param bluetoothDevices returns an array of bluetooth devices.
		 */
		public void onBTReturnScanResults(List<BluetoothDevice> bluetoothDevices);
		
		/** 
		 * Enter listener for bluetooth scan is stopped. 
		 */
		public void onBTScanStopped();
		
		/** 
		 * Enter listener for bluetooth scan is timeout. 
		 */
		public void onBTScanTimeout();
		
		/** 
		 * Enter listener for bluetooth is connected.
		 * 
		 * @param bluetoothDevice returns connected bluetooth device.
		 */
		public void onBTConnected(BluetoothDevice bluetoothDevice);
		
		/** 
		 * Enter listener for bluetooth is disconnected.
		 */
		public void onBTDisconnected();
		
		/** 
		 * Enter listener for bluetooth request pairing.
		 */
		public void onBTRequestPairing();
		
		/**
		 * Enter listener for the USB device is connected.
		 */
		public void onUsbConnected();
		
		/**
		 * Enter listener for the USB device is disconnected.
		 */
		public void onUsbDisconnected();
		
		/**
		 * Enter listener for the serial device is connected.
		 */
		public void onSerialConnected();
		
		/**
		 * Enter listener for the serial device is disconnected.
		 */
		public void onSerialDisconnected();
		
		/**
		 * Enter listener for the success of opening the barcode reader device.
		 */
		public void onBarcodeReaderConnected();
		
		/**
		 * Enter listener for the barcode reader device is disconnected.
		 */
		public void onBarcodeReaderDisconnected();
		
		/**
		 * Enter listener for the barcode on string return from the barcode device.
		 * 
		 * @param barcode the scanned barcode data.
		 */
		public void onReturnBarcode(String barcode);

		/**
		 * Enter listener for waiting for a card.
		 */
		public void onWaitingForCard(CheckCardMode checkCardMode);
		
		/** 
		 * Enter listener for check card result parameters. 
		 * 
		 * @param checkCardResult the result of checking card.
		 * @param decodeData more data regarding the checking card result.
		 */
		public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
				
		
		/** 
		 * Enter listener for cancel check card result parameter. 
		 * 
		 * @param isSuccess return if the card check is successfully cancelled.
		 */
		public void onReturnCancelCheckCardResult(boolean isSuccess);
		
		
		/** 
		 * Enter listener for getDeviceInfo result parameters. 
		 *
		 * @param initResultData the data return from reader's initialization.
		 */
		public void onReturnDeviceInfo(Hashtable<String, String> initResultData);
	
		
		/** 
		 * Enter listener for return transaction result parameter. 
		 * 
		 * @param transactionResult return the result of the transaction.
		 */
		public void onReturnTransactionResult(TransactionResult transactionResult);
		
		
		/**
		 * Enter listener for return batch data from the reader.
		 * 
		 * @param tlvString return batch data string in TLV format.
		 */
		public void onReturnBatchData(String tlvString);
		

		/**
		 * Enter listener for return reversal data from the reader.
		 * 
		 * @param tlvData returns the reversal data in TLV format.
		 */
		public void onReturnReversalData(String tlvData);

		
		/** 
		 * Enter listener for return amount confirm result parameter. 
		 * 
		 * @param isAmountConfirmed returns if the amount is confirmed.
		 */
		public void onReturnAmountConfirmResult(boolean isAmountConfirmed);

		
		/** 
		 * Enter listener for return pin entry result parameters. 
		 * 
		 * @param pinEntryResult returns the result of pin entry.
		 * @param decodeData additional data regarding pin entry.
		 */
		public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData);

		/** 
		 * Enter listener for return print result parameter. 
		 * 
		 * @param printResult returns the result of printing.
		 */
		public void onReturnPrintResult(PrintResult printResult);

		/** 
		 * Enter listener for return account selection result parameters. 
		 * 
		 * @param accountSelectionResult returns the result of account selection.
		 * @param selectedAccountType returns the selected account.
		 */
		public void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int selectedAccountType);

		/** 
		 * Enter listener for return amount parameters. 
		 * 
		 * @param data returns the amount data.
		 */
		public void onReturnAmount(Hashtable<String, String> data);

		
		/** 
		 * Enter listener for return update AID result parameter. 
		 * 
		 * @param returnAIDResult update status of different AIDs.
		 */
		public void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> returnAIDResult);

		
		/** 
		 * Enter listener for return update Gprs Settings result parameter. 
		 * 
		 * @param isSuccess returns if the update of GPRS setting is successful.
		 * @param returnGprsResult returns the update status of different GPRS settings.
		 */
		public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> returnGprsResult);

		
		/** 
		 * Enter listener for return Wi-Fi Settings result parameter. 
		 * 
		 * @param isSuccess returns if the update of Wi-fi setting is successful.
		 * @param returnWifiResult returns the update status of different WiFi settings.
		 */
		public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> returnWifiResult);

		
		/** 
		 * Enter listener for return update terminal settings result parameter. 
		 * 
		 * @param returnTerminalSettingResult returns the update status of different terminal settings.
		 */
		public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus returnTerminalSettingResult);

		
		/** 
		 * Enter listener for return read AID settings result parameter. 
		 * 
		 * @param aidTLVData returns the AID settings data.
		 */
		public void onReturnReadAIDResult(Hashtable<String, Object> aidTLVData);

		
		/** 
		 * Enter listener for return read GPRS settings result parameter. 
		 * 
		 * @param isSuccess returns if the read of GPRS settings is successful.
		 * @param tlvData returns the GPRS settings data.
		 */
		public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> tlvData);

		
		/** 
		 * Enter listener for return read Wi-Fi settings result parameter. 
		 * 
		 * @param isSuccess returns if the read of Wi-Fi settings is successful.
		 * @param tlvData returns the Wi-Fi settings data.
		 */
		public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> tlvData);

		
		/** 
		 * Enter listener for return read terminal setting result parameter. 
		 * 
		 * @param tlvData returns different terminal settings.
		 */
		public void onReturnReadTerminalSettingResult(Hashtable<String, Object> tlvData);

		
		/** 
		 * Enter listener for return enable input amount result parameter. 
		 * 
		 * @param isSuccess returns if amount input is successfully enabled.
		 */
		public void onReturnEnableInputAmountResult(boolean isSuccess);
		
		
		/** 
		 * Enter listener for return enable account selection result parameter. 
		 * 
		 * @param isSuccess returns if account selection is successfully enabled.
		 */
		public void onReturnEnableAccountSelectionResult(boolean isSuccess);

		
		/**
		 * Enter listener for return list of CAPK.
		 * 
		 * @param capkList returns a list of CAPK.
		 */
		public void onReturnCAPKList(List<CAPK> capkList);
		
		
		/** 
		 * Enter listener for return CAPK detail. 
		 * 
		 * @param capk returns details of a CAPK.
		 */
		public void onReturnCAPKDetail(CAPK capk);
		
		
		/** 
		 * Enter listener for return CAPK location result parameter. 
		 * 
		 * @param capkLocation returns different locations of CAPK.
		 */
		public void onReturnCAPKLocation(String capkLocation);

		
		/** 
		 * Enter listener for the success of updating CAPK. 
		 * 
		 * @param isSuccess returns if CAPK is successfully updated.
		 */
		public void onReturnUpdateCAPKResult(boolean isSuccess);
		
		
		/** 
		 * Enter listener for the success of removing CAPK. 
		 * 
		 * @param isSuccess returns if CAPK is successfully removed.
		 */
		public void onReturnRemoveCAPKResult(boolean isSuccess);
		
		
		/**
		 * Enter return EMV report list.
		 * 
		 * @param reportList returns a list of known EMV reports
		 */
		public void onReturnEmvReportList(Hashtable<String, String> reportList);

		
		/**
		 * Enter listener for the return of EMV report from reader.
		 * 
		 * @param emvReport return the EMV report from reader.
		 */
		public void onReturnEmvReport(String emvReport);
		
		
		/** 
		 * Enter listener for the success of disabling account selection. 
		 * 
		 * @param isSuccess returns if account selection is successfully disabled.
		 */
		public void onReturnDisableAccountSelectionResult(boolean isSuccess);
		
		
		/** 
		 * Enter listener for the success of disabling amount input. 
		 * 
		 * @param isSuccess returns if amount input is successfully disabled.
		 */
		public void onReturnDisableInputAmountResult(boolean isSuccess);

		
		/** 
		 * Enter listener for return phone number entry result parameter. 
		 * 
		 * @param phoneEntryResult returns the result of entering a phone number.
		 * @param phoneNumber return phone number from the reader.
		 */
		public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);
		
		
		/**
		 * Enter listener for return of EMV card data.
		 * 
		 * @param isSuccess returns if EMV card data is successfully obtained.
		 * @param tlvData returns EMV card data.
		 */
		public void onReturnEmvCardDataResult(boolean isSuccess, String tlvData);
		
		
		/**
		 * Enter listener for return of EMV card number.
		 * 
		 * @param isSuccess returns if the card number is successfully obtained.
		 * @param cardNumber returns card number from the reader.
		 */
		public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);
		
		
		/**
		 * Enter listener for return of encrypted PIN.
		 * 
		 * @param isSuccess returns if the PIN is successfully encrpyted.
		 * @param encryptedPin returns encrypted PIN from the reader.
		 */
		public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> encryptedPin);
		
		
		/**
		 * Enter listener for return of encrypted data.
		 * 
		 * @param isSuccess returns if the data is successfully encrpyted.
		 * @param encryptedData returns encrypted data from the reader.
		 */
		public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData);
		
	
		/**
		 * Enter listener for return of session key injection result.
		 * 
		 * @param isSuccess returns if the session key is successfully injected.
		 * @param returnValues returns the values returned by the reader.
		 */
		public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> returnValues);
		
		
		/**
		 * Enter listener for return of ICC power on result.
		 * 
		 * @param isSuccess returns if the ICC is successfully powered on.
		 * @param atr returns the ATR (Answer-To-Reset) from the ICC reader.
		 * @param apduProtocol returns the supported protocols from the reader.
		 * @param maxPduSize returns the maximum size of data that can be transferred.
		 */
		public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String apduProtocol, int maxPduSize);
		
		
		/**
		 * Enter listener for return of ICC power off result.
		 * 
		 * @param isSuccess returns if the ICC is successfully powered off.
		 */
		public void onReturnPowerOffIccResult(boolean isSuccess);	
		
		
		/**
		 * Enter listener for return of APDU result.
		 * 
		 * @param isSuccess returns if the APDU result is successfully received.
		 * @param returnApduResults returns APDU results returned from the reader.
		 */
		public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> returnApduResults);
		
		
		/**
		 * Enter listener for request of selection of application.
		 * 
		 * @param applications return applications supported by the reader.
		 */
		public void onRequestSelectApplication(ArrayList<String> applications);
		

		/**
		 * Enter listener for request of entering amount.
		 */
		public void onRequestSetAmount();
		
		
		/**
		 * Enter listener for request of PIN entry.
		 */
		public void onRequestPinEntry(PinEntrySource pinEntrySource);
		
		
		/**
		 * Enter listener for the success of setting PIN pad buttons.
		 * 
		 * @param isSuccess returns if the PIN pad buttons are successfully set up.
		 */
		public void onReturnSetPinPadButtonsResult(boolean isSuccess);
		

		/**
		 * Enter listener for request of online process.
		 * 
		 * @param tlvData returns the transaction data.
		 */
		public void onRequestOnlineProcess(String tlvData);

		
		/**
		 * Enter listener for request for time.
		 */
		public void onRequestTerminalTime();
		
		
		/**
		 * Enter listener for request of text display.
		 * 
		 * @param displayText returns the display text.
		 */
		public void onRequestDisplayText(DisplayText displayText);
		
		
		/**
		 * Enter listener for request of displaying asterisks.
		 * 
		 * @param asterisksNumber the number of asterisks to display.
		 */
		public void onRequestDisplayAsterisk(int asterisksNumber);

		
		/**
		 * Enter listener for the request of displaying LED indicator.
		 * 
		 * @param contactlessStatus returns a status of the LED indicator.
		 */
		public void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);
		
		
		/**
		 * Enter listener for the request of playing a specific audio tone.
		 * 
		 * @param toneStatus returns different tone status.
		 */
		public void onRequestProduceAudioTone(ContactlessStatusTone toneStatus);
		
		
		/**
		 * Enter listener for the request of clearing display.
		 */
		public void onRequestClearDisplay();
		
		
		/**
		 * Enter listener for the request of final confirmation.
		 */
		public void onRequestFinalConfirm();
		
		
		/**
		 * Enter listener for request of print data. 
		 * 
		 * @param printDataIndex return the print data index that reader is printing.
		 * @param isLastIndex return if it is the last index of the data.
		 */
		public void onRequestPrintData(int printDataIndex, boolean isLastIndex);

		/**
		 * Enter listener for waiting for reprint or printing the next copy.
		 */
		public void onWaitingReprintOrPrintNext();
		
		
		/**
		 * Enter listener for print data is cancelled.
		 */
		public void onPrintDataCancelled();
		
		
		/**
		 * Enter listener for print data is ended.
		 */
		public void onPrintDataEnd();

	
		/**
		 * Enter listener for the audio device is plugged in.
		 */
		public void onAudioDevicePlugged();
		
		
		/**
		 * Enter listener for the audio device is unplugged.
		 */
		public void onAudioDeviceUnplugged(); 
		

		/**
		 * Enter listener for battery low, returns the battery status.
		 * 
		 * @param batteryStatus returns the battery status.
		 */
		public void onBatteryLow(BatteryStatus batteryStatus);

		
		/**
		 * Enter the listener for the command execution error.
		 * 
		 * @param errorState returns the Error that caused the issue.
		 */
		public void onError(Error errorState, String message);

		
		/**
		 * Enter the listener for the session initialization.
		 */
		public void onSessionInitialized();

		
		/**
		 * Enter the listener for session initialization error, returns the Error that caused the issue.
		 * 
		 * @param sessionError returns the Error that caused the issue.
		 */
		public void onSessionError(SessionError sessionError, String message);
		
		
		/**
		 * Enter listener for updating audio auto configuration progress. 
		 * 
		 * @param progress the progress of the configuration.
		 */
		public void onAudioAutoConfigProgressUpdate(double progress);
		
		
		/**
		 * Enter listener for updating audio auto configuration completed. 
		 * 
		 * @param isSuccess returns if the audio auto configuration is successful.
		 * @param configuration stores the audio auto configuarion settings.
		 */
		public void onAudioAutoConfigCompleted(boolean isSuccess, String configuration);

		
		/**
		 * Enter this listener for audio auto configuration errrors.
		 * 
		 * @param audioConfigError returns the value of the error.
		 */
		public void onAudioAutoConfigError(AudioAutoConfigError audioConfigError);
		
		
		/**
		 * Enter listener when no audio device is detected.
		 */
		public void onNoAudioDeviceDetected();
		
		
		/**
		 * Enter this listener for the device-here check result.
		 * 
		 * @param isSuccess returns the result of the check.
		 */
		public void onDeviceHere(boolean isSuccess);
		
		
		/**
		 * Enter listener for device power down.
		 */
		public void onPowerDown();
		
		
		/**
		 * Enter listener for power button is pressed.
		 */
		public void onPowerButtonPressed();
		
		
		/**
		 * Enter listener for device reset. 
		 */
		public void onDeviceReset();
		
		
		/**
		 * Enter listener for device entering standby mode.
		 */
		public void onEnterStandbyMode();
		
		
		/**
		 * Enter listener for return of NFC data exchange result.
		 * 
		 * @param isSuccess returns if the NFC data exchange is successful.
		 * @param tlvData returns the TLV data.
		 */
		public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> tlvData);
		

		/**
		 * Enter listener for return of NFC detect card result.
		 * 
		 * @param nfcDetectCardResult returns the result of how the NFC detects card.
		 * @param returnValues returns more data regarding the result.
		 */
		public void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> returnValues);
		
		
		/**
		 * Enter listener for return of control LED result.
		 * 
		 * @param isSuccess return if the LED is controlled successfully.
		 * @param ledID return the ledID of the LED that was controlled.
		 */
		public void onReturnControlLEDResult(boolean isSuccess, String ledID);
		
		
		/**
		 * Enter listener for return of VAS result.
		 * 
		 * @param vasResult returns the VAS result.
		 * @param decodeData return the decode data of the VAS result from reader.
		 */
		public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> decodeData);
		
		
		/**
		 * Enter listener for request from reader to start EMV.
		 */
		public void onRequestStartEmv();
		
		
		/**
		 * Enter listener for device displaying prompt.
		 */
		public void onDeviceDisplayingPrompt();
		
		
		/**
		 * Enter listener for the device request of keypad response.
		 */
		public void onRequestKeypadResponse();
		
		
		/**
		 * Enter listener for the return of display prompt result.
		 * 
		 * @param displayPromptResult returns the result of the prompt display.
		 */
		public void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);
		
		
		/**
		 * Enter listener for the return of function key.
		 * 
		 * @param functionKey returns the value of the function key.
		 */
		public void onReturnFunctionKey(FunctionKey functionKey);
	}

	/**
	 * Synchronized so concurrent callers do not overlap. ensureAudioDriver must stay before the
	 * read of the static audioController.
	 */
	public synchronized boolean getDetectAudioDevicePlugged() {
		ensureAudioDriver();
		boolean result = audioController.isAudioDevicePlugged();
		Logger.log("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);
		return result;
	}

	/**
	 * Runtime permissions only exist from API 23, so older levels always pass. Either coarse or
	 * fine location is enough.
	 */
	boolean hasLocationPermission() {
		boolean permissionGranted = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissionGranted = false;
			}
		}
		return permissionGranted;
	}

	/**
	 * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; missing either one fails. There is no
	 * API-level gate here.
	 */
	boolean hasBluetoothPermission() {
		boolean permissionGranted = true;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
		}
		return permissionGranted;
	}

	boolean hasRecordAudioPermission() {
		boolean permissionGranted = true;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
		}
		return permissionGranted;
	}

	/**
	 * Before Lollipop this always returns true. WisePOSPlus and WisePOS_SEVEN skip the permission
	 * check entirely. detectHardwareModel may be called twice.
	 */
	boolean hasBbposPermission() {
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (detectHardwareModel() == DeviceModel.WisePOSPlus) {
				return true;
			} else if (detectHardwareModel() == DeviceModel.WisePOS_SEVEN) {
				return true;
			}
			if (ContextCompat.checkSelfPermission(context, "android.permission.BBPOS") != PackageManager.PERMISSION_GRANTED) {
				permissionGranted = false;
			}
		}
		return permissionGranted;
	}

	/**
	 * Posts only when the OTA controller is present; otherwise the call is dropped silently. Any
	 * Throwable from the OTA call is swallowed.
	 */
	void invokeOtaFunction(final boolean abort, final String event) {
		if (hasOtaController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(abort, event);
					} catch (Throwable e) {
					}
				}
			});
		}
	}

	/**
	 * Order matters: the receiver is reset first, then pending commands may be dropped, and only
	 * then is the data queued. Pending commands are cleared only when keepPending is false.
	 * sendSPoCData posts, so the data goes out after this method returns.
	 */
	void resetSecureSession(String s, boolean keepPending) {
		bluetoothReceiver.reset();
		if (!keepPending) {
			usbDriver.clearPendingCommands();
		}
		sendSPoCData(s);
	}

	/**
	 * Finds the SPoC methods by parameter shape rather than by name. It first needs a static
	 * (Context, int) method, whose return value becomes the receiver for a (int, byte[], String,
	 * float, char) method. Wrapping a type in an array and taking element 0 gives the same Class
	 * object, so each test is an identity check on the exact parameter type. If nothing matches,
	 * the method returns without any call or error.
	 */
	void sendSPoCCommand(Context context, int command, String uuid) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		Class c = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
		for (Method m : c.getDeclaredMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (p.length == 2
					&& p[0] == new Class<?>[]{Context.class}[0]
					&& p[1] == new Class<?>[]{int.class}[0]) {
				m.setAccessible(true);
				// The null receiver only works for a static method; an instance method here throws
				// from invoke. The second argument is always 0, whatever command is sent.
				Object configuration = m.invoke(null, new Object[] {context, 0});

				for (Method mm : c.getDeclaredMethods()) {
					p = mm.getParameterTypes();
					if (p.length == 5
							&& p[0] == new Class<?>[]{int.class}[0]
							&& p[1] == new Class<?>[]{byte[].class}[0]
							&& p[2] == new Class<?>[]{String.class}[0]
							&& p[3] == new Class<?>[]{float.class}[0]
							&& p[4] == new Class<?>[]{char.class}[0]) {
						mm.setAccessible(true);
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							// ISO-8859-1 turns each char into one byte, so "AB" becomes {0x41,
							// 0x42}. A char above U+00FF becomes '?'. A null uuid throws, and the
							// posting callers catch that. The int 0 is boxed to Integer and
							// widened to float by reflection. A char cannot be widened from int,
							// so it is cast explicitly. The call sits behind the API 19 check
							// because StandardCharsets was added in that level.
							mm.invoke(configuration, command, uuid.getBytes(StandardCharsets.ISO_8859_1), "", 0, (char) 0);
						}
						// Stops after the first matching 5-parameter method, whether or not the
						// API check allowed the call. If no such method exists, the outer loop
						// moves on to the next (Context, int) method and invokes it too.
						return;
					}
				}
			}
		}
	}

	/**
	 * Same lookup as sendSPoCCommand, but the second method takes no leading int. Parameter count
	 * alone (4 vs 5) keeps the two targets apart.
	 */
	void sendSPoCMessage(Context context, String uuid) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		Class c = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
		for (Method m : c.getDeclaredMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (p.length == 2
					&& p[0] == new Class<?>[]{Context.class}[0]
					&& p[1] == new Class<?>[]{int.class}[0]) {
				m.setAccessible(true);
				Object configuration = m.invoke(null, new Object[] {context, 0});

				for (Method mm : c.getDeclaredMethods()) {
					p = mm.getParameterTypes();
					if (p.length == 4
							&& p[0] == new Class<?>[]{byte[].class}[0]
							&& p[1] == new Class<?>[]{String.class}[0]
							&& p[2] == new Class<?>[]{float.class}[0]
							&& p[3] == new Class<?>[]{char.class}[0]) {
						mm.setAccessible(true);
						byte[] message = BarcodeEncoder.encode(uuid);
						// The float and char arguments follow the same boxing and widening rules
						// as in sendSPoCCommand.
						mm.invoke(configuration, message, "", 0, (char) 0);
						return;
					}
				}
			}
		}
	}

	/**
	 * Initiate SPoC secure session
	 */
	public void setupSPoCSecureSession() {
		Logger.log("[BBDeviceController] [setupSPoCSecureSession]");
		// With no connection, the error goes through onError, not the SPoC listener, and no
		// command is posted.
		if (getConnectionType() == ConnectionType.NONE) {
			onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						// Runs later on the main thread, so getDeviceName is read when the
						// runnable runs, not when setup was called. Failures are only logged and
						// never reach a listener.
						sendSPoCCommand(null, 1001, usbDriver.getDeviceName());
					} catch (Throwable t) {
						log("[setupSPoCSecureSession] e : " + t.toString());
						t.printStackTrace();
					}
				}
			});
		} else {
			// Without the SPoC controller class, the failure is reported as SETUP_ERROR to the
			// SPoC listener, on the main thread.
			onSPoCError(SPoCError.SETUP_ERROR, "Missing " + "SPoC_BBDeviceSPOCController");
		}
	}

	/**
	 * SPoC execute attestation
	 */
	void startSPoCAttestation() {
		if (hasSpocController) {
			// cancel runs on the caller's thread before the command is queued, so it always
			// happens first.
			audioDriver.cancel();
			handler.post(new Runnable() {
				public void run() {
					try {
						// Any failure in the reflective call is swallowed; the caller gets no
						// error callback.
						sendSPoCCommand(null, 1003, "");
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	void stopSPoCSession() {
		if (hasSpocController) {
			// runImmediately runs on the caller's thread, before the stop command is posted.
			audioDriver.runImmediately();
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCCommand(null, 1006, "");
					} catch (Throwable t) {
					}
				}
			});
		} else {
			// Unlike the other SPoC requests, stopping without a controller clears extras and
			// reports SETUP_ERROR.
			usbDriver.clearExtras();
			onSPoCError(SPoCError.SETUP_ERROR, "Missing " + "SPoC_BBDeviceSPOCController");
		}
	}

	/**
	 * SPoC session status
	 */
	void requestSPoCStatus() {
		// Does nothing at all when the controller class is absent; no error is reported.
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCCommand(null, 1007, "");
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	/**
	 * SPoC info
	 */
	void requestSPoCInfo() {
		// Does nothing when the controller class is absent; failures inside the runnable are
		// swallowed.
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCCommand(null, 1005, "");
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	/**
	 * SPoC reset
	 */
	void requestSPoCReset() {
		// Does nothing when the controller class is absent; failures inside the runnable are
		// swallowed.
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCCommand(null, 1008, "");
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	/**
	 * The data parameter is captured by the runnable, so it must stay effectively final. Nothing
	 * is sent, and no error is raised, when the controller class is absent.
	 */
	void sendSPoCData(String data) {
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCMessage(null, data);
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	int getSPoCStatusBits() {
		// Takes bits 1 and 2 of the session flags, so the result is always 0 to 3. For example,
		// flags 6 (binary 110) gives 3, and flags 5 (binary 101) gives 2.
		return (delegateController.getSessionFlags() >> 1) & 0x03;
	}

	int getSPoCFlag() {
		// Takes bit 0 only, so the result is 0 or 1. For example, flags 6 gives 0 and flags 7
		// gives 1. Bits 1 and 2 are read by getSPoCStatusBits instead.
		return delegateController.getSessionFlags() & 0x01;
	}

	void onSPoCError(final SPoCError spocError, final String errorMessage) {
		// The log line is written at once on the caller's thread; the listener call comes later on
		// the main thread.
		Logger.log("[BBDeviceController] [onSPoCError] spocError : " + spocError + ", errorMessage : " + errorMessage);
		handler.post(new Runnable() {
			public void run() {
				// Copied into a local so the null check and the call use the same listener, even
				// if the static field changes in between.
				BBDeviceControllerSPoCListener listener = spocListener;
				if (listener != null) {
					listener.onSPoCError(spocError, errorMessage);
				}
			}
		});
	}

	void onSPoCSetupSecureSessionCompleted() {
		Logger.log("[BBDeviceController] [onSPoCSetupSecureSessionCompleted]");
		handler.post(new Runnable() {
			public void run() {
				BBDeviceControllerSPoCListener listener = spocListener;
				if (listener != null) {
					listener.onSPoCSetupSecureSessionCompleted();
				}
			}
		});
	}

	void onSPoCRequestSetupSecureSession() {
		Logger.log("[BBDeviceController] [onSPoCRequestSetupSecureSession]");
		handler.post(new Runnable() {
			public void run() {
				BBDeviceControllerSPoCListener listener = spocListener;
				if (listener != null) {
					listener.onSPoCRequestSetupSecureSession();
				}
			}
		});
	}

	void onSPoCAttestationInProgress() {
		Logger.log("[BBDeviceController] [onSPoCAttestationInProgress]");
		handler.post(new Runnable() {
			public void run() {
				BBDeviceControllerSPoCListener listener = spocListener;
				if (listener != null) {
					listener.onSPoCAttestationInProgress();
				}
			}
		});
	}

	/**
	 * This is the BBDeviceController class that managed the communications between your mobile device or desktop PC and
	 * the SmartPOS device. The BBDeviceController class declares the device interface methods and provides interfaces
	 * to monitor the device's status.<br><br>
	 * 此处是BBDeviceController类，实现了手持终端和桌面终端与智能刷卡设备之间的通信。BBDeviceController提供了设备接口方法和监视设备状态的接口。
	 */

	// Tracks headset plug events and adjusts the music stream volume for the audio device.
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		/**
		 * Receives the plug and unplug callbacks. It must be set before the first broadcast
		 * arrives, because onReceive calls it on every headset event.
		 */
		private BBDeviceController controller;
		private boolean audioDevicePlugged;
		/**
		 * Used only for logging the volume that was set. It must be set before any headset event
		 * that reaches a volume change, including the deferred runnables.
		 */
		BBDeviceController owner;

		/**
		 * Returns the result of the last headset broadcast handled. It is false until the first
		 * one arrives, since a boolean field defaults to false.
		 */
		private boolean isAudioDevicePlugged() {
			return audioDevicePlugged;
		}

		private boolean isHeadsetPlugged() {
			return isAudioDevicePlugged();
		}

		public void onReceive(Context context, Intent intent) {
			// Only the headset plug broadcast is handled; any other action is ignored. The string
			// is the value of Intent.ACTION_HEADSET_PLUG.
			if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				boolean plugged;
				// Plugged means both extras are nonzero: "state" 1 is plugged and "microphone" 1
				// means the plug has a mic line. A plug without a microphone counts as unplugged,
				// so it takes the unplug path and the music stream is set to 0.
				if (state != 0 && microphone != 0) {
					plugged = true;
				} else {
					plugged = false;
				}
				// The flag is stored before any volume work starts. isAudioDevicePlugged therefore
				// reports this event even while a delayed volume change is still pending.
				audioDevicePlugged = plugged;
				// "audio" is the value of Context.AUDIO_SERVICE. The manager is effectively final,
				// so the runnables below capture it directly.
				AudioManager audioManager = (AudioManager) context.getSystemService("audio");
				if (audioDevicePlugged) {
					// Per-model amount by which the volume is set below its maximum
					int volumeOffset = 0;
					// The listener is notified before any volume change, so at callback time the
					// music stream is still at its old level. Every branch below sets the volume
					// later than this call.
					controller.onAudioDevicePlugged();
					// The order of these checks decides the offset. HTC One gets 4 and HYUNDAI H6
					// gets 3. Any model in the list below gets 2, and GT-I8250 is one of them.
					// Otherwise any motorola maker or a model in the second list gets 1, and every
					// other model keeps 0. Example: a GT-I9300 gets 1, so with a maximum of 15 the
					// stream is set to 14.
					if (Build.MODEL.equalsIgnoreCase("HTC One")) {
						volumeOffset = 4;
					} else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
						volumeOffset = 3;
					} else if (!Build.MODEL.equalsIgnoreCase("milestone") && !Build.MODEL.equalsIgnoreCase("mb860")
							&& !Build.MODEL.equalsIgnoreCase("DROID RAZR") && !Build.MODEL.equalsIgnoreCase("droid2")
							&& !Build.MODEL.equalsIgnoreCase("GT-P3100") && !Build.MODEL.equalsIgnoreCase("GT-P3110")
							&& !Build.MODEL.equalsIgnoreCase("GT-P3113") && !Build.MODEL.equalsIgnoreCase("GT-I8250")
							&& !Build.MODEL.equalsIgnoreCase("GT-S5570I") && !Build.MODEL.equalsIgnoreCase("ME525+")) {
						// This branch is reached only for models not in the list above. So a
						// motorola device named in that list, such as milestone or droid2, gets 2
						// rather than 1.
						if (Build.MANUFACTURER.equalsIgnoreCase("motorola")
								|| Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
								|| Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("U9500")
								|| Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("MT870")
								|| Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500")
								|| Build.MODEL.equalsIgnoreCase("GT-I9505") || Build.MODEL.equalsIgnoreCase("GT-S7568")
								|| Build.MODEL.equalsIgnoreCase("ZTE N881E") || Build.MODEL.equalsIgnoreCase("XT1058")
								|| Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
							volumeOffset = 1;
						}
					} else {
						volumeOffset = 2;
					}
					// Only GT-I8250 posts the volume change to the main-thread handler. The 50 ms
					// sleep then runs on the main thread after this onReceive call has returned,
					// not inside it.
					if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
						// volumeOffset is assigned more than once, so it is not effectively final
						// and the anonymous Runnable cannot capture it. This final copy holds the
						// value the runnable uses.
						final int postedOffset = volumeOffset;
						BBDeviceController.handler.post(new Runnable() {
							@Override
							public void run() {
								// An interrupt only cuts the wait short. The stack trace is
								// printed and the volume is still set.
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Stream 3 is AudioManager.STREAM_MUSIC. The volume is the stream
								// maximum minus the offset. Example: a maximum of 15 with offset 2
								// gives 13. Flags 0 means no volume UI and no sound are shown or
								// played.
								int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - postedOffset;
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								// The deferred runnables reach the logger through the outer
								// receiver instance. The "(2)" suffix is shared with the SPH-*
								// path, so the log alone cannot tell those two paths apart.
								HeadsetPlugReceiver.this.owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume
										+ " (2)");
							}
						});
					} else if (!Build.MODEL.equalsIgnoreCase("SPH-D600") && !Build.MODEL.equalsIgnoreCase("SPH-M830")
							&& !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						// For models other than GT-I8250 and the SPH-* models, the 50 ms wait
						// happens on the thread that is running onReceive. That thread is blocked
						// for the whole wait before the volume is set.
						try {
							Thread.sleep(50L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The same formula as the posted path, using the live volumeOffset because
						// no runnable captures it here. Example: an HTC One with a maximum of 15
						// gets 11.
						int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - volumeOffset;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
						owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(3)");
					} else {
						// The SPH-D600, SPH-M830 and SPH-M950 wait 300 ms on a new background
						// thread, so onReceive returns at once. The volume is set later from that
						// thread, and a second plug event can start another thread before the
						// first finishes.
						final int delayedOffset = volumeOffset;
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// The 300 ms delay applies only to the SPH-* models. Other
									// models wait 50 ms or not at all.
									Thread.sleep(300L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - delayedOffset;
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								HeadsetPlugReceiver.this.owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume
										+ "(2)");
							}
						}).start();
					}
				} else {
					// The listener is told about an unplug before the stream volume is dropped.
					// This also happens for a headset with no microphone.
					controller.onAudioDeviceUnplugged();
					// On unplug, the same three SPH-* models get their mute deferred by 300 ms on
					// a background thread. All other models are muted at once.
					if (!Build.MODEL.equalsIgnoreCase("SPH-D600") && !Build.MODEL.equalsIgnoreCase("SPH-M830")
							&& !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						// Setting music volume 0 mutes stream 3 right away. The "(4)" suffix in
						// the log marks the unplug path, whether it runs here or deferred.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
					} else {
						// The deferred mute mirrors the deferred plug path: a 300 ms sleep on a
						// new thread, then volume 0. An interrupt only shortens the wait.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(300L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
								HeadsetPlugReceiver.this.owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
							}
						}).start();
					}
				}
			}
		}
	}

	/**
	 * An enum of card schemes.<br><br>
	 * 卡组织的枚举列表。
	 *
	 */
	public enum CardScheme {
		// VISA
		/** VISA */
		VISA,
		// MasterCard
		/** MasterCard */
		MASTER,
		// UnionPay
		/** UnionPay */
		UNIONPAY,
	}

	/**
	 * Enum array type storing the possible error codes.<br><br>
	 * 枚举可能的错误代码列表。
	 *
	 */
	public enum Error {
		/** Unknown issue occurred. */
		/** 发生未知问题 */
		UNKNOWN,

		/**
		 * Indicates that current device model doesn't support the function / command in current transport mode.
		 *<br><br>
		 * 当前连接模式下，终端不支持此功能或指令。
		 */
		CMD_NOT_AVAILABLE,

		/**
		 * No response is returned by the SmartPOS device for a SmartPOS command.<br><br>
		 * 发送命令后，终端在预定的时间内没有回应。
		 */
		TIMEOUT,

		/**
		 * The device is busy.<br><br>
		 * 设备繁忙。
		 */
		DEVICE_BUSY,

		/**
		 * The input is out of range.<br><br>
		 * 当前输入超出范围。
		 */
		INPUT_OUT_OF_RANGE,

		/**
		 * The format of input is invalid.<br><br>
		 * 当前输入格式错误。
		 */
		INPUT_INVALID_FORMAT,

		/**
		 * The input is invalid.<br><br>
		 * 当前输入不正确。
		 */
		INPUT_INVALID,

		/**
		 * Indicates that the device currently connected does not support cashback.<br><br>
		 * 终端不支持Cashback功能。
		 */
		CASHBACK_NOT_SUPPORTED,

		/**
		 * The CRC calculation failed.<br><br>
		 * CRC校验失败。
		 */
		CRC_ERROR,

		/**
		 * The communication failed.<br><br>
		 * 通信失败。
		 */
		COMM_ERROR,

		/**
		 * The framework failed to start the Bluetooth connection.<br><br>
		 * 终端不能打开蓝牙连接。
		 */
		FAIL_TO_START_BT,

		/**
		 * The volume warning was not accepted.<br><br>
		 * 音量警告未被接受。
		 */
		VOLUME_WARNING_NOT_ACCEPTED,

		/**
		 * The framework failed to start the audio connection.<br><br>
		 * 终端不能打开音频连接。
		 */
		FAIL_TO_START_AUDIO,

		/**
		 * The invalid API call is happened in current connection mode. <br>
	 	*	The upper layer application should call the API based on the correct connection mode.<br><br>
	 	*	当前通信模式下，调用错误的API。上层应用请调用正确的API。
		 */
		INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,

		/**
		 * The communication link is not initialized or was lost.<br><br>
	 	*	通信连接没有初始化或已丢失。
		 */
		COMM_LINK_UNINITIALIZED,

		/**
		 * Bluetooth low energy is not supported by the current device.<br><br>
		 * 当前终端不支持蓝牙Bluetooth low energy。
		 */
		@Deprecated
		BTV4_NOT_SUPPORTED,

		/**
		 * The framework failed to start the serial connection.<br><br>
		 * 终端不能打开串口连接。
		 */
		FAIL_TO_START_SERIAL,

		/**
		 * Unable to find the USB device connected to the mobile device.<br><br>
		 * 无法在终端设备找到USB连接设备。
		 */
		USB_DEVICE_NOT_FOUND,

		/**
		 * The application is not allowed to access the USB device due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问USB设备。请设置好USB访问权限。
		 */
		USB_DEVICE_PERMISSION_DENIED,

		/**
		 * USB connection is not supported.<br><br>
	 	*	终端系统不支持USB连接。
		 */
		USB_NOT_SUPPORTED,

		/**
		 * The channel buffer is full.<br><br>
		 * 当前发送缓冲区已满。
		 */
		CHANNEL_BUFFER_FULL,

		/**
		 * The application is not allowed to access Bluetooth due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问Bluetooth设备。请设置好Bluetooth访问权限。
		 */
		BLUETOOTH_PERMISSION_DENIED,

		/**
		 * The function is not supported by the hardware.<br><br>
	 	*	硬件不支持此功能。
		 */
		HARDWARE_NOT_SUPPORTED,

		/**
		 * The device has been tampered.
		 * <br><br>
		 * 设备已被侵入
		 */
		TAMPER,

		/**
		 * A PCI error occurred.<br><br>
		 * PCI错误。
		 */
		PCI_ERROR,

		/**
		 * The application is not allowed to access audio due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问音频设备。请设置好音频设备访问权限。
		 */
		AUDIO_PERMISSION_DENIED,

		/**
		 * The application is not allowed to access Bluetooth or location service due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问蓝牙设备或位置服务。请设置好蓝牙和位置访问权限。
		 */
		BLUETOOTH_LOCATION_PERMISSION_DENIED,

		/**
		 * The application is not allowed to access serial due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问串口设备。请设置好串口设备访问权限。
		 */
		SERIAL_PERMISSION_DENIED,

		/**
		 * Indicates that the pairing encountered an error.<br><br>
		 * 蓝牙配对失败。
		 */
		PAIRING_ERROR,

		/**
	 	 * Used to indicate that the wrong passkey was entered while attempting to pair using passkey.<br><br>
	 	 * 蓝牙配对密码错误。
		 */
		PAIRING_ERROR_INCORRECT_PASSKEY,

		/**
		 * Used to indicate that the given Bluetooth device is already paired with another device.<br><br>
		 * 蓝牙设备已经与另一个设备配对。
		 */
		PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE,

		/**
		 * Indicates that the current device model doesn't support Bluetooth Secure Connection function.<br><br>
	 	*	终端不支持Bluetooth Secure Connection功能。
		 */
		BLE_SECURE_CONNECTION_NOT_SUPPORTED,

		/**
		 * NFC is not supported.<br><br>
	 	*	终端不支持NFC功能。
		 */
		NFC_NOT_SUPPORTED,

		/**
		 * The application is not allowed to access NFC.<br>
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户使用NFC功能。请设置好使用NFC的权限。
		 */
		NFC_PERMISSION_DENIED,

		/**
		 * The NFC is disabled.<br>
	 	*	In such a case, you need to enable NFC in device settings.<br><br>
	 	*	终端NFC功能没有开启。请开启终端NFC功能。
		 */
		NFC_DISABLED,

		/**
		 * The current app is not the default NFC service.<br><br>
		 * 当前app不是默认NFC服务。
		 */
		CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE,
	}

	/**
	 * An enum of available dialog texts to be displayed.<br><br>
	 * 可用对话框文本的枚举列表。
	 *
	 */
	public static enum DisplayText {
		/**
		 * The transaction is approved.
		 * <br><br>
		 * 交易得到批准。
		 */
		APPROVED,
		/**
		 * Please call bank.
		 * <br><br>
		 * 请致电银行。
		 */
		CALL_YOUR_BANK,
		/**
		 * The transaction is declined.
		 * <br><br>
		 * 交易被拒绝。
		 */
		DECLINED,
		/**
		 * Please enter amount.
		 * <br><br>
		 * 请输入金额。
		 */
		ENTER_AMOUNT,
		/**
		 * Please enter PIN.
		 * <br><br>
		 * 请输入PIN码。
		 */
		ENTER_PIN,
		/**
		 * Incorrect PIN.
		 * <br><br>
		 * PIN码不正确。
		 */
		INCORRECT_PIN,
		/**
		 * Please insert card.
		 * <br><br>
		 * 请插入卡。
		 */
		INSERT_CARD,
		/**
		 * The transaction is not accepted.
		 * <br><br>
		 * 交易未被接受。
		 */
		NOT_ACCEPTED,
		/**
		 * PIN code is OK.
		 * <br><br>
		 * PIN码好了。
		 */
		PIN_OK,
		/**
		 * Please wait.
		 * <br><br>
		 * 请稍等。
		 */
		PLEASE_WAIT,
		/**
		 * Remove card immediately.
		 * <br><br>
		 * 马上拔出卡。
		 */
		REMOVE_CARD,
		/**
		 * Please use magnetic card stripe.
		 * <br><br>
		 * 请用磁卡条纹。
		 */
		USE_MAG_STRIPE,
		/**
		 * Please try again.
		 * <br><br>
		 * 请重试。
		 */
		TRY_AGAIN,
		/**
		 * Refer to your payment device.
		 * <br><br>
		 * 参考你的付款设备。
		 */
		REFER_TO_YOUR_PAYMENT_DEVICE,
		/** @hide */
		TRANSACTION_TERMINATED,
		/**
		 * Processing.
		 * <br><br>
		 * 处理中。
		 */
		PROCESSING,
		/**
		 * Last PIN try.
		 * <br><br>
		 * 最后一次输入PIN吗的机会。
		 */
		LAST_PIN_TRY,
		/** @hide */
		PRESENT_CARD,
		/** @hide */
		SELECT_ACCOUNT,
		/**
		 * Approved! Please sign.
		 * <br><br>
		 * 已批准！请签名。
		 */
		APPROVED_PLEASE_SIGN,
		/**
		 * Please present card again.
		 * <br><br>
		 * 请再次出示卡片。
		 */
		PRESENT_CARD_AGAIN,
		/**
		 * Authorizing.
		 * <br><br>
		 * 授权。
		 */
		AUTHORISING,
		/**
		 * Insert swipe or try another card.
		 * <br><br>
		 * 插入刷卡或另换卡片。
		 */
		INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
		/** @hide */
		INSERT_OR_SWIPE_CARD,
		/** @hide */
		MULTIPLE_CARDS_DETECTED,
		/**
		 * Timed out.
		 * <br><br>
		 * 超时。
		 */
		TIMEOUT,
		/**
		 * Application expired.
		 * <br><br>
		 * 应用程序过期。
		 */
		APPLICATION_EXPIRED,
		/** @hide */
		FINAL_CONFIRM,
		/** @hide */
		SHOW_THANK_YOU,
		/** @hide */
		PIN_TRY_LIMIT_EXCEEDED,
		/**
		 * Not an ICC card.
		 * <br><br>
		 * 不是ICC卡。
		 */
		NOT_ICC_CARD,
		/**
		 * The card is inserted.
		 * <br><br>
		 * 卡已插入。
		 */
		CARD_INSERTED,
		/**
		 * The card is removed.
		 * <br><br>
		 * 该卡已被拔出。
		 */
		CARD_REMOVED,
		/**
		 * No EMV application.
		 * <br><br>
		 * 没有EMV应用程序。
		 */
		NO_EMV_APPS,
	}

	/**
	 * An enum structure for the different VAS protocol modes.<br><br>
	 * VAS协议模式的枚举结构.
	 *
	 */
	public static enum VASProtocolMode {
		/**
		 * The Url variant of the VAS protocol.<br><br>
		 * URL的VAS协议变体.
		 */
		URL,

		/**
		 * The Full variant of the VAS protocol.<br><br>
		 * VAS协议的完整变体.
		 */
		FULL,
	}

}
