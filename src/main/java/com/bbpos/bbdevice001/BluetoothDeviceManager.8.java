package com.bbpos.bbdevice001;
import java.util.Arrays;
import java.util.Hashtable;

import com.bbpos.bbdevice001.PosController.ErrorCode;
import com.bbpos.bbdevice001.PosController.TlvError;

/**
 * Builds settings-update commands for a Bluetooth-connected device and queues them. Each public
 * call does its work on a new thread that holds the instance lock, so calls on one instance run
 * one at a time. If the device is not connected or (for most calls) not idle, the call returns
 * without any callback.
 */
final class BluetoothDeviceManager {
	
	private static CommandQueue commandQueue;
	private final Object lock = new Object();
	private static PosController listener;
	private static ApduCommand pendingCommand;
	private static int commandIndex;

	/**
	 * Encodes one AID entry as concatenated TLVs and hands it to sendTagData. appIndex is
	 * required. The optional tags always go out in the fixed order below, whatever order the table
	 * holds them in. The first invalid value reports INPUT_INVALID, and nothing is sent.
	 */
	void updateAID(final Hashtable<String, String> aidInfo) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized(lock) {
					if (!isConnected()) {
						return;
					}
					
					if (!isIdle()) {
						return;
					}

					String apduData = "";
					if (aidInfo.containsKey("appIndex")) {
						String appIndex = aidInfo.get("appIndex");
						if (!HexUtil.isValidHex(appIndex)) {
							listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
							return;
						}

						// keep the last 8 hex digits, then left-pad with zeros to 8 digits
						if (appIndex.length() > 8) {
							appIndex = appIndex.substring(appIndex.length()-8);
						}
						while (appIndex.length() < 8) {
							appIndex = "0"+appIndex;
						}
						
						// appIndex is always 8 hex digits here, so its length field encodes 4
						// bytes. For example, "1" becomes "00000001" and "123456789A" becomes
						// "3456789A".
						apduData += "DF837C"+HexUtil.encodeLength(appIndex.length()/2)+appIndex;
						
						// optional tags
						
						if (aidInfo.containsKey("aid")) { // AID
							String aid = aidInfo.get("aid");
							// A present but null or empty aid is replaced by 16 bytes of FF.
							if (aid == null || aid.equalsIgnoreCase("")) {
								aid = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
							}
							if (!HexUtil.isValidHex(aid)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (aid)");
								return;
							}
							
							apduData += "9F06"+HexUtil.encodeLength(aid.length()/2)+aid;
						}
						
						if (aidInfo.containsKey("appVersion")) { // Application Version
							String appVersion = aidInfo.get("appVersion");
							if (!HexUtil.isValidHex(appVersion)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appVersion)");
								return;
							}
							
							apduData += "9F09"+HexUtil.encodeLength(appVersion.length()/2)+appVersion;
						}
						
						if (aidInfo.containsKey("terminalFloorLimit")) { // Terminal Floor Limit
							String terminalFloorLimit = aidInfo.get("terminalFloorLimit");
							if (!HexUtil.isValidHex(terminalFloorLimit)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (terminalFloorLimit)");
								return;
							}
							
							apduData += "9F1B"+HexUtil.encodeLength(terminalFloorLimit.length()/2)+terminalFloorLimit;
						}
						
						if (aidInfo.containsKey("contactTACDefault")) { // Contact TAC Default
							String contactTACDefault = aidInfo.get("contactTACDefault");
							if (!HexUtil.isValidHex(contactTACDefault)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDefault)");
								return;
							}
							
							apduData += "DF8120"+HexUtil.encodeLength(contactTACDefault.length()/2)+contactTACDefault;
						}
						
						if (aidInfo.containsKey("contactTACDenial")) { // Contact TAC Denial
							String contactTACDenial = aidInfo.get("contactTACDenial");
							if (!HexUtil.isValidHex(contactTACDenial)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDenial)");
								return;
							}
							
							apduData += "DF8121"+HexUtil.encodeLength(contactTACDenial.length()/2)+contactTACDenial;
						}
						
						if (aidInfo.containsKey("contactTACOnline")) { // Contact TAC Online
							String contactTACOnline = aidInfo.get("contactTACOnline");
							if (!HexUtil.isValidHex(contactTACOnline)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACOnline)");
								return;
							}
							
							apduData += "DF8122"+HexUtil.encodeLength(contactTACOnline.length()/2)+contactTACOnline;
						}
						
						if (aidInfo.containsKey("defaultTDOL")) { // Default TDOL
							String defaultTDOL = aidInfo.get("defaultTDOL");
							if (!HexUtil.isValidHex(defaultTDOL)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultTDOL)");
								return;
							}
							
							apduData += "97"+HexUtil.encodeLength(defaultTDOL.length()/2)+defaultTDOL;
						}
						
						if (aidInfo.containsKey("defaultDDOL")) { // Default DDOL
							String defaultDDOL = aidInfo.get("defaultDDOL");
							if (!HexUtil.isValidHex(defaultDDOL)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultDDOL)");
								return;
							}
							
							apduData += "9F49"+HexUtil.encodeLength(defaultDDOL.length()/2)+defaultDDOL;
						}
						
						if (aidInfo.containsKey("contactlessTransactionLimit")) { // Contactless Transaction Limit
							String contactlessTransactionLimit = aidInfo.get("contactlessTransactionLimit");
							if (!HexUtil.isValidHex(contactlessTransactionLimit)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimit)");
								return;
							}
							
							apduData += "DF24"+HexUtil.encodeLength(contactlessTransactionLimit.length()/2)+contactlessTransactionLimit;
						}
						
						if (aidInfo.containsKey("contactlessCVMRequiredLimit")) { // Contactless CVM Required Limit
							String contactlessCVMRequiredLimit = aidInfo.get("contactlessCVMRequiredLimit");
							if (!HexUtil.isValidHex(contactlessCVMRequiredLimit)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessCVMRequiredLimit)");
								return;
							}
							
							apduData += "DF26"+HexUtil.encodeLength(contactlessCVMRequiredLimit.length()/2)+contactlessCVMRequiredLimit;
						}
						
						if (aidInfo.containsKey("contactlessFloorLimit")) { // Contactless Floor Limit
							String contactlessFloorLimit = aidInfo.get("contactlessFloorLimit");
							if (!HexUtil.isValidHex(contactlessFloorLimit)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessFloorLimit)");
								return;
							}
							
							apduData += "DF23"+HexUtil.encodeLength(contactlessFloorLimit.length()/2)+contactlessFloorLimit;
						}
						
						if (aidInfo.containsKey("contactlessTACDefault")) { // Contactless TAC Default
							String contactlessTACDefault = aidInfo.get("contactlessTACDefault");
							if (!HexUtil.isValidHex(contactlessTACDefault)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDefault)");
								return;
							}
							
							apduData += "DF20"+HexUtil.encodeLength(contactlessTACDefault.length()/2)+contactlessTACDefault;
						}
						
						if (aidInfo.containsKey("contactlessTACDenial")) { // Contactless TAC Denial
							String contactlessTACDenial = aidInfo.get("contactlessTACDenial");
							if (!HexUtil.isValidHex(contactlessTACDenial)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDenial)");
								return;
							}
							
							apduData += "DF21"+HexUtil.encodeLength(contactlessTACDenial.length()/2)+contactlessTACDenial;
						}
						
						if (aidInfo.containsKey("contactlessTACOnline")) { // Contactless TAC Online
							String contactlessTACOnline = aidInfo.get("contactlessTACOnline");
							if (!HexUtil.isValidHex(contactlessTACOnline)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACOnline)");
								return;
							}
							
							apduData += "DF22"+HexUtil.encodeLength(contactlessTACOnline.length()/2)+contactlessTACOnline;
						}
						
						if (aidInfo.containsKey("contactlessTransactionLimitODCV")) { // Contactless Transaction Limit ODCV
							String contactlessTransactionLimitODCV = aidInfo.get("contactlessTransactionLimitODCV");
							if (!HexUtil.isValidHex(contactlessTransactionLimitODCV)) {
								listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimitODCV)");
								return;
							}
							
							apduData += "DF25"+HexUtil.encodeLength(contactlessTransactionLimitODCV.length()/2)+contactlessTransactionLimitODCV;
						}
						
						
						if (apduData.equalsIgnoreCase("")) {
							listener.sendError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						
						// This starts another thread that waits on the same lock. It runs only
						// after this run() returns, and it checks the connected and idle state
						// again at that point.
						sendTagData(apduData);
					}
					else {
						listener.sendError(ErrorCode.INPUT_INVALID, "Missing appIndex");
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * All four keys must be present. operator and apn must be 1 to 63 characters; username and
	 * password may be empty but must be under 64 characters. These limits keep each length within
	 * the single byte written below.
	 */
	void updateGprsSettings(final Hashtable<String, String> gprsSettings) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized(lock) {
					if (!isConnected()) {
						return;
					}
					
					if (!isIdle()) {
						return;
					}
					
					if (!gprsSettings.containsKey("operator")) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Missing key \"operator\"");
						return;
					}
					if (!gprsSettings.containsKey("apn")) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Missing key \"apn\"");
						return;
					}
					if (!gprsSettings.containsKey("username")) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Missing key \"username\"");
						return;
					}
					if (!gprsSettings.containsKey("password")) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Missing key \"password\"");
						return;
					}

					String operator = gprsSettings.get("operator");
					if (operator.length() <= 0) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
						return;
					}
					if (operator.length() >= 64) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
						return;
					}
					String apn = gprsSettings.get("apn");
					if (apn.length() <= 0) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
						return;
					}
					if (apn.length() >= 64) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
						return;
					}
					String username = gprsSettings.get("username");
					if (username.length() >= 64) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
						return;
					}
					String password = gprsSettings.get("password");
					if (password.length() >= 64) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
						return;
					}
					
					String apduData = "";
					String gprsSettingsData = "";

					// The length byte counts the "01" byte written next as well as the operator
					// text. For example, "ABC" gives 04 01 41 42 43.
					gprsSettingsData += HexUtil.toHexString((byte)(operator.length()+1)); // operator length + 1
					gprsSettingsData += "01";
					gprsSettingsData += HexUtil.asciiToHex(operator);
					gprsSettingsData += HexUtil.toHexString((byte)apn.length());
					gprsSettingsData += HexUtil.asciiToHex(apn);
					gprsSettingsData += HexUtil.toHexString((byte)username.length());
					gprsSettingsData += HexUtil.asciiToHex(username);
					gprsSettingsData += HexUtil.toHexString((byte)password.length());
					gprsSettingsData += HexUtil.asciiToHex(password);

					apduData += "DF8238"+HexUtil.encodeLength(gprsSettingsData.length()/2)+gprsSettingsData;
					// The right side is evaluated before the assignment, so E0 wraps the finished
					// DF8238 TLV. For example, a 10-byte DF8238 TLV becomes E0 0A followed by
					// those 10 bytes.
					apduData += "E0"+HexUtil.encodeLength(apduData.length()/2)+apduData;

					// The index is reset before each new command is queued.
					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.UPDATE_SETTING, (byte)0x00, (byte)0x00, HexUtil.hexToBytes(apduData));
					commandQueue.enqueue(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends exactly one TLV after checking that its tag is on the allowed list and, for some tags,
	 * that its length is fixed. When an audio device is present, the raw data goes to it before
	 * any validation here.
	 */
	void updateTerminalSetting(final String data) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized(lock) {
					if (!isConnected()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.updateTerminalSetting(data);
						return;
					}

					if (!HexUtil.isValidHex(data)) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					Hashtable<String, String> hash = TlvParser.decodeTlv(data);
					// More than one TLV is rejected. An empty result means the data did not parse
					// as TLV, so it is reported as a TLV format error instead.
					if (hash.size() > 1) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Multiple TLV");
						return;
					}
					else if (hash.size() == 0) {
						listener.sendTlvError(TlvError.INVALID_TLV_FORMAT);
						return;
					}

					Object[] keys;
					keys = hash.keySet().toArray();
					Arrays.sort(keys);
					for (Object key0 : keys) {
						String key = (String)key0;
						boolean found = false;

						int tagInt = 0;
						try{
							tagInt = Integer.parseInt(key, 16);
						}
						catch(Exception e) {
							listener.sendError(ErrorCode.INPUT_INVALID, "");
						}

						if (key.equalsIgnoreCase("9F01") ||
							key.equalsIgnoreCase("9F1A") ||
							key.equalsIgnoreCase("5F2A") ||
							key.equalsIgnoreCase("5F36") ||
							key.equalsIgnoreCase("9F4E") ||
							key.equalsIgnoreCase("9F16") ||
							key.equalsIgnoreCase("9F1C") ||
							key.equalsIgnoreCase("DF8238") ||
							key.equalsIgnoreCase("DF8272") ||
							key.equalsIgnoreCase("DF8273") ||
							key.equalsIgnoreCase("DF8274") ||
							key.equalsIgnoreCase("DF8275") ||
							key.equalsIgnoreCase("DF8276") ||
							key.equalsIgnoreCase("DF8277") ||
							key.equalsIgnoreCase("DF8367") ||
							key.equalsIgnoreCase("DF8370") ||
							key.equalsIgnoreCase("DF837B") ||
							key.equalsIgnoreCase("DFDF02") ||
							key.equalsIgnoreCase("DFDF05") ||
							key.equalsIgnoreCase("DFDF45") ||
							key.equalsIgnoreCase("DFDF46")) {
							found = true;
						}
						else if (tagInt >= 0xDF8400 && tagInt <= 0xDF847F) {
							found = true;
						}

						if (!found) {
							listener.sendTlvError(TlvError.TAG_NOT_ALLOWED_TO_ACCESS);
							return;
						}
						else {
							String value = hash.get(key);
							if (key.equalsIgnoreCase("9F01")) {
								// Values are hex text, so each byte is two characters. A 6-byte
								// 9F01 must be 12 characters long.
								if (value.length() != 6*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
									return;
								}
							}
							else if (key.equalsIgnoreCase("9F1A")) {
								if (value.length() != 2*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
									return;
								}
							}
							else if (key.equalsIgnoreCase("5F2A")) {
								if (value.length() != 2*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
									return;
								}
							}
							else if (key.equalsIgnoreCase("5F36")) {
								if (value.length() != 1*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
									return;
								}
							}
							else if (key.equalsIgnoreCase("9F4E")) {
								// no length restriction
							}
							else if (key.equalsIgnoreCase("9F16")) {
								if (value.length() != 15*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
									return;
								}
							}
							else if (key.equalsIgnoreCase("9F1C")) {
								if (value.length() != 8*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
									return;
								}
							}
							else if (key.equalsIgnoreCase("DF8367")) {
								if (value.length() != 1*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of DF8367 is not equal to 1");
									return;
								}
							}
							else if (key.equalsIgnoreCase("DF8370")) {
								if (value.length() != 1*2 && value.length() != 4*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
									return;
								}
							}
							else if (key.equalsIgnoreCase("DF837B")) {
								if (value.length() != 1*2) {
									listener.sendError(ErrorCode.INPUT_INVALID, "The length of DF837B is not equal to 1");
									return;
								}
							}
						}
					}
					
					// The caller's data is wrapped unchanged; the parsed table is used only for
					// the checks above.
					String apduData = ""+"E0"+HexUtil.encodeLength(data.length()/2)+data;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.UPDATE_SETTING, (byte)0x00, (byte)0x00, HexUtil.hexToBytes(apduData));
					commandQueue.enqueue(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Wraps caller-supplied TLV hex in one container tag and queues it as an UPDATE_SETTING
	 * command.
	 */
	void sendTagData(final String tagApdu) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized(lock) {
					if (!isConnected()) {
						return;
					}
					
					if (!isIdle()) {
						return;
					}

					if (!HexUtil.isValidHex(tagApdu)) {
						listener.sendError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					// E1 wraps several TLVs, E0 a single one
					String apduData = "";
					// The payload is parsed only to count its TLVs. One TLV, or data that yields
					// none, gets E0.
					if (TlvParser.decodeTlv(tagApdu).size() > 1) {
						apduData = ""+"E1"+HexUtil.encodeLength(tagApdu.length()/2)+tagApdu;
					}
					else {
						apduData = ""+"E0"+HexUtil.encodeLength(tagApdu.length()/2)+tagApdu;
					}

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.UPDATE_SETTING, (byte)0x00, (byte)0x00, HexUtil.hexToBytes(apduData));
					commandQueue.enqueue(pendingCommand);
				}
			}
		});
		thread.start();
	}
}
