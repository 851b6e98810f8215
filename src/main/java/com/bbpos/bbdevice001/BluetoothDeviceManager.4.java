package com.bbpos.bbdevice001;

import java.util.Hashtable;
import java.util.List;

/**
 * Builds TLV-encoded commands for the reader and queues them. Each request runs on its own new
 * thread, so callers return at once, and results or errors arrive through the static listener.
 */
final class BluetoothDeviceManager {
	private final Object lock = new Object();

	private static PosController listener;

	private static CommandQueue commandQueue;

	private static ApduCommand pendingCommand;
	private static int commandIndex;

	static boolean connected = false;
	static boolean debugEnabled = false;
	private static boolean paused = false;
	int pendingRequests = 0;
	List<CapkEntry> listeners = null;

	/**
	 * Concatenates the supplied fields as TLVs in a fixed order: pin, pan, randomNumber,
	 * encPinKey, encDataKey, encMacKey. Absent keys are skipped, and a null map sends an empty
	 * payload. The first field that fails encoding reports INPUT_INVALID and nothing is queued.
	 */
	void encryptPin(final Hashtable<String, Object> inputMap) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					// Requests made when not ready are dropped without any listener callback.
					if (!isReady()) {
						return;
					}

					// When an audio device is present, the request is handed to it whole and no
					// command is queued here.
					if (PosController.audioDevice != null) {
						PosController.audioDevice.encryptPin(inputMap);
						return;
					}

					String commandData = "";
					try {
						if (inputMap != null) {
							Object object;
							String hexString;

							object = inputMap.get("pin");
							if (object != null) {
								hexString = HexUtil.getTagValue(object, "DF28");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid pin");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("pan");
							if (object != null) {
								hexString = HexUtil.getTagValue(object, "DF03");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid pan");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("randomNumber");
							if (object != null) {
								hexString = HexUtil.getTagValue(object, "CA");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid randomNumber");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("encPinKey");
							if (object != null) {
								hexString = HexUtil.getTagValue(object, "DF8254");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encPinKey");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("encDataKey");
							if (object != null) {
								hexString = HexUtil.getTagValue(object, "DF8255");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encDataKey");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("encMacKey");
							if (object != null) {
								hexString = HexUtil.getTagValue(object, "DF8256");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encMacKey");
									return;
								} else {
									commandData += hexString;
								}
							}
						}
					} catch (Exception ex) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, ex.toString());
						return;
					}

					// Each new command restarts the index from zero, so a response is matched to
					// this command rather than to a previous one.
					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.ENCRYPT_PIN,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();
	}

	void findCAPKLocation(final Hashtable<String, String> inputMap) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}
					if (PosController.audioDevice != null) {
						PosController.audioDevice.findCAPKLocation(inputMap);
						return;
					}

					// Validation runs before any encoding, so a rejected map never produces a
					// partial payload.
					if (!HexUtil.isValidLocation(inputMap)) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid input");
						return;
					}

					String commandData = "";

					try {
						if (inputMap != null) {
							Object object;
							String hexString;

							// The rid TLV comes before the index TLV; absent entries are left out.
							object = inputMap.get("rid");
							if (object != null) {
								hexString = HexUtil.getTagValue(object, "DF824B");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("index");
							if (object != null) {
								hexString = HexUtil.getTagValue(object, "9F22");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									commandData += hexString;
								}
							}
						}
					} catch (Exception ex) {
						// Unlike encryptPin, encoding failures here report an empty message.
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
						return;
					}

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.FIND_CAPK_LOCATION,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();

	}

	void getCAPKDetail(final String location) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getCAPKDetail(location);
						return;
					}

					// The hex check comes first because the TLV length below assumes two
					// characters per byte.
					if (!HexUtil.isHexString(location)) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					Hashtable<String, String> inputMap = new Hashtable<String, String>();
					inputMap.put("location", location);

					if (!HexUtil.isValidLocation(inputMap)) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid CAPK location");
						return;
					}

					String commandData = "";

					// The length is in bytes. For example, location "0A0B0C" gives length 3 and
					// "DF824A" + lengthToHex(3) + "0A0B0C".
					commandData += "DF824A" + HexUtil.lengthToHex(location.length() / 2) + location;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_CAPK_DETAIL,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();
	}

	void getCAPKList() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getCAPKList();
						return;
					}

					commandIndex = 0;
					// In USB mode the list is requested with a one-byte DF824A value of 00, and
					// one pending request is recorded. Other modes send no payload and record
					// none. In both cases the collected list is cleared.
					if (getMode() == PosController.ConnectionMode.USB) {
						pendingRequests = 1;
						listeners = null;
						String commandData = "DF824A" + HexUtil.lengthToHex(1) + "00";
						pendingCommand = new ApduCommand(CommandCodes.GET_CAPK_LIST,
								(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					} else {
						pendingRequests = 0;
						listeners = null;
						pendingCommand = new ApduCommand(CommandCodes.GET_CAPK_LIST,
								(byte) 0x00, (byte) 0x00, null);
					}
					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();
	}

	void getDeviceInfo() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getDeviceInfo();
						return;
					}

					// The requested tag list sets the order of the reply fields. Adding or
					// removing a tag changes the DF0A length, which is computed from the string.
					String commandData = "";
					String requestedData = "";
					requestedData += "D3";
					requestedData += "DF12";
					requestedData += "D7";
					requestedData += "D6";
					requestedData += "D8";
					requestedData += "D9";
					requestedData += "DF8239";
					requestedData += "DA";
					requestedData += "DB";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "DF31";
					requestedData += "DF3F";
					requestedData += "DF40";
					requestedData += "D4";
					requestedData += "DF5D";
					requestedData += "DF5E";
					requestedData += "DF25";
					requestedData += "DF10";
					requestedData += "DF0F";
					requestedData += "DF826E";
					requestedData += "DF8328";
					requestedData += "DF8237";
					requestedData += "DF08";
					requestedData += "DF8349";
					requestedData += "DF834A";
					requestedData += "DF834F";
					requestedData += "DF8363";
					requestedData += "DF5F";
					requestedData += "DF8625";
					requestedData += "DF8626";
					requestedData += "DF8645";
					requestedData += "DF8704";
					// The requested tag list is sent wrapped in a DF0A TLV
					commandData += "DF0A" + HexUtil.lengthToHex(requestedData.length() / 2) + requestedData;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_DEVICE_INFO,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.enqueue(pendingCommand);

					// Both flags are cleared after queuing, under the lock, so this request runs
					// in non-secondary mode.
					connected = false;
					debugEnabled = false;
				}
			}
		})).start();
	}

	/**
	 * extraData is sent unchecked as a DF8675 TLV after the DF0A list. It must be non-null, and
	 * its length counts as characters / 2, so it should be an even-length hex string.
	 */
	void getDeviceInfoWithData(final String extraData) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					// The audio device path takes no extra data.
					if (PosController.audioDevice != null) {
						PosController.audioDevice.getDeviceInfo();
						return;
					}

					String commandData = "";
					String requestedData = "";
					requestedData += "D3";
					requestedData += "DF12";
					requestedData += "D7";
					requestedData += "D6";
					requestedData += "D8";
					requestedData += "D9";
					requestedData += "DF8239";
					requestedData += "DA";
					requestedData += "DB";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "DF31";
					requestedData += "DF3F";
					requestedData += "DF40";
					requestedData += "D4";
					requestedData += "DF5D";
					requestedData += "DF5E";
					requestedData += "DF25";
					requestedData += "DF10";
					requestedData += "DF0F";
					requestedData += "DF826E";
					requestedData += "DF8328";
					requestedData += "DF8237";
					requestedData += "DF08";
					requestedData += "DF8349";
					requestedData += "DF834A";
					requestedData += "DF834F";
					requestedData += "DF8363";
					requestedData += "DF5F";
					requestedData += "DF8625";
					requestedData += "DF8626";
					requestedData += "DF8645";
					requestedData += "DF8704";
					commandData += "DF0A" + HexUtil.lengthToHex(requestedData.length() / 2) + requestedData;

					commandData += "DF8675" + HexUtil.lengthToHex(extraData.length() / 2) + extraData;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_DEVICE_INFO,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.enqueue(pendingCommand);

					connected = false;
					debugEnabled = false;
				}
			}
		})).start();
	}


	/**
	 * This list omits DF8363, DF5F, DF8625 and DF8626, and adds DF8629, DF8664 and DF866B. DF08 is
	 * placed after DF834A.
	 */
	void getSecondaryDeviceInfo() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getDeviceInfo();
						return;
					}

					String commandData = "";
					String requestedData = "";
					requestedData += "D3";
					requestedData += "DF12";
					requestedData += "D7";
					requestedData += "D6";
					requestedData += "D8";
					requestedData += "D9";
					requestedData += "DF8239";
					requestedData += "DA";
					requestedData += "DB";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "DF31";
					requestedData += "DF3F";
					requestedData += "DF40";
					requestedData += "D4";
					requestedData += "DF5D";
					requestedData += "DF5E";
					requestedData += "DF25";
					requestedData += "DF10";
					requestedData += "DF0F";
					requestedData += "DF826E";
					requestedData += "DF8328";
					requestedData += "DF8237";
					requestedData += "DF8349";
					requestedData += "DF834A";
					requestedData += "DF08";
					requestedData += "DF834F";
					requestedData += "DF8629";
					requestedData += "DF8664";
					requestedData += "DF866B";
					requestedData += "DF8645";
					requestedData += "DF8704";
					commandData += "DF0A" + HexUtil.lengthToHex(requestedData.length() / 2) + requestedData;

					commandIndex = 0;
					// debugEnabled is set before queuing, so the reply is handled as the
					// secondary-info variant.
					debugEnabled = true;
					pendingCommand = new ApduCommand(CommandCodes.GET_DEVICE_INFO,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.enqueue(pendingCommand);

					connected = false;
				}
			}
		})).start();
	}

	/**
	 * This requests the union of the primary and secondary tag lists in one command.
	 */
	void getDeviceInfoFull() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getDeviceInfo();
						return;
					}

					String commandData = "";
					String requestedData = "";
					requestedData += "D3";
					requestedData += "DF12";
					requestedData += "D7";
					requestedData += "D6";
					requestedData += "D8";
					requestedData += "D9";
					requestedData += "DF8239";
					requestedData += "DA";
					requestedData += "DB";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "DF31";
					requestedData += "DF3F";
					requestedData += "DF40";
					requestedData += "D4";
					requestedData += "DF5D";
					requestedData += "DF5E";
					requestedData += "DF25";
					requestedData += "DF10";
					requestedData += "DF0F";
					requestedData += "DF826E";
					requestedData += "DF8328";
					requestedData += "DF8237";
					requestedData += "DF08";
					requestedData += "DF8349";
					requestedData += "DF834A";
					requestedData += "DF834F";
					requestedData += "DF8363";
					requestedData += "DF5F";
					requestedData += "DF8625";
					requestedData += "DF8626";
					requestedData += "DF8629";
					requestedData += "DF8664";
					requestedData += "DF866B";
					requestedData += "DF8645";
					requestedData += "DF8704";
					commandData += "DF0A" + HexUtil.lengthToHex(requestedData.length() / 2) + requestedData;

					commandIndex = 0;
					// Cleared before queuing so the reply is handled as a standard device-info
					// response.
					debugEnabled = false;
					pendingCommand = new ApduCommand(CommandCodes.GET_DEVICE_INFO,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.enqueue(pendingCommand);

					connected = false;
				}
			}
		})).start();
	}

	void getEmvCardData() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getEmvCardData();
						return;
					}

					// Same command as getEmvCardNumber. The paused flag is what tells the two
					// requests apart, so it must be set before queuing.
					paused = false;
					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_EMV_CARD_DATA,
							(byte) 0x00, (byte) 0x00, null);
					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();
	}

	void getEmvCardNumber() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getEmvCardNumber();
						return;
					}

					// True marks this GET_EMV_CARD_DATA request as a card-number request.
					paused = true;
					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_EMV_CARD_DATA,
							(byte) 0x00, (byte) 0x00, null);
					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();
	}

	void getEmvReport(final String reportData) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getEmvReport(reportData);
						return;
					}

					if (!HexUtil.isHexString(reportData)) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					String commandData = "";

					// The report is sent as a DF24 TLV. For example, "0102" is sent as "DF24" +
					// lengthToHex(2) + "0102".
					commandData += "DF24" + HexUtil.lengthToHex(reportData.length() / 2) + reportData;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_EMV_REPORT,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();
	}

	void getEmvReportList() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getEmvReportList();
						return;
					}

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_EMV_REPORT_LIST,
							(byte) 0x00, (byte) 0x00, null);
					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();
	}

	void startUsb() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!isReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.startUsb();
						return;
					}

					// Only these five tags are requested before the USB start command.
					String commandData = "";
					String requestedData = "";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "D8";
					requestedData += "DF31";
					commandData += "DF0A" + HexUtil.lengthToHex(requestedData.length() / 2) + requestedData;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.START_USB,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));

					commandQueue.enqueue(pendingCommand);
				}
			}
		})).start();
	}

}
