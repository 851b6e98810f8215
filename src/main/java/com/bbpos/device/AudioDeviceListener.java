package com.bbpos.device;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.bbpos.device.DeviceTypes.CardReadStatus;
import com.bbpos.device.DeviceTypes.CommandResult;
import com.bbpos.device.DeviceTypes.DisplayMessage;
import com.bbpos.device.DeviceTypes.EmvResult;
import com.bbpos.device.DeviceTypes.PowerState;
import com.bbpos.device.DeviceTypes.TlvResult;

/**
 * What the audio facade reports. AudioDevice.getInstance takes one; each reader packet that
 * ResponseHandler decodes, and each event of the jack itself, arrives here. Every method does
 * nothing unless the implementer overrides it.
 */
public interface AudioDeviceListener {

	// the jack

	/** A headset-jack device was plugged in (while plug detection is on). */
	default void onDevicePlugged() {}

	/** The headset-jack device was unplugged (while plug detection is on). */
	default void onDeviceUnplugged() {}

	/** A request was made while nothing is plugged into the jack. */
	default void onNoDeviceDetected() {}

	default void onAutoConfigProgressUpdate(double percentage) {}

	default void onAutoConfigCompleted(boolean isSuccess, String config) {}

	default void onAutoConfigError(AudioEnumMapper.AudioAutoConfigError error) {}

	default void onSessionInitialized() {}

	default void onError(AudioEnumMapper.ErrorCode errorCode, String message) {}

	// reader replies

	/** The reader is enabled and ready (reply to setEnabled). */
	default void onRequestReady() {}

	default void onDeviceHere(boolean isHere) {}

	default void onReturnAppInfo(Hashtable<String, String> appInfo) {}

	default void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {}

	default void onReturnKsnData(Hashtable<String, String> ksnData) {}

	default void onCardReadStatus(CardReadStatus status) {}

	default void onCardData(CardReadStatus status, Hashtable<String, String> cardData) {}

	default void onCommandResult(CommandResult result) {}

	default void onCommandResultData(CommandResult result, String data) {}

	default void onRequestSetAmount() {}

	default void onRequestSelectApplication(ArrayList<String> applications) {}

	default void onRequestCardRemoval() {}

	default void onRequestOnlineProcess(String tlv) {}

	default void onRequestTerminalTime() {}

	default void onRequestFinalConfirm() {}

	default void onDisplayMessage(DisplayMessage message) {}

	default void onRequestClearDisplay() {}

	default void onReturnPinData(String pinData) {}

	default void onEmvStatus(EmvResult result, Hashtable<String, String> data) {}

	default void onReturnBatchData(String tlv) {}

	default void onReturnReversalData(String tlv) {}

	default void onReturnEncryptedBlock(String block) {}

	default void onReturnHexData(String hex) {}

	default void onReturnRawHexData(String hex) {}

	default void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {}

	default void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {}

	default void onReturnPowerOnIccResult(boolean isSuccess, String atr, String apdu, int apduLength) {}

	default void onReturnPowerOffIccResult(boolean isSuccess) {}

	/** The reply to an APDU: the response APDU and the reader's status word. */
	default void onIccStatus(boolean isSuccess, String apdu, int status) {}

	default void onReturnDisplayData(String data) {}

	default void onReturnDisplayText(String text) {}

	default void onReturnPrintStatus(String status) {}

	default void onReturnData(boolean isSuccess, String data) {}

	default void onReturnDataWithStatus(boolean isSuccess, String data, int status) {}

	default void onReturnOperationResult(boolean isSuccess) {}

	default void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result) {}

	default void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result) {}

	default void onPowerResult(PowerState state, String data, int errorCode) {}

	default void onPowerResultData(PowerState state, String data) {}

	default void onPowerDown() {}

	default void onTlvStatus(TlvResult result) {}

	default void onTlvResult(TlvResult result, String tlv) {}

	default void onReturnStatusBytes(byte[] status) {}

	default void onReturnEmvReport(String report) {}

	default void onReturnEmvReportList(Hashtable<String, String> reports) {}

	default void onReturnCAPKList(List<CapkInfo> capks) {}

	default void onCapkStatus(CapkInfo capk) {}

	default void onReturnCAPKLocation(String location) {}

	default void onReturnUpdateCAPKResult(boolean isSuccess) {}
}
