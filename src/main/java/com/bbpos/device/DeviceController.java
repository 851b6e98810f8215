package com.bbpos.device;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.bbpos.bbdevice001.PosController;
import com.bbpos.device.DeviceTypes.CardReadStatus;
import com.bbpos.device.DeviceTypes.CommandResult;
import com.bbpos.device.DeviceTypes.DisplayMessage;
import com.bbpos.device.DeviceTypes.EmvResult;
import com.bbpos.device.DeviceTypes.ErrorCode;
import com.bbpos.device.DeviceTypes.PowerState;
import com.bbpos.device.DeviceTypes.TlvResult;

/**
 * The engine of the audio facade: runs each request on its worker thread, sends its Command over
 * the jack, hands every packet the reader sends to the ResponseHandler, acknowledges the packets
 * it accepts, and forwards each decoded result to the facade's listener.
 */
final class DeviceController {

	/** When set, requests go to this pos controller instead of the jack. */
	static boolean usePosController = false;
	static PosController posController = null;

	/** The packets received since the last request. */
	static final Vector<Command> buffer = new Vector<Command>();

	/** The jack; null until the audio is started. */
	static AudioJackConnection connection = null;

	/** Notified when the reader answers the device-here probe (or the answer times out). */
	static final Object lock = new Object();
	/** The reader's app info from the last device-here probe; null when none came. */
	static Object detectedDevice = null;
	/** ResponseHandler's name for the same lock and answer. */
	static final Object responseLock = lock;
	static byte[] pendingData = null;

	/** Set by GetEmvCardNumberRunnable: the 0x2D reply is reported as a card number. */
	static boolean emvNumberOnly = false;
	static boolean reprintPending = false;
	/** Report 0x79 data without its status word. */
	static boolean omitDataStatus = false;

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};

	/** Names of the TLV tags the reader uses in card data (decodeTlv). */
	static final String[][] TAG_NAMES = {
		{"C4", "maskedPAN"},
		{"C2", "finalMessage"},
		{"5F30", "serviceCode"},
	};

	/** How long the device-here probe waits for the reader. */
	static long deviceHereTimeout = 3000;

	private final AudioDeviceListener listener;
	private final ResponseHandler responseHandler;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile boolean sessionPending = false;
	volatile boolean sessionInitialized = false;

	DeviceController(AudioDeviceListener listener) {
		this.listener = listener;
		this.responseHandler = new ResponseHandler(this);
	}

	/** Runs a request on the worker thread, one after another. */
	void post(Runnable runnable) {
		worker.execute(runnable);
	}

	void shutdown() {
		worker.shutdownNow();
	}

	boolean isReady() {
		return connection != null && connection.isStarted();
	}

	/** Sends a request; false when the jack is not started or the previous request doesn't finish playing. */
	boolean sendCommand(Command command) {
		if (!isReady()) {
			return false;
		}
		Logger.log("[DeviceController] send " + HexUtils.toHexString(command.getCommand()) + " " + HexUtils.toHexString(command.getData()));
		if (command.getCommand() == DeviceConstants.CMD_INIT_SESSION) {
			sessionPending = true;
		}
		boolean sent = connection.send(command.toBytes());
		if (!sent && command.getCommand() == DeviceConstants.CMD_INIT_SESSION) {
			sessionPending = false;
		}
		return sent;
	}

	/** A whole packet from the jack. */
	void onPacket(byte[] frame) {
		Command command = Command.fromBytes(frame);
		if (command == null) {
			onError(ErrorCode.CRC_ERROR, "");
			return;
		}
		Logger.log("[DeviceController] received " + HexUtils.toHexString(command.getCommand()) + " " + HexUtils.toHexString(command.getData()));
		buffer.add(command);
		responseHandler.dispatchPacket(command);
	}

	/** Starts a new exchange: forgets the last packet, so a repeat of it is no longer taken for one. */
	void resetState() {
		buffer.clear();
		responseHandler.resetState();
	}

	/** Acknowledges each packet ResponseHandler accepts. */
	void setLastCommand(byte command) {
		if (connection != null) {
			connection.sendAck(new Command(DeviceConstants.CMD_ACK, new byte[]{command}).toBytes());
		}
	}

	void onInvalidCommand(byte command) {
		Logger.log("[DeviceController] invalid packet " + HexUtils.toHexString(command));
		listener.onError(AudioEnumMapper.ErrorCode.UNKNOWN, "invalid packet " + HexUtils.toHexString(command));
	}

	void notifyError(AudioEnumMapper.ErrorCode errorCode, String message) {
		listener.onError(errorCode, message);
	}

	void onError(ErrorCode errorCode, String message) {
		listener.onError(AudioEnumMapper.toErrorCode(errorCode), message);
	}

	void onDeviceHere(boolean isHere) {
		listener.onDeviceHere(isHere);
	}

	void onReturnAppInfo(Hashtable<String, String> appInfo) {
		detectedDevice = appInfo;
		listener.onReturnAppInfo(appInfo);
	}

	/**
	 * The TLV's items by name (TAG_NAMES), each value as hex; tags without a name are kept under
	 * their tag.
	 */
	static Hashtable<String, String> decodeTlv(String hexTlv) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		decodeInto(TlvParser.parse(hexTlv), result);
		return result;
	}

	private static void decodeInto(List<TlvNode> nodes, Hashtable<String, String> result) {
		for (TlvNode node : nodes) {
			String name = node.tag;
			for (String[] tagName : TAG_NAMES) {
				if (tagName[0].equalsIgnoreCase(node.tag)) {
					name = tagName[1];
				}
			}
			result.put(name, node.value);
			decodeInto(node.children, result);
		}
	}

	void onCardReadStatus(CardReadStatus status) {
		listener.onCardReadStatus(status);
	}

	void onCardData(CardReadStatus status, Hashtable<String, String> cardData) {
		listener.onCardData(status, cardData);
	}

	void onCommandResult(CommandResult result) {
		if (sessionPending) {
			sessionPending = false;
			sessionInitialized = result == CommandResult.SUCCESS;
			if (sessionInitialized) {
				listener.onSessionInitialized();
				return;
			}
		}
		listener.onCommandResult(result);
	}

	void onCommandResultData(CommandResult result, String data) {
		listener.onCommandResultData(result, data);
	}

	void onRequestSetAmount() {
		listener.onRequestSetAmount();
	}

	void onRequestSelectApplication(ArrayList<String> applications) {
		listener.onRequestSelectApplication(applications);
	}

	void onRequestCardRemoval() {
		listener.onRequestCardRemoval();
	}

	void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
		listener.onReturnDeviceInfo(deviceInfo);
	}

	void onRequestReady() {
		listener.onRequestReady();
	}

	void onRequestOnlineProcess(String tlv) {
		listener.onRequestOnlineProcess(tlv);
	}

	void onReturnBatchData(String tlv) {
		listener.onReturnBatchData(tlv);
	}

	void onReturnPinData(String pinData) {
		listener.onReturnPinData(pinData);
	}

	void onReturnReversalData(String tlv) {
		listener.onReturnReversalData(tlv);
	}

	void onEmvStatus(EmvResult result, Hashtable<String, String> data) {
		listener.onEmvStatus(result, data);
	}

	void onReturnEncryptedBlock(String block) {
		listener.onReturnEncryptedBlock(block);
	}

	void onReturnHexData(String hex) {
		listener.onReturnHexData(hex);
	}

	void onRequestTerminalTime() {
		listener.onRequestTerminalTime();
	}

	void onDisplayMessage(DisplayMessage message) {
		listener.onDisplayMessage(message);
	}

	void onRequestClearDisplay() {
		listener.onRequestClearDisplay();
	}

	void onRequestFinalConfirm() {
		listener.onRequestFinalConfirm();
	}

	void onReturnPowerOnIccResult(boolean isSuccess, String atr, String apdu, int apduLength) {
		listener.onReturnPowerOnIccResult(isSuccess, atr, apdu, apduLength);
	}

	void onReturnPowerOffIccResult(boolean isSuccess) {
		listener.onReturnPowerOffIccResult(isSuccess);
	}

	void onReturnDisplayData(String data) {
		listener.onReturnDisplayData(data);
	}

	void onReturnDisplayText(String text) {
		listener.onReturnDisplayText(text);
	}

	void onReturnPrintStatus(String status) {
		listener.onReturnPrintStatus(status);
	}

	void onReturnData(boolean isSuccess, String data) {
		listener.onReturnData(isSuccess, data);
	}

	void onReturnDataWithStatus(boolean isSuccess, String data, int status) {
		listener.onReturnDataWithStatus(isSuccess, data, status);
	}

	/**
	 * The 0x2D reply: the card's TLV, or, after getEmvCardNumber, its masked PAN with the pad
	 * nibbles as X and the trailing X cut.
	 */
	void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		if (!emvNumberOnly) {
			listener.onReturnEmvCardDataResult(isSuccess, tlv);
			return;
		}
		if (!isSuccess) {
			listener.onReturnEmvCardNumber(false, "");
			return;
		}
		String maskedPan = decodeTlv(tlv).get("maskedPAN");
		if (maskedPan == null) {
			listener.onReturnEmvCardNumber(false, "");
			return;
		}
		String cardNumber = maskedPan.replaceAll("f", "X").replaceAll("F", "X");
		while (cardNumber.endsWith("X")) {
			cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
		}
		listener.onReturnEmvCardNumber(true, cardNumber);
	}

	void onReturnOperationResult(boolean isSuccess) {
		listener.onReturnOperationResult(isSuccess);
	}

	void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result) {
		listener.onReturnEncryptPinResult(isSuccess, result);
	}

	void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result) {
		listener.onReturnEncryptDataResult(isSuccess, result);
	}

	/** A packet of a multi-packet 0x43 reply came; the whole result follows with the last one. */
	void onEncryptDataPacket(Hashtable<String, String> result) {
		Logger.log("[DeviceController] encrypt data packet");
	}

	void onReturnRawHexData(String hex) {
		listener.onReturnRawHexData(hex);
	}

	void onPowerResult(PowerState state, String data, int errorCode) {
		listener.onPowerResult(state, data, errorCode);
	}

	void onPowerResultData(PowerState state, String data) {
		listener.onPowerResultData(state, data);
	}

	void onIccStatus(boolean isSuccess, String apdu, int status) {
		listener.onIccStatus(isSuccess, apdu, status);
	}

	void onReturnKsnData(Hashtable<String, String> ksnData) {
		listener.onReturnKsnData(ksnData);
	}

	void onTlvStatus(TlvResult result) {
		listener.onTlvStatus(result);
	}

	void onTlvResult(TlvResult result, String tlv) {
		listener.onTlvResult(result, tlv);
	}

	void onReturnStatusBytes(byte[] status) {
		listener.onReturnStatusBytes(status);
	}

	void onReturnEmvReport(String report) {
		listener.onReturnEmvReport(report);
	}

	void onReturnEmvReportList(Hashtable<String, String> reports) {
		listener.onReturnEmvReportList(reports);
	}

	void onReturnCAPKLocation(String location) {
		listener.onReturnCAPKLocation(location);
	}

	void onCapkStatus(CapkInfo capk) {
		listener.onCapkStatus(capk);
	}

	void onReturnCAPKList(List<CapkInfo> capks) {
		listener.onReturnCAPKList(capks);
	}

	void onReturnUpdateCAPKResult(boolean isSuccess) {
		listener.onReturnUpdateCAPKResult(isSuccess);
	}

	void onPowerDown() {
		listener.onPowerDown();
	}
}
