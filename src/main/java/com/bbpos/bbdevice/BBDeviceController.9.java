package com.bbpos.bbdevice;
import java.util.Hashtable;

/**
 * Connection state, the command header and the delegates are static, so every instance shares
 * them.
 */
public class BBDeviceController {
	static byte commandHeader;
	private static CommandQueue commandQueue;

	private static AudioDeviceReceiver audioReceiver;
	private static ConnectionMode connectionMode;

	/**
	 * Receives the call whenever bluetoothEnabled is true, instead of a command packet being built
	 * here.
	 */
	static com.bbpos.bbdevice001.PosController delegateController = null;
	static com.bbpos.device.AudioDevice audioController = null;
	static byte[] deviceId = null;
	static boolean bluetoothEnabled = false;

	DeviceState usbDriver;

	enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
		CASH,
		VOID,
		REVERSAL
	}

	public enum CheckCardMode {
		/**
		 * magnetic stripe or insert
		 */
		SWIPE_OR_INSERT,
		/**
		 * magnetic stripe
		 */
		SWIPE,
		/**
		 * insert
		 */
		INSERT,
		/**
		 * contactless (NFC)
		 */
		TAP,
		/**
		 * magnetic stripe or contactless
		 */
		SWIPE_OR_TAP,
		/**
		 * insert or contactless
		 */
		INSERT_OR_TAP,
		/**
		 * magnetic stripe, insert or contactless
		 */
		SWIPE_OR_INSERT_OR_TAP,
		/**
		 * manual PAN (card number) entry
		 */
		MANUAL_PAN_ENTRY,
		/**
		 * QR code
		 */
		QR_CODE,
	}

	public enum EmvOption {
		START,
		/**
		 * Force the terminal to go online always.
		 */
		START_WITH_FORCE_ONLINE
	}

	/**
	 * Sends a command to start getting the phone number.
	 */
	public synchronized void startGetPhoneNumber() {
		Logger.log("[BBDeviceController] [startGetPhoneNumber]");

		// Rejected on the audio channel before any other check, so nothing is queued or delegated.
		if (getConnectionType() == ConnectionMode.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
			return;
		}

		if (bluetoothEnabled == true) {
			delegateController.startGetPhoneNumber();
			return;
		}
		else {
			// With an audio connection and no headset plugged in, only onNoAudioDeviceDetected is
			// raised and nothing is sent.
			if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		// Pending queued commands are discarded before this one is sent.
		commandQueue.clear();

		byte[] data = new byte[1];
		// The payload is only the shared command header byte.
		data[0] = commandHeader;

		// A false return from sendCommand means the command was not accepted, which is reported as
		// DEVICE_BUSY.
		if (!sendCommand(new CommandPacket((byte) 114, data))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Sends a command to cancel getting the phone number.
	 */
	public synchronized void cancelGetPhoneNumber() {
		Logger.log("[BBDeviceController] [cancelGetPhoneNumber]");

		if (getConnectionType() == ConnectionMode.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
			return;
		}

		if (bluetoothEnabled == true) {
			delegateController.cancelGetPhoneNumber();
			return;
		}
		else {
			if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
		}

		// Pending queued commands are discarded before the cancel is sent.
		commandQueue.clear();

		byte[] data = new byte[1];
		data[0] = commandHeader;

		// A false return from sendCommand is reported as DEVICE_BUSY.
		if (!sendCommand(new CommandPacket((byte) 116, data))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Send a command to indicate the start of the EMV transaction
	 *
	 * @param data the start emv parameter.
	 */
	public synchronized void startEmv(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [startEmv] data : " + BarcodeEncoder.formatData(data));

		// Device states 1 and 3 use the alternative start path
		if (usbDriver.getState() == 1
				|| usbDriver.getState() == 3) {
			startEmvSPoC(data);
		} else {
			doStartEmv(data);
		}
	}

	/**
	 * Picks one of three paths in order: audio channel, Bluetooth delegate, or a direct command
	 * packet. Each path resolves emvOption the same way, reports INPUT_INVALID on any rejected
	 * value and then sends nothing.
	 */
	void doStartEmv(Hashtable<String, Object> data) {
		log("[BBDeviceController] [startEmvOrig] data : " + BarcodeEncoder.formatData(data));

		// The caller's table is changed in place. emvOption, transactionType and checkCardMode are
		// replaced by their audio forms, and currencyCharacters is removed. A null table is
		// replaced by an empty one.
		if (getConnectionType() == ConnectionMode.AUDIO) {
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			EmvOption emvOption;
			// Accepted forms are null, an EmvOption, or the strings "", "START" and
			// "START_WITH_FORCE_ONLINE". Null and "" mean START, and any other value is rejected.
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			data.put("emvOption", EnumConverter.convert(emvOption));

			// Currency characters are not passed on the audio channel.
			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}

			if (data.containsKey("transactionType")) {
				TransactionType transactionTypeObj = null;
				try {
					// A value of the wrong type fails this cast and is reported as INPUT_INVALID.
					transactionTypeObj = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.device.AudioEnumMapper.AudioTransactionType transactionType = EnumConverter.convert(transactionTypeObj);
				if (transactionType == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					data.put("transactionType", transactionType);
				}
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardModeObj = null;
				try {
					checkCardModeObj = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.device.AudioEnumMapper.AudioCheckCardMode checkCardMode = EnumConverter.convert(checkCardModeObj);
				if (checkCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					data.put("checkCardMode", checkCardMode);
				}
			} else {
				// When no card mode is given, INSERT is the default.
				data.put("checkCardMode", com.bbpos.device.AudioEnumMapper.AudioCheckCardMode.INSERT);
			}

			audioController.startEmv(data);
		} else if (bluetoothEnabled == true) {
			// Only the keys copied below reach the delegate, so anything else, such as cardScheme,
			// is dropped. The caller's table is left unchanged here.
			Hashtable<String, Object> params = new Hashtable<String, Object>();

			EmvOption emvOption;
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// Maps the local option onto the delegate's own enum, since the two enum types are not
			// interchangeable.
			switch (emvOption) {
			case START:
				params.put("emvOption", com.bbpos.bbdevice001.PosController.EmvOption.START);
				break;
			case START_WITH_FORCE_ONLINE:
				params.put("emvOption", com.bbpos.bbdevice001.PosController.EmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// -------------------------Optional parameters-----------------------------------

			if (data.containsKey("orderID")) {
				params.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				params.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("epbRandomNumber")) {
				params.put("epbRandomNumber", data.get("epbRandomNumber"));
			}
			if (data.containsKey("checkCardTimeout")) {
				params.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				params.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				params.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				params.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				params.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				params.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				params.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				params.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				params.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object obj = data.get("currencyCharacters");
				// Must be a CurrencyCharacter array; any other type is rejected before the
				// delegate is called.
				if (obj instanceof CurrencyCharacter[]) {
					params.put("currencyCharacters", BarcodeEncoder.encode((CurrencyCharacter[]) obj));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}

			if (data.containsKey("encPinKey")) {
				params.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				params.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				params.put("encMacKey", data.get("encMacKey"));
			}

			if (data.containsKey("transactionType")) {
				TransactionType transactionTypeObj = null;
				try {
					transactionTypeObj = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				// The local TransactionType is converted to the delegate's type, and a null result
				// is treated as invalid input.
				com.bbpos.bbdevice001.PosController.TransactionType transactionType = BarcodeEncoder.encodeEnum(transactionTypeObj);
				if (transactionType == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					params.put("transactionType", transactionType);
				}
			}

			if (data.containsKey("terminalTime")) {
				params.put("terminalTime", data.get("terminalTime"));
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardModeObj = null;
				try {
					checkCardModeObj = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				// The local CheckCardMode is converted the same way, and a null result is
				// rejected.
				com.bbpos.bbdevice001.PosController.CheckCardMode checkCardMode = BarcodeEncoder.encodeEnum(checkCardModeObj);
				if (checkCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					params.put("checkCardMode", checkCardMode);
				}
			} else {
				// INSERT is the default here too, matching the audio path.
				params.put("checkCardMode", com.bbpos.bbdevice001.PosController.CheckCardMode.INSERT);
			}

			if (data.containsKey("enableDisplayText")) {
				params.put("enableDisplayText", data.get("enableDisplayText"));
			}
			if (data.containsKey("systemRef")) {
				params.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				params.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				params.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				params.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				params.put("authCode", data.get("authCode"));
			}
			if (data.containsKey("data")) {
				params.put("data", data.get("data"));
			}
			if (data.containsKey("agnosInitTransactionParameter")) {
				params.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
			}
			if (data.containsKey("disableQuickChip")) {
				params.put("disableQuickChip", data.get("disableQuickChip"));
			}
			if (data.containsKey("currencyExponent")) {
				params.put("currencyExponent", data.get("currencyExponent"));
			}
			if (data.containsKey("qrCodeData")) {
				params.put("qrCodeData", data.get("qrCodeData"));
			}

			delegateController.startEmv(params);
		} else {
			// Direct-command path, used when the connection is neither audio nor Bluetooth.
			if (connectionMode == ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// Pending queued commands are dropped before this one is sent.
			commandQueue.clear();

			EmvOption emvOption;
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			boolean returnValue;
			// Only devices whose id compares at or above the "0338" bytes get the TLV payload.
			// Older devices get just the header and option bytes, so timeouts, amounts and the
			// other keys are ignored for them.
			if (BBDeviceController.compareBytes(BBDeviceController.deviceId, HexUtil.hexToBytes("0338")) >= 0) {
				String tlvStr = "";
				// The DF39 entry is always written first, with the fixed value 100, before any
				// caller-supplied entries.
				tlvStr += BarcodeEncoder.encode(100, "DF39");
				
				// The String casts below throw ClassCastException for non-String values. The catch
				// at the end turns that, like any other exception, into INPUT_INVALID with nothing
				// sent.
				try {
					Object obj;

					if ((obj = data.get("checkCardTimeout")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF60");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("pinEntryTimeout")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF61");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("selectApplicationTimeout")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF64");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("setAmountTimeout")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF65");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("onlineProcessTimeout")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF67");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("finalConfirmTimeout")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF68");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("systemRef")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF8236");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						} else {
							// The length is checked only after encoding succeeded. systemRef must
							// be exactly 24 characters.
							String systemRefStr = (String) obj;
							if (systemRefStr.length() != 24) {
								onError(Error.INPUT_INVALID, "");
								return;
							}
						}
						tlvStr += str;
					}

					if ((obj = data.get("transactionNo")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF826C");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("transactionDate")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF826D");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						} else {
							String transactionDateStr = (String) obj;
							// transactionDate must be exactly 4 characters.
							if (transactionDateStr.length() != 4) {
								onError(Error.INPUT_INVALID, "");
								return;
							}
						}
						tlvStr += str;
					}

					if ((obj = data.get("voidType")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF8234");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("authCode")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF8235");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						} else {
							String authCodeStr = (String) obj;
							// authCode must be exactly 12 characters.
							if (authCodeStr.length() != 12) {
								onError(Error.INPUT_INVALID, "");
								return;
							}
						}
						tlvStr += str;
					}

					if ((obj = data.get("checkCardMode")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF0E");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					Object obj1 = data.get("amount");
					Object obj2 = data.get("cashbackAmount");
					// A single amount entry is built when either amount or cashbackAmount is
					// present. currencyCode and transactionType go with it even when they are
					// absent (null).
					if (obj1 != null || obj2 != null) {
						String str = (String) BarcodeEncoder.encode(obj1, obj2, data.get("currencyCode"), data.get("transactionType"));
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("currencyCharacters")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF32");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

					if ((obj = data.get("cardScheme")) != null) {
						String str = (String) BarcodeEncoder.encode(obj, "DF8318");
						if (str == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						tlvStr += str;
					}

				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}

				byte[] tlvBytes = BarcodeEncoder.toBytes(tlvStr);

				// Layout is [commandHeader][option][TLV bytes...], so 10 TLV bytes give a 12-byte
				// payload.
				byte[] newData = new byte[2 + tlvBytes.length];
				System.arraycopy(tlvBytes, 0, newData, 2, tlvBytes.length);
				newData[0] = commandHeader;
				
				// The second byte carries the option: 0 for START, 1 for START_WITH_FORCE_ONLINE.
				if (emvOption == EmvOption.START) {
					newData[1] = 0;
					returnValue = sendCommand(new CommandPacket((byte) -122, newData));
				} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					newData[1] = 1;
					returnValue = sendCommand(new CommandPacket((byte) -122, newData));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				// Two-byte payload only: [commandHeader][option].
				byte[] newData = null;

				if (emvOption == EmvOption.START) {
					newData = new byte[2];
					newData[0] = commandHeader;
					newData[1] = 0;
					returnValue = sendCommand(new CommandPacket((byte) -122, newData));
				} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					newData = new byte[2];
					newData[0] = commandHeader;
					newData[1] = 1;
					returnValue = sendCommand(new CommandPacket((byte) -122, newData));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}

			// A false return from sendCommand is reported as DEVICE_BUSY. No retry is made.
			if (!returnValue) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

}
