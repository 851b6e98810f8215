package com.bbpos.bbdevice;

import com.bbpos.device.AudioDevice;
import com.bbpos.bbdevice001.PosController;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * Controller for the card reader device.
 */
public class BBDeviceController {

	/**
	 * Keyed by the zero-padded four-digit currency code. The value is the decimal count written
	 * into the amount packet.
	 */
	static final Hashtable<String, Integer> currencyDecimals = new Hashtable<String, Integer>();
	// first byte of every command payload
	static byte commandHeader;
	private static ResponseParser commandQueue;
	static AudioDevice audioController = null;

	static boolean bluetoothEnabled = false;
	static PosController bluetoothReceiver = null;

	private static AudioDeviceReceiver audioReceiver;
	private static ConnectionMode connectionMode;

	/**
	 * Compared against 0x0321 in enableInputAmount to decide whether the amount type byte is sent.
	 */
	static byte[] deviceId = null;

	static boolean amountInputEnabled = false;
	private static boolean cardNumberRequested = false;

	CommandTracker commandTracker;

	/**
	 * Enumeration of the connection mode.
	 */
	enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	/**
	 * Enumeration of the amount input type.
	 */
	public enum AmountInputType
	{
		/**
		 * Only the first three values have a byte code in the direct amount packet. The others
		 * take effect only over Bluetooth.
		 */
		AMOUNT_ONLY,
		AMOUNT_AND_CASHBACK,
		CASHBACK_ONLY,
		TIPS_ONLY,
		AMOUNT_AND_TIPS,
		AMOUNT_AND_TIPS_IN_PERCENTAGE
	}

	/**
	 * Enumeration of the terminal setting update results.
	 */
	public enum TerminalSettingStatus
	{
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		BOOTLOADER_NOT_SUPPORT,
		TAG_NOT_ALLOWED_TO_ACCESS,
		USER_DEFINED_DATA_NOT_ENALBLED,
		TAG_NOT_WRITTEN_CORRECTLY,
		INVALID_VALUE
	}

	/**
	 * Enumeration of the currency characters.
	 */
	public enum CurrencyCharacter
	{
		A,
		B,
		C,
		D,
		E,
		F,
		G,
		H,
		I,
		J,
		K,
		L,
		M,
		N,
		O,
		P,
		Q,
		R,
		S,
		T,
		U,
		V,
		W,
		X,
		Y,
		Z,
		RUPEE,
		YEN,
		POUND,
		EURO,
		WON,
		DIRHAM,
		RIYAL,
		RIYAL_2,
		DOLLAR,
		SPACE,
		SLASH_AND_DOT,
		DOT,
		YUAN,
		NEW_SHEKEL
	}

	/**
	 * Calls the device to input amount.
	 * @param data the amount input parameters
	 */
	public synchronized void enableInputAmount(Hashtable<String, Object> data) {
		DebugLog.debug("[BBDeviceController] [enableInputAmount] data : " + data);

		if (getConnectionType() == ConnectionMode.AUDIO) {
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
			bluetoothReceiver.enableInputAmount(params);
			return;
		}

		else if (connectionMode == ConnectionMode.AUDIO) {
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
		DebugLog.debug("[BBDeviceController] [disableInputAmount]");

		if (getConnectionType() == ConnectionMode.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.disableInputAmount();
			return;
		}

		else if (connectionMode == ConnectionMode.AUDIO) {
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
		DebugLog.debug("[BBDeviceController] [updateAID] data : " + data);

		// Unlike the GPRS and Wi-Fi calls, AID update is served on the audio channel through
		// audioController.
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.updateAID(data);
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.updateAID(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Sets the GPRS data
	 * @param data
	 */
	public synchronized void updateGprsSettings(Hashtable<String, String> data) {
		DebugLog.debug("[BBDeviceController] [updateGprsSettings] data : " + data);

		if (getConnectionType() == ConnectionMode.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
			return;
		}

		// GPRS settings go only over Bluetooth; every other connection gets CMD_NOT_AVAILABLE.
		if (bluetoothEnabled) {
			bluetoothReceiver.updateGprsSettings(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Sends command to update terminal setting
	 * @param tlv
	 */
	public synchronized void updateTerminalSetting(String tlv) {
		DebugLog.debug("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);

		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.updateTerminalSetting(tlv);
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.updateTerminalSetting(tlv);
			return;
		}

		else if (connectionMode == ConnectionMode.AUDIO) {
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

		Hashtable<String, String> tlvData = TlvParser.parse(tlv);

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
		commandQueue.clearState();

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
		DebugLog.debug("[BBDeviceController] [updateWiFiSettings] data : " + data);

		if (getConnectionType() == ConnectionMode.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.updateWiFiSettings(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads the AID settings.
	 * @param aidVersion the application index
	 */
	public synchronized void readAID(String aidVersion) {
		DebugLog.debug("[BBDeviceController] [readAID] appIndex : " + aidVersion);

		// AID read is also served over audio, while the GPRS and Wi-Fi reads are refused there.
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.readAID(aidVersion);
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.readAID(aidVersion);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads the GPRS data
	 */
	public synchronized void readGprsSettings() {
		DebugLog.debug("[BBDeviceController] [readGprsSettings]");

		if (getConnectionType() == ConnectionMode.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.readGprsSettings();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Sends command to read terminal setting
	 * @param dol
	 */
	public synchronized void readTerminalSetting(String dol) {
		DebugLog.debug("[BBDeviceController] [readTerminalSetting] dol : " + dol);

		// The busy check and startCommand come before routing, so the audio and Bluetooth paths
		// are tracked as well as the direct one.
		if (commandTracker.isBusy()) {
			handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandTracker.getCommandName() + " ***", true);
			return;
		}

		commandTracker.startCommand(CommandTracker.CommandType.READ_TERMINAL_SETTING, 0, dol);

		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.readTerminalSetting(dol);
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.readTerminalSetting(dol);
			return;
		}

		else if (connectionMode == ConnectionMode.AUDIO) {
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
		commandQueue.clearState();

		CommandPacket packet = new CommandPacket((byte) 72, baos.toByteArray());
		if (!sendCommand(packet))
			this.onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Reads the Wi-Fi data
	 */
	public synchronized void readWiFiSettings() {
		DebugLog.debug("[BBDeviceController] [readWiFiSettings]");

		if (getConnectionType() == ConnectionMode.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.readWiFiSettings();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Calls the device to get EMV card data.
	 */
	public synchronized void getEmvCardData() {
		DebugLog.debug("[BBDeviceController] [getEmvCardData]");

		// The packet sent below is the same as in getEmvCardNumber; this flag is the only
		// difference between the two requests. It is set before routing, so it holds whichever
		// channel takes the call.
		cardNumberRequested = false;
		
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.getEmvCardData();
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.getEmvCardData();
			return;
		}

		else if (connectionMode == ConnectionMode.AUDIO) {
			if (!audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		commandQueue.clearState();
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
		DebugLog.debug("[BBDeviceController] [getEmvCardNumber]");

		// The packet is identical to getEmvCardData's; setting this flag to true is the only
		// difference.
		cardNumberRequested = true;

		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.getEmvCardNumber();
			return;
		}

		if (bluetoothEnabled) {
			bluetoothReceiver.getEmvCardNumber();
			return;
		}

		else if (connectionMode == ConnectionMode.AUDIO) {
			if (!audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		commandQueue.clearState();
		byte[] sendData = new byte[1];
		sendData[0] = commandHeader;

		CommandPacket packet = new CommandPacket((byte) 44, sendData);
		if (!sendCommand(packet))
			this.onError(Error.DEVICE_BUSY, "");
	}
}
