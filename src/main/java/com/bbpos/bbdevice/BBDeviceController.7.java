package com.bbpos.bbdevice;

import android.os.Handler;
import android.os.Looper;
import com.bbpos.bbdevice001.PosController;
import com.bbpos.device.AudioDevice;
import java.util.Hashtable;

/**
 * Class for managing communication with BBPOS devices. This class provides methods that enable
 * the communication between an application and a BBPOS device. Callbacks implemented using the
 * {@link BBDeviceControllerListener} will provide the application with the response corresponding
 * to the methods called here.
 */
public class BBDeviceController {
	/**
	 * Must be set before any event arrives. Each posted Runnable dereferences it on the main
	 * thread.
	 */
	static BBDeviceControllerListener listener;									// the interface
	/**
	 * Bound to the main looper, so every listener callback posted here runs on the UI thread, in
	 * posting order.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());

	static PosController delegateController = null;							// delegate of pos controller for bluetooth
	static AudioDevice audioController = null;								// audio controller main class
	static AudioCallback apduHandler = null;
	static boolean bluetoothEnabled = false;

	private static CommandSender audioChannel;
	private static ResponseParser commandQueue;
	private static AudioDeviceReceiver audioReceiver;
	private static ConnectionType connectionMode;
	/**
	 * Cleared each time a raw device-info command is built.
	 */
	private static boolean deviceInfoPending = false;
	DeviceState usbDriver;
	ResponseProcessor audioDriver;

	static boolean hasOtaController = false;

	/**
	 * Sent as the only payload byte of the raw device-info request.
	 */
	static byte commandHeader;
	BluetoothReceiver bluetoothReceiver;

	/**
	 * The enum is the VAS result.
	 */
	public enum VASResult {
		SUCCESS, 					/** VAS data is returned. */
		VAS_DATA_NOT_FOUND,			/** Returns error when VAS data is not found. */
		VAS_DATA_NOT_ACTIVATED, 	/** Returns error when VAS data is not activated. */
		USER_INTERVENTION_REQUIRED, /** Returns error when user intervention is required. */
		INCORRECT_COMMAND_DATA, 	/** Returns error when incorrect command is given */
		UNSUPPORTED_APP_VERSION, 	/** Returns error when the app version is not supported */
		NON_VAS_CARD_DETECTED 		/** Returns result when non-VAS card is detected */
	}

	/**
	 * The enum is NFC detect card result .
	 */
	public enum NfcDetectCardResult {
		WAITING_FOR_CARD, 			/** Waiting for card to be detected. */
		CARD_DETECTED, 				/** Card is detected. */
		WAITING_CARD_REMOVAL, 		/** Waiting for card to be removed. */
		CARD_REMOVED, 				/** Card is removed. */
		TIMEOUT, 					/** No card is detected. */
		CARD_NOT_SUPPORTED,			/** The card is not supported. */
		MULTIPLE_CARD_DETECTED		/** Multiple cards are detected. */
	}

	/**
	 * The enum is session error .
	 */
	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED, 	/** Firmware not supported. */
		INVALID_SESSION, 			/** Invalid session. */
		INVALID_VENDOR_TOKEN, 		/** Invalid vendor token. */
		SESSION_NOT_INITIALIZED		/** Session is not initialized */
	}

	/**
	 * The enum is the source of PIN input.
	 */
	public enum PinEntrySource {
		PHONE, 						/** The PIN input source is the phone. */
		KEYPAD, 					/** The PIN input source is from card reader keypad. */
		SMARTPOS					/** The PIN input source is from smart POS. */
	}

	/**
	 * The enum is the audio auto config error.
	 */
	public enum AudioAutoConfigError {
		PHONE_NOT_SUPPORTED,		/** Phone is not supported. */
		INTERRUPTED					/** Autoconfig is interrupted */
	}

	enum ConnectionState {
		IDLE, 						/** Connection is at idle state */
		CONNECTING, 				/** Connection is being initialized */
		DISCONNECTING, 				/** Disconnection is in process */
		CONNECTED					/** Connection is active */
	}

	/**
	 * The enum is connection mode .
	 */
	public enum ConnectionMode {
		NONE, 						/** Nothing connected */
		AUDIO, 						/** Audio */
		BLUETOOTH, 					/** Bluetooth */
		SERIAL, 					/** Serial interface */
		USB							/** USB */
	}

	/**
	 * Finer than ConnectionMode. Bluetooth is split into v2.0 and v4.0, and the rest of the values
	 * match one to one.
	 */
	enum ConnectionType {
		NONE, 						/** Nothing connected */
		AUDIO, 						/** Audio */
		BLUETOOTH_2, 				/** Bluetooth v2.0 */
		BLUETOOTH_4,				/** Bluetooth v4.0 (BLE) */
		SERIAL, 					/** Serial interface */
		USB							/** USB */
	}

	/**
	 * Clears the pending command before reporting, so the next command can be sent from within the
	 * listener callback.
	 */
	void onSessionError(final SessionError sessionError, final String errorMessage) {
		Logger.log("[BBDeviceController] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
		bluetoothReceiver.reset();

		// With an OTA controller present, it is told of the failure first, then the listener gets
		// the original error below.
		if (hasOtaController) {
			if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
				invokeOtaFunction(true, "Session not initialized");
			} else if (sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
				invokeOtaFunction(true, "Fimware not supported");
			} else if (sessionError == SessionError.INVALID_SESSION) {
				invokeOtaFunction(true, "Invalid session");
			} else if (sessionError == SessionError.INVALID_VENDOR_TOKEN) {
				invokeOtaFunction(true, "Invalid Vendor Token");
			}
		}

		// Attestation restarts for every session error, whether or not an OTA controller is
		// present.
		startSPoCAttestation();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSessionError(sessionError, errorMessage);
			}
		});
	}

	/**
	 * Errors from the device path always clear the pending command, because isFromOtaController is
	 * false.
	 */
	void onError(Error errorState, String errorMessage) {
		handleError(errorState, errorMessage, false);
	}

	void handleError(final Error errorState, final String errorMessage, boolean isFromOtaController) {
		// A busy or timed-out direct SPoC command, or a busy reply to command 0CF5, skips the normal error handling
		if ((bluetoothReceiver.getCommandType() == BluetoothReceiver.CommandType.SEND_COMMAND_SPOC_DIRECTLY || (errorState == Error.DEVICE_BUSY && errorMessage.indexOf("(send command ID : 0CF5") >= 0)) && (errorState == Error.DEVICE_BUSY || errorState == Error.TIMEOUT)) {
			// Only the pending command is cleared and work is rescheduled. No state change, OTA
			// message or listener callback follows for this case.
			bluetoothReceiver.reset();
			audioDriver.schedule();
			return;
		}
		// An error raised by the OTA controller keeps the pending command in bluetoothReceiver.
		// Every other error drops it.
		if (!isFromOtaController) {
			bluetoothReceiver.reset();
		}

		// Errors that arrive while still connecting, with usbDriver already reporting connected,
		// abort the connection attempt instead of being reported as ordinary errors.
		if (getConnectionState() == ConnectionState.CONNECTING && usbDriver.isConnected()) {
			if (hasOtaController) {
				if (errorState == Error.FAIL_TO_START_AUDIO) {
					invokeOtaFunction(true, "Fail to start audio");
				} else if (errorState == Error.FAIL_TO_START_BT) {
					invokeOtaFunction(true, "Fail to start bluetooth");
				} else if (errorState == Error.FAIL_TO_START_SERIAL) {
					invokeOtaFunction(true, "Fail to start serial");
				} else if (errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY) {
					invokeOtaFunction(true, "Pairing error. Incorrect BLE passkey");
				} else if (errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE) {
					invokeOtaFunction(true, "Pairing error. Already paired with another device");
				} else if (errorState == Error.NFC_NOT_SUPPORTED) {
					invokeOtaFunction(true, "NFC not supported");
				} else if (errorState == Error.NFC_PERMISSION_DENIED) {
					invokeOtaFunction(true, "NFC permission denied");
				} else if (errorState == Error.NFC_DISABLED) {
					invokeOtaFunction(true, "NFC disabled");
				} else if (errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
					invokeOtaFunction(true, "Current APP is not the default NFC service");
				}
			}

			// Setup and permission failures reset to IDLE/NONE and are reported to the listener.
			// Any other error during connecting tears down the active transport silently instead.
			if (errorState == Error.USB_DEVICE_NOT_FOUND
					|| errorState == Error.USB_DEVICE_PERMISSION_DENIED
					|| errorState == Error.USB_NOT_SUPPORTED
					|| errorState == Error.BLUETOOTH_PERMISSION_DENIED
					|| errorState == Error.BTV4_NOT_SUPPORTED
					|| errorState == Error.FAIL_TO_START_AUDIO
					|| errorState == Error.FAIL_TO_START_BT
					|| errorState == Error.FAIL_TO_START_SERIAL
					|| errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY
					|| errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE
					|| errorState == Error.NFC_NOT_SUPPORTED
					|| errorState == Error.NFC_PERMISSION_DENIED
					|| errorState == Error.NFC_DISABLED
					|| errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
				setConnectionState(ConnectionState.IDLE);
				setConnectionMode(ConnectionType.NONE);
				usbDriver.reset();
				Logger.log("[BBDeviceController] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);

				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onError(errorState, errorMessage);
					}
				});
			} else {
				// Read before the state is cleared below, so the branch acts on the mode that was
				// active when the error arrived.
				ConnectionMode currentMode = getConnectionMode();
				setConnectionState(ConnectionState.IDLE);
				setConnectionMode(ConnectionType.NONE);
				usbDriver.reset();

				if (currentMode == ConnectionMode.BLUETOOTH) {
					// The link is marked paired, given a placeholder firmware string and set back
					// to CONNECTED right after IDLE, so the posted disconnectBTInternal runs
					// against a connected state.
					usbDriver.setPaired(true);
					usbDriver.setFirmwareVersion("Communication error during prefetch device info");
					setConnectionState(ConnectionState.CONNECTED);
					// Posted rather than called so the disconnect runs on the main thread after
					// this error handling returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							disconnectBTInternal();
						}
					});
				} else if (currentMode == ConnectionMode.AUDIO) {
					stopAudio();
				} else if (currentMode == ConnectionMode.SERIAL) {
					stopSerial();
				} else if (currentMode == ConnectionMode.USB) {
					stopUsb();
				}
			}
		} else {
			Logger.log("[BBDeviceController] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);

			if (hasOtaController) {
				if (errorState == Error.COMM_ERROR) {
					invokeOtaFunction(true, "Communication error");
				} else if (errorState == Error.CRC_ERROR) {
					invokeOtaFunction(true, "CRC error");
				} else if (errorState == Error.DEVICE_BUSY) {
					invokeOtaFunction(true, "Device busy");
				} else if (errorState == Error.INPUT_INVALID) {
					invokeOtaFunction(true, "Input invalid");
				} else if (errorState == Error.UNKNOWN) {
					invokeOtaFunction(true, "Unknown");
				} else if (errorState == Error.CMD_NOT_AVAILABLE) {
					invokeOtaFunction(true, "Device cannot support OTA");
				} else if (errorState == Error.TIMEOUT) {
					invokeOtaFunction(true, "Device timeout");
				} else if (errorState == Error.FAIL_TO_START_AUDIO) {
					invokeOtaFunction(true, "Fail to start audio");
				} else if (errorState == Error.FAIL_TO_START_BT) {
					invokeOtaFunction(true, "Fail to start bluetooth");
				} else if (errorState == Error.FAIL_TO_START_SERIAL) {
					invokeOtaFunction(true, "Fail to start serial");
				} else if (errorState == Error.PAIRING_ERROR) {
					invokeOtaFunction(true, "Pairing error");
				} else if (errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY) {
					invokeOtaFunction(true, "Pairing error. Incorrect BLE passkey");
				} else if (errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE) {
					invokeOtaFunction(true, "Pairing error. Already paired with another device");
				} else if (errorState == Error.NFC_NOT_SUPPORTED) {
					invokeOtaFunction(true, "NFC not supported");
				} else if (errorState == Error.NFC_PERMISSION_DENIED) {
					invokeOtaFunction(true, "NFC permission denied");
				} else if (errorState == Error.NFC_DISABLED) {
					invokeOtaFunction(true, "NFC disabled");
				} else if (errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
					invokeOtaFunction(true, "Current APP is not the default NFC service");
				}
			}

			// Extras are cleared for every error outside the connecting branch, before any state
			// reset.
			usbDriver.clearExtras();

			// These errors end the connection even when not connecting. Unlike the connecting
			// branch, PAIRING_ERROR is also included here.
			if (errorState == Error.USB_DEVICE_NOT_FOUND
					|| errorState == Error.USB_DEVICE_PERMISSION_DENIED
					|| errorState == Error.USB_NOT_SUPPORTED
					|| errorState == Error.BLUETOOTH_PERMISSION_DENIED
					|| errorState == Error.BTV4_NOT_SUPPORTED
					|| errorState == Error.FAIL_TO_START_AUDIO
					|| errorState == Error.FAIL_TO_START_BT
					|| errorState == Error.FAIL_TO_START_SERIAL
					|| errorState == Error.PAIRING_ERROR
					|| errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY
					|| errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE
					|| errorState == Error.NFC_NOT_SUPPORTED
					|| errorState == Error.NFC_PERMISSION_DENIED
					|| errorState == Error.NFC_DISABLED
					|| errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
				setConnectionState(ConnectionState.IDLE);
				setConnectionMode(ConnectionType.NONE);
				usbDriver.reset();
			}

			// Link, PCI and tamper errors restart SPoC attestation before the listener hears about
			// the error.
			if (errorState == Error.COMM_LINK_UNINITIALIZED
					|| errorState == Error.PCI_ERROR
					|| errorState == Error.TAMPER) {
				startSPoCAttestation();
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(errorState, errorMessage);
				}
			});
		}
	}

	/**
	 * Logs and forwards only. Unlike handleError, it neither clears the pending command nor
	 * changes connection state.
	 */
	void notifyError(final Error errorState, final String errorMessage) {
		Logger.log("[BBDeviceController] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(errorState, errorMessage);
			}
		});
	}

	void onAudioAutoConfigProgressUpdate(final double percentage) {
		Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioAutoConfigProgressUpdate(percentage);
			}
		});
	}

	/**
	 * Auto-config completion and error both end the pending command. Progress updates do not,
	 * since the command is still running.
	 */
	void onAudioAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
		Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
			}
		});
	}

	void onAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
		Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioAutoConfigError(autoConfigError);
			}
		});
	}

	/**
	 * This, clearPendingCommandAfterAck and clearPendingResponse all perform the same reset of
	 * bluetoothReceiver.
	 */
	void clearPendingCommand() {
		bluetoothReceiver.reset();
	}

	void clearPendingCommandAfterAck() {
		bluetoothReceiver.reset();
	}

	void onPowerDown() {
		Logger.log("[BBDeviceController] [onPowerDown]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPowerDown();
			}
		});
	}

	/**
	 * Power-button and barcode-reader connection events leave the pending command untouched. They
	 * can arrive while a command is still outstanding.
	 */
	void onPowerButtonPressed() {
		Logger.log("[BBDeviceController] [onPowerButtonPressed]");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPowerButtonPressed();
			}
		});
	}

	void onDeviceReset() {
		Logger.log("[BBDeviceController] [onDeviceReset]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceReset();
			}
		});
	}

	void onEnterStandbyMode() {
		Logger.log("[BBDeviceController] [onEnterStandbyMode]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEnterStandbyMode();
			}
		});
	}

	void onRequestDisconnect() {
		Logger.log("[BBDeviceController] [onRequestDisconnect]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The connection type is read when the Runnable runs, not when the request
				// arrived. Both Bluetooth versions use the same disconnect.
				if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
					disconnectBT();
				} else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
					disconnectBT();
				} else if (getConnectionType() == ConnectionType.AUDIO) {
					stopAudio();
				} else if (getConnectionType() == ConnectionType.SERIAL) {
					stopSerial();
				} else if (getConnectionType() == ConnectionType.USB) {
					stopUsb();
				}
			}
		});
	}

	void onReturnNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnNfcDataExchangeResult(isSuccess, data);
			}
		});
	}

	void onReturnNfcDetectCardResult(final NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnNfcDetectCardResult(nfcDetectCardResult, data);
			}
		});
	}

	void onReturnControlLEDResult(final boolean isSuccess, final String errorMessage) {
		Logger.log("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + errorMessage);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnControlLEDResult(isSuccess, errorMessage);
			}
		});
	}

	void onReturnVasResult(final VASResult result, final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnVasResult] result : " + result + ", data : " + data);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnVasResult(result, data);
			}
		});
	}

	void onRequestStartEmv() {
		Logger.log("[BBDeviceController] [onRequestStartEmv]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestStartEmv();
			}
		});
	}

	void clearPendingResponse() {
		bluetoothReceiver.reset();
	}

	void onRequestPhonePinEntry() {
		Logger.log("[BBDeviceController] [onRequestPinEntry]");
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestPinEntry(PinEntrySource.PHONE);
			}
		});
	}

	void onBarcodeReaderConnected() {
		Logger.log("[BBDeviceController] [onBarcodeReaderConnected]");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBarcodeReaderConnected();
			}
		});
	}

	void onBarcodeReaderDisconnected() {
		Logger.log("[BBDeviceController] [onBarcodeReaderDisconnected]");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBarcodeReaderDisconnected();
			}
		});
	}

	void onReturnBarcode(final String barcode) {
		Logger.log("[BBDeviceController] [onReturnBarcode] barcode : " + barcode);
		bluetoothReceiver.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnBarcode(barcode);
			}
		});
	}

	/**
	 * Debug messages are dropped: nothing is logged or forwarded to the listener.
	 */
	void onDebugMessage(final String debugMessage) {
	}

	/**
	 * Release devices connections, and remove instance of BBDeviceController.
	 */
	public synchronized void releaseBBDeviceController() {
		Logger.log("[BBDeviceController] [releaseBBDeviceController]");

		// Stops the connection only when a Bluetooth delegate exists. The delegate reference
		// itself is left in place.
		if (delegateController != null) {
			stopConnection();
		}
		if (audioController != null) {
			if (audioController instanceof AudioDevice) {
				audioController.release();
			} else {
				audioController.dispose();
			}
			// Cleared so later requests cannot reach a released audio device.
			audioController = null;
		}
		apduHandler = null;
		// Leaves the mode at NONE even if no transport was active.
		setConnectionMode(ConnectionType.NONE);
	}

	/**
	 * Request for retrieving a BBPOS device's general information.
	 */
	public synchronized void getDeviceInfo() {
		Logger.log("[BBDeviceController] [getDeviceInfo]");
		requestDeviceInfo();
	}

	/**
	 * Audio connections and the Bluetooth delegate handle the request themselves. Only the
	 * remaining path builds a raw command here.
	 */
	void requestDeviceInfo() {
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getDeviceInfo();
		} else if (bluetoothEnabled) {
			delegateController.getDeviceInfo();
		} else {
			// In audio mode, an unplugged headset is reported through onNoAudioDeviceDetected and
			// no command is sent.
			if (connectionMode == ConnectionType.AUDIO) {
				if (!audioReceiver.isHeadsetPlugged()) {
					BBDeviceController.this.onNoAudioDeviceDetected();
					return;
				}
			}

			// Parser state and the pending flag are cleared before sending, so a stale partial
			// response cannot be matched to this request.
			commandQueue.clearState();
			deviceInfoPending = false;
			// The payload is a single byte, commandHeader, sent under command code 0x08.
			byte[] data = new byte[1];
			data[0] = commandHeader;
			Command command = new CommandPacket((byte)0x08, data);
			sendCommand(command);
		}
	}

	/**
	 * Same flow as requestDeviceInfo, except the Bluetooth delegate is asked for USB status
	 * instead of device info.
	 */
	void requestDeviceInfoSerial() {
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getDeviceInfo();
		} else if (bluetoothEnabled) {
			delegateController.getUsbStatus();
		} else {
			if (connectionMode == ConnectionType.AUDIO) {
				if (!audioReceiver.isHeadsetPlugged()) {
					BBDeviceController.this.onNoAudioDeviceDetected();
					return;
				}
			}

			commandQueue.clearState();
			deviceInfoPending = false;
			byte[] data = new byte[1];
			data[0] = commandHeader;
			Command command = new CommandPacket((byte)0x08, data);
			sendCommand(command);
		}
	}

	/**
	 * Request for the key serial number (KSN).
	 */
	void getKsn() {
		Logger.log("[BBDeviceController] [getKsn]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.getKsn();
		} else if (bluetoothEnabled) {
			delegateController.startUsb();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
}
