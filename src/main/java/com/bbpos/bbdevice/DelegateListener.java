/*
 * Turns each delegate callback into exactly one call: one controller method, or one log line when
 * there is nothing to pass on. The only state is the controller reference fixed at construction.
 * Translation happens in small static helpers: map for constants that share a name, status and
 * error for codes whose names differ, cardResult, capk and statuses. Null handling differs between
 * them: status and capk return null for null, error returns UNKNOWN, and statuses returns an empty
 * table.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import com.bbpos.bbdevice001.CapkEntry;
import com.bbpos.bbdevice001.PosController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the controller's PosController delegate reports, handed on to the controller's own on*
 * methods, which reset the command tracker and post to the app's listener. The delegate's enums
 * are turned into the controller's by constant name where the two share names; the cases where
 * they don't are mapped below. Events the controller has no counterpart for are logged.
 */
class DelegateListener implements PosController.PosListener {
	/**
	 * Every event goes to this controller; it is set once in the constructor and never replaced.
	 */
	private final BBDeviceController controller;

	DelegateListener(BBDeviceController controller) {
		this.controller = controller;
	}

	/**
	 * Matches by constant name through ByteUtils.byName. Callers such as error and
	 * onDisplayMessage treat a null result as a name the target enum lacks.
	 */
	private static <E extends Enum<E>> E map(Enum<?> value, Class<E> type) {
		return ByteUtils.byName(value, type);
	}

	/**
	 * Builds a new table with the same keys, converting each TlvError through status(). A null
	 * table yields an empty table, so the controller always receives a table and never null.
	 */
	private static Hashtable<String, BBDeviceController.TerminalSettingStatus> statuses(Hashtable<String, PosController.TlvError> table) {
		Hashtable<String, BBDeviceController.TerminalSettingStatus> out = new Hashtable<>();
		if (table != null) {
			for (Map.Entry<String, PosController.TlvError> e : table.entrySet()) {
				out.put(e.getKey(), status(e.getValue()));
			}
		}
		return out;
	}

	/**
	 * Three codes are mapped by hand because their names differ between the enums; for example,
	 * INVALID_LENGTH becomes LENGTH_INCORRECT. Every other code goes through map by name. A null
	 * error stays null, so onTlvResult and onTlvError can pass "no status" on unchanged.
	 */
	static BBDeviceController.TerminalSettingStatus status(PosController.TlvError error) {
		if (error == null) {
			return null;
		}
		switch (error) {
		case INVALID_LENGTH:
			return BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
		case INVALID_TLV_FORMAT:
			return BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
		case BOOTLOADER_NOT_SUPPORTED:
			return BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
		default:
			return map(error, BBDeviceController.TerminalSettingStatus.class);
		}
	}

	/**
	 * Unlike status, this never returns null: a null code, or a name with no counterpart, becomes
	 * UNKNOWN, so onError always receives a code. Both Bluetooth start failures (v2 and v4)
	 * collapse into the single FAIL_TO_START_BT.
	 */
	static BBDeviceController.Error error(PosController.ErrorCode code) {
		if (code == null) {
			return BBDeviceController.Error.UNKNOWN;
		}
		switch (code) {
		case FAIL_TO_START_BTV2:
		case FAIL_TO_START_BTV4:
			return BBDeviceController.Error.FAIL_TO_START_BT;
		case INVALID_FUNCTION_IN_CURRENT_MODE:
			return BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
		case CMD_NOT_SUPPORT:
			return BBDeviceController.Error.CMD_NOT_AVAILABLE;
		default:
			BBDeviceController.Error e = map(code, BBDeviceController.Error.class);
			return e == null ? BBDeviceController.Error.UNKNOWN : e;
		}
	}

	/**
	 * Only MCR is renamed, to MSR; every other detect result is matched by name.
	 */
	private static BBDeviceController.CheckCardResult cardResult(PosController.CardDetectResult result) {
		if (result == PosController.CardDetectResult.MCR) {
			return BBDeviceController.CheckCardResult.MSR;
		}
		return map(result, BBDeviceController.CheckCardResult.class);
	}

	/**
	 * Copies the seven key fields one by one into the controller's CAPK type. A null entry gives
	 * null, so a converted list can hold null elements wherever the delegate's list did.
	 */
	private static CAPK capk(CapkEntry entry) {
		if (entry == null) {
			return null;
		}
		CAPK capk = new CAPK();
		capk.location = entry.location;
		capk.rid = entry.rid;
		capk.index = entry.index;
		capk.exponent = entry.exponent;
		capk.size = entry.size;
		capk.modulus = entry.modulus;
		capk.checksum = entry.checksum;
		return capk;
	}

	// links

	public void onScanResults(List<BluetoothDevice> devices) {
		controller.notifyBluetooth2ScanResults(devices);
	}

	public void onBluetooth2Connected(BluetoothDevice device) {
		// A classic Bluetooth connection goes to connectBluetooth2Device with the device itself,
		// not to an on* event method.
		controller.connectBluetooth2Device(device);
	}

	public void onBluetooth2Disconnected() {
		controller.onBluetooth2Disconnected();
	}

	public void onBluetooth4Connected(BluetoothDevice device) {
		// The low energy counterpart of the line above: the device is handed to
		// connectBluetooth4Device.
		controller.connectBluetooth4Device(device);
	}

	/**
	 * The delegate calls the low energy link BLE, while the controller calls it Bluetooth 4.
	 */
	public void onBleDisconnected() {
		controller.onBluetooth4Disconnected();
	}

	public void onSerialConnected() {
		controller.onSerialConnected();
	}

	public void onSerialDisconnected() {
		controller.onSerialDisconnected();
	}

	public void onUsbConnected() {
		controller.onUsbConnected();
	}

	public void onUsbDisconnected() {
		controller.onUsbDisconnected();
	}

	// card and transaction

	public void onCheckCardMode(PosController.CheckCardMode cardMode) {
		controller.onWaitingForCard(map(cardMode, BBDeviceController.CheckCardMode.class));
	}

	public void onCardDetected(PosController.CardDetectResult result, Hashtable<String, String> params) {
		// KEY_ERROR has no check-card result. It is reported as an UNKNOWN error with fixed text,
		// and no check-card result is posted for that event.
		if (result == PosController.CardDetectResult.KEY_ERROR) {
			controller.onError(BBDeviceController.Error.UNKNOWN, "Card detect key error");
			return;
		}
		controller.onReturnCheckCardResult(cardResult(result), params);
	}

	public void onCardDetectedWithNumber(PosController.CardDetectResult result, String t) {
		// The result is converted as in onCardDetected, but KEY_ERROR is not filtered out here.
		controller.onReturnMagStripeCardNumber(cardResult(result), t);
	}

	public void onReturnCancelCheckCardResult(boolean result) {
		controller.onReturnCancelCheckCardResult(result);
	}

	public void onRequestSetAmount() {
		controller.onRequestSetAmount();
	}

	public void onReturnAmount(Hashtable<String, String> t) {
		controller.onReturnAmount(t);
	}

	public void onReturnAmountConfirmResult(boolean result) {
		controller.onReturnAmountConfirmResult(result);
	}

	public void onSelectionList(List<String> list, boolean isDisplay) {
		// The controller receives its own ArrayList copy of the names; isDisplay is not passed on.
		controller.onRequestSelectApplication(new ArrayList<>(list));
	}

	public void onSelectionResult(PosController.SelectionResult result, int index) {
		controller.onReturnAccountSelectionResult(map(result, BBDeviceController.AccountSelectionResult.class), index);
	}

	public void onPinEntryDevice(PosController.PinEntryDevice device) {
		controller.onRequestPinEntry(map(device, BBDeviceController.PinEntrySource.class));
	}

	public void onPinEntryError(PosController.PinEntryError pinEntryError, Hashtable<String, String> returnData) {
		// Handled like the KEY_ERROR case of onCardDetected: an UNKNOWN error is reported and no
		// PIN result is posted.
		if (pinEntryError == PosController.PinEntryError.KEY_ERROR) {
			controller.onError(BBDeviceController.Error.UNKNOWN, "PIN entry key error");
			return;
		}
		controller.onReturnPinEntryResult(map(pinEntryError, BBDeviceController.PinEntryResult.class), returnData);
	}

	public void onPinEntryResult(PosController.PinEntryResult result, String t) {
		// Despite its name, this delegate event goes to the phone-number callback, with the result
		// matched by name into PhoneEntryResult.
		controller.onReturnPhoneNumber(map(result, BBDeviceController.PhoneEntryResult.class), t);
	}

	/** The phone number the cardholder keyed in (startGetPhoneNumber). */
	public void onReturnDataAvailable(String data, boolean isCheckCardCancelable) {
		// The result is always ENTERED; isCheckCardCancelable is not passed on.
		controller.onReturnPhoneNumber(BBDeviceController.PhoneEntryResult.ENTERED, data);
	}

	public void onRequestOnlineProcess(String tlv) {
		controller.onRequestOnlineProcess(tlv);
	}

	public void onRequestFinalConfirm() {
		controller.onRequestFinalConfirm();
	}

	public void onRequestTerminalTime() {
		controller.onRequestTerminalTime();
	}

	public void onEmvResult(PosController.EmvResult result) {
		// NOT_ACCEPTED is the one result renamed by hand, to DECLINED; the rest are matched by
		// name. The second argument to onReturnTransactionResult2 is always null from this path.
		BBDeviceController.TransactionResult transactionResult = (result == PosController.EmvResult.NOT_ACCEPTED)
				? BBDeviceController.TransactionResult.DECLINED
				: map(result, BBDeviceController.TransactionResult.class);
		controller.onReturnTransactionResult2(transactionResult, null);
	}

	public void onReturnBatchData(String t) {
		controller.onReturnBatchData(t);
	}

	public void onReturnReversalData(String t) {
		controller.onReturnReversalData(t);
	}

	public void onRequestPan() {
		// The delegate's PAN request reaches the controller as a request to confirm the PAN.
		controller.onRequestPanConfirm();
	}

	public void onReturnPanConfirmResult(boolean result) {
		controller.onReturnPanConfirmResult(result);
	}

	public void onRequestStartEmv() {
		controller.onRequestStartEmv();
	}

	// display, LED, tones, keys

	public void onDisplayMessage(PosController.DisplayMessage message) {
		// A null text means the message has no DisplayText of the same name; such messages are
		// only logged and never reach the app.
		BBDeviceController.DisplayText text = map(message, BBDeviceController.DisplayText.class);
		if (text != null) {
			controller.onRequestDisplayText(text);
		} else {
			Logger.log("[DelegateListener] [onDisplayMessage] " + message);
		}
	}

	public void onReaderState(PosController.ReaderState readerState) {
		// Reader states are shown through the contactless LED indicator callback, matched by name
		// into ContactlessStatus.
		controller.onRequestDisplayLEDIndicator(map(readerState, BBDeviceController.ContactlessStatus.class));
	}

	public void onAlert(PosController.AlertLevel alert) {
		// Alert levels become contactless tones, matched by name into ContactlessStatusTone.
		controller.onRequestProduceAudioTone(map(alert, BBDeviceController.ContactlessStatusTone.class));
	}

	public void onRequestClearDisplay() {
		controller.onRequestClearDisplay();
	}

	public void onConfirmResult(PosController.ConfirmResult result) {
		controller.onReturnDisplayPromptResult(map(result, BBDeviceController.DisplayPromptResult.class));
	}

	public void onFunctionKey(PosController.FunctionKey key) {
		controller.onReturnFunctionKey(map(key, BBDeviceController.FunctionKey.class));
	}

	public void onReturnControlLEDResult(boolean result, String data) {
		controller.onReturnControlLEDResult(result, data);
	}

	public void onDeviceDisplayingPrompt() {
		controller.onDeviceDisplayingPrompt();
	}

	public void onRequestKeypadResponse() {
		controller.onRequestKeypadResponse();
	}

	public void onReturnSetPinPadButtonsResult(boolean isSuccess) {
		controller.onReturnSetPinPadButtonsResult(isSuccess);
	}

	// print

	public void onRequestPrintData(int index, boolean isLast) {
		controller.onRequestPrintData(index, isLast);
	}

	public void onWaitingReprintOrPrintNext() {
		controller.onWaitingReprintOrPrintNext();
	}

	public void onPrintDataCancelled() {
		controller.onPrintDataCancelled();
	}

	public void onPrintDataEnd() {
		controller.onPrintDataEnd();
	}

	public void onPrintResult(PosController.PrintResult printResult) {
		controller.onReturnPrintResult(map(printResult, BBDeviceController.PrintResult.class));
	}

	// device

	public void onReturnDeviceInfo(Hashtable<String, String> t) {
		controller.onReturnDeviceInfo(t);
	}

	public void onDeviceHere(boolean status) {
		controller.onDeviceHere(status);
	}

	public void onBatteryLevel(PosController.BatteryLevel batteryLevel) {
		// Every battery level report goes to onBatteryLow, whatever level it carries.
		controller.onBatteryLow(map(batteryLevel, BBDeviceController.BatteryStatus.class));
	}

	public void onPowerDown() {
		controller.onPowerDown();
	}

	public void onPowerButtonPressed() {
		controller.onPowerButtonPressed();
	}

	public void onDeviceReset() {
		controller.onDeviceReset();
	}

	public void onEnterStandbyMode() {
		controller.onEnterStandbyMode();
	}

	public void onRequestStandby() {
		// The same controller method as onEnterStandbyMode above, so the controller cannot tell
		// these two delegate events apart.
		controller.onEnterStandbyMode();
	}

	public void onAudioPlugged() {
		controller.onAudioDevicePlugged();
	}

	public void onAudioUnplugged() {
		controller.onAudioDeviceUnplugged();
	}

	public void onInterrupted(PosController.InterruptReason reason) {
		// Interrupt reasons are reported as audio auto-configuration errors, matched by name.
		controller.onAudioAutoConfigError(map(reason, BBDeviceController.AudioAutoConfigError.class));
	}

	public void onAmountChanged(double amount) {
		// The amount value is passed on as an audio auto-configuration progress update.
		controller.onAudioAutoConfigProgressUpdate(amount);
	}

	// settings

	public void onTlvResult(PosController.TlvError error, String tlv) {
		// A null error stays null through status() and reaches returnTerminalSettingStatus as
		// null.
		controller.returnTerminalSettingStatus(status(error), tlv);
	}

	public void onTlvError(PosController.TlvError error) {
		controller.onReturnUpdateTerminalSettingResult(status(error));
	}

	public void onReturnUpdateAIDResult(Hashtable<String, PosController.TlvError> result) {
		// statuses() gives the controller an empty table when the delegate sends null.
		controller.onReturnUpdateAIDResult(statuses(result));
	}

	public void onReturnUpdateGprsSettingsResult(boolean result, Hashtable<String, PosController.TlvError> info) {
		controller.onReturnUpdateGprsSettingsResult(result, statuses(info));
	}

	public void onReturnUpdateWiFiSettingsResult(boolean result, Hashtable<String, PosController.TlvError> info) {
		controller.onReturnUpdateWiFiSettingsResult(result, statuses(info));
	}

	public void onReturnReadAIDResult(Hashtable<String, Object> result) {
		controller.onReturnReadAIDResult(result);
	}

	public void onReturnReadGprsSettingsResult(boolean result, Hashtable<String, Object> info) {
		controller.onReturnReadGprsSettingsResult(result, info);
	}

	public void onReturnReadTerminalSettingResult(Hashtable<String, Object> result) {
		controller.onReturnReadTerminalSettingResult(result);
	}

	public void onReturnReadWiFiSettingsResult(boolean result, Hashtable<String, Object> info) {
		controller.onReturnReadWiFiSettingsResult(result, info);
	}

	// CAPK and reports

	public void onReturnCAPKList(List<CapkEntry> t) {
		// The list keeps the delegate's order. A null list gives an empty list, and null entries
		// stay null through capk().
		List<CAPK> list = new ArrayList<>();
		if (t != null) {
			for (CapkEntry entry : t) {
				list.add(capk(entry));
			}
		}
		controller.onReturnCAPKList(list);
	}

	public void onReturnCapkEntry(CapkEntry capkEntry) {
		controller.onReturnCAPKDetail(capk(capkEntry));
	}

	public void onReturnCAPKLocation(String t) {
		controller.onReturnCAPKLocation(t);
	}

	public void onReturnUpdateCAPKResult(boolean result) {
		controller.onReturnUpdateCAPKResult(result);
	}

	public void onReturnEmvReport(String t) {
		controller.onReturnEmvReport(t);
	}

	public void onReturnEmvReportList(Hashtable<String, String> t) {
		controller.onReturnEmvReportList(t);
	}

	public void onReturnEmvCardBalance(boolean result, String t) {
		controller.onReturnEmvCardBalance(result, t);
	}

	public void onReturnEmvCardDataResult(boolean result, String t) {
		controller.onReturnEmvCardDataResult(result, t);
	}

	public void onReturnEmvCardNumber(boolean result, String t) {
		controller.onReturnEmvCardNumber(result, t);
	}

	public void onReturnEmvLoadLog(String[] t) {
		controller.onReturnEmvLoadLog(t);
	}

	public void onReturnEmvTransactionLog(String[] t) {
		controller.onReturnEmvTransactionLog(t);
	}

	// keys, session, encryption

	public void onReturnEncryptDataResult(boolean result, Hashtable<String, String> t) {
		controller.onReturnEncryptDataResult(result, t);
	}

	public void onReturnEncryptPinResult(boolean result, Hashtable<String, String> t) {
		controller.onReturnEncryptPinResult(result, t);
	}

	public void onReturnInjectSessionKeyResult(boolean result, Hashtable<String, String> t) {
		controller.onReturnInjectSessionKeyResult(result, t);
	}

	public void onReturnKeyExchangeResult(boolean result, Hashtable<String, String> t) {
		controller.onReturnKeyExchangeResult(result, t);
	}

	public void onReturnInjectMasterKeyResult(boolean result, Hashtable<String, String> t) {
		controller.onReturnInjectMasterKeyResult(result, t);
	}

	public void onReturnDisableInjectMasterKey(boolean result) {
		controller.onReturnDisableInjectMasterKey(result);
	}

	public void onReturnIntegrityCheckResult(boolean result) {
		controller.onReturnIntegrityCheckResult(result);
	}

	public void onSessionInitialized() {
		controller.onSessionInitialized();
	}

	/** SessionError_FirmwareNotSupported becomes FIRMWARE_NOT_SUPPORTED, and so on. */
	public void onSessionError(PosController.SessionError error, String t) {
		BBDeviceController.SessionError sessionError = null;
		if (error != null) {
			// Drops everything up to and including the first underscore; if there is none, indexOf
			// gives -1 and the whole name is kept. It then inserts an underscore at each
			// lower-to-upper case boundary and upper-cases the result, so "X_AbcDef" becomes
			// "ABC_DEF". Locale.ROOT keeps the upper-casing independent of the device's language.
			// valueOf throws IllegalArgumentException if no SessionError constant has the result
			// as its name.
			String name = error.name().substring(error.name().indexOf('_') + 1).replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
			sessionError = BBDeviceController.SessionError.valueOf(name);
		}
		// A null message becomes "", as in onError, so the controller never receives null text.
		controller.onSessionError(sessionError, t == null ? "" : t);
	}

	// amount input, account selection

	public void onReturnEnableAccountSelectionResult(boolean result) {
		controller.onReturnEnableAccountSelectionResult(result);
	}

	public void onReturnDisableAccountSelectionResult(boolean result) {
		controller.onReturnDisableAccountSelectionResult(result);
	}

	public void onReturnEnableInputAmountResult(boolean result) {
		controller.onReturnEnableInputAmountResult(result);
	}

	public void onReturnDisableInputAmountResult(boolean result) {
		controller.onReturnDisableInputAmountResult(result);
	}

	// ICC, APDU, NFC, VAS

	/**
	 * A power-on reply carries the card's answer to reset under "atr" (and the key serial number
	 * under "ksn"); any other reply is an APDU result.
	 */
	public void onReturnApduResult(boolean isSuccess, Hashtable<String, String> t) {
		// The answer to reset is hex text, so its byte count is half its length: "3B6800" gives 3.
		// A null table skips this branch and is reported as an APDU result.
		if (t != null && t.containsKey("atr")) {
			String atr = t.get("atr");
			controller.onReturnPowerOnIccResult(isSuccess, t.get("ksn"), atr, atr.length() / 2);
			return;
		}
		// The controller takes Object values, so the string entries are copied into a new table; a
		// null table gives an empty one.
		Hashtable<String, Object> data = new Hashtable<>();
		if (t != null) {
			data.putAll(t);
		}
		controller.onReturnApduResult(isSuccess, data);
	}

	public void onReturnPowerOffIccResult(boolean result) {
		controller.onReturnPowerOffIccResult(result);
	}

	public void onReturnNfcDataExchangeResult(boolean result, Hashtable<String, String> t) {
		controller.onReturnNfcDataExchangeResult(result, t);
	}

	public void onCardStatus(PosController.CardStatus cardStatus, Hashtable<String, Object> returnData) {
		controller.onReturnNfcDetectCardResult(map(cardStatus, BBDeviceController.NfcDetectCardResult.class), returnData);
	}

	public void onVasResult(PosController.VasResult result, Hashtable<String, Object> decodedData) {
		controller.onReturnVasResult(map(result, BBDeviceController.VASResult.class), decodedData);
	}

	public void onReturnTlvData(Hashtable<Integer, String> result) {
		// Integer-keyed TLV results go to the batch APDU exchange callback.
		controller.onReturnViposBatchExchangeApduResult(result);
	}

	public void onDataReceived(String data) {
		// Single raw data replies go to the single APDU exchange callback.
		controller.onReturnViposExchangeApduResult(data);
	}

	// errors

	public void onError(PosController.ErrorCode errorCode, String message) {
		// A null message becomes "", and the code passes through error(), which never returns
		// null.
		controller.onError(error(errorCode), message == null ? "" : message);
	}

	// events the controller has no counterpart for

	public void onRequestInsertCard() {
		// This and the events below reach only Logger, which writes only once the controller has
		// enabled it and the debug log is switched on. With debug logging off, they leave no trace
		// at all.
		Logger.log("[DelegateListener] [onRequestInsertCard]");
	}

	public void onRequestSwipeCard() {
		Logger.log("[DelegateListener] [onRequestSwipeCard]");
	}

	public void onRequestRemoveCard() {
		Logger.log("[DelegateListener] [onRequestRemoveCard]");
	}

	public void onProgress(int percentage) {
		Logger.log("[DelegateListener] [onProgress] " + percentage);
	}

	public void onRequestDataInput(String t) {
		Logger.log("[DelegateListener] [onRequestDataInput] " + t);
	}

	public void onReturnBypassResult(boolean result) {
		Logger.log("[DelegateListener] [onReturnBypassResult] " + result);
	}

	public void onReturnSetKeyResult(boolean result, Hashtable<String, String> t) {
		// Only the result flag is logged; the returned table is dropped.
		Logger.log("[DelegateListener] [onReturnSetKeyResult] " + result);
	}

	public void onReturnEmvResult(Hashtable<String, String> result) {
		Logger.log("[DelegateListener] [onReturnEmvResult] " + result);
	}

	public void onReturnTerminalStatus(boolean result, String data) {
		Logger.log("[DelegateListener] [onReturnTerminalStatus] " + result);
	}

	public void onRequestFallback() {
		Logger.log("[DelegateListener] [onRequestFallback]");
	}

	public void onRequestTextEntry(String data) {
		Logger.log("[DelegateListener] [onRequestTextEntry]");
	}

	public void onReturnSettings(Hashtable<String, String> emvTags) {
		Logger.log("[DelegateListener] [onReturnSettings]");
	}

	public void onReturnConfirm(boolean result) {
		Logger.log("[DelegateListener] [onReturnConfirm] " + result);
	}

	public void onReturnDeviceTime(String data) {
		Logger.log("[DelegateListener] [onReturnDeviceTime] " + data);
	}

	public void onTestItem(PosController.TestItem testItem, String currentTest) {
		// currentTest is not logged; only the test item is.
		Logger.log("[DelegateListener] [onTestItem] " + testItem);
	}

	public void onTestItemResult(PosController.TestItem testItem, PosController.TestResult testResult, String data) {
		Logger.log("[DelegateListener] [onTestItemResult] " + testItem + " " + testResult);
	}

	public void onTestItemStatus(PosController.TestItem testItem, boolean status) {
		Logger.log("[DelegateListener] [onTestItemStatus] " + testItem + " " + status);
	}

	public void onBatteryPercent(int battery) {
		Logger.log("[DelegateListener] [onBatteryPercent] " + battery);
	}

	public void onReturnMode(boolean result) {
		Logger.log("[DelegateListener] [onReturnMode] " + result);
	}


}
