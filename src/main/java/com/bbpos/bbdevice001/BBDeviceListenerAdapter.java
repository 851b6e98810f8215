/*
 * Adapts BBDeviceController's listener interface onto PosController. Each overridden method either
 * forwards its arguments, converts them first, or ignores the event. Enum arguments go through
 * byName, which returns a per-event fallback for null or unmatched names. toTlvErrors turns
 * terminal-setting status tables into TlvError tables, and toEntry copies CAPK records into
 * CapkEntry. APDU and ICC power-on results are reshaped into string tables. The adapter keeps no
 * state besides its PosController.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The BBDeviceController listener that initController hands over: each event goes on to the
 * PosController callback of the same meaning, enum values matched by name. Events that
 * PosController has no callback for end here.
 */
final class BBDeviceListenerAdapter implements BBDeviceController.BBDeviceControllerListener {

    /**
     * Receiver of every forwarded event, fixed when the adapter is built.
     */
    private final PosController controller;

    BBDeviceListenerAdapter(PosController controller) {
        this.controller = controller;
    }

    /**
     * Returns the constant of type whose name() equals value.name(), scanning in declaration
     * order; null or a name with no match returns fallback. For example, onWaitingForCard(null)
     * reports SWIPE_OR_INSERT. Unlike AudioCallback's copy, this one accepts null.
     */
    private static <E extends Enum<E>> E byName(Class<E> type, Enum<?> value, E fallback) {
        if (value != null) {
            for (E e : type.getEnumConstants()) {
                if (e.name().equals(value.name())) {
                    return e;
                }
            }
        }
        return fallback;
    }

    /**
     * Keeps every key of status and maps its value to the same-named TlvError, using INVALID_VALUE
     * for names that have none. A Hashtable holds no null values, so every entry of the result is
     * set. An empty input gives an empty table, and a null input throws NullPointerException at
     * keySet().
     */
    private static Hashtable<String, PosController.TlvError> toTlvErrors(Hashtable<String, BBDeviceController.TerminalSettingStatus> status) {
        Hashtable<String, PosController.TlvError> errors = new Hashtable<String, PosController.TlvError>();
        for (String key : status.keySet()) {
            errors.put(key, byName(PosController.TlvError.class, status.get(key), PosController.TlvError.INVALID_VALUE));
        }
        return errors;
    }

    /**
     * Copies the seven CAPK fields unchanged, and capk must not be null. A field added to CAPK and
     * CapkEntry must be added here as well.
     */
    private static CapkEntry toEntry(CAPK capk) {
        CapkEntry entry = new CapkEntry();
        entry.location = capk.location;
        entry.rid = capk.rid;
        entry.index = capk.index;
        entry.exponent = capk.exponent;
        entry.size = capk.size;
        entry.modulus = capk.modulus;
        entry.checksum = capk.checksum;
        return entry;
    }

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> bluetoothDevices) {
        // The device list is handed on as the same reference it arrived as.
        controller.onScanResults(bluetoothDevices);
    }

    /**
     * Scan end and scan timeout are not forwarded, so PosController hears nothing from this
     * adapter when a scan ends without results.
     */
    @Override
    public void onBTScanStopped() {
    }

    @Override
    public void onBTScanTimeout() {
    }

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        // Bluetooth connect and disconnect are reported through PosController's Bluetooth2
        // callbacks.
        controller.onBluetooth2Connected(bluetoothDevice);
    }

    @Override
    public void onBTDisconnected() {
        controller.onBluetooth2Disconnected();
    }

    /**
     * A pairing request is swallowed, and no PosController method hears of it.
     */
    @Override
    public void onBTRequestPairing() {
    }

    @Override
    public void onUsbConnected() {
        controller.onUsbConnected();
    }

    @Override
    public void onUsbDisconnected() {
        controller.onUsbDisconnected();
    }

    @Override
    public void onSerialConnected() {
        controller.onSerialConnected();
    }

    @Override
    public void onSerialDisconnected() {
        controller.onSerialDisconnected();
    }

    /**
     * Barcode reader connection events and scanned barcodes stop here.
     */
    @Override
    public void onBarcodeReaderConnected() {
    }

    @Override
    public void onBarcodeReaderDisconnected() {
    }

    @Override
    public void onReturnBarcode(String barcode) {
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        // A null or unmatched mode becomes SWIPE_OR_INSERT.
        controller.onCheckCardMode(byName(PosController.CheckCardMode.class, checkCardMode, PosController.CheckCardMode.SWIPE_OR_INSERT));
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        // A null or unmatched result becomes NO_CARD. On the audio path an unmatched status
        // becomes MCR instead.
        controller.onCardDetected(byName(PosController.CardDetectResult.class, checkCardResult, PosController.CardDetectResult.NO_CARD), decodeData);
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        controller.onReturnCancelCheckCardResult(isSuccess);
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> initResultData) {
        controller.onReturnDeviceInfo(initResultData);
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        // Every transaction result goes to onEmvResult, and one with no same-named EmvResult is
        // DEVICE_ERROR.
        controller.onEmvResult(byName(PosController.EmvResult.class, transactionResult, PosController.EmvResult.DEVICE_ERROR));
    }

    @Override
    public void onReturnBatchData(String tlvString) {
        controller.onReturnBatchData(tlvString);
    }

    @Override
    public void onReturnReversalData(String tlvData) {
        controller.onReturnReversalData(tlvData);
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isAmountConfirmed) {
        controller.onReturnAmountConfirmResult(isAmountConfirmed);
    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
        // Every PIN entry result, whatever its value, goes to onPinEntryError along with the data.
        // A result with no same-named PinEntryError is KEY_ERROR.
        controller.onPinEntryError(byName(PosController.PinEntryError.class, pinEntryResult, PosController.PinEntryError.KEY_ERROR), decodeData);
    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        // Unmatched print results become PRINTER_ERROR.
        controller.onPrintResult(byName(PosController.PrintResult.class, printResult, PosController.PrintResult.PRINTER_ERROR));
    }

    /**
     * The account selection outcome and the chosen account type are both dropped.
     */
    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int selectedAccountType) {
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> data) {
        controller.onReturnAmount(data);
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> returnAIDResult) {
        // The AID result table is converted key by key through toTlvErrors.
        controller.onReturnUpdateAIDResult(toTlvErrors(returnAIDResult));
    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> returnGprsResult) {
        // The success flag passes unchanged; only the per-tag status table is converted.
        controller.onReturnUpdateGprsSettingsResult(isSuccess, toTlvErrors(returnGprsResult));
    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> returnWifiResult) {
        controller.onReturnUpdateWiFiSettingsResult(isSuccess, toTlvErrors(returnWifiResult));
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus returnTerminalSettingResult) {
        // A single terminal-setting status goes to onTlvError, and null or unmatched values become
        // INVALID_VALUE.
        controller.onTlvError(byName(PosController.TlvError.class, returnTerminalSettingResult, PosController.TlvError.INVALID_VALUE));
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> aidTLVData) {
        // Read results keep their Object-valued tables as they are; only update results are
        // converted.
        controller.onReturnReadAIDResult(aidTLVData);
    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> tlvData) {
        controller.onReturnReadGprsSettingsResult(isSuccess, tlvData);
    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> tlvData) {
        controller.onReturnReadWiFiSettingsResult(isSuccess, tlvData);
    }

    @Override
    public void onReturnReadTerminalSettingResult(Hashtable<String, Object> tlvData) {
        controller.onReturnReadTerminalSettingResult(tlvData);
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
        controller.onReturnEnableInputAmountResult(isSuccess);
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
        controller.onReturnEnableAccountSelectionResult(isSuccess);
    }

    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {
        List<CapkEntry> entries = new ArrayList<CapkEntry>();
        for (CAPK capk : capkList) {
            entries.add(toEntry(capk));
        }
        // The list keeps capkList's order. capkList and each of its entries must be non-null,
        // because the loop and toEntry dereference them.
        controller.onReturnCAPKList(entries);
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
        // A single CAPK's detail arrives at PosController as one CapkEntry.
        controller.onReturnCapkEntry(toEntry(capk));
    }

    @Override
    public void onReturnCAPKLocation(String capkLocation) {
        controller.onReturnCAPKLocation(capkLocation);
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        controller.onReturnUpdateCAPKResult(isSuccess);
    }

    /**
     * The result of removing a CAPK is not passed on.
     */
    @Override
    public void onReturnRemoveCAPKResult(boolean isSuccess) {
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> reportList) {
        controller.onReturnEmvReportList(reportList);
    }

    @Override
    public void onReturnEmvReport(String emvReport) {
        controller.onReturnEmvReport(emvReport);
    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
        controller.onReturnDisableAccountSelectionResult(isSuccess);
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
        controller.onReturnDisableInputAmountResult(isSuccess);
    }

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
        // Only the phone number passes on, with the flag fixed at false; the entry result is
        // dropped.
        controller.onReturnDataAvailable(phoneNumber, false);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String tlvData) {
        controller.onReturnEmvCardDataResult(isSuccess, tlvData);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        controller.onReturnEmvCardNumber(isSuccess, cardNumber);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> encryptedPin) {
        controller.onReturnEncryptPinResult(isSuccess, encryptedPin);
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
        controller.onReturnEncryptDataResult(isSuccess, encryptedData);
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> returnValues) {
        controller.onReturnInjectSessionKeyResult(isSuccess, returnValues);
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String apduProtocol, int maxPduSize) {
        // A power-on result is reported as an APDU result that carries only the ATR, under the key
        // atr; apduProtocol and maxPduSize are dropped. A null ATR becomes an empty string,
        // because Hashtable rejects null values.
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("atr", atr == null ? "" : atr);
        controller.onReturnApduResult(isSuccess, data);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        controller.onReturnPowerOffIccResult(isSuccess);
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> returnApduResults) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        // Each value is turned into text with String.valueOf; for example, an Integer 3 becomes
        // "3". Hashtable values are never null, so the text "null" cannot appear. A null table
        // throws at keySet().
        for (String key : returnApduResults.keySet()) {
            data.put(key, String.valueOf(returnApduResults.get(key)));
        }
        controller.onReturnApduResult(isSuccess, data);
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> applications) {
        // The application list goes on in the order given, with the flag set to true, as on the
        // audio path.
        controller.onSelectionList(applications, true);
    }

    @Override
    public void onRequestSetAmount() {
        controller.onRequestSetAmount();
    }

    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        // A null or unmatched source is reported as KEYPAD.
        controller.onPinEntryDevice(byName(PosController.PinEntryDevice.class, pinEntrySource, PosController.PinEntryDevice.KEYPAD));
    }

    @Override
    public void onReturnSetPinPadButtonsResult(boolean isSuccess) {
        controller.onReturnSetPinPadButtonsResult(isSuccess);
    }

    @Override
    public void onRequestOnlineProcess(String tlvData) {
        controller.onRequestOnlineProcess(tlvData);
    }

    @Override
    public void onRequestTerminalTime() {
        controller.onRequestTerminalTime();
    }

    /**
     * Display text, asterisk count, LED indicator and tone requests end here; none of them reaches
     * PosController.
     */
    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
    }

    @Override
    public void onRequestDisplayAsterisk(int asterisksNumber) {
    }

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
    }

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone toneStatus) {
    }

    @Override
    public void onRequestClearDisplay() {
        controller.onRequestClearDisplay();
    }

    @Override
    public void onRequestFinalConfirm() {
        controller.onRequestFinalConfirm();
    }

    @Override
    public void onRequestPrintData(int printDataIndex, boolean isLastIndex) {
        // The print data index and last-index flag pass unchanged.
        controller.onRequestPrintData(printDataIndex, isLastIndex);
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        controller.onWaitingReprintOrPrintNext();
    }

    @Override
    public void onPrintDataCancelled() {
        controller.onPrintDataCancelled();
    }

    @Override
    public void onPrintDataEnd() {
        controller.onPrintDataEnd();
    }

    @Override
    public void onAudioDevicePlugged() {
        controller.onAudioPlugged();
    }

    @Override
    public void onAudioDeviceUnplugged() {
        controller.onAudioUnplugged();
    }

    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        // Each battery status goes to onBatteryLevel, and one without a same-named BatteryLevel is
        // LOW.
        controller.onBatteryLevel(byName(PosController.BatteryLevel.class, batteryStatus, PosController.BatteryLevel.LOW));
    }

    @Override
    public void onError(BBDeviceController.Error errorState, String message) {
        // Errors with no same-named ErrorCode become UNKNOWN; the message passes unchanged.
        controller.onError(byName(PosController.ErrorCode.class, errorState, PosController.ErrorCode.UNKNOWN), message);
    }

    @Override
    public void onSessionInitialized() {
        controller.onSessionInitialized();
    }

    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String message) {
        // Unmatched session errors become SessionError_InvalidSession, and the message goes on as
        // is.
        controller.onSessionError(byName(PosController.SessionError.class, sessionError, PosController.SessionError.SessionError_InvalidSession), message);
    }

    /**
     * Auto-configuration progress and completion are dropped; only errors are forwarded, as
     * interruptions.
     */
    @Override
    public void onAudioAutoConfigProgressUpdate(double progress) {
    }

    @Override
    public void onAudioAutoConfigCompleted(boolean isSuccess, String configuration) {
    }

    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioConfigError) {
        // Uses the same mapping as AudioCallback.onAutoConfigError, where unmatched names become
        // INTERRUPTED.
        controller.onInterrupted(byName(PosController.InterruptReason.class, audioConfigError, PosController.InterruptReason.INTERRUPTED));
    }

    @Override
    public void onNoAudioDeviceDetected() {
        // No audio device detected is reported as the device not being ready, the same target
        // AudioCallback uses.
        controller.onDeviceNotReady();
    }

    @Override
    public void onDeviceHere(boolean isSuccess) {
        controller.onDeviceHere(isSuccess);
    }

    @Override
    public void onPowerDown() {
        controller.onPowerDown();
    }

    @Override
    public void onPowerButtonPressed() {
        controller.onPowerButtonPressed();
    }

    @Override
    public void onDeviceReset() {
        controller.onDeviceReset();
    }

    @Override
    public void onEnterStandbyMode() {
        controller.onEnterStandbyMode();
    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> tlvData) {
        // The exchange's success flag and TLV table go on unchanged.
        controller.onReturnNfcDataExchangeResult(isSuccess, tlvData);
    }

    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> returnValues) {
        // The NFC detect result becomes a CardStatus, with CARD_DETECTED for null or unmatched
        // names; returnValues passes unchanged.
        controller.onCardStatus(byName(PosController.CardStatus.class, nfcDetectCardResult, PosController.CardStatus.CARD_DETECTED), returnValues);
    }

    @Override
    public void onReturnControlLEDResult(boolean isSuccess, String ledID) {
        controller.onReturnControlLEDResult(isSuccess, ledID);
    }

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> decodeData) {
        // Unmatched VAS results become VAS_DATA_NOT_FOUND, and the decoded data is passed on as it
        // came.
        controller.onVasResult(byName(PosController.VasResult.class, vasResult, PosController.VasResult.VAS_DATA_NOT_FOUND), decodeData);
    }

    @Override
    public void onRequestStartEmv() {
        controller.onRequestStartEmv();
    }

    @Override
    public void onDeviceDisplayingPrompt() {
        controller.onDeviceDisplayingPrompt();
    }

    @Override
    public void onRequestKeypadResponse() {
        controller.onRequestKeypadResponse();
    }

    @Override
    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {
        // Display prompt results reach onConfirmResult, and null or unmatched ones become
        // DISPLAY_END.
        controller.onConfirmResult(byName(PosController.ConfirmResult.class, displayPromptResult, PosController.ConfirmResult.DISPLAY_END));
    }

    @Override
    public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {
        // A null or unmatched function key is reported as F1.
        controller.onFunctionKey(byName(PosController.FunctionKey.class, functionKey, PosController.FunctionKey.F1));
    }
}
