package com.bbpos.bbdevice;

import android.graphics.Rect;

import com.bbpos.device.AudioDevice;
import com.bbpos.device.AudioEnumMapper;
import com.bbpos.bbdevice001.PosController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

// Amount, card check and PIN entry commands, routed to the audio controller, the PosController delegate,
// or the device command queue.
public class BBDeviceController {
	// Number of decimal places, keyed by the padded currency code
	static final Hashtable<String, Integer> currencyDecimals = new Hashtable<>();
	static byte commandHeader;
	static PosController delegateController = null;
	static AudioDevice audioController = null;

	private static CommandQueue commandQueue;
	private static AudioDeviceReceiver audioReceiver;
	static CommandBuilder commandBuilder = null;
	static boolean bluetoothEnabled = false;
	private static ConnectionMode connectionMode;
	private static boolean amountPending = false;
	private static String transactionAmount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;
	CheckCardMode checkCardMode = null;

	enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT,REFUND,CASH,VOID, REVERSAL
	}

	public static enum CheckCardMode {
		SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP,
		INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY, QR_CODE
	}

	public synchronized boolean setAmount(Hashtable<String, Object> amountHashtable) {
		Logger.log("[BBDeviceController] [setAmount] data : " + BarcodeEncoder.describe(amountHashtable));
		if (getConnectionType() == ConnectionMode.AUDIO) {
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

		} else if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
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

	public static enum CurrencyCharacter {
		A, B, C, D, E,
		F, G, H, I, J,
		K, L, M, N, O,
		P, Q, R, S, T,
		U, V, W, X, Y,
		Z, RUPEE, YEN, POUND, EURO,
		WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR,
		SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	public synchronized boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
		Logger.log("[BBDeviceController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + BarcodeEncoder.describeCurrencyCharacters(currencyCharacters));
		if (getConnectionType() == ConnectionMode.AUDIO) {
			return audioController.setAmount(amount, cashbackAmount, currencyCode, EnumConverter.toAudioTransactionType(transactionType));
		} else if (bluetoothEnabled) {
			Hashtable<String, Object> dataBundle = new Hashtable<String, Object>();
			dataBundle.put("amount", amount);
			dataBundle.put("cashbackAmount", cashbackAmount);
			dataBundle.put("currencyCode", currencyCode);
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
		} else if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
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
					if (!sendCommand(new GetDeviceInfoCommand((byte) 0x7c, data))) {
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
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.cancelSetAmount();
		} else if (bluetoothEnabled) {
			delegateController.cancelSetAmount();
		} else if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			amountPending = false;
			transactionAmount = "0";
			cashbackAmount = "0";
			currencyCode = "";
			transactionType = null;
			byte[] data = new byte[1];
			data[0] = (byte) 0xf4;
			if (!sendCommand(new GetDeviceInfoCommand((byte) 0x04, data))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void checkCard(Hashtable<String, Object> checkCardDataHashtable) {
		Logger.log("[BBDeviceController] [checkCard] data : " + checkCardDataHashtable);
		if (getConnectionType() == ConnectionMode.AUDIO) {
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
			if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
			} else {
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
				if (!sendCommand(new GetDeviceInfoCommand((byte) 0x7a, baos.toByteArray()))) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	public synchronized void startSwipe() {
		Logger.log("[BBDeviceController] [startSwipe]");
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.startSwipe();
		} else if (bluetoothEnabled) {
			Hashtable<String, Object> dataBundle = new Hashtable<String, Object>();
			dataBundle.put("checkCardMode", PosController.CheckCardMode.SWIPE);
			delegateController.checkCard(dataBundle);
		} else if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			byte[] data = new byte[1];
			data[0] = commandHeader;
			if (!sendCommand(new GetDeviceInfoCommand((byte) 0xfa, data))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void cancelCheckCard() {
		Logger.log("[BBDeviceController] [cancelCheckCard]");
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.cancelCheckCard();
		} else if (bluetoothEnabled) {
			delegateController.cancelCheckCard();
		} else if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			if (!sendCommand(new GetDeviceInfoCommand((byte) 0x7e, null))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void startPinEntry(Hashtable<String, Object> dataHashtable) {
		Logger.log("[BBDeviceController] [startPinEntry] data : " + dataHashtable);
		if (getConnectionType() == ConnectionMode.AUDIO) {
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

		} else if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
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
				byte[] temp = BarcodeEncoder.toBytes(data);
				byte[] newData = new byte[temp.length + 1];
				System.arraycopy(temp, 0, newData, 1, temp.length);
				newData[0] = commandHeader;

				result = sendCommand(new GetDeviceInfoCommand((byte) 0x70, newData));
			} else {
				byte[] data = new byte[1];
				data[0] = commandHeader;

				result = sendCommand(new GetDeviceInfoCommand((byte) 0x70, data));
			}

			if (!result) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void cancelPinEntry() {
		Logger.log("[BBDeviceController] [cancelPinEntry]");
		if (getConnectionType() == ConnectionMode.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
		} else if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.cancelPinEntry();
		} else if (bluetoothEnabled) {
			delegateController.cancelPinEntry();
		} else if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			byte[] data = new byte[1];
			data[0] = (byte) 0xfe;
			if (!sendCommand(new GetDeviceInfoCommand((byte) 0x0a, data))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void bypassPinEntry() {
		Logger.log("[BBDeviceController] [bypassPinEntry]");
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.bypassPinEntry();
		} else if (bluetoothEnabled) {
			delegateController.bypassPinEntry();
		} else if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
		} else {
			commandQueue.clear();
			byte[] data = new byte[1];
			data[0] = (byte) 0xff;
			if (!sendCommand(new GetDeviceInfoCommand((byte) 0x0a, data))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public synchronized void sendPinEntryResult(String pin) {
		Logger.log("[BBDeviceController] [sendPinEntryResult]");
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.sendPinEntryResult(pin);
		} else if (bluetoothEnabled) {
			delegateController.sendPinEntryResult(pin);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public synchronized void setPinPadButtons(Hashtable<String, Rect> dataHashtable) {
		Logger.log("[BBDeviceController] [setPinPadButtons] pinButton : " + dataHashtable);
		if (getConnectionType() == ConnectionMode.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "setPinPadButtons is not available in audio channel");
		} else if (bluetoothEnabled) {
			delegateController.setPinPadButtons(dataHashtable);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
}
