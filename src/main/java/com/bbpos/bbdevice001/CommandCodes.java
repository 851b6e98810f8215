package com.bbpos.bbdevice001;

/**
 * Command ids of the reader protocol, two bytes each, bytes 0..1 of every frame.
 *
 * Frame (both directions): [0..1] command id, [2] status (high nibble) and result (low nibble),
 * [3..4] payload length big-endian, [5..] BER-TLV payload, then one checksum byte, the sum of all
 * bytes before it (Checksum.cal).
 *  - status, reader to host: 0 battery fine, 1 battery low, 2 battery critically low.
 *  - result, reader to host: 0 done, 9 hardware not supported, 11 busy (DF59 = busy command id),
 *    12 input invalid, 13 command not supported, 15 bad frame received, send it again.
 *  - result, host to reader: 0 normal; on a resend, 15 = the reply came corrupted, 0 = the reader
 *    asked for the resend (BluetoothDeviceManager.resendCommand).
 *  - status, host to reader: 0 plain payload, 1 payload encrypted under the session key
 *    (INIT_SESSION).
 * The reader answers a command with ACK_COMMAND at once, then with a frame of the command's own
 * id (the reply), or later with device-initiated ON_* frames. The host does not answer those.
 *
 * Reply tags (reader to host) beside the request tags that a reply echoes:
 *  C1 outcome, one byte (an ordinal of the enum named per command, or 00 success / 01 failure),
 *  C2 masked PAN or PAN (ASCII), C3 expiry date yyMM (ASCII), C4 service code (ASCII),
 *  C5 cardholder name (ASCII), C6 encrypted track 2, C7 KSN, C8 data / EMV TLV,
 *  C9 reversal TLV, CB encrypted PIN block, CC one application label (ASCII, repeated),
 *  CD index (one byte), CE text (ASCII), E7 one CAPK (DF824F checksum, DF824D exponent,
 *  9F22 index, DF824A location, DF824E modulus, DF824B rid, DF8250 size), repeated.
 * Device info tags: D3 productId, D4 packetFormatId, D6 hardwareVersion (ASCII), D7
 *  firmwareVersion (ASCII), D8 battery voltage in mV (2 bytes), D9 isCharging (01/00),
 *  DA isUsbConnected, DB isSupportedTrack1, DF05 trackKsn, DF06 emvKsn, DF07 pinKsn,
 *  DF12 serialNumber (ASCII), DF3F isSupportedNfc (01/00), DF31 uid; other tags keep their name.
 */
public final class CommandCodes {

    private CommandCodes() {
    }

    // --- device ---
    /** req DF0A tag list [DF8675 extra]; reply the listed device info tags. */
    public static final byte[] GET_DEVICE_INFO = {0x01, 0x01};
    /** req DF0A = DF05 DF06 DF07 D8 DF31; reply those tags (the KSNs). */
    public static final byte[] START_USB = {0x01, 0x02};
    /** req empty; reply C1 00, D8 voltage, D9 charging. */
    public static final byte[] STATUS_REQUEST = {0x01, 0x03};
    /** req empty; reply empty (then the reader powers off). */
    public static final byte[] POWER_DOWN = {0x01, 0x04};
    /** req empty; reply empty. */
    public static final byte[] ENTER_STANDBY_MODE = {0x01, 0x05};
    /** req DF8616, E5{DF8614 DF8615 DF8617 DF8618}...; reply C1 00/01, C8 LED states. */
    public static final byte[] LED_CONTROL = {0x01, 0x06};
    /** req empty (stops a running entry) or the caller's hex (sendRawCommandData); reply C1 00/01 [C8 data]. */
    public static final byte[] DIRECT_COMMAND = {0x01, 0x07};
    /** req DF39 max packet size, DF45 filler; reply DF39 (the size the reader took). */
    public static final byte[] PACKET_SIZE_TEST = {0x01, 0x08};
    /** req DF2E DF4F DF2B, or DF2B alone; reply C8 the stored entry's result. */
    public static final byte[] LOAD_DATA = {0x01, 0x09};
    /** reader status report; reply C1 00, D8 voltage. */
    public static final byte[] SEND_DEVICE_STATUS = {0x01, 0x0A};

    // --- card ---
    /** req DF39 DF0E DF60 DF21 CA DF8254-56 9F02 DF8314 DF851F; reply C1 CardDetectResult, C2 C3 C4 C5 C6 C7 [C8]. */
    public static final byte[] CHECK_CARD = {0x02, 0x01};
    /** as CHECK_CARD, on the serial terminal. */
    public static final byte[] CHECK_CARD_SERIAL = {0x02, 0x02};
    /**
     * req DF59 the id to cancel; reply DF59 the cancelled id, C1 00 cancelled / 01 nothing to cancel.
     * DF59 CHECK_CARD also ends a running START_EMV, which then replies C1 CANCELED.
     */
    public static final byte[] CANCEL = {0x02, 0x03};
    /** as CANCEL, on the serial terminal. */
    public static final byte[] CANCEL_SERIAL = {0x02, 0x04};
    /**
     * req DF60 DF8361 DF8610 E6{...}; reply C1 CardStatus, [C2 C8] (the tapped card), and for each
     * merchant asked for whose pass the tapped card holds, E6{DF8611 the merchant id, C8 the pass's data}.
     */
    public static final byte[] START_NFC_DETECTION = {0x02, 0x05};
    /** req DF60; reply C1 CardStatus. */
    public static final byte[] STOP_NFC_DETECTION = {0x02, 0x06};
    /** req DF8358/DF8359 DF8500-06 DF8509 DF850A (nfcDataExchange); reply C1 00/01, C8 card reply. */
    public static final byte[] FORMAL_EXCHANGE = {0x02, 0x07};
    /** req [DF8354] (powerOnIcc); reply C1 00/01, C8 ATR. */
    public static final byte[] RF_TRANSMISSION = {0x02, 0x08};
    /** req empty (powerOffIcc); reply C1 00/01. */
    public static final byte[] ICC_TRANSLATION = {0x02, 0x09};
    /** req DF14 APDU [DF43]; reply C1 00/01, C8 card response APDU. */
    public static final byte[] SEND_APDU = {0x02, 0x0A};
    /** req empty; reply C2 PAN, C8 card data TLV. */
    public static final byte[] GET_EMV_CARD_DATA = {0x02, 0x0B};

    // --- EMV transaction ---
    /** req DF39 DF20 DF21 CA DF8321 DF0E DF60 DF61 DF64 DF65 DF67 DF68 [amount] DF04 DF32 ...; reply, when it ends without going online, C1 EmvResult. */
    public static final byte[] START_EMV = {0x03, 0x01};
    /** req 9F02 [9F03] 5F2A 5F36 9C DF32 (HexUtil.encodeAmount); reply C1 00 confirmed / 01 refused. */
    public static final byte[] SET_AMOUNT = {0x03, 0x02};
    /** req DF24 index; reply C1 SelectionResult, DF24. */
    public static final byte[] SELECT_APPLICATION = {0x03, 0x03};
    /** req DF04 yyMMddHHmmss, 6 bytes; reply DF04 the time set. */
    public static final byte[] SET_TERMINAL_TIME = {0x03, 0x04};
    /** req DF3B host response TLV; reply C1 EmvResult, C8 batch TLV, [C9 reversal TLV]. */
    public static final byte[] ONLINE_PROCESS_RESULT = {0x03, 0x05};
    /** req DE 00 confirm / 01 refuse [DF3B]; reply empty, or C1 EmvResult when refused. */
    public static final byte[] FINAL_CONFIRM_RESULT = {0x03, 0x06};
    /** req DF851E DF852D-F/DF8542-44 5F36 DF32 5F2A DF65 9F02; reply C1 00/01, then later 9F02 [DF852D-F] the amount keyed, 5F36 its exponent. */
    public static final byte[] ENABLE_INPUT_AMOUNT = {0x03, 0x07};
    /** the started amount entry, named by its cancel. */
    public static final byte[] INPUT_AMOUNT = ENABLE_INPUT_AMOUNT;
    /** req DF860D DF860B; reply C1 00/01, then in a transaction C1 SelectionResult, CD the account type the cardholder chose. */
    public static final byte[] ENABLE_ACCOUNT_SELECTION = {0x03, 0x08};
    /** the started account selection, named by its cancel. */
    public static final byte[] ACCOUNT_SELECTION = ENABLE_ACCOUNT_SELECTION;
    /** req empty; reply CE phone number (ASCII). */
    public static final byte[] GET_PHONE_NUMBER = {0x03, 0x09};
    /** the started phone-number entry. */
    public static final byte[] START_GET_PHONE_NUMBER = GET_PHONE_NUMBER;

    // --- PIN ---
    /** req DF61 CA DF03; reply C1 PinEntryResult, CB epb, C7 ksn. */
    public static final byte[] START_PIN_ENTRY = {0x04, 0x01};
    /** req DF28 empty (bypass); reply C1 00/01. */
    public static final byte[] PIN_ENTRY = {0x04, 0x02};
    /** req DF28 PIN digits; reply C1 PinEntryResult, CB epb, C7 ksn. */
    public static final byte[] PIN_ENTRY_RESULT = {0x04, 0x03};
    /** a second PIN entry of the same transaction; as START_PIN_ENTRY. */
    public static final byte[] SECONDARY_PIN_ENTRY = {0x04, 0x04};
    /** req DF28 DF03 CA DF8254-56; reply C1 00/01, CB epb, C7 ksn. */
    public static final byte[] ENCRYPT_PIN = {0x04, 0x05};
    /** req DF850C DF850D button rectangles; reply C1 00/01. */
    public static final byte[] SET_PIN_PAD_BUTTONS = {0x04, 0x06};
    /** as SET_PIN_PAD_BUTTONS, on the serial terminal. */
    public static final byte[] SET_PIN_PAD_BUTTONS_SERIAL = {0x04, 0x07};
    /** req DD 00000000, then the key byte(s) untagged; reply C1 00/01. */
    public static final byte[] SEND_PIN_KEY = {0x04, 0x08};

    // --- settings ---
    /** req DF0A tags [DF837C AID index]; reply each tag the reader holds with its value. */
    public static final byte[] READ_SETTING = {0x05, 0x01};
    /** req E0{one TLV} or E1{TLVs}; reply each updated tag with one byte, a TlvError ordinal. */
    public static final byte[] UPDATE_SETTING = {0x05, 0x02};

    // --- keys, CAPK, reports ---
    /** req DF47 DF4A DF4B; reply C1 00/01, C7 ksn. */
    public static final byte[] INJECT_SESSION_KEY = {0x06, 0x01};
    /** req DF8255 DF8254 DF8256 DF827D; reply C1 00/01. */
    public static final byte[] UPDATE_SYMMETRIC_KEY = {0x06, 0x02};
    /** req the key bundle TLV; reply C1 00/01. */
    public static final byte[] LOAD_UNIFIED_KEY_BUNDLE = {0x06, 0x03};
    /** req DF39 DF1E CA settings working key DF5A DF1D; reply C1 00/01, C8 encrypted data, C7 ksn. */
    public static final byte[] ENCRYPT_DATA_WITH_SETTINGS = {0x06, 0x04};
    /** req [DF824A page, USB: from 00]; reply E7 per CAPK [DF824A the next page when more follow, USB]. */
    public static final byte[] GET_CAPK_LIST = {0x06, 0x05};
    /** req DF824A location; reply one E7. */
    public static final byte[] GET_CAPK_DETAIL = {0x06, 0x06};
    /** req DF824B rid, 9F22 index; reply DF824A location. */
    public static final byte[] FIND_CAPK_LOCATION = {0x06, 0x07};
    /** req DF824F DF824D 9F22 DF824A DF824E DF824B DF8250; reply C1 00/01. */
    public static final byte[] UPDATE_CAPK = {0x06, 0x08};
    /** req DF24 report index; reply C8 report TLV. */
    public static final byte[] GET_EMV_REPORT = {0x06, 0x09};
    /** req empty; reply one TLV per report (tag = report id, value = summary). */
    public static final byte[] GET_EMV_REPORT_LIST = {0x06, 0x0A};
    /**
     * req DF8640 vendor token (16 bytes); reply DF8641 session id, DF8642 the 16-byte session key
     * encrypted under the vendor token (DESede, CBC, zero IV, key K1K2K1). From then on, until the
     * link or the host's session is reset, the host sends each non-empty command payload encrypted
     * under the session key the same way, padded to 8 bytes with pad bytes that each hold the pad
     * count, and marks such frames with status 1; a frame with status 0 is plain.
     */
    public static final byte[] INIT_SESSION = {0x06, 0x0B};

    // --- display and print ---
    /** req DF8522 DF8523 DF8521; reply empty while shown, then C1 ConfirmResult. */
    public static final byte[] DISPLAY_PROMPT = {0x07, 0x01};
    /** req DF59; reply C1 ConfirmResult (CANCELLED_BY_COMMAND). */
    public static final byte[] CANCEL_DISPLAY_PROMPT = {0x07, 0x02};
    /** req DF19 receipts, DF62 timeout; reply CD receipt index, C1 01 when it is a reprint. */
    public static final byte[] REPRINT_RECEIPT = {0x07, 0x03};
    /** req DF8223 last block, DF8222 block, DF1C data; reply DF8222 the block taken, after the last C1 PrintResult. */
    public static final byte[] PRINT_DATA = {0x07, 0x04};

    // --- entry control ---
    /** req DF8675 control data; a busy reply carries DF8675 AB. */
    public static final byte[] CANCEL_ENTRY_CMD = {0x0C, (byte) 0xF5};

    // --- reader to host ---
    /** empty; the reader has the command. */
    public static final byte[] ACK_COMMAND = {(byte) 0x80, 0x00};
    /** C1 CheckCardMode the reader waits with. */
    public static final byte[] ON_WAITING_FOR_CARD = {(byte) 0x82, 0x01};
    /** empty; the host sends SET_AMOUNT. */
    public static final byte[] ON_REQUEST_SET_AMOUNT = {(byte) 0x82, 0x02};
    /** CC label per application; the host sends SELECT_APPLICATION. */
    public static final byte[] ON_REQUEST_SELECT_APPLICATION = {(byte) 0x82, 0x03};
    /** empty; PIN on the reader's keypad. */
    public static final byte[] ON_REQUEST_PIN_ENTRY_A = {(byte) 0x82, 0x04};
    /** empty; PIN on the phone, the host sends PIN_ENTRY_RESULT. */
    public static final byte[] ON_REQUEST_PIN_ENTRY_B = {(byte) 0x82, 0x05};
    /** empty; the host sends FINAL_CONFIRM_RESULT. */
    public static final byte[] ON_REQUEST_FINAL_CONFIRM = {(byte) 0x82, 0x06};
    /** C8 the EMV TLV for the host (9F02 amount among it); the host sends ONLINE_PROCESS_RESULT. */
    public static final byte[] ON_REQUEST_ONLINE_PROCESS = {(byte) 0x82, 0x07};
    /** empty; the reader enables its PIN keys ("820E"). */
    public static final byte[] ON_REQUEST_ENABLE_PIN_ENTRY = {(byte) 0x82, 0x0E};

    // --- ids a reader takes even at critically low battery ---
    public static final byte[] LOW_BATTERY_CMD_A = GET_DEVICE_INFO;
    public static final byte[] LOW_BATTERY_CMD_B = STATUS_REQUEST;
    public static final byte[] LOW_BATTERY_CMD_C = POWER_DOWN;
    public static final byte[] LOW_BATTERY_CMD_D = ENTER_STANDBY_MODE;
    public static final byte[] LOW_BATTERY_CMD_E = SEND_DEVICE_STATUS;

    // --- names the busy reply uses for the card reads ---
    public static final byte[] CHECK_CARD_A = CHECK_CARD;
    public static final byte[] CHECK_CARD_B = CHECK_CARD_SERIAL;
}
