package com.bbpos.device;

/**
 * Request codes of the audio protocol and the reader state that the requests share.
 *
 * Most runnables send their codes as literals (8 device info, 12 enable, 28 transaction result,
 * 36 final confirm, 38 power off,
 * 40 power off ICC, 42 start USB, 44 EMV card data, 80 device here, 96 CAPK list, 106 EMV report
 * list, 122 check card, 126 cancel check card). The requests below have no runnable; each is
 * answered with the reply code named in its comment (ResponseHandler decodes it), or with the
 * command result 0x87 {0 = done, 1 = failed}.
 */
final class DeviceConstants {

	/** The one parameter byte of the requests that take none. */
	static final byte DEFAULT_PARAM = 0x01;

	/** {} - cancels the amount request; reply 0x87. */
	static final byte CMD_CANCEL_SET_AMOUNT = 0x02;
	/** TLV 9F02 amount (n12), 9F03 cashback (n12), 5F2A currency (n4), 9C type (AudioTransactionType); reply 0x87. */
	static final byte CMD_SET_AMOUNT = 0x04;
	/** {index + 1} - an application of the 0x07 list; {0} cancels (CancelSelectApplicationRunnable). */
	static final byte CMD_SELECT_APPLICATION = 0x06;
	/** ASCII PIN digits; {0xFF} bypasses and {0xFE} cancels (Bypass/CancelPinEntryRunnable). */
	static final byte CMD_PIN_ENTRY = 0x0A;
	/** The host's reply TLV to the 0x0F online request; then the reader sends 0x11 (and 0x15 batch data). */
	static final byte CMD_ONLINE_PROCESS_RESULT = 0x0E;
	/** TLV DF20 emvOption, DF0E checkCardMode, DF19 timeout (s), and the amount tags of CMD_SET_AMOUNT; the reader then sends 0x7B, 0x07, 0x17, 0x25, 0x81, 0x0F and 0x11 as the transaction goes. */
	static final byte CMD_START_EMV = 0x10;
	/** {1 connected / 0 not}; reply 0x87. */
	static final byte CMD_SERVER_CONNECTIVITY = 0x14;
	/** {} - stops a running EMV transaction; the reader ends it with 0x11 {0x03}. */
	static final byte CMD_STOP_EMV = 0x16;
	/** The answer to 0x81: terminal time YYMMDDhhmmss as 6 BCD bytes; reply 0x87. */
	static final byte CMD_TERMINAL_TIME = (byte) 0x80;
	/** {} - reply 0x2B with the KSNs. */
	static final byte CMD_GET_KSN = 0x2E;
	/** {DEFAULT_PARAM} - reply 0x27 (ATR 10, APDU length 2, APDU, CRC16). */
	static final byte CMD_POWER_ON_ICC = 0x30;
	/** APDU length (2 bytes) and the APDU; reply 0x37 (status 2 bytes, response APDU). */
	static final byte CMD_SEND_APDU = 0x36;
	/** TLV DF28 PIN (ASCII), DF03 PAN (ASCII); reply 0x41 (KSN 10, encrypted PIN block 8). */
	static final byte CMD_ENCRYPT_PIN = 0x40;
	/** TLV DF01 data, DF02 method, DF05 key source, DF06 padding, DF07 key usage (ordinals); reply 0x43. */
	static final byte CMD_ENCRYPT_DATA = 0x42;
	/** Raw bytes for the reader (sendData, loadData); reply 0x45 with its raw answer. */
	static final byte CMD_SEND_DATA = 0x44;
	/** TLV to store: terminal settings, or an AID as FF8243{9F06 AID, ...}; reply 0x47. */
	static final byte CMD_UPDATE_TLV = 0x46;
	/** Tags to read (terminal settings), or FF8243{9F06 AID} / FF8243{DF8244 version} for an AID; reply 0x49. */
	static final byte CMD_READ_TLV = 0x48;
	/** TLV DF824A location; reply 0x65 (multi-packet FF8242 entry). */
	static final byte CMD_GET_CAPK_DETAIL = 0x64;
	/** TLV 9F06 RID, 9F22 index; reply 0x67 (TLV DF824A). */
	static final byte CMD_FIND_CAPK_LOCATION = 0x66;
	/** TLV FF8242 {DF824A location, DF824B RID, 9F22 index, DF824D exponent, DF824E modulus, DF824F checksum, DF8250 size}; reply 0x69. */
	static final byte CMD_UPDATE_CAPK = 0x68;
	/** {application index}; reply 0x6D (multi-packet report TLV). */
	static final byte CMD_GET_EMV_REPORT = 0x6C;
	/** ASCII text; reply 0x77 {0x1B, length, text, CRC16}. */
	static final byte CMD_DISPLAY_TEXT = 0x76;
	/** APDU length (2 bytes) and a contactless APDU; reply 0x79 (multi-packet: status 2, data, CRC16). */
	static final byte CMD_NFC_DATA_EXCHANGE = 0x78;
	/** TLV DF0E mode (ordinal 3 = TAP), DF19 timeout, and optional DF8610 VAS mode; reply 0x7B. */
	static final byte CMD_START_NFC_DETECTION = 0x7C;
	/** {} - reply 0x87. */
	static final byte CMD_STOP_NFC_DETECTION = 0x7E;
	/** Vendor token as ASCII; reply 0x87, on success the session is initialized. */
	static final byte CMD_INIT_SESSION = 0x4C;
	/** {} - ends the session; reply 0x87. */
	static final byte CMD_END_SESSION = 0x4A;
	/** Sent by the host for every packet it accepts: {code of that packet}. Never answered. */
	static final byte CMD_ACK = 0x00;

	/** Whether the reader prints; ReprintRunnable drops the link and resets when it does. */
	static boolean PRINT_ENABLED = false;

	/** What the reader must send back in 0x4B for the terminal to count as authenticated. */
	static byte[] expectedResponse = null;

	private static boolean authenticated = false;

	private DeviceConstants() {
	}

	static void reset() {
		PRINT_ENABLED = false;
		expectedResponse = null;
		authenticated = false;
	}

	static void setAuthenticated(boolean isAuthenticated) {
		authenticated = isAuthenticated;
	}
}
