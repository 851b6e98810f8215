package com.bbpos.bbdevice;

import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {
	/**
	 * When set, device-info replies go to the OTA controller instead of the listener.
	 */
	private static boolean deviceInfoPending=false;

	/**
	 * Static, so one listener receives callbacks for every controller instance.
	 */
	static BBDeviceControllerListener listener;

	/**
	 * When set, EMV card data replies are reported as a card number.
	 */
	private static boolean cardNumberRequested;
	/**
	 * Enums for {@link BBDeviceControllerListener#onReturnPinEntryResult(PinEntryResult, Hashtable)}
	 * 
	 */
	public enum PinEntryResult {
		ENTERED, // Pin has been entered
        BYPASS, // Pin has been bypassed
        CANCEL, // Pin entry is canceled
        TIMEOUT, // Pin entry is timed out
        WRONG_PIN_LENGTH, // Pin entered has wrong length
        INCORRECT_PIN, // Pin is incorrect
	}

	/**
	 * Enums for {@link BBDeviceControllerListener#onReturnPhoneNumber(PhoneEntryResult, String)}
	 * 
	 */
	public enum PhoneEntryResult {
		ENTERED, // Phone number has been entered
		TIMEOUT, // Phone entry is timed out
		CANCEL, // Phone entry is canceled
		WRONG_LENGTH, // Phone number has wrong length
		BYPASS, // Phone number has been bypassed
	}

	/**
	 * Enums for {@link BBDeviceControllerListener#onReturnTransactionResult(TransactionResult)}
	 * 
	 */
	public enum TransactionResult {
		APPROVED, // EMV transaction is approved
		TERMINATED, // EMV transaction is terminated
        DECLINED, // EMV transaction is declined
        CANCELED_OR_TIMEOUT, // EMV transaction is canceled or timed out
        CAPK_FAIL, // EMV transaction fails to get a CAPK
        NOT_ICC, // EMV transaction failed since inserted card is not an ICC
        SELECT_APP_FAIL, // EMV transaction failed to select an application
        DEVICE_ERROR, // EMV transaction failed due to device error
        APPLICATION_BLOCKED, // Card application is blocked
        ICC_CARD_REMOVED, // ICC card is removed
        CARD_BLOCKED, // Card is blocked
        CARD_NOT_SUPPORTED, // Card is not supported
        CONDITION_NOT_SATISFIED, // Transaction conditions are not met
        INVALID_ICC_DATA, // ICC data is invalid
        MISSING_MANDATORY_DATA, // Mandatory transaction data is missing
        NO_EMV_APPS, // No available EMV applications in card
        CARD_SCHEME_NOT_MATCHED, // Card scheme is not matched
        CANCELED, // EMV transaction is canceled
        TIMEOUT, // EMV transaction is timed out
	}

	public enum CheckCardResult {
		NO_CARD,
		INSERTED_CARD,
		NOT_ICC,
		BAD_SWIPE,
		MSR,
		MAG_HEAD_FAIL,
		USE_ICC_CARD,
		TAP_CARD_DETECTED,
		MANUAL_PAN_ENTRY,
	}

	/**
	 * Enums for {@link BBDeviceControllerListener#onReturnUpdateTerminalSettingResult(TerminalSettingStatus)}
	 * <br><br>
	 * 
	 * {@link BBDeviceControllerListener#onReturnUpdateGprsSettingsResult(boolean, Hashtable)}
	 * <br><br>
	 * and {@link BBDeviceControllerListener#onReturnUpdateWiFiSettingsResult(boolean, Hashtable)}<br>
	 */
	public static enum TerminalSettingStatus {
		SUCCESS, // update success
		TAG_NOT_FOUND, // tag not found
		LENGTH_INCORRECT, // length incorrect
		TLV_INCORRECT, // tlv incorrect
		BOOTLOADER_NOT_SUPPORT, // not supported in bootloader
		TAG_NOT_ALLOWED_TO_ACCESS, // tag not allowed to access
		USER_DEFINED_DATA_NOT_ENALBLED, // user defined data not enabled
		TAG_NOT_WRITTEN_CORRECTLY, // tag was not written correctly
        INVALID_VALUE, // value is invalid
	}

	/**
	 * Enums for {@link BBDeviceControllerListener#onReturnPrintResult(PrintResult)}
	 * 
	 */
	public enum PrintResult {
		SUCCESS, // Printed successfully
        NO_PAPER_OR_COVER_OPENED, // Printing failed due to no paper or printer cover is opened
        WRONG_PRINTER_COMMAND, // Printing failed due to wrong printer command
        OVERHEAT, // Printing failed due to the printer being too hot
        PRINTER_ERROR, // Printing failed due to other printer errors
	}

	/**
	 * Runs once the device answers a device-info request. While a connection is being set up it
	 * checks the reported identity; otherwise it forwards the info to the ready step, the OTA
	 * controller or the listener.
	 */
	void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoData) {
		// Reset before anything else, as every handler here does, so the receiver is free for the
		// next command.
		this.bluetoothReceiver.reset();
		if (deviceInfoData.containsKey("bID")) {
			usbDriver.setDeviceName(deviceInfoData.get("bID"));
		}
		if (deviceInfoData.containsKey("serialNumber")) {
			usbDriver.setSerialNumber(deviceInfoData.get("serialNumber"));
		}
		if (usbDriver.isConnected()) {
			usbDriver.setParameters(deviceInfoData);
			// Cleared here so only the first reply after connecting runs the identity check; later
			// replies take the else branch.
			usbDriver.setConnected(false);

			String address = usbDriver.getAddress();
			String bID = usbDriver.getDeviceName();
			String serialNumber = usbDriver.getSerialNumber();
			// Mismatch test, all case-insensitive. With address "AB12", bID "CD34" and serial ""
			// it is a mismatch; if bID or serial equals "AB12" it passes. An empty address always
			// passes.
			if (!address.equalsIgnoreCase("")
					&& (bID.equalsIgnoreCase("") || !address
					.equalsIgnoreCase(bID))
					&& (serialNumber.equalsIgnoreCase("") || !address
					.equalsIgnoreCase(serialNumber))) {
				usbDriver.setPaired(true);
				// The firmware version field carries the mismatch text, so code reading it after
				// the disconnect sees why the link dropped.
				usbDriver.setFirmwareVersion("Device serial number not match");

				// State goes to CONNECTED first; the disconnect is posted to the main looper so it
				// runs after this state change.
				setConnectionState(ConnectionState.CONNECTED);
				handler.post(new Runnable() {
					@Override
					public void run() {
						disconnectBTInternal();
					}
				});
			} else {
				// Any mode other than BLUETOOTH_2 is reported as a Bluetooth 4 connection.
				if (getConnectionType() == ConnectionMode.BLUETOOTH_2) {
					notifyBluetooth2Connected(usbDriver.getBluetoothDevice(),
							false);
				} else {
					notifyBluetooth4Connected(usbDriver.getBluetoothDevice(),
							false);
				}
			}
		} else {
			Logger.log("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : "+deviceInfoData);
			// The ready flag is consumed once: the secure-session setup runs instead of any
			// listener callback, and this reply is not forwarded.
			if (usbDriver.isReady()) {
				usbDriver.setReady(false);
				setupSPoCSecureSession();
				return;
			}
			// While an info request is pending for OTA, the data goes to the OTA controller, not
			// the listener.
			if(deviceInfoPending) {
				try {
					// Stored as the string "true" or "false".
					deviceInfoData.put("isNewProtocol", "" + bluetoothEnabled);
                    BBDeviceOTAController.getInstance(null,null).internalFunction2(deviceInfoData);
				} catch (Throwable t) {
					onError(Error.UNKNOWN, "");
				}
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onReturnDeviceInfo(deviceInfoData);
					}
				});
			}

		}


	}

	/**
	 * Only logs and resets the receiver; no listener callback is made. The same holds for the card
	 * balance, mag-stripe card number and APDU exchange handlers.
	 */
	void onReturnEmvTransactionLog(
			final String[] transactionLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : "
				+ transactionLogs);
		this.bluetoothReceiver.reset();
	}

	void onReturnEmvLoadLog(
			final String[] loadLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : "
				+ loadLogs);
		this.bluetoothReceiver.reset();
	}

	/**
	 * The extras are cleared and the SPoC status is requested before the result is posted, so they
	 * run before the listener hears the outcome.
	 */
	void onReturnTransactionResult2(
			final TransactionResult transResult, final Hashtable<String,String> extras) {
		Logger.log("[BBDeviceController] [onReturnTransactionResult] transResult : "
				+ transResult);

        this.bluetoothReceiver.reset();
		usbDriver.clearExtras();
		requestSPoCStatus();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnTransactionResult(transResult);
			}
		});
	}

	void onReturnBatchData(final String tlvDatas) {
		Logger.log("[BBDeviceController] [onReturnBatchData]");
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnBatchData(tlvDatas);
			}
		});
	}

	void onReturnReversalData(final String tlvData) {
		Logger.log("[BBDeviceController] [onReturnReversalData]");
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReversalData(tlvData);
			}
		});
	}

	void onReturnAmountConfirmResult(final boolean isConfirmed) {
		Logger.log("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : "
				+ isConfirmed);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Delivery waits 100 ms, and this sleep blocks the main looper for that time
				// because the runnable runs there.
				try{
					Thread.sleep(100);
				}catch(Exception e){}
				listener.onReturnAmountConfirmResult(isConfirmed);
			}
		});
	}

	void onReturnPinEntryResult(final PinEntryResult pinEntryResult,
            final Hashtable<String, String> pinEntryData) {
		Logger.log("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : "
				+ pinEntryResult);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPinEntryResult(pinEntryResult, pinEntryData);
			}
		});
	}

	void onReturnPhoneNumber(final PhoneEntryResult phoneEntryResult,
            final String phone) {
		Logger.log("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : "
				+ phoneEntryResult + ", phoneNumber : " + phone);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPhoneNumber(phoneEntryResult, phone);
			}
		});
	}

	void onReturnEmvCardBalance(boolean success,
			String tlvData) {
		Logger.log("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
	}

	void onReturnEmvCardDataResult(final boolean success,
			final String tlvData) {
		Logger.log("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : "
				+ success);
		// When a card number was requested, the same reply is turned into onReturnEmvCardNumber
		// instead of the raw TLV callback.
		if (!cardNumberRequested) {
			this.bluetoothReceiver.reset();
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReturnEmvCardDataResult(success, tlvData);
				}
			});
		} else {
			this.bluetoothReceiver.reset();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!success) {
						listener.onReturnEmvCardNumber(false, "");
					} else {

						String cardOutputTlv = tlvData;
						Hashtable<String, String> tags = decodeTlv(cardOutputTlv);
						// A reply without the maskedPAN tag is reported as failure with an empty
						// number.
						String maskedPanString = tags.get("maskedPAN");
						if (maskedPanString == null) {
							listener.onReturnEmvCardNumber(false, "");
						} else {
							// Pad nibbles become X, then trailing X are cut: "476173FFFFFF0010FFF"
							// gives "476173XXXXXX0010". An all-F value ends as "" yet is still
							// reported as success.
							String cardNumber = maskedPanString.replaceAll(
									"f", "X").replaceAll("F", "X");
							while (cardNumber.endsWith("X")) {
								cardNumber = cardNumber.substring(0,
										cardNumber.length() - 1);
							}
							listener.onReturnEmvCardNumber(true, cardNumber);
						}
					}
				}
			});
		}
	}

	void onReturnEmvCardNumber(final boolean success, final String cardNumber) {
		Logger.log("[BBDeviceController] [onReturnEmvCardNumber] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEmvCardNumber(success, cardNumber);
			}
		});
	}

	void onReturnCAPKList(final List<CAPK> capkList) {
		Logger.log("[BBDeviceController] [onReturnCAPKList] capkList : "
				+ ByteUtils.capkListToString(capkList));
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnCAPKList(capkList);
			}
		});
	}

	void onReturnCAPKDetail(final CAPK capk) {
		Logger.log("[BBDeviceController] [onReturnCAPKDetail] capk : "
				+ ByteUtils.capkToString(capk));
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnCAPKDetail(capk);
			}
		});
	}

	void onReturnCAPKLocation(final String location) {
		// In removal mode a location reply is the first step of removing a CAPK, not a result for
		// the listener.
		if (this.bluetoothReceiver.getCommandType() == BluetoothReceiver.CommandType.REMOVE_CAPK) {
			// An empty location means no matching key, so the removal fails at once.
			if (location.equalsIgnoreCase("")) {
				onReturnRemoveCAPKResult(false);
			} else {
				// Overwrite the slot at this location with a placeholder key to remove it
				CAPK capk = new CAPK();
				capk.location = location;
				capk.rid = "0000000000";
				capk.index = "01";
				capk.exponent = "03";
				capk.size = "0008";
				capk.modulus = "00";
				capk.checksum = "9289F9BACC19CAAEB62EBB060E2DF0BA82D2EDE2";
				// The command type stays REMOVE_CAPK so the store result below is reported as a
				// removal.
				this.bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.REMOVE_CAPK, 1);
				storeCapk(capk);
			}
		} else {
			Logger.log("[BBDeviceController] [onReturnCAPKLocation] location : "
					+ location);
			this.bluetoothReceiver.reset();
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReturnCAPKLocation(location);
				}
			});
		}
	}

	void onReturnUpdateCAPKResult(final boolean success) {
		// Result of the placeholder store from onReturnCAPKLocation; it is reported through
		// onReturnRemoveCAPKResult.
		if (this.bluetoothReceiver.getCommandType() == BluetoothReceiver.CommandType.REMOVE_CAPK) {
			onReturnRemoveCAPKResult(success);
		} else {
			Logger.log("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : "
					+ success);
			this.bluetoothReceiver.reset();
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReturnUpdateCAPKResult(success);
				}
			});
		}
	}

	void onReturnRemoveCAPKResult(final boolean success) {
		Logger.log("[BBDeviceController] [onReturnRemoveCAPKResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnRemoveCAPKResult(success);
			}
		});
	}

	void onReturnEmvReportList(final Hashtable<String, String> emvReportList) {
		Logger.log("[BBDeviceController] [onReturnEmvReportList] data : "
				+ emvReportList);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEmvReportList(emvReportList);
			}
		});
	}

	void onReturnEmvReport(final String emvReport) {
		Logger.log("[BBDeviceController] [onReturnEmvReport]");
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEmvReport(emvReport);
			}
		});
	}

	void onReturnMagStripeCardNumber(CheckCardResult checkCardResult,
			String cardNumberString) {
		Logger.log("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : "
				+ checkCardResult);
		this.bluetoothReceiver.reset();
	}

	void onReturnEncryptPinResult(final boolean success,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEncryptPinResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEncryptPinResult(success, data);
			}
		});
	}

	void onReturnEncryptDataResult(final boolean success,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEncryptDataResult(success, data);
			}
		});
	}

	void onReturnInjectSessionKeyResult(final boolean success,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnInjectSessionKeyResult(success, data);
			}
		});
	}

	void onReturnViposBatchExchangeApduResult(
			final Hashtable<Integer, String> returnApdus) {
		Logger.log("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : "
				+ returnApdus);
		this.bluetoothReceiver.reset();
	}

	void onReturnViposExchangeApduResult(final String returnApdu) {
		Logger.log("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : "
				+ returnApdu);
		this.bluetoothReceiver.reset();
	}

	void onReturnPowerOnIccResult(final boolean success,
			final String ksn, final String atr, final int atrLength) {
		Logger.log("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + success + ", atrLength : " + atrLength);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPowerOnIccResult(success, ksn, atr, atrLength);
			}
		});
	}

	void onReturnPowerOffIccResult(final boolean success) {
		Logger.log("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPowerOffIccResult(success);
			}
		});
	}

	void onReturnApduResult(final boolean success,
			final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnApduResult] isSuccess : "
				+ success);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnApduResult(success, data);
			}
		});
	}

	void onReturnPrintResult(final PrintResult printResult) {
		Logger.log("[BBDeviceController] [onReturnPrintResult] printResult : "
				+ printResult);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPrintResult(printResult);
			}
		});
	}

	void onReturnAmount(final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnAmount] data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnAmount(data);
			}
		});
	}

	void onReturnUpdateAIDResult(
			final Hashtable<String, TerminalSettingStatus> aidResult) {
		Logger.log("[BBDeviceController] [onReturnUpdateAIDResult] data : "
				+ aidResult);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateAIDResult(aidResult);
			}
		});
	}

	void onReturnUpdateGprsSettingsResult(final boolean success,
			final Hashtable<String, TerminalSettingStatus> data) {
		Logger.log("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : "
				+ success + ", data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(success, data);
			}
		});
	}

	void onReturnUpdateTerminalSettingResult(
			final TerminalSettingStatus terminalSettingStatus) {
		Logger.log("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : "
				+ terminalSettingStatus);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
			}
		});
	}

	void onReturnUpdateWiFiSettingsResult(final boolean success,
			final Hashtable<String, TerminalSettingStatus> data) {
		Logger.log("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : "
				+ success + ", data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(success, data);
			}
		});
	}

	void onReturnReadAIDResult(final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnReadAIDResult] data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadAIDResult(data);
			}
		});
	}

	void onReturnReadGprsSettingsResult(final boolean success,
			final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : "
				+ success + ", data : " + data);
		this.bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadGprsSettingsResult(success, data);
			}
		});
	}

	/**
	 * Bound to the main looper, so every listener callback in this class runs on the main thread,
	 * in posting order.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	BluetoothReceiver bluetoothReceiver;
	static BBDeviceController instance;

	private static ClassLoader classLoader;

	private static CommandQueue commandQueue;
	static com.bbpos.device.AudioDevice audioController = null;
	private static AudioChannel2 audioChannel;
	static boolean bluetoothEnabled = false;

	private static AudioDeviceReceiver audioReceiver;
	DeviceState usbDriver;

	enum ConnectionState {IDLE, CONNECTING, DISCONNECTING, CONNECTED}

	enum ConnectionMode {NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB}
}
