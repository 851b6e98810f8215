/*
 * Receives the audio-jack driver's callbacks and passes each one to the matching controller
 * method. Driver enums are turned into the controller's enums, mostly by constant name through
 * map, with hand-written cases where the names differ. Two volatile fields hold pending-request
 * state that is set from outside. cancelCheckCardPending turns the next command result into a
 * cancel answer. aidPending sends the next TLV answer to the AID callbacks instead of the
 * terminal-setting ones. Each is cleared when used, so only one pending request of each kind is
 * tracked. Card statuses are folded into check-card results, PIN data is split into block and KSN,
 * and CAPK records are copied field by field.
 */
package com.bbpos.bbdevice;

import com.bbpos.device.AudioDeviceListener;
import com.bbpos.device.AudioEnumMapper;
import com.bbpos.device.CapkInfo;
import com.bbpos.device.DeviceTypes;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What the audio-jack driver (com.bbpos.device.AudioDevice) reports, handed on to the
 * controller's own on* methods, as DelegateListener does for the PosController delegate. Enums map
 * by constant name except where noted.
 */
class ApduHandler implements AudioDeviceListener {
	/**
	 * Receives every forwarded event; fixed at construction.
	 */
	private final BBDeviceController controller;
	/** Set by cancelCheckCard: the reader's next command result (0x87) answers the cancel. */
	volatile boolean cancelCheckCardPending;
	/** The AID of a pending updateAID or readAID, null for the terminal-setting calls: the next TLV answer is that AID's. */
	volatile String aidPending;

	ApduHandler(BBDeviceController controller) {
		this.controller = controller;
	}

	/**
	 * Looks up the target constant with the same name as value. Callers here treat a null result
	 * as no match.
	 */
	private static <E extends Enum<E>> E map(Enum<?> value, Class<E> type) {
		return ByteUtils.byName(value, type);
	}

	/**
	 * Null gives null. Driver statuses without a same-named result are folded by hand, so MCR and
	 * TRACK2_ONLY both become MSR. Every other status goes by name.
	 */
	private static BBDeviceController.CheckCardResult cardResult(DeviceTypes.CardReadStatus status) {
		if (status == null) {
			return null;
		}
		switch (status) {
		case NONE:
		case NO_RESPONSE:
			return BBDeviceController.CheckCardResult.NO_CARD;
		case MCR:
		case TRACK2_ONLY:
			return BBDeviceController.CheckCardResult.MSR;
		case NFC_TRACK2:
			return BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
		default:
			return map(status, BBDeviceController.CheckCardResult.class);
		}
	}

	/**
	 * Copies the seven fields one by one; null in gives null out.
	 */
	private static CAPK capk(CapkInfo info) {
		if (info == null) {
			return null;
		}
		CAPK capk = new CAPK();
		capk.location = info.location;
		capk.rid = info.rid;
		capk.index = info.index;
		capk.exponent = info.exponent;
		capk.size = info.size;
		capk.modulus = info.modulus;
		capk.checksum = info.checksum;
		return capk;
	}

	@Override
	public void onDevicePlugged() {
		controller.onAudioDevicePlugged();
	}

	@Override
	public void onDeviceUnplugged() {
		controller.onAudioDeviceUnplugged();
	}

	@Override
	public void onNoDeviceDetected() {
		controller.onNoAudioDeviceDetected();
	}

	@Override
	public void onAutoConfigProgressUpdate(double percentage) {
		controller.onAudioAutoConfigProgressUpdate(percentage);
	}

	@Override
	public void onAutoConfigCompleted(boolean isSuccess, String config) {
		controller.onAudioAutoConfigCompleted(isSuccess, config);
	}

	@Override
	public void onAutoConfigError(AudioEnumMapper.AudioAutoConfigError error) {
		controller.onAudioAutoConfigError(map(error, BBDeviceController.AudioAutoConfigError.class));
	}

	@Override
	public void onSessionInitialized() {
		controller.onSessionInitialized();
	}

	@Override
	public void onError(AudioEnumMapper.ErrorCode errorCode, String message) {
		// Two codes whose names differ from the controller's are mapped by hand. Any other goes by
		// name, and no match falls back to UNKNOWN. A null message becomes "", so the controller
		// never gets a null error or message.
		BBDeviceController.Error error;
		if (errorCode == AudioEnumMapper.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE) {
			error = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
		} else if (errorCode == AudioEnumMapper.ErrorCode.CMD_NOT_SUPPORT) {
			error = BBDeviceController.Error.CMD_NOT_AVAILABLE;
		} else {
			error = map(errorCode, BBDeviceController.Error.class);
		}
		controller.onError(error == null ? BBDeviceController.Error.UNKNOWN : error, message == null ? "" : message);
	}

	@Override
	public void onDeviceHere(boolean isHere) {
		controller.onDeviceHere(isHere);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
		controller.onReturnDeviceInfo(deviceInfo);
	}

	/** The KSNs (getKsn) go out as device info, under the same keys. */
	@Override
	public void onReturnKsnData(Hashtable<String, String> ksnData) {
		// A null table is replaced by an empty one, so the controller always gets a table.
		controller.onReturnDeviceInfo(ksnData == null ? new Hashtable<String, String>() : ksnData);
	}

	@Override
	public void onCommandResult(DeviceTypes.CommandResult result) {
		// The flag is cleared before reporting, so only the first command result after a cancel is
		// taken as its answer. Results that arrive with no cancel pending are dropped.
		if (cancelCheckCardPending) {
			cancelCheckCardPending = false;
			// Only SUCCESS counts as a successful cancel; any other result, including null,
			// reports false.
			controller.onReturnCancelCheckCardResult(result == DeviceTypes.CommandResult.SUCCESS);
		}
	}

	@Override
	public void onCardData(DeviceTypes.CardReadStatus status, Hashtable<String, String> cardData) {
		// Card data comes with its status and is passed on whole.
		controller.onReturnCheckCardResult(cardResult(status), cardData);
	}

	@Override
	public void onCardReadStatus(DeviceTypes.CardReadStatus status) {
		// A bare status reaches the same callback with null card data.
		controller.onReturnCheckCardResult(cardResult(status), null);
	}

	@Override
	public void onRequestSetAmount() {
		controller.onRequestSetAmount();
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> applications) {
		controller.onRequestSelectApplication(applications);
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
		controller.onRequestOnlineProcess(tlv);
	}

	@Override
	public void onRequestTerminalTime() {
		controller.onRequestTerminalTime();
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.onRequestFinalConfirm();
	}

	@Override
	public void onDisplayMessage(DeviceTypes.DisplayMessage message) {
		BBDeviceController.DisplayText text = map(message, BBDeviceController.DisplayText.class);
		// Messages with no same-named display text are not shown.
		if (text != null) {
			controller.onRequestDisplayText(text);
		}
	}

	@Override
	public void onRequestClearDisplay() {
		controller.onRequestClearDisplay();
	}

	/** The PIN data after a correct PIN: the encrypted PIN block (8 bytes), then its KSN (10 bytes). */
	@Override
	public void onReturnPinData(String pinData) {
		Hashtable<String, String> data = new Hashtable<>();
		// pinData is hex and must hold at least 16 characters. For a 36-character string, the
		// first 16 (8 bytes) become "epb" and the remaining 20 (10 bytes) become "ksn".
		data.put("epb", pinData.substring(0, 16));
		data.put("ksn", pinData.substring(16));
		controller.onReturnPinEntryResult(BBDeviceController.PinEntryResult.ENTERED, data);
	}

	@Override
	public void onEmvStatus(DeviceTypes.EmvResult result, Hashtable<String, String> data) {
		// EMV results map to transaction results by name.
		controller.onReturnTransactionResult2(map(result, BBDeviceController.TransactionResult.class), data);
	}

	@Override
	public void onReturnBatchData(String tlv) {
		controller.onReturnBatchData(tlv);
	}

	@Override
	public void onReturnReversalData(String tlv) {
		controller.onReturnReversalData(tlv);
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		controller.onReturnEmvCardDataResult(isSuccess, tlv);
	}

	@Override
	public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
		controller.onReturnEmvCardNumber(isSuccess, cardNumber);
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String apdu, int apduLength) {
		// The length passed on is the ATR's byte count, its hex length halved: a 20-character ATR
		// gives 10, and a null ATR gives 0.
		controller.onReturnPowerOnIccResult(isSuccess, "", atr, atr == null ? 0 : atr.length() / 2);
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		controller.onReturnPowerOffIccResult(isSuccess);
	}

	/** The response APDU goes under "apdu", the status word under "status". */
	@Override
	public void onIccStatus(boolean isSuccess, String apdu, int status) {
		Hashtable<String, Object> data = new Hashtable<>();
		// Hashtable rejects null values, so a missing APDU is left out rather than stored. The
		// status is boxed as an Integer.
		if (apdu != null) {
			data.put("apdu", apdu);
		}
		data.put("status", status);
		controller.onReturnApduResult(isSuccess, data);
	}

	@Override
	public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result) {
		controller.onReturnEncryptPinResult(isSuccess, result);
	}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result) {
		controller.onReturnEncryptDataResult(isSuccess, result);
	}

	@Override
	public void onPowerDown() {
		controller.onPowerDown();
	}

	/** An AID update's status goes out under the AID. */
	@Override
	public void onTlvStatus(DeviceTypes.TlvResult result) {
		// Reading and clearing aidPending before dispatch consumes the pending AID once, so the
		// following answer goes to the terminal-setting path again.
		String aid = aidPending;
		aidPending = null;
		if (aid != null) {
			Hashtable<String, BBDeviceController.TerminalSettingStatus> aidResult = new Hashtable<>();
			// A one-entry table keyed by the pending AID, with the status mapped by name.
			aidResult.put(aid, map(result, BBDeviceController.TerminalSettingStatus.class));
			controller.onReturnUpdateAIDResult(aidResult);
			return;
		}
		// With no AID pending, the status answers a terminal-setting update.
		controller.onReturnUpdateTerminalSettingResult(map(result, BBDeviceController.TerminalSettingStatus.class));
	}

	/** An AID read answers with the fields of its entry (FF8243), hex by tag; none when not found. */
	@Override
	public void onTlvResult(DeviceTypes.TlvResult result, String tlv) {
		String aid = aidPending;
		aidPending = null;
		if (aid != null) {
			// Two decodes: the outer TLV gives a tag-to-hex table, the FF8243 template's value is
			// decoded again into its own tags, and that inner table is copied into an
			// Object-valued table.
			controller.onReturnReadAIDResult(new Hashtable<String, Object>(TlvParser.decode(TlvParser.decode(tlv).get("FF8243"))));
			return;
		}
		// A terminal-setting read gets both the mapped status and the raw TLV.
		controller.returnTerminalSettingStatus(map(result, BBDeviceController.TerminalSettingStatus.class), tlv);
	}

	@Override
	public void onReturnEmvReport(String report) {
		controller.onReturnEmvReport(report);
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> reports) {
		controller.onReturnEmvReportList(reports);
	}

	@Override
	public void onReturnCAPKList(List<CapkInfo> capks) {
		// A null driver list gives an empty list. A null entry stays a null element, because capk
		// passes null through.
		List<CAPK> list = new ArrayList<>();
		if (capks != null) {
			for (CapkInfo info : capks) {
				list.add(capk(info));
			}
		}
		controller.onReturnCAPKList(list);
	}

	@Override
	public void onCapkStatus(CapkInfo capk) {
		// A single CAPK detail is converted the same way as list entries.
		controller.onReturnCAPKDetail(capk(capk));
	}

	@Override
	public void onReturnCAPKLocation(String location) {
		controller.onReturnCAPKLocation(location);
	}

	@Override
	public void onReturnUpdateCAPKResult(boolean isSuccess) {
		controller.onReturnUpdateCAPKResult(isSuccess);
	}
}
