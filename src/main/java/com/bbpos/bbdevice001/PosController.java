/*
 * Turns app calls into card-reader commands and turns reader events into PosListener callbacks.
 * Most public commands first check the static activeController. Once initController has set it,
 * the call goes to that BBDeviceController or is refused with CMD_NOT_SUPPORT; otherwise
 * ensureNotDeleted runs and commandHandler takes the call. The helpers call back into the
 * package-private on* methods, which may update shared static flags and then post each listener
 * call through handler. The audio, serial, USB-port and Bluetooth connect calls start a link only
 * from ConnectionMode.NONE. After releaseAll, every call that goes through ensureNotDeleted throws
 * IllegalStateException.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.device.AudioDevice;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public final class PosController {

    private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa005zz";
    private void log(String msg) {
    }

    /**
     * Empty PosLibListener. It is kept in the static libCallback and handed to the PosLibrary
     * constructor, so the library's stop, start and barcode callbacks have no effect here.
     */
    private class NoopVasListener implements PosLibListener {
        @Override
        public void onStopped() { }
        @Override
        public void onStarted() { }
        @Override
        public void onReturnBarcode(String s) { }
    }

    /**
     * Empty SerialPortListener. It is kept in the static serialCallback and given to
     * SerialPortHelper, so its open and close callbacks have no effect here.
     */
    private class NoopBatteryListener implements SerialPortListener {
        @Override
        public void onClosed() { }
        @Override
        public void onOpened() { }
    }

    /**
     * Reacts to headset-jack broadcasts for the audio link. On plug it tells the listener and
     * raises the volume in AUDIO mode. On unplug it tells the listener, stops the command worker,
     * lowers the volume and stops any GlobalSettings session. It is registered in
     * initHeadsetReceiver and unregistered in releaseHeadsetReceiver.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        /**
         * True only while the last broadcast reported both a plug and a microphone. isAudioReady
         * and setAudioPlugged read it.
         */
        private boolean headsetConnected = false;
        /**
         * Becomes true on the first broadcast and is never reset. setAudioPlugged ignores plug
         * reports until it is set, so the volume is not touched before the jack state is known.
         */
        private boolean received = false;

        /**
         * Returns the last broadcast state without looking at the connection mode;
         * PosController.isAudioReady adds that check.
         */
        private boolean isAudioReady(){
            return headsetConnected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            log("[HeadsetPlugReceiver][onReceive]" + intent.getAction());
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                received = true;
                // getInt returns 0 for a missing extra, so a broadcast with no microphone value
                // counts as unplugged. Example: state 1 with microphone 0 (a headset without a
                // mic) sets headsetConnected false and takes the unplug branch.
                int hasHeadset = intent.getExtras().getInt("state");
                int hasMic = intent.getExtras().getInt("microphone");
                if(hasHeadset != 0 && hasMic != 0)
                    headsetConnected = true;
                else
                    headsetConnected = false;
                // Declared final so that the delayed volume thread below can capture it.
                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if(headsetConnected){
                    // audioPluggedIn is the outer field that setAudioPlugged writes. The listener
                    // hears about a plug or unplug only after the app has declared the reader
                    // plugged.
                    if(audioPluggedIn){
                        onAudioPlugged();
                    }
                    // getConnectionMode calls ensureNotDeleted, which throws once the controller
                    // is released. The empty catch keeps a late broadcast from throwing out of
                    // onReceive, and the volume is raised only when AUDIO is the active mode.
                    try{
                        if(getConnectionMode() != null && getConnectionMode() == ConnectionMode.AUDIO){
                            adjustVolume();
                        }
                    } catch(Exception e) {}
                } else {
                    if(audioPluggedIn){
                        onAudioUnplugged();
                    }
                    try{
                        if(getConnectionMode() != null && getConnectionMode() == ConnectionMode.AUDIO) {
                            // Unplugging while in AUDIO mode stops commandHandler's worker before
                            // the volume is lowered.
                            commandHandler.stopWorker();
                        }
                    } catch(Exception e) {}
                    try{
                        if(getConnectionMode() != null && getConnectionMode() == ConnectionMode.AUDIO) {
                            // With delayedVolumeAdjustment, the volume drops to zero on a separate
                            // thread after 300 ms, so onReceive itself never sleeps. Without it,
                            // the volume is set at once.
                            if(GlobalSettings.delayedVolumeAdjustment){
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                                    }
                                }).start();
                            } else {
                                // For the one model string matched here, unplugging sets the
                                // maximum volume. This is the reverse of adjustVolume, which sets
                                // zero for the same model on plug; every other model gets zero on
                                // unplug.
                                if(Build.MODEL.equalsIgnoreCase("vivo S11t")){
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                                } else {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                                }
                            }
                        }
                    } catch(Exception e) {}

                    // A running GlobalSettings session is stopped on every unplug, even when the
                    // link is not AUDIO, because this line is outside the mode checks above.
                    if(GlobalSettings.running) GlobalSettings.stop();
                }
            }
        }
    }

    /**
     * NONE is the idle value that commandHandler.getMode reports. The connect and start methods
     * proceed only from it, isAudioReady returns false for it, and stopAudio refuses it.
     */
    public enum ConnectionMode { NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB };

    public enum SelectionResult { SUCCESS, CANCEL, TIMEOUT, INVALID_SELECTION };

    public enum BatteryLevel { LOW, CRITICALLY_LOW };

    public enum InterruptReason { PHONE_NOT_SUPPORTED, INTERRUPTED };

    public enum RandomNumberMode { BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY, BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY };

    public enum KeyType { TEK, TAK, TPK };

    public enum EncryptionMode { TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2 }

    public enum PaddingMethod { ZERO_PADDING, PKCS7 };

    public enum CardDetectResult { NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, TAP_CARD_DETECTED, USE_ICC_CARD, KEY_ERROR, MANUAL_PAN_ENTRY };

    public enum TransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, CASH, VOID, REVERSAL }

    public enum EmvOption { START, START_WITH_FORCE_ONLINE };

    public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY, QR_CODE };

    public enum EmvResult { APPROVED, TERMINATED, DECLINED, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS,
        INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED, NOT_ACCEPTED, SELECT_APP_FAIL, CANCELED, TIMEOUT };

    public enum PinEntryResult { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS };

    public enum PinEntryError { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN };

    public enum PinEntryDevice { PHONE, KEYPAD, SMARTPOS }

    public enum TlvError { SUCCESS, TAG_NOT_FOUND, INVALID_LENGTH, INVALID_TLV_FORMAT, BOOTLOADER_NOT_SUPPORTED, TAG_NOT_ALLOWED_TO_ACCESS,
        USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE };

    public enum ErrorCode { CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY,
        FIRMWARE_NOT_SUPPORTED, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, TIMEOUT, UNKNOWN, VOLUME_WARNING_NOT_ACCEPTED, WAITING_FOR_DEVICE,
        INVALID_FUNCTION_IN_CURRENT_MODE, ILLEGAL_STATE, FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, BTV4_NOT_SUPPORTED,
        FAIL_TO_START_SERIAL, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL,
        BLUETOOTH_PERMISSION_DENIED, HARDWARE_NOT_SUPPORTED, TAMPER, PCI_ERROR };

    public enum PrintResult { SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_PRINTER_COMMAND, OVERHEAT, PRINTER_ERROR };

    public enum NativeLibStatus { OK, POS_LIB_ERROR, POS_LIB_NOT_FOUND, SERIAL_PORT_LIB_ERROR, SERIAL_PORT_LIB_NOT_FOUND };

    /**
     * Package-private. getDeviceModel picks the value from Build fields, and it decides whether
     * serial power control, SerialPortHelper or McuController is used.
     */
    enum DeviceModel { WisePOS1, WisePOS2, WisePOS1_1, WisePOSPlus, WisePOS_SEVEN };

    public enum AmountType { AMOUNT_ONLY, AMOUNT_AND_CASHBACK, CASHBACK_ONLY, TIPS_ONLY, AMOUNT_AND_TIPS, AMOUNT_AND_TIPS_IN_PERCENTAGE };

    public enum TestItem { TEST_UID, TEST_BUZZER, TEST_KEYPAD, TEST_LCD, TEST_ICC, TEST_MAGHEAD, TEST_LED, TEST_EXTFLASH, TEST_NFC, TEST_BLUETOOTH, TEST_TAMPER, TEST_SAMCARD, TEST_GPIO, TEST_NFC_CARRIER };

    public enum TestResult { SUCCESS, FAIL, CANCEL, TIMEOUT, NOT_DEFINE, INVESTIGATE };

    public enum DisplayMode { DISPLAY_ONLY, DISPLAY_WITH_CONFIRM_BUTTONS, DISPLAY_ONLY_WITHOUT_TIMEOUT };

    public enum ConfirmResult { CANCELLED_BY_COMMAND, DISPLAY_END, CONFIRM_BUTTON_PRESSED, CANCEL_BUTTON_PRESSED, BUTTON_CONFIRMATION_TIMEOUT };

    public enum FunctionKey { F1, F2, F3 };

    public enum AlertLevel { SUCCESS, ALERT };

    public enum VasResult { SUCCESS, VAS_DATA_NOT_FOUND, VAS_DATA_NOT_ACTIVATED, USER_INTERVENTION_REQUIRED, INCORRECT_COMMAND_DATA, UNSUPPORTED_APP_VERSION, NON_VAS_CARD_DETECTED };

    public enum AppType { VAS, DUAL, SINGLE, PAYMENT };

    public enum LedMode { DEFAULT, ON, OFF, FLASH };

    public enum ReaderState { NOT_READY, IDLE, READY_TO_READ, PROCESSING, CARD_READ_SUCCESS, PROCESSING_ERROR_OR_CARD_NOT_REMOVED };

    public enum ReadMode { READ_1ST, READ_NEXT };

    public enum CardStatus { WAITING_FOR_CARD, CARD_DETECTED, WAITING_CARD_REMOVAL, CARD_REMOVED, TIMEOUT, CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED };

    public enum CurrencyCharacter { A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
        RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL };

    public enum DisplayMessage { AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_AMOUNT,
        ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER,
        USE_MAG_STRIPE, TRY_AGAIN, WELCOME, INSERT_OR_TAP_CARD, PROCESSING, INSERT_OR_SWIPE_CARD, PRESENT_ONLY_ONE_CARD,
        APPROVED_PLEASE_SIGN, AUTHORISING, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, REFER_TO_YOUR_PAYMENT_DEVICE, TAP_CARD_AGAIN,
        LAST_PIN_TRY, TRANSACTION_TERMINATED, SELECT_ACCOUNT, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, CAPK_LOADING_FAILED,
        MULTIPLE_CARDS_DETECTED, TIMEOUT, APPLICATION_EXPIRED, FINAL_CONFIRM, SHOW_THANK_YOU, PIN_TRY_LIMIT_EXCEEDED,
        NOT_ICC_CARD, CARD_INSERTED, CARD_REMOVED, NO_EMV_APPS };

    public enum SessionError { SessionError_FirmwareNotSupported, SessionError_InvalidSession, SessionError_InvalidVendorToken, SessionError_SessionNotInitialized };

    /**
     * Class.forName loads and initializes the named class, and ClassNotFoundException means it is
     * not on the classpath. The constructor uses this to set otaAvailable, and every OTA call is
     * still wrapped in a catch of Throwable, so linkage errors are absorbed as well.
     */
    static boolean isClassAvailable(String classFullName){
        try {
            Class.forName(classFullName);
            return true;
        } catch (ClassNotFoundException e1) {
            return false;
        }
    }

    /**
     * Static, so the check made by the most recent constructor applies to every instance. It is
     * read before each BBDeviceOTAController call.
     */
    static boolean otaAvailable = false;

    /**
     * Delegates to TlvParser.decode and adds no checks of its own.
     */
    public static Hashtable<String, String> decodeTlv(String data) { return TlvParser.decode(data); }

    /**
     * Builds one hex string from tag/value pairs. Keys are sorted as strings, so the same table
     * always encodes to the same output. A pair whose tag or value fails HexUtil.isValidHex is dropped
     * without an error. An empty table yields "". Example: {"9F02" -> "000000001000"} has 12 hex
     * digits, so encodeLength gets 6 and the output is "9F02", then that length, then the value.
     */
    public static String encodeTlv(Hashtable<String, String> tlvData) {
        String result = "";
        // Hashtable rejects null keys and values, so tlvData.get never returns null for a key
        // taken from keySet. The sort is a plain String compare done before upper-casing: keys
        // 9f02 and 9F03 sort as 9F03 then 9f02, because uppercase letters come before lowercase.
        Object[] sortedKeys = tlvData.keySet().toArray();
        Arrays.sort(sortedKeys);
        for (Object temp : sortedKeys) {
            String tag = (String) temp;
            if (HexUtil.isValidHex(tag) && HexUtil.isValidHex(tlvData.get(tag))) {
                String value = tlvData.get(tag);
                result += tag + HexUtil.encodeLength(value.length() / 2) + value;
            }
        }
        // Locale.ENGLISH makes the upper-casing independent of the device's default locale.
        result = result.toUpperCase(Locale.ENGLISH);
        return result;
    }

    /**
     * Callbacks reach the app only through the package-private on* methods. Each one is posted on
     * handler, so the callbacks run in post order on the thread whose Looper that handler uses.
     */
    public interface PosListener {
        public void onScanResults(List<BluetoothDevice> devices);
        public void onBluetooth2Connected(BluetoothDevice device);
        public void onBluetooth2Disconnected();
        public void onBluetooth4Connected(BluetoothDevice device);
        public void onBleDisconnected();
        public void onSerialConnected();
        public void onSerialDisconnected();
        public void onUsbConnected();
        public void onUsbDisconnected();
        public void onCheckCardMode(CheckCardMode cardMode);
        public void onWaitingReprintOrPrintNext();
        public void onRequestInsertCard();
        public void onRequestSwipeCard();
        public void onRequestRemoveCard();
        public void onRequestClearDisplay();
        public void onProgress(int percentage);
        public void onReaderState(ReaderState readerState);
        public void onAlert(AlertLevel alert);
        public void onDisplayMessage(DisplayMessage message);
        public void onRequestFinalConfirm();
        public void onRequestOnlineProcess(String tlv);
        public void onRequestPan();
        public void onPinEntryDevice(PinEntryDevice device);
        public void onReturnSetPinPadButtonsResult(boolean isSuccess);
        public void onRequestPrintData(int index, boolean isLast);
        public void onSelectionList(List<String> list, boolean isDisplay);
        public void onRequestSetAmount();
        public void onRequestTerminalTime();
        public void onRequestDataInput(String t);
        public void onSelectionResult(SelectionResult result, int index);
        public void onReturnAmount(Hashtable<String, String> t);
        public void onReturnAmountConfirmResult(boolean result);
        public void onReturnApduResult(boolean isSuccess, Hashtable<String, String> t);
        public void onReturnBatchData(String t);
        public void onReturnCancelCheckCardResult(boolean result);
        public void onReturnCapkEntry(CapkEntry capkEntry);
        public void onReturnCAPKList(List<CapkEntry> t);
        public void onReturnCAPKLocation(String t);
        public void onCardDetected(CardDetectResult result, Hashtable<String, String> params);
        public void onReturnDeviceInfo(Hashtable<String, String> t);
        public void onReturnDisableAccountSelectionResult(boolean result);
        public void onReturnDisableInputAmountResult(boolean result);
        public void onReturnEmvCardBalance(boolean result, String t);
        public void onReturnEmvCardDataResult(boolean result, String t);
        public void onReturnEmvCardNumber(boolean result, String t);
        public void onReturnEmvLoadLog(String[] t);
        public void onReturnEmvReport(String t);
        public void onReturnEmvReportList(Hashtable<String, String> t);
        public void onReturnEmvTransactionLog(String[] t);
        public void onReturnPanConfirmResult(boolean result);
        public void onReturnEnableAccountSelectionResult(boolean result);
        public void onReturnEnableInputAmountResult(boolean result);
        public void onReturnEncryptDataResult(boolean result, Hashtable<String, String> t);
        public void onReturnEncryptPinResult(boolean result, Hashtable<String, String> t);
        public void onReturnInjectMasterKeyResult(boolean result, Hashtable<String, String> t);
        public void onReturnKeyExchangeResult(boolean result, Hashtable<String, String> t);
        public void onReturnDisableInjectMasterKey(boolean result);
        public void onReturnInjectSessionKeyResult(boolean result, Hashtable<String, String> t);
        public void onReturnIntegrityCheckResult(boolean result);
        public void onReturnEmvResult(Hashtable<String, String> result);
        public void onCardDetectedWithNumber(CardDetectResult result, String t);
        public void onReturnNfcDataExchangeResult(boolean result, Hashtable<String, String> t);
        public void onCardStatus(CardStatus cardStatus, Hashtable<String, Object> returnData);
        public void onReturnBypassResult(boolean result);
        public void onPinEntryResult(PinEntryResult result, String t);
        public void onPinEntryError(PinEntryError pinEntryError, Hashtable<String, String> returnData);
        public void onReturnPowerOffIccResult(boolean result);
        public void onReturnSetKeyResult(boolean result, Hashtable<String, String> t);
        public void onPrintResult(PrintResult printResult);
        public void onReturnReadAIDResult(Hashtable<String, Object> result);
        public void onReturnReadGprsSettingsResult(boolean result, Hashtable<String, Object> info);
        public void onTlvResult(TlvError error, String tlv);
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> result);
        public void onReturnReadWiFiSettingsResult(boolean result, Hashtable<String, Object> info);
        public void onReturnReversalData(String t);
        public void onEmvResult(EmvResult result);
        public void onReturnUpdateCAPKResult(boolean result);
        public void onReturnUpdateAIDResult(Hashtable<String, TlvError> result);
        public void onReturnUpdateGprsSettingsResult(boolean result, Hashtable<String, TlvError> info);
        public void onTlvError(TlvError error);
        public void onReturnUpdateWiFiSettingsResult(boolean result, Hashtable<String, TlvError> info);
        public void onReturnTlvData(Hashtable<Integer, String> result);
        public void onDataReceived(String data);
        public void onReturnTerminalStatus(boolean result, String data);
        public void onInterrupted(InterruptReason reason);
        public void onAmountChanged(double amount);
        public void onPrintDataCancelled();
        public void onPrintDataEnd();
        public void onBatteryLevel(BatteryLevel batteryLevel);
        public void onRequestFallback();
        public void onDeviceHere(boolean status);
        public void onAudioPlugged();
        public void onAudioUnplugged();
        public void onError(ErrorCode errorCode, String message);
        public void onSessionInitialized();
        public void onSessionError(SessionError error, String t);
        public void onPowerDown();
        public void onPowerButtonPressed();
        public void onDeviceReset();
        public void onRequestStandby();
        public void onEnterStandbyMode();
        public void onReturnControlLEDResult(boolean result, String data);
        public void onVasResult(VasResult result, Hashtable<String, Object> decodedData);
        public void onRequestStartEmv();
        public void onDeviceDisplayingPrompt();
        public void onRequestKeypadResponse();
        public void onConfirmResult(ConfirmResult result);
        public void onFunctionKey(FunctionKey key);
        public void onRequestTextEntry(String data);
        public void onReturnSettings(Hashtable<String, String> emvTags);
        public void onReturnConfirm(boolean result);
        public void onReturnDeviceTime(String data);
        public void onTestItem(TestItem testItem, String currentTest);
        public void onTestItemResult(TestItem testItem, TestResult testResult, String data);
        public void onTestItemStatus(TestItem testItem, boolean status);
        public void onBatteryPercent(int battery);
        public void onReturnMode(boolean result);
        public void onReturnDataAvailable(String data, boolean isCheckCardCancelable);
    }

    /**
     * Used for the receiver registration, the power-key broadcasts, AudioManager lookups and
     * native helper construction.
     */
    Context context;

    // for handling headset plug status
    private HeadsetPlugReceiver headsetReceiver;
    /**
     * The music-stream volume captured when the receiver is registered. releaseHeadsetReceiver
     * restores it, undoing the changes made by adjustVolume and the receiver.
     */
    private int originalVolume = 0;
    private boolean audioPluggedIn = false; // last audio plug status set by setAudioPlugged

    // for handling Bluetooth connection
    com.bbpos.bbdevice001.Uuids bluetoothHelper;

    // for handling serial connection
    private com.bbpos.bbdevice001.SerialConnection serialHelper;
    /**
     * Static and created lazily by startSerial or loadNativeLibs, so one native wrapper serves
     * every instance.
     */
    static com.bbpos.bbdevice001.PosLibrary posLib;
    static NoopVasListener libCallback;
    /**
     * Created only on WisePOS_SEVEN, by initMcu, and then reused.
     */
    static McuController mcuController;
    /**
     * Created only for WisePOS1, by loadNativeLibs or startSerial. The power methods drive it only
     * on that model.
     */
    static com.bbpos.bbdevice001.SerialPortHelper serialPortHelper;
    static NoopBatteryListener serialCallback;

    // for handling USB connection
    private com.bbpos.bbdevice001.UsbHelper usbHelper;

    private PosListener listener;
    private com.bbpos.bbdevice001.BluetoothDeviceManager commandHandler; // for processing all requests
    /**
     * new Handler() binds to the Looper of the thread that runs the constructor. Every listener
     * callback and the retried volume steps in adjustVolume run on that thread.
     */
    Handler handler = new Handler();

    /**
     * Set by startEmvWithData when it stops a running GlobalSettings session. The next
     * onInterrupted consumes it and restarts audioDevice instead of reporting the interrupt.
     */
    static boolean reprintPending = false;
    /**
     * Set by onAmountChanged while no audioDevice exists, and zeroed by stopEmv.
     */
    static double pendingAmount = 0;
    /**
     * Non-null once initController has created a BBDeviceController, which switches the public
     * commands to the forwarding branch. The Bluetooth disconnect callbacks clear it when its own
     * mode is BLUETOOTH.
     */
    static BBDeviceController activeController;
    /**
     * Created on handler's thread by startEmvWithData and released by stopAudio or
     * onAudioUnplugged. onInterrupted restarts it when reprintPending is set.
     */
    static AudioDevice audioDevice;

    /**
     * Records which kind of settings command was last issued. Each read and update method sets it
     * before handing the command to commandHandler.
     */
    SettingType settingsType = SettingType.GENERAL;
    enum SettingType { GENERAL, GPRS, WIFI, AID}

    /**
     * Empty means no session. resetSessionState empties the session id and key in the constructor
     * and in every connect and disconnect callback.
     */
    private String sessionId = "";
    private String sessionKeyData = "";

    DisplayMode displayMode = DisplayMode.DISPLAY_ONLY;

    /**
     * initHeadsetReceiver has to run before cancelTransaction: cancelTransaction calls
     * ensureNotDeleted, which throws while headsetReceiver is still null.
     */
    public PosController(Context context, PosListener listener) {
        // Only the field holds the application context; the helpers below receive the context
        // argument as it was passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.commandHandler = new com.bbpos.bbdevice001.BluetoothDeviceManager(this);
        this.bluetoothHelper = new com.bbpos.bbdevice001.Uuids(context, this);
        this.serialHelper = new com.bbpos.bbdevice001.SerialConnection(context, this);
        this.usbHelper = new com.bbpos.bbdevice001.UsbHelper(context, this);
        // GlobalSettings.controller is static, so the most recently constructed instance replaces
        // any earlier one there.
        GlobalSettings.controller = this;
        initHeadsetReceiver();

        // Sends a cancel through the new commandHandler. It then clears the session id and key,
        // including the static CommandQueue key fields that another instance may have set.
        cancelTransaction();
        resetSessionState();

        // Checked once per construction. A missing OTA library only turns off the OTA notices in
        // the disconnect, unplug and error callbacks.
        otaAvailable = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
    }

    private void initHeadsetReceiver() {
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The volume is read before any adjustment so that releaseHeadsetReceiver can put it back.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // monitor headset plug state
        IntentFilter intentFilter = new IntentFilter(
                "android.intent.action.HEADSET_PLUG"
        );
        headsetReceiver = new HeadsetPlugReceiver();
        // HEADSET_PLUG is a sticky broadcast, so registering normally delivers the current jack
        // state at once and sets received.
        context.registerReceiver(headsetReceiver, intentFilter);
    }

    private void releaseHeadsetReceiver() {
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. The catch lets the release go on to restore the volume.
            context.unregisterReceiver(headsetReceiver);
        } catch (Exception e) { }

        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        // A null headsetReceiver is the released marker that ensureNotDeleted tests.
        headsetReceiver = null;
    }

    /**
     * The only lifecycle check. It passes until releaseAll has released the receiver that the
     * constructor registered.
     */
    private void ensureNotDeleted() {
        if (headsetReceiver == null) {
            throw new IllegalStateException("BBDeviceController has been deleted already");
        }
    }

    /**
     * The API-level test comes first, so any device below API 21 is WisePOS1 whatever its model;
     * after that the model and then the hardware string are compared case-insensitively. Example:
     * API 28 with hardware mt6735 gives WisePOS2, and an API 28 device that matches nothing gives
     * WisePOS1_1.
     */
    static DeviceModel getDeviceModel(){
        if (Build.VERSION.SDK_INT < 21) {
            return DeviceModel.WisePOS1;
        } else if (Build.MODEL.equalsIgnoreCase("P1000") || Build.MODEL.equalsIgnoreCase("WiseposPlus")) {
            return DeviceModel.WisePOSPlus;
        } else if (Build.HARDWARE.equalsIgnoreCase("mt6735")) {
            return DeviceModel.WisePOS2;
        } else if (Build.HARDWARE.equalsIgnoreCase("MT6771")){
            return DeviceModel.WisePOS_SEVEN;
        } else {
            return DeviceModel.WisePOS1_1;
        }
    }

    /**
     * Powers the reader through posLib. On WisePOS1 it also drives the serial helper's power,
     * transmit, receive and reset lines. When eventCount is 1, which startSerial sets for WisePOS1
     * or a matching posLib version, six reset pulses are sent and finishReset ends the sequence.
     */
    private void powerOnAndResetK21() {
        log("[powerOnAndResetK21]");
        posLib.powerOn();
        // The four models listed are every DeviceModel except WisePOS1, so the else branch runs
        // only on WisePOS1; the other models get no serial line control here.
        if (getDeviceModel() == DeviceModel.WisePOS2 || getDeviceModel() == DeviceModel.WisePOS1_1 || getDeviceModel() == DeviceModel.WisePOSPlus || getDeviceModel() == DeviceModel.WisePOS_SEVEN) {
        } else {
            serialPortHelper.powerOn();
            serialPortHelper.enableTx();
            serialPortHelper.enableRx();
            serialPortHelper.resetLow();
            serialPortHelper.resetHigh();
            try {
                // The one-second wait after the reset low-high sequence blocks the caller's
                // thread.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (com.bbpos.bbdevice001.BluetoothDeviceManager.eventCount == 1) {
            posLib.sendResetPulse();
            posLib.sendResetPulse();
            posLib.sendResetPulse();
            posLib.sendResetPulse();
            posLib.sendResetPulse();
            posLib.sendResetPulse();
        }

        if (com.bbpos.bbdevice001.BluetoothDeviceManager.eventCount == 1) {
            posLib.finishReset();
        }

        log("[powerOnAndResetK21] End");
    }

    /**
     * Mirrors powerOnAndResetK21. posLib powers off, and only WisePOS1 also cuts serial power and
     * disables transmit.
     */
    private void powerOffK21() {
        log("[powerOffK21]");
        posLib.powerOff();
        if (getDeviceModel() == DeviceModel.WisePOS2 || getDeviceModel() == DeviceModel.WisePOS1_1 || getDeviceModel() == DeviceModel.WisePOSPlus || getDeviceModel() == DeviceModel.WisePOS_SEVEN) {
        } else {
            serialPortHelper.powerOff();
            serialPortHelper.disableTx();
        }
    }

    /**
     * Runs only on WisePOS_SEVEN. The MCU controller is made once and switched to UART_FOR_MCU,
     * then the caller waits 500 ms before startSerial continues.
     */
    private void initMcu() {
        if (getDeviceModel() == DeviceModel.WisePOS_SEVEN) {
            if (mcuController == null) {
                mcuController = new McuController(context);
            }
            mcuController.setUartMode(McuController.UartMode.UART_FOR_MCU);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The target volume is the stream maximum minus GlobalSettings.volumeOffset; with a maximum of
     * 15 and an offset of 2, the music stream is set to 13. In delayed mode the set happens 300 ms
     * later on handler. Otherwise it is set at once, and if reading it back shows a different
     * value it is set again on handler.
     */
    private void adjustVolume() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // For the model string matched here, the volume is first forced to zero before the
        // adjustment below.
        if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        if(GlobalSettings.delayedVolumeAdjustment){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - GlobalSettings.volumeOffset, 0);
                }
            }, 300);
        } else {
            // ---- Set the volume of the android.
            if(Build.MODEL.equalsIgnoreCase("vivo S11t")){
                // For this model string, the plugged-in target is zero instead of the computed
                // maximum; HeadsetPlugReceiver sets the maximum for the same model on unplug.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                        }
                    });
                }
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - GlobalSettings.volumeOffset, 0);
                // A read-back that differs from the target triggers one more attempt, posted on
                // handler with FLAG_SHOW_UI. Nothing is checked after that attempt.
                if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - GlobalSettings.volumeOffset){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - GlobalSettings.volumeOffset, AudioManager.FLAG_SHOW_UI);
                        }
                    });
                }
            }
        }

    }


    /**
     * Sends the disable broadcast only in SERIAL mode, and is called before checkCard, startEmv,
     * startNfcDetection and startPinEntry go to commandHandler. The catch also absorbs the
     * IllegalStateException that getConnectionMode throws after releaseAll.
     */
    private void disablePowerKey() {
        try{
            if(getConnectionMode() == ConnectionMode.SERIAL) {
                Intent intent = new Intent("com.bbpos.powerkey.disable");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Counterpart of disablePowerKey and a no-op outside SERIAL mode. It is called from
     * onCardDetected, onReturnCancelCheckCardResult, onCardStatus for ending statuses,
     * onPinEntryError, onEmvResult, onVasResult, onSessionError, onReturnDeviceInfo, onError and
     * onSerialDisconnected.
     */
    private void enablePowerKey() {
        try{
            if(getConnectionMode() == ConnectionMode.SERIAL) {
                Intent intent = new Intent("com.bbpos.powerkey.enable");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns a fixed string and does not query the reader.
     */
    public static String getApiVersion() {
        return "1.0.0-beta99 Build : 1197";
    }

    /**
     * Creates the audio device on handler's thread, then blocks the calling thread until it is
     * ready, plus a further 500 ms. The caller must not be on handler's own thread: the posted
     * runnable could never run while the polling loop holds that thread.
     */
    void startEmvWithData(final byte[] data) {
        final AudioCallback callback = new AudioCallback(this);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A GlobalSettings session that is still running is stopped first, and
                // reprintPending makes the next onInterrupted restart the audio device instead of
                // reporting it.
                if (GlobalSettings.running) {
                    reprintPending = true;
                    GlobalSettings.stop();
                }

                // getInstance receives the fresh AudioCallback, and the polling loop below waits
                // on that callback's ready flag.
                audioDevice = AudioDevice.getInstance(context, callback);
                audioDevice.loadData(data);
                audioDevice.setEnabled(true);
                if (!GlobalSettings.audioConfig.equals("")) {
                    audioDevice.setConfig(GlobalSettings.audioConfig);
                }
            }
        });

        // wait until the audio device has been created and reports ready
        while(true) {
            // audioDevice is static and may still hold an earlier instance, so callback.ready is
            // what actually gates the exit. The loop checks every 10 ms.
            if(audioDevice != null && callback.ready) {
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates activeController on handler's thread from the current Bluetooth link, then polls
     * every 10 ms until it is non-null. Only BLUETOOTH_2, or BLUETOOTH_4 with a non-null stream
     * from bluetoothHelper, sets it; in any other case the loop ends only if activeController was
     * already set. Like startEmvWithData, it must not run on handler's thread.
     */
    void initController() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getConnectionMode() == ConnectionMode.BLUETOOTH_2){
                    // Classic Bluetooth passes the helper's device and socket. The BLE branch
                    // below passes the GATT objects, the piped stream and the Uuids.lock object.
                    activeController = BBDeviceController.getInstance(context, new BBDeviceListenerAdapter(PosController.this));
                    activeController.internalFunction1(bluetoothHelper.bluetoothDevice, bluetoothHelper.bluetoothSocket);

                } else if(getConnectionMode() == ConnectionMode.BLUETOOTH_4){
                    activeController = BBDeviceController.getInstance(context, new BBDeviceListenerAdapter(PosController.this));
                    PipedInputStream dataStream = bluetoothHelper.getInputStream();
                    // A null stream returns from the runnable and leaves activeController unset.
                    if(dataStream == null) {
                        return;
                    }
                    activeController.internalFunction2(bluetoothHelper.gatt, bluetoothHelper.characteristic, dataStream,
                            Uuids.lock);
                }
            }
        });

        // Once this loop exits, the public commands take the forwarding branch until a disconnect
        // callback clears activeController.
        while(true) {
            if(activeController != null) {
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    Context getContext() {
        return context;
    }

    /**
     * startWorker takes one argument slot per transport. Each start*Channel fills only its own slots
     * and passes null or false for the rest.
     */
    void startUsbChannel(PipedInputStream dataIn, PipedOutputStream dataOut) {
        commandHandler.startWorker(ConnectionMode.USB, null, null, null, null, false, null, null, null, null, dataIn, dataOut);
    }

    void startSerialChannel(InputStream dataIn, OutputStream dataOut) {
        commandHandler.startWorker(ConnectionMode.SERIAL, null, null, null, null, false, null, null, dataIn, dataOut, null, null);
    }

    void startBluetooth2Channel(BluetoothSocket socket, boolean isDevice) {
        // The boolean slot carries isDevice here and isTerminal in startBluetooth4Channel; the
        // other start*Channel methods pass false.
        commandHandler.startWorker(ConnectionMode.BLUETOOTH_2, socket, null, null, null, isDevice, null, null, null, null, null, null);
    }

    void startBluetooth4Channel(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, PipedInputStream dataStream, boolean isTerminal, Object waitObj) {
        commandHandler.startWorker(ConnectionMode.BLUETOOTH_4, null, gatt, gattCharacteristic, dataStream, isTerminal, waitObj, null, null, null, null, null);
    }

    /**
     * Like every on* forwarder below, it captures its arguments as finals and posts the listener
     * call on handler. The app therefore sees events in post order on handler's thread, not on the
     * thread that reported them.
     */
    void onScanResults(final List<BluetoothDevice> devices) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onScanResults(devices);
            }
        });
    }

    /**
     * connecting is cleared and the session reset before the post, so by the time the listener
     * runs, isSessionInitialized already returns false.
     */
    void onBluetooth2Connected(final BluetoothDevice device) {
        com.bbpos.bbdevice001.BluetoothDeviceManager.connecting = false;
        resetSessionState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBluetooth2Connected(device);
            }
        });
    }

    void onBluetooth2Disconnected() {
        if(otaAvailable){
            try {
                // OTA is told only when its library was found. Catching Throwable also absorbs
                // linkage errors from the optional class.
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth 2.0 Disconnected");
            } catch (Throwable e) { }
        }

        // Only a controller in BLUETOOTH mode is torn down. Clearing activeController sends later
        // public commands back to commandHandler.
        if(activeController != null && activeController.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH) {
            activeController.disconnectBT();
            activeController = null;
        }

        resetSessionState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBluetooth2Disconnected();
            }
        });
    }

    void onBluetooth4Connected(final BluetoothDevice device) {
        com.bbpos.bbdevice001.BluetoothDeviceManager.connecting = false;
        resetSessionState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBluetooth4Connected(device);
            }
        });
    }

    /**
     * Same steps as onBluetooth2Disconnected, with the BLE message for OTA.
     */
    void onBleDisconnected() {
        if(otaAvailable){
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth Low Energy disconnected");
            } catch (Throwable e) { }
        }

        if(activeController != null && activeController.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH) {
            activeController.disconnectBT();
            activeController = null;
        }

        resetSessionState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBleDisconnected();
            }
        });
    }

    /**
     * serialBusy is cleared along with the session before the listener is told.
     */
    void onSerialConnected() {
        resetSessionState();
        com.bbpos.bbdevice001.BluetoothDeviceManager.serialBusy = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSerialConnected();
            }
        });
    }

    void onSerialDisconnected() {
        // The power key is re-enabled only if getConnectionMode still reports SERIAL at this
        // point. The session and serialBusy are cleared after it.
        enablePowerKey();
        resetSessionState();
        com.bbpos.bbdevice001.BluetoothDeviceManager.serialBusy = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSerialDisconnected();
            }
        });
    }

    void onUsbConnected() {
        resetSessionState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUsbConnected();
            }
        });
    }

    void onUsbDisconnected() {
        resetSessionState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUsbDisconnected();
            }
        });
    }

    void onCheckCardMode(final CheckCardMode cardMode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCheckCardMode(cardMode);
            }
        });
    }

    void onWaitingReprintOrPrintNext() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingReprintOrPrintNext();
            }
        });
    }

    void onRequestInsertCard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestInsertCard();
            }
        });
    }

    void onRequestSwipeCard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSwipeCard();
            }
        });
    }

    void onRequestRemoveCard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestRemoveCard();
            }
        });
    }

    void onRequestClearDisplay() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }

    void onDisplayMessage(final DisplayMessage message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisplayMessage(message);
            }
        });
    }

    void onProgress(final int percentage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percentage);
            }
        });
    }

    void onReaderState(final ReaderState readerState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReaderState(readerState);
            }
        });
    }

    void onAlert(final AlertLevel alert) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAlert(alert);
            }
        });
    }

    void onRequestFinalConfirm() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    void onRequestOnlineProcess(final String tlv) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    void onRequestPan() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPan();
            }
        });
    }

    void onPinEntryDevice(final PinEntryDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPinEntryDevice(device);
            }
        });
    }

    void onReturnSetPinPadButtonsResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnSetPinPadButtonsResult(result);
            }
        });
    }

    /**
     * The boolean arrives as result and is passed on as the listener's isLast argument.
     */
    void onRequestPrintData(final int index, final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(index, result);
            }
        });
    }

    /**
     * The second argument is named timeout here and reaches the listener as isDisplay.
     */
    void onSelectionList(final List<String> list, final boolean timeout) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSelectionList(list, timeout);
            }
        });
    }

    void onRequestSetAmount() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSetAmount();
            }
        });
    }

    void onRequestTerminalTime() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    void onRequestDataInput(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDataInput(data);
            }
        });
    }

    /**
     * uid is delivered to the listener as the selection index.
     */
    void onSelectionResult(final SelectionResult result, final int uid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSelectionResult(result, uid);
            }
        });
    }

    void onReturnAmount(final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAmount(t);
            }
        });
    }

    void onReturnAmountConfirmResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAmountConfirmResult(result);
            }
        });
    }

    void onReturnApduResult(final boolean t, final Hashtable<String, String> t1) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnApduResult(t, t1);
            }
        });
    }

    void onReturnBatchData(final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBatchData(t);
            }
        });
    }

    /**
     * A cancelled check-card ends the flow that checkCard began with disablePowerKey, so the key
     * is re-enabled.
     */
    void onReturnCancelCheckCardResult(final boolean result) {
        enablePowerKey();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCancelCheckCardResult(result);
            }
        });
    }

    void onReturnCapkEntry(final CapkEntry capkEntry) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCapkEntry(capkEntry);
            }
        });
    }

    void onReturnCAPKList(final List<CapkEntry> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKList(t);
            }
        });
    }

    void onReturnCAPKLocation(final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKLocation(t);
            }
        });
    }

    /**
     * A detected card ends the check-card flow, so the power key is re-enabled before the listener
     * is told.
     */
    void onCardDetected(final CardDetectResult result, final Hashtable<String, String> params) {
        enablePowerKey();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCardDetected(result, params);
            }
        });
    }

    /**
     * Device-info replies also re-enable the power key.
     */
    void onReturnDeviceInfo(final Hashtable<String, String> t) {
        enablePowerKey();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDeviceInfo(t);
            }
        });
    }

    void onReturnDisableAccountSelectionResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableAccountSelectionResult(result);
            }
        });
    }

    void onReturnDisableInputAmountResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableInputAmountResult(result);
            }
        });
    }

    void onReturnEmvCardBalance(final boolean result, final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvCardBalance(result, t);
            }
        });
    }

    void onReturnEmvCardDataResult(final boolean result, final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvCardDataResult(result, t);
            }
        });
    }

    void onReturnEmvCardNumber(final boolean result, final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvCardNumber(result, t);
            }
        });
    }

    void onReturnEmvLoadLog(final String[] t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvLoadLog(t);
            }
        });
    }

    void onReturnEmvReport(final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvReport(t);
            }
        });
    }

    void onReturnEmvReportList(final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvReportList(t);
            }
        });
    }

    void onReturnEmvTransactionLog(final String[] t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvTransactionLog(t);
            }
        });
    }

    void onReturnPanConfirmResult(final boolean isConfirmed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPanConfirmResult(isConfirmed);
            }
        });
    }

    void onDeviceDisplayingPrompt() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceDisplayingPrompt();
            }
        });
    }

    void onRequestKeypadResponse() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestKeypadResponse();
            }
        });
    }

    void onConfirmResult(final ConfirmResult o) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConfirmResult(o);
            }
        });
    }

    void onFunctionKey(final FunctionKey o) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFunctionKey(o);
            }
        });
    }

    void onReturnEnableAccountSelectionResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableAccountSelectionResult(result);
            }
        });
    }

    void onReturnEnableInputAmountResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableInputAmountResult(result);
            }
        });
    }

    void onReturnEncryptDataResult(final boolean result, final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEncryptDataResult(result, t);
            }
        });
    }

    void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEncryptPinResult(isSuccess, t);
            }
        });
    }

    void onReturnInjectMasterKeyResult(final boolean result, final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnInjectMasterKeyResult(result, t);
            }
        });
    }

    void onReturnKeyExchangeResult(final boolean result, final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnKeyExchangeResult(result, t);
            }
        });
    }

    void onReturnDisableInjectMasterKey(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableInjectMasterKey(result);
            }
        });
    }

    void onReturnInjectSessionKeyResult(final boolean result, final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnInjectSessionKeyResult(result, t);
            }
        });
    }

    void onReturnIntegrityCheckResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnIntegrityCheckResult(result);
            }
        });
    }

    void onReturnEmvResult(final Hashtable<String, String> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvResult(result);
            }
        });
    }

    void onCardDetectedWithNumber(final CardDetectResult result, final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCardDetectedWithNumber(result, t);
            }
        });
    }

    void onReturnNfcDataExchangeResult(final boolean result, final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(result, t);
            }
        });
    }

    void onCardStatus(final CardStatus cardStatus, final Hashtable<String, Object> returnData) {
        // Only CARD_REMOVED, TIMEOUT and CARD_NOT_SUPPORTED end the flow. The waiting, detected
        // and multiple-card statuses leave the power key disabled.
        if(cardStatus == CardStatus.CARD_REMOVED || cardStatus == CardStatus.TIMEOUT || cardStatus == CardStatus.CARD_NOT_SUPPORTED) {
            enablePowerKey();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCardStatus(cardStatus, returnData);
            }
        });
    }

    void onReturnBypassResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBypassResult(result);
            }
        });
    }

    void onPinEntryResult(final PinEntryResult result, final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPinEntryResult(result, t);
            }
        });
    }

    /**
     * A PIN entry error ends the flow that startPinEntry began, so the key is re-enabled.
     */
    void onPinEntryError(final PinEntryError pinEntryError, final Hashtable<String, String> returnData) {
        enablePowerKey();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPinEntryError(pinEntryError, returnData);
            }
        });
    }

    void onReturnPowerOffIccResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPowerOffIccResult(result);
            }
        });
    }

    void onReturnSetKeyResult(final boolean result, final Hashtable<String, String> t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnSetKeyResult(result, t);
            }
        });
    }

    void onPrintResult(final PrintResult printResult) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintResult(printResult);
            }
        });
    }

    void onReturnReadAIDResult(final Hashtable<String, Object> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadAIDResult(result);
            }
        });
    }

    void onReturnReadGprsSettingsResult(final boolean result, final Hashtable<String, Object> info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadGprsSettingsResult(result, info);
            }
        });
    }

    void onTlvResult(final TlvError error, final String tlv) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTlvResult(error, tlv);
            }
        });
    }

    void onReturnReadTerminalSettingResult(final Hashtable<String, Object> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadTerminalSettingResult(result);
            }
        });
    }

    void onReturnReadWiFiSettingsResult(final boolean result, final Hashtable<String, Object> info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadWiFiSettingsResult(result, info);
            }
        });
    }

    void onReturnReversalData(final String t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReversalData(t);
            }
        });
    }

    /**
     * An EMV result ends the flow that startEmv began, so the key is re-enabled.
     */
    void onEmvResult(final EmvResult emvResult) {
        enablePowerKey();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEmvResult(emvResult);
            }
        });
    }

    void onReturnUpdateCAPKResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateCAPKResult(result);
            }
        });
    }

    void onReturnUpdateAIDResult(final Hashtable<String, TlvError> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateAIDResult(result);
            }
        });
    }

    void onReturnUpdateGprsSettingsResult(final boolean result, final Hashtable<String, TlvError> info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateGprsSettingsResult(result, info);
            }
        });
    }

    void onTlvError(final TlvError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTlvError(error);
            }
        });
    }

    /**
     * A general terminal-setting update: the listener hears the first tag that failed, or
     * SUCCESS.
     */
    void onReturnUpdateSettings(boolean result, Hashtable<String, TlvError> info) {
        TlvError error = TlvError.SUCCESS;
        // Hashtable iteration order is not insertion order, so when several tags fail, which one
        // is reported can vary. Example: tag A SUCCESS and tag B INVALID_LENGTH reports
        // INVALID_LENGTH, and an empty table reports SUCCESS. The result flag is not consulted.
        for (TlvError e : info.values()) {
            if (e != TlvError.SUCCESS) {
                error = e;
                break;
            }
        }
        onTlvError(error);
    }

    void onReturnUpdateWiFiSettingsResult(final boolean result, final Hashtable<String, TlvError> info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateWiFiSettingsResult(result, info);
            }
        });
    }

    void onReturnTlvData(final Hashtable<Integer, String> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnTlvData(result);
            }
        });
    }

    void onDataReceived(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataReceived(data);
            }
        });
    }

    void onReturnTerminalStatus(final boolean result, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnTerminalStatus(result, data);
            }
        });
    }

    void onInterrupted(final InterruptReason reason) {
        // Consumes the flag set by startEmvWithData: the audio device is restarted and the
        // listener hears nothing of this one interrupt. audioDevice must be non-null when the flag
        // is set.
        if(reprintPending) {
            reprintPending = false;
            audioDevice.restart();
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterrupted(reason);
            }
        });
    }

    void onAmountChanged(final double amount) {
        // The amount is remembered only while no audio device exists; the listener is told either
        // way.
        if(audioDevice == null) {
            pendingAmount = amount;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAmountChanged(amount);
            }
        });
    }

    void onPrintDataCancelled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataCancelled();
            }
        });
    }

    void onPrintDataEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataEnd();
            }
        });
    }

    void onBatteryLevel(final BatteryLevel batteryLevel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLevel(batteryLevel);
            }
        });
    }

    void onRequestFallback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFallback();
            }
        });
    }

    void onDeviceHere(final boolean device) {
        // Clears the static connected flag before reporting presence.
        com.bbpos.bbdevice001.BluetoothDeviceManager.connected = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(device);
            }
        });
    }

    void onAudioPlugged() {
        // Clears both connected and connecting, so a fresh plug starts from a not-connected state.
        com.bbpos.bbdevice001.BluetoothDeviceManager.connected = false;
        com.bbpos.bbdevice001.BluetoothDeviceManager.connecting = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioPlugged();
            }
        });
    }

    void onAudioUnplugged() {
        if(otaAvailable){
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Audio device unplugged");
            } catch (Throwable e) { }
        }

        com.bbpos.bbdevice001.BluetoothDeviceManager.connected = false;
        // Tears down the audio device and, if the link is still in AUDIO mode, restarts it.
        // Nothing is restarted when no device existed.
        if(audioDevice != null) {
            audioDevice.stopAudio();
            audioDevice.release();
            audioDevice = null;

            if(getConnectionMode() == ConnectionMode.AUDIO) {
                // stopMode has to come first: startAudio starts only from NONE and would return
                // without doing anything while still in AUDIO mode.
                commandHandler.stopMode(ConnectionMode.AUDIO);
                startAudio();
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioUnplugged();
            }
        });
    }

    void onSessionInitialized() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });
    }

    /**
     * Session errors also re-enable the power key.
     */
    void onSessionError(final SessionError error, final String t) {
        enablePowerKey();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(error, t);
            }
        });
    }

    /**
     * A command found the audio link without a headset and microphone. Reported as
     * WAITING_FOR_DEVICE: the listener waits for the reader to be plugged in.
     */
    void onDeviceNotReady() {
        onError(ErrorCode.WAITING_FOR_DEVICE, "Audio device not ready");
    }

    /**
     * Also receives local refusals such as CMD_NOT_SUPPORT and INPUT_INVALID from the public
     * commands. Those refusals therefore re-enable the power key, clear connected and serialBusy,
     * and reach the listener asynchronously.
     */
    void onError(final ErrorCode errorCode, final String message) {
        enablePowerKey();

        if(otaAvailable){
            // OTA gets one of three messages by error class: the six link or input codes map to a
            // device error, the three command or firmware codes to no OTA support, and TIMEOUT to
            // a timeout. So a local CMD_NOT_SUPPORT refusal also tells OTA the device cannot
            // support it.
            if (errorCode == ErrorCode.COMM_ERROR || errorCode == ErrorCode.CRC_ERROR || errorCode == ErrorCode.DEVICE_BUSY || errorCode == ErrorCode.INPUT_INVALID || errorCode == ErrorCode.WAITING_FOR_DEVICE || errorCode == ErrorCode.UNKNOWN) {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device error");
                } catch (Throwable e) { }
            }

            if (errorCode == ErrorCode.CMD_NOT_AVAILABLE || errorCode == ErrorCode.CMD_NOT_SUPPORT || errorCode == ErrorCode.FIRMWARE_NOT_SUPPORTED) {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                } catch (Throwable e) { }
            }

            if (errorCode == ErrorCode.TIMEOUT) {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                } catch (Throwable e) { }
            }
        }
        com.bbpos.bbdevice001.BluetoothDeviceManager.connected = false;
        com.bbpos.bbdevice001.BluetoothDeviceManager.serialBusy = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorCode, message);
            }
        });
    }

    void onPowerDown() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    void onPowerButtonPressed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    void onDeviceReset() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    void onRequestStandby() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStandby();
            }
        });
    }

    void onEnterStandbyMode() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    void onReturnControlLEDResult(final boolean success, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(success, data);
            }
        });
    }

    void onVasResult(final VasResult result, final Hashtable<String, Object> decodedData) {
        // A VAS result ends the card flow, so the key is re-enabled.
        enablePowerKey();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVasResult(result, decodedData);
            }
        });
    }

    void onRequestStartEmv() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }
        });
    }

    void onRequestTextEntry(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTextEntry(data);
            }
        });
    }

    void onReturnSettings(final Hashtable<String, String> emvTags) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnSettings(emvTags);
            }
        });
    }

    /**
     * isCancelled is passed unchanged as the listener's result argument.
     */
    void onReturnConfirm(final boolean isCancelled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnConfirm(isCancelled);
            }
        });
    }

    void onReturnDeviceTime(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDeviceTime(data);
            }
        });
    }

    void onTestItem(final TestItem testItem, final String currentTest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTestItem(testItem, currentTest);
            }
        });
    }

    void onTestItemResult(final TestItem testItem, final TestResult testResult, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTestItemResult(testItem, testResult, data);
            }
        });
    }

    void onTestItemStatus(final TestItem testItem, final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTestItemStatus(testItem, result);
            }
        });
    }

    void onBatteryPercent(final int percentage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryPercent(percentage);
            }
        });
    }

    void onReturnMode(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnMode(result);
            }
        });
    }

    void onReturnDataAvailable(final String data, final boolean isCheckCardCancelable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDataAvailable(data, isCheckCardCancelable);
            }
        });
    }

    /******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     *********************************************************************** BBDeviceController apis below **************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************/

    public void bypassPinEntry() {
        // Rule for the commands below: with activeController set, an unsupported command is
        // answered with CMD_NOT_SUPPORT through onError and returns normally, without calling
        // ensureNotDeleted. Otherwise ensureNotDeleted throws after releaseAll, and the call is
        // handed to commandHandler. A refusal arrives later on handler's thread, not as an
        // exception.
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.bypassPinEntry();
    }

    public void suspendCommands() {
        // The USB check calls getConnectionMode, which itself throws after releaseAll, before
        // activeController is looked at.
        if(getConnectionMode() == ConnectionMode.USB) { // not allowed in USB mode
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }

        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.stopSession();
    }

    public void cancelCheckCard() {
        if(activeController != null) {
            activeController.cancelCheckCard();
            return;
        }

        ensureNotDeleted();
        commandHandler.cancelCheckCard();
    }

    public void cancelGetPhoneNumber() {
        if(activeController != null) {
            activeController.cancelGetPhoneNumber();
            return;
        }

        ensureNotDeleted();
        commandHandler.cancelGetPhoneNumber();
    }

    public void cancelPinEntry() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.cancelPinEntry();
    }

    public void cancelSelectApplication() {
        if(activeController != null) {
            activeController.cancelSelectApplication();
            return;
        }

        ensureNotDeleted();
        commandHandler.cancelSelectApplication();
    }

    public void cancelSetAmount() {
        if(activeController != null) {
            activeController.cancelSetAmount();
            return;
        }

        ensureNotDeleted();
        commandHandler.cancelSetAmount();
    }

    public void checkCard(Hashtable<String, Object> params) {

        if(activeController != null) {
            Object obj;
            // The caller's table is changed in place: checkCardMode is replaced by the
            // BBDeviceController value from EnumConverter. A missing key or a value of another
            // type gives INPUT_INVALID, and nothing is sent.
            if((obj=params.get("checkCardMode")) != null && (obj instanceof CheckCardMode)){
                params.put("checkCardMode", EnumConverter.toCheckCardMode((CheckCardMode) obj));
                activeController.checkCard(params);
            } else {
                onError(ErrorCode.INPUT_INVALID, "");
            }
            return;
        }

        ensureNotDeleted();
        // The power key stays disabled until onCardDetected, onReturnCancelCheckCardResult,
        // onError or another ending callback re-enables it.
        disablePowerKey();
        commandHandler.checkCard(params);
    }

    public void disableAccountSelection() {

        if(activeController != null) {
            activeController.disableAccountSelection();
            return;
        }

        ensureNotDeleted();
        commandHandler.disableAccountSelection();
    }

    public void disableInputAmount() {

        if(activeController != null) {
            activeController.disableInputAmount();
            return;
        }

        ensureNotDeleted();
        commandHandler.disableInputAmount();
    }

    public void displayPrompt(Hashtable<String, Object> params) {

        if(activeController != null) {
            activeController.displayPrompt(params);
            return;
        }

        ensureNotDeleted();
        commandHandler.displayPrompt(params);
    }

    public void cancelDisplayPrompt() {

        if(activeController != null) {
            activeController.cancelDisplayPrompt();
            return;
        }

        ensureNotDeleted();
        commandHandler.cancelDisplayPrompt();
    }

    public void enableAccountSelection(Hashtable<String, Object> params) {

        if(activeController != null) {
            activeController.enableAccountSelection(params);
            return;
        }

        ensureNotDeleted();
        commandHandler.enableAccountSelection(params);
    }

    public void enableInputAmount(Hashtable<String, Object> params) {

        if(activeController != null) {
            Object obj;
            // Only the forwarding branch requires currencyCharacters as a CurrencyCharacter array
            // and converts it in place; the commandHandler branch takes the table unchanged.
            if((obj=params.get("currencyCharacters")) != null && (obj instanceof CurrencyCharacter[])){
                params.put("currencyCharacters", EnumConverter.toCurrencyCharacters((CurrencyCharacter[]) obj));
                activeController.enableInputAmount(params);
            } else {
                onError(ErrorCode.INPUT_INVALID, "");
            }
            return;
        }

        ensureNotDeleted();
        commandHandler.enableInputAmount(params);
    }

    public void encryptDataWithSettings(Hashtable<String, Object> params) {
        if(activeController != null) {
            // The forwarding branch requires a data key. Any exception from the forwarded call is
            // reported as INPUT_INVALID instead of propagating.
            if(params.containsKey("data")){
                try{
                    activeController.encryptDataWithSettings(params);
                } catch (Exception e){
                    onError(ErrorCode.INPUT_INVALID, "");
                }
            } else {
                onError(ErrorCode.INPUT_INVALID, "");
            }
            return;
        }

        ensureNotDeleted();
        commandHandler.encryptDataWithSettings(params);
    }

    public void encryptPin(Hashtable<String, Object> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.encryptPin(params);
    }

    public void findCAPKLocation(Hashtable<String, String> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.findCAPKLocation(params);
    }

    public void getCAPKDetail(String capkId) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.getCAPKDetail(capkId);
    }

    public void getCAPKList() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.getCAPKList();
    }

    public void getDeviceInfo() {
        if(activeController != null) {
            activeController.getDeviceInfo();
            return;
        }

        ensureNotDeleted();
        commandHandler.getDeviceInfo();
    }

    public void getEmvCardData() {
        if(activeController != null) {
            activeController.getEmvCardData();
            return;
        }

        ensureNotDeleted();
        commandHandler.getEmvCardData();
    }

    public void getEmvCardNumber() {
        if(activeController != null) {
            activeController.getEmvCardNumber();
            return;
        }

        ensureNotDeleted();
        commandHandler.getEmvCardNumber();
    }

    public void getEmvReport(String passcode) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.getEmvReport(passcode);

    }

    public void getEmvReportList() {

        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.getEmvReportList();
    }

    public void startUsb() {
        // Unlike startUsbPort, there is no platform or mode check here; outside forwarding mode
        // the request goes straight to commandHandler.startUsb.
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.startUsb();
    }

    public void injectSessionKey(Hashtable<String, String> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.injectSessionKey(params);
    }

    public void initSession(String terminalTime) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.initSession(terminalTime);
    }

    public boolean isSessionInitialized() {
        // True exactly when setSessionKeyData has stored a non-empty string since the last reset.
        // equalsIgnoreCase against the empty string is only an emptiness test.
        return !(sessionKeyData == null || sessionKeyData.equalsIgnoreCase(""));
    }

    public void resetSession() {
        // Unlike most public calls, it skips ensureNotDeleted and still works after releaseAll.
        resetSessionState();
    }

    void resetSessionState() {
        // Runs in the constructor, in resetSession and in each connect and disconnect callback.
        sessionId = "";
        clearSessionKey();
    }

    String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    void clearSessionKey() {
        sessionKeyData = "";
        // The CommandQueue fields are static, so clearing the key here affects every instance.
        CommandQueue.sessionKeyEnabled = false;
        CommandQueue.sessionKey = null;
    }

    String getSessionKeyData() {
        return sessionKeyData;
    }

    void setSessionKeyData(String sessionKeyData) {
        // Turns on the static CommandQueue session key and stores the key as the bytes returned by
        // HexUtil.hexToBytes.
        this.sessionKeyData = sessionKeyData;
        CommandQueue.sessionKeyEnabled = true;
        CommandQueue.sessionKey = HexUtil.hexToBytes(this.sessionKeyData);
    }

    public void isDeviceHere() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.isDeviceHere();
    }

    public void nfcDataExchange(Hashtable<String, Object> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.nfcDataExchange(params);
    }

    public void powerOffIcc() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.powerOffIcc();
    }

    public void powerOnIccNoSlot() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.powerOnIccNoSlot();
    }

    public void powerOnIcc(Hashtable<String, Object> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.powerOnIcc(params);
    }

    public void cancelTransaction() {
        // There is no activeController check, so the cancel always goes to commandHandler, even
        // while commands are being forwarded.
        ensureNotDeleted();
        commandHandler.cancelTransaction();
    }

    public void readAID(String tlv) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        // settingsType is set before the command is handed over; each read and update method does
        // the same for its own kind.
        this.settingsType = SettingType.AID;
        commandHandler.readAID(tlv);
    }

    public void readGprsSettings() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        this.settingsType = SettingType.GPRS;
        commandHandler.readGprsSettings();
    }

    public void readTerminalSetting(String tlv) {
        if(activeController != null) {
            activeController.readTerminalSetting(tlv);
            return;
        }

        ensureNotDeleted();
        this.settingsType = SettingType.GENERAL;
        commandHandler.readTerminalSetting(tlv);
    }

    void readTerminalTags(String tlv) {
        // Package-private twin of readTerminalSetting. It forwards the same way, but its
        // commandHandler branch calls readTerminalSettings instead of readTerminalSetting.
        if(activeController != null) {
            activeController.readTerminalSetting(tlv);
            return;
        }

        ensureNotDeleted();
        this.settingsType = SettingType.GENERAL;
        commandHandler.readTerminalSettings(tlv);
    }

    public void readWiFiSettings() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        this.settingsType = SettingType.WIFI;
        commandHandler.readWiFiSettings();
    }

    public void selectApplication(int index) {
        if(activeController != null) {
            activeController.selectApplication(index);
            return;
        }

        ensureNotDeleted();
        commandHandler.selectApplication(index);
    }

    public void sendApdu(Hashtable<String, Object> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.sendApdu(params);
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        if(activeController != null) {
            activeController.sendFinalConfirmResult(isConfirmed);
            return;
        }

        ensureNotDeleted();
        commandHandler.sendFinalConfirmResult(isConfirmed);
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String pin) {
        // This overload has no forwarding path; only the one-argument form is passed to
        // activeController.
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.sendFinalConfirmResult(isConfirmed, pin);
    }

    public void sendOnlineProcessResult(String tlv) {
        if(activeController != null) {
            activeController.sendOnlineProcessResult(tlv);
            return;
        }

        ensureNotDeleted();
        commandHandler.sendOnlineProcessResult(tlv);
    }

    public void sendPinEntryResult(String pin) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.sendPinEntryResult(pin);
    }

    public void setPinPadButtons(Hashtable<String, Rect> buttons) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.setPinPadButtons(buttons);
    }

    public void sendPrintData(byte[] data) {
        if(activeController != null) {
            activeController.sendPrintData(data);
            return;
        }

        ensureNotDeleted();
        commandHandler.sendPrintData(data);
    }

    public void sendTerminalTime(String dateTime) {
        if(activeController != null) {
            activeController.sendTerminalTime(dateTime);
            return;
        }

        ensureNotDeleted();
        commandHandler.sendTerminalTime(dateTime);
    }

    public boolean setAmount(Hashtable<String, Object> params) {
        // Returns the forwarded or commandHandler result. On bad input for forwarding, it reports
        // INPUT_INVALID and returns false.
        if(activeController != null) {
            String amount;
            String cashbackAmount;
            String currencyCode;
            BBDeviceController.TransactionType transType;
            BBDeviceController.CurrencyCharacter[] currencyCharacter;

            try {
                // Concatenation turns any value into text: an Integer 1000 gives 1000, and a
                // missing key gives the text null, which is passed on as is. A wrong type for
                // currencyCode, transactionType or currencyCharacters throws ClassCastException
                // and lands in the catch.
                amount = "" + params.get("amount");
                cashbackAmount = "" + params.get("cashbackAmount");
                currencyCode  = (String) params.get("currencyCode");
                transType = EnumConverter.toTransactionType((TransactionType) params.get("transactionType"));
                currencyCharacter = EnumConverter.toCurrencyCharacters((CurrencyCharacter[]) params.get("currencyCharacters"));
            } catch (Exception e){
                onError(ErrorCode.INPUT_INVALID, "");
                return false;
            }
            return activeController.setAmount(amount, cashbackAmount, currencyCode, transType, currencyCharacter);
        }

        ensureNotDeleted();
        return commandHandler.setAmount(params);
    }

    public void sendCardResponse(String tlv) {
        // There is no activeController check; the tlv goes to commandHandler.sendPinKey even while
        // commands are forwarded.
        ensureNotDeleted();
        commandHandler.sendPinKey(tlv);
    }

    public void stopEmv() {
        // USB is refused first, then forwarding mode. Otherwise pendingAmount is zeroed before the
        // stop is sent.
        if(getConnectionMode() == ConnectionMode.USB) { // not allowed in USB mode
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }

        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        pendingAmount = 0;
        commandHandler.stopEmv();
    }

    public void startEmv(Hashtable<String, Object> params) {

        if(activeController != null) {
            Object obj;
            // emvOption is converted in place, as checkCardMode is in checkCard; a missing value
            // or a value of another type gives INPUT_INVALID.
            if((obj=params.get("emvOption")) != null && (obj instanceof EmvOption)){
                params.put("emvOption", EnumConverter.toEmvOption((EmvOption) obj));
                activeController.startEmv(params);
            } else {
                onError(ErrorCode.INPUT_INVALID, "");
            }
            return;
        }

        ensureNotDeleted();
        // Like checkCard, the local branch disables the power key first; onEmvResult or onError
        // turns it back on.
        disablePowerKey();
        commandHandler.startEmv(params);
    }

    public void startGetPhoneNumber() {
        if(activeController != null) {
            activeController.startGetPhoneNumber();
            return;
        }

        ensureNotDeleted();
        commandHandler.startGetPhoneNumber();
    }

    public void startNfcDetection(Hashtable<String, Object> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        disablePowerKey();
        commandHandler.startNfcDetection(params);
    }

    public void startPinEntry(Hashtable<String, Object> params) {

        if(activeController != null) {
            activeController.startPinEntry(params);
            return;
        }

        ensureNotDeleted();
        // onPinEntryError and onError are among the callbacks that turn the key back on.
        disablePowerKey();
        commandHandler.startPinEntry(params);
    }

    public void startReprint(Hashtable<String, Object> params) {
        if(activeController != null) {
            int numOfReceipt;
            int reprintTimeout;
            try{
                // A missing value casts to null, and unboxing null throws NullPointerException.
                // The catch turns that, like a ClassCastException, into INPUT_INVALID.
                numOfReceipt = (Integer) params.get("numOfReceipt");
                reprintTimeout = (Integer) params.get("reprintTimeout");
            } catch (Exception e){
                onError(ErrorCode.INPUT_INVALID, "");
                return;
            }
            activeController.startPrint(numOfReceipt, reprintTimeout);
            return;
        }

        ensureNotDeleted();
        // The local branch passes the whole table to reprintReceipt without the Integer checks
        // made for forwarding.
        commandHandler.reprintReceipt(params);
    }

    public void stopNfcDetection(Hashtable<String, Object> params) {

        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.stopNfcDetection(params);
    }

    public void powerDown() {

        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.powerDown();
    }

    public void enterStandbyMode() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.enterStandbyMode();
    }

    public void stopPinEntry() {

        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.sendDirectCommand();
    }

    public void loadCapk(com.bbpos.bbdevice001.CapkEntry entry) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.updateCapk(entry);
    }

    public void updateAID(Hashtable<String, String> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        this.settingsType = SettingType.AID;
        commandHandler.updateAID(params);
    }

    public void updateGprsSettings(Hashtable<String, String> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        this.settingsType = SettingType.GPRS;
        commandHandler.updateGprsSettings(params);
    }

    public void updateTerminalSetting(String tlv) {
        if(activeController != null) {
            activeController.updateTerminalSetting(tlv);
            return;
        }

        ensureNotDeleted();
        this.settingsType = SettingType.GENERAL;
        commandHandler.updateTerminalSetting(tlv);
    }

    public void controlLED(Hashtable<String, Object> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.controlLED(params);
    }

    public void updateWiFiSettings(Hashtable<String, String> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        this.settingsType = SettingType.WIFI;
        commandHandler.updateWiFiSettings(params);
    }

    public void loadCommandTable(Hashtable<Integer, String[]> params) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.loadCommandTable(params);
    }

    public void sendRawCommandData(String data) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.sendRawCommandData(data);
    }

    public void getPinPadButtons() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.getSecondaryDeviceInfo();
    }

    public void getUsbStatus() {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        commandHandler.getDeviceInfoFull();
    }

    public int getSessionFlags() {
        // bit 0: busy flag, higher bits: retry count
        return (BluetoothDeviceManager.commandQueue.isBusy() ? 1 : 0) | BluetoothDeviceManager.commandQueue.getRetryCount() << 1;
    }

    public void requestStatus() {
        // Goes to commandHandler even when activeController is set.
        ensureNotDeleted();
        commandHandler.requestStatus();
    }

    public void sendRawCommand(String data) {
        if(activeController != null) {
            onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureNotDeleted();
        boolean hasDisablePowerKeyTag = false;

        // Inspects the hex command before sending it. If it parses into an ApduCommand with result
        // code 0 and its DF2F tag holds the value compared below, getDeviceInfoWithData is called
        // with a fixed argument instead and the raw data is not sent. Any exception along the way
        // is swallowed, and the data is then sent unchanged.
        try{
            ApduCommand apduCommand = new ApduCommand(HexUtil.hexToBytes(data));
            if(apduCommand.getResultCode() == 0) {
                if(TlvParser.findTag(TlvParser.parse(apduCommand.getPayload()), "DF2F").value.equalsIgnoreCase("8ED6")){
                    hasDisablePowerKeyTag = true;
                }
            }
        } catch (Exception e){

        }

        if(hasDisablePowerKeyTag) {
            commandHandler.getDeviceInfoWithData("AB");
        } else {
            commandHandler.sendRawCommand(data);
        }
    }

    /******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     *********************************************************************** Connection apis below **************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************/

    public void startAudio() {
        ensureNotDeleted();

        // Starts only from NONE. Already in AUDIO it does nothing; any other mode gets
        // INVALID_FUNCTION_IN_CURRENT_MODE. An exception from startWorker becomes
        // FAIL_TO_START_AUDIO.
        if(commandHandler.getMode() == ConnectionMode.NONE) {
            try {
                commandHandler.startWorker(ConnectionMode.AUDIO, null, null, null, null, false, null, null, null, null, null, null);

                // The volume is adjusted right after starting only if isAudioReady, which in AUDIO
                // mode means the receiver has seen a headset with a microphone.
                if(isAudioReady()) {
                    adjustVolume();
                }
            } catch (Exception e) {
                onError(ErrorCode.FAIL_TO_START_AUDIO, "");
            }
        } else if(commandHandler.getMode() != ConnectionMode.AUDIO){
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public void startAudioWithParams(Hashtable<String, String> params) {
        ensureNotDeleted();

        // Same mode rules as startAudio, with params placed in the worker's parameter slot and no
        // volume adjustment.
        if(commandHandler.getMode() == ConnectionMode.NONE) {
            try {
                commandHandler.startWorker(ConnectionMode.AUDIO, null, null, null, null, false, null, params, null, null, null, null);
            } catch (Exception e) {
                onError(ErrorCode.FAIL_TO_START_AUDIO, "");
            }
        } else if(commandHandler.getMode() != ConnectionMode.AUDIO){
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public void stopAudio() {
        ensureNotDeleted();

        // In AUDIO mode the device is released before stopMode, and any GlobalSettings session is
        // stopped. NONE reports INVALID_FUNCTION_IN_CURRENT_MODE. Any other mode, such as SERIAL,
        // returns silently.
        if(commandHandler.getMode() == ConnectionMode.AUDIO){
            if(audioDevice != null) {
                audioDevice.stopAudio();
                audioDevice.release();
                audioDevice = null;
            }

            commandHandler.stopMode(ConnectionMode.AUDIO);

            if(GlobalSettings.running) {
                GlobalSettings.stop();
            }
        } else if(commandHandler.getMode() == ConnectionMode.NONE){
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public void connectBluetooth2Socket(android.bluetooth.BluetoothDevice device, android.bluetooth.BluetoothSocket socket) {
        ensureNotDeleted();
        // Works only from NONE; the device and socket are handed to bluetoothHelper as given.
        if(commandHandler.getMode() == ConnectionMode.NONE) {
            bluetoothHelper.connect(device, socket);
        } else {
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public void stopBluetooth2() {
        ensureNotDeleted();
        // There is no mode check: the helper disconnects and BLUETOOTH_2 is stopped whatever the
        // current mode is.
        bluetoothHelper.disconnect();
        commandHandler.stopMode(ConnectionMode.BLUETOOTH_2);
    }

    public void connectBluetooth4Device(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, PipedInputStream inputStream, Object obj) {
        ensureNotDeleted();

        // Works only from NONE; the GATT objects, stream and lock object go to connectBle as
        // given.
        if(commandHandler.getMode() == ConnectionMode.NONE) {
            bluetoothHelper.connectBle(gatt, gattCharacteristic, inputStream, obj);
        } else {
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public void stopBluetooth4() {
        ensureNotDeleted();
        // Like stopBluetooth2, there is no mode check before the BLE helper disconnects and
        // BLUETOOTH_4 is stopped.
        bluetoothHelper.disconnectBle();
        commandHandler.stopMode(ConnectionMode.BLUETOOTH_4);
    }

    public void startSerial() {
        ensureNotDeleted();

        // loadNativeLibs runs before the mode check. A call later refused for its mode has still
        // loaded the libraries and, on WisePOS1, run both init calls.
        if(loadNativeLibs() != NativeLibStatus.OK) {
            onError(ErrorCode.FAIL_TO_START_SERIAL, "");
            return;
        }

        if(commandHandler.getMode() == ConnectionMode.NONE) {
            try {
                // posLib may already exist from loadNativeLibs or from an earlier instance; it is
                // created at most once.
                if(posLib == null) {
                    libCallback = new NoopVasListener();
                    posLib = new PosLibrary(libCallback);
                }

                // WisePOS2, WisePOS1_1 and WisePOSPlus need no extra setup, WisePOS_SEVEN switches
                // its MCU UART, and WisePOS1 needs SerialPortHelper.
                if(getDeviceModel() == DeviceModel.WisePOS2 || getDeviceModel() == DeviceModel.WisePOS1_1 || getDeviceModel() == DeviceModel.WisePOSPlus) {

                } else if (getDeviceModel() == DeviceModel.WisePOS_SEVEN) {
                    initMcu();
                } else {
                    if(serialPortHelper == null) {
                        serialCallback = new NoopBatteryListener();
                        serialPortHelper = new SerialPortHelper(context, serialCallback);
                    }
                }

                // eventCount 1 turns on the reset pulses in powerOnAndResetK21 and, together with
                // errorCount 1, skips powerOffK21 in stopSerial. It is set for WisePOS1 or when
                // posLib.version matches the literal case-insensitively; otherwise it keeps its
                // earlier static value.
                if(getDeviceModel() == DeviceModel.WisePOS1) {
                    com.bbpos.bbdevice001.BluetoothDeviceManager.eventCount = 1;
                } else if(posLib.version.equalsIgnoreCase("v1.1")) {
                    com.bbpos.bbdevice001.BluetoothDeviceManager.eventCount = 1;
                }

                // The port must open first. powerOnAndResetK21 then powers and resets the reader,
                // and that finishes before serialHelper.connect starts the link.
                if(serialHelper.open()) {
                    powerOnAndResetK21();

                    serialHelper.connect();
                } else {
                    onError(ErrorCode.FAIL_TO_START_SERIAL, "Open serial port failed");
                }
            } catch (Exception e) {
                onError(ErrorCode.FAIL_TO_START_SERIAL, "");
            }
        } else {
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public void stopSerial() {
        ensureNotDeleted();

        // Without the native libraries the helper is neither stopped nor powered off, but
        // stopMode(SERIAL) still runs.
        if(loadNativeLibs() == NativeLibStatus.OK) {
            serialHelper.stop();

            // Power is left on only when errorCount and eventCount are both 1.
            if(com.bbpos.bbdevice001.BluetoothDeviceManager.errorCount == 1 && com.bbpos.bbdevice001.BluetoothDeviceManager.eventCount == 1) {
            } else {
                powerOffK21();
            }
        }

        commandHandler.stopMode(ConnectionMode.SERIAL);
    }

    public NativeLibStatus loadNativeLibs() {
        // Tries each native library under one name, then a second, and returns the NOT_FOUND value
        // for whichever pair fails, checking serial first. It then makes sure posLib exists, and
        // on WisePOS1 serialPortHelper too. Only WisePOS1 runs the two init calls; the other
        // models return OK once the libraries load.
        try {
            // System.loadLibrary does nothing for a library this class loader has already loaded,
            // so the repeated calls from startSerial and stopSerial do not reload it.
            System.loadLibrary("SmartPOS_SerialPort");
        } catch (UnsatisfiedLinkError faultToStartSerialError) {
            try {
                System.loadLibrary("serial_port");
            } catch (UnsatisfiedLinkError e) {
                return NativeLibStatus.SERIAL_PORT_LIB_NOT_FOUND;
            }
        }

        try {
            System.loadLibrary("SmartPOS");
        } catch (UnsatisfiedLinkError faultToStartSerialError) {
            try {
                System.loadLibrary("pos");
            } catch (UnsatisfiedLinkError e) {
                return NativeLibStatus.POS_LIB_NOT_FOUND;
            }
        }

        if(posLib == null) {
            libCallback = new NoopVasListener();
            posLib = new PosLibrary(libCallback);
        }

        if (getDeviceModel() == DeviceModel.WisePOS2 || getDeviceModel() == DeviceModel.WisePOS1_1 || getDeviceModel() == DeviceModel.WisePOSPlus || getDeviceModel() == DeviceModel.WisePOS_SEVEN) {

        } else {
            if(serialPortHelper == null) {
                serialCallback = new NoopBatteryListener();
                serialPortHelper = new SerialPortHelper(context, serialCallback);
            }
        }

        try {
            if(getDeviceModel() == DeviceModel.WisePOS2) {
                return NativeLibStatus.OK;
            } else if (getDeviceModel() == DeviceModel.WisePOS1_1) {
                return NativeLibStatus.OK;
            } else if (getDeviceModel() == DeviceModel.WisePOSPlus) {
                return NativeLibStatus.OK;
            }
            else if (getDeviceModel() == DeviceModel.WisePOS_SEVEN) {
                return NativeLibStatus.OK;
            } else {
                // Both init results must be 1. A value other than 1 from posLib.init returns
                // SERIAL_PORT_LIB_ERROR whatever serialPortHelper returned, while posLib at 1 with
                // serialPortHelper not at 1 returns POS_LIB_ERROR. Example: 1 and 0 give
                // POS_LIB_ERROR.
                int init1Status = posLib.init();
                int init2Status = serialPortHelper.init();
                if(init1Status == 1 && init2Status == 1) {
                    return NativeLibStatus.OK;
                } else if(init1Status != 1) {
                    return NativeLibStatus.SERIAL_PORT_LIB_ERROR;
                } else {
                    return NativeLibStatus.POS_LIB_ERROR;
                }
            }
        } catch (java.lang.UnsatisfiedLinkError e) {
            // A native method that is missing at init time is also reported as POS_LIB_NOT_FOUND.
            return NativeLibStatus.POS_LIB_NOT_FOUND;
        }
    }

    public void startUsbPort(String passcode) {
        // The platform check comes before ensureNotDeleted: an API level below 15 or no USB host
        // feature gives USB_NOT_SUPPORTED, even after releaseAll.
        if (Build.VERSION.SDK_INT < 15 || context.getPackageManager().hasSystemFeature("android.hardware.usb.host") == false) {
            onError(ErrorCode.USB_NOT_SUPPORTED, "");
            return;
        }

        ensureNotDeleted();

        if(commandHandler.getMode() == ConnectionMode.NONE) {
            // Works only from NONE. A false from usbHelper.open, given the passcode, is reported
            // as USB_DEVICE_NOT_FOUND.
            if(!usbHelper.open(passcode)) {
                onError(ErrorCode.USB_DEVICE_NOT_FOUND, "");
            }
        } else {
            onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }

    }

    public void stopUsb() {
        if (Build.VERSION.SDK_INT < 15 || context.getPackageManager().hasSystemFeature("android.hardware.usb.host") == false) {
            onError(ErrorCode.USB_NOT_SUPPORTED, "");
            return;
        }

        ensureNotDeleted();
        // Stops the USB helper and then the USB mode, with no mode check, the same way
        // stopBluetooth2 does.
        usbHelper.stop();
        commandHandler.stopMode(ConnectionMode.USB);
    }

    /******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ****************************************************************** UTIL APIs for PosController **************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************
     ******************************************************************************************************************************************************************************/

    public ConnectionMode getConnectionMode() {
        // Throws IllegalStateException after releaseAll. The receiver and the power-key helpers
        // catch it; most public commands let it propagate.
        ensureNotDeleted();
        return commandHandler.getMode();
    }

    public void setAudioPlugged(boolean isPlugged) {
        ensureNotDeleted();

        // The volume is adjusted only on a change to plugged, after at least one broadcast, with a
        // headset and microphone in, and with the link in AUDIO mode. Example: two calls with true
        // adjust at most once, and a call with false only stores the flag.
        if((audioPluggedIn != isPlugged) && isPlugged && headsetReceiver.received) {
            if((headsetReceiver.headsetConnected) && (getConnectionMode() != null) && (getConnectionMode() == ConnectionMode.AUDIO)) {
                adjustVolume();
            }
        }

        // The flag is stored on every call, so the receiver's forwarding of plug and unplug events
        // follows the latest value.
        audioPluggedIn = isPlugged;
    }

    public void releaseAll() {
        // A SERIAL link is left as it is, since only stopSerial closes it. Because
        // getConnectionMode calls ensureNotDeleted, a second releaseAll throws before stopping
        // anything.
        if(getConnectionMode() == ConnectionMode.AUDIO ||
                getConnectionMode() == ConnectionMode.BLUETOOTH_2 ||
                getConnectionMode() == ConnectionMode.BLUETOOTH_4 ||
                getConnectionMode() == ConnectionMode.USB) {
            commandHandler.stopMode(getConnectionMode());
        }

        // After this the volume is back to its captured value and headsetReceiver is null, so
        // every later call through ensureNotDeleted throws.
        releaseHeadsetReceiver();

        if(GlobalSettings.running) {
            GlobalSettings.stop();
        }
    }

    public boolean isAudioReady() {
        ensureNotDeleted();

        // AUDIO defers to the receiver's headset-and-microphone state. Every other connected mode
        // reports true without checking the link, and NONE reports false.
        if (getConnectionMode() == ConnectionMode.AUDIO) {
            return headsetReceiver.isAudioReady();
        } else if (getConnectionMode() == ConnectionMode.BLUETOOTH_2) {
            return true;
        } else if (getConnectionMode() == ConnectionMode.BLUETOOTH_4) {
            return true;
        } else if (getConnectionMode() == ConnectionMode.SERIAL) {
            return true;
        } else if (getConnectionMode() == ConnectionMode.USB) {
            return true;
        }
        return false;
    }

}
