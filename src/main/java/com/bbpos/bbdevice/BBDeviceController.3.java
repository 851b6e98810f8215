package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.device.AudioEnumMapper;
import com.bbpos.bbdevice001.PosController;
import java.io.PipedInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class BBDeviceController {

	static BBDeviceController instance;
	private static Context context;

	private static CommandSender audioChannel;
	private static BluetoothConnection bluetoothChannel;

	static BBDeviceControllerSPoCListener spocListener;

	/**
	 * Static, shared by every instance; set only by an ACK status in handleResponse.
	 */
	static boolean ackReceived = false; 	// record if an ack has been received for an issued CommandPacket

	static PosController delegateController = null;	// instance of delegate class

	static AudioCallback apduHandler = null;

	/**
	 * Bound to the main looper; startConnection builds delegates on this thread.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());

	private String pendingData2 = "";
	private String pendingTag = "";

    BluetoothReceiver bluetoothReceiver;
    DeviceState usbDriver;
    CommandTimeoutTask audioDriver;

	static boolean bluetoothEnabled = false;

	static boolean amountInputEnabled;

	/**
	 * Static, so the mode and state are shared by every instance of this class.
	 */
	private static ConnectionMode connectionMode;
	private static ConnectionState connectionState = ConnectionState.IDLE;

	private static boolean commandsSuspended = false; 		// flag to indicate if all pending commands are suspended or not

	private static String transactionAmount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;

	enum ConnectionMode {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	enum DeviceModel {
		WisePOS1,
		WisePOS2,
		WisePOS1_1,
		WisePOSPlus,
		WisePOS_SEVEN
	}

	static enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	}
	
	/**
	 * device battery is low
	 */
	public static enum BatteryStatus {
		LOW,			// low
		CRITICALLY_LOW	// critically low
	}

	public interface BBDeviceControllerSPoCListener {
		public void onSPoCError(SPoCError errorSPoC, String errorMessage);
		public void onSPoCRequestSetupSecureSession();
		public void onSPoCAttestationInProgress();
		public void onSPoCSetupSecureSessionCompleted();
	}

	/**
	 * SPoC errors
	 */
	public static enum SPoCError {
		/**
		 * An unknown error has occurred.
		 */
		UNKNOWN,
		/**
		 * Device is NOT a SCRP device
		 */
		NOT_SCRP_DEVICE,
		/**
		 * No network connection is available
		 */
		NO_NETWORK_CONNECTION,
		/**
		 * COTS device is not supported
		 */
		COTS_DEVICE_NOT_SUPPORTED,
		/**
		 * Debug mode is enabled
		 */
		DEBUG_MODE_IS_ENABLED,
		/**
		 * SDK needs to be updated
		 */
		REQUIRED_SDK_UPDATE,
		/**
		 * Firmware needs to be updated
		 */
		REQUIRED_FIRMWARE_UPDATE,
		/**
		 * Location service is disabled
		 */
		LOCATION_SERVICE_IS_DISABLED,
		/**
		 * Secure session setup error
		 */
		SETUP_ERROR,
		/**
		 * Cannot communicate with the server
		 */
		SERVER_COMM_ERROR,
		/**
		 * Cannot open secure channel
		 */
		SECURE_CHANNEL_ERROR,
		/**
		 * Attestation has failed in  SCRP trusted device
		 */
		ATTESTATION_FAILED,
		/**
		 * Pin pad lost focus
		 */
		PINPAD_LOST_FOCUS,
		/**
		 * SCRP device has been tampered
		 */
		SCRP_DEVICE_TAMPERED,
		/**
		 * SCRP device and app pair do not match
		 */
		SCRP_DEVICE_AND_APP_PAIR_NOT_MATCH,
		/**
		 * App has been decommissioned
		 */
		APP_DECOMMISSIONED
	}

	public static enum SessionError {
		/**
		 * Firmware is NOT supported
		 */
		FIRMWARE_NOT_SUPPORTED,
		/**
		 * Session is invalid
		 */
		INVALID_SESSION,
		/**
		 * Vendor token is invalid
		 */
		INVALID_VENDOR_TOKEN,
		/**
		 * Session is not initialized
		 */
		SESSION_NOT_INITIALIZED
	}

	@Deprecated
    private void connectBluetoothLowEnergy(BluetoothDevice device) {
        // Only NONE may start a low-energy connection. Every other mode reports
        // INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE and changes nothing.
        if (connectionMode == ConnectionMode.NONE) {
            // Needs API 18 and the bluetooth_le system feature. Otherwise BTV4_NOT_SUPPORTED is
            // reported and mode and state are left alone.
            if (Build.VERSION.SDK_INT >= 18) {
                if (context.getPackageManager().hasSystemFeature(
                        "android.hardware.bluetooth_le")) {
                    // Mode and state are set before connecting, so later mode checks already see
                    // BLUETOOTH_4.
                    setConnectionMode(ConnectionMode.BLUETOOTH_4);
                    setConnectionState(ConnectionState.CONNECTING);
                    bluetoothChannel.prepareConnection();
                    bluetoothChannel.connect(device, true);
                } else {
                    this.onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED, "");
                    return;
                }
            } else {
                this.onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED, "");
                return;
            }
        }
        else if (connectionMode == ConnectionMode.AUDIO) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
            return;
        }
        else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
            return;
        }
        else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
            return;
        }
        else if (connectionMode == ConnectionMode.SERIAL) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
            return;
        }
        else if (connectionMode == ConnectionMode.USB) {
            this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
            return;
        }
    }

	/**
	 * decode a TLV formatted String into a String-String Map
	 * @param TLV the TLV formatted String
	 * @return String-String Map presenting the encoded TLV
	 */
	public static synchronized Hashtable<String, String> decodeTlv(String TLV) {
		Logger.debug("[BBDeviceController] [decodeTlv] tlv : " + TLV);
		return TlvParser.decode(TLV);
	}

	/**
	 * encode a String-String Map into TLV formatted String
	 * @param map the String-String Map to be converted to TLV format
	 * @return TLV formatted string
	 */
	public static synchronized String encodeTlv(Hashtable<String, String> map) {
		Logger.debug("[BBDeviceController] [encodeTlv] data : " + map);
		return PosController.encodeTlv(map);
	}
	
	/**
	 * set debug log enabled or not.
	 * @param isEnabled true to enable the debug log, false to disable the debug log
	 */
	public static synchronized void setDebugLogEnabled(boolean isEnabled) {
		Logger.debug("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);
		Logger.setDebugLogEnabled(isEnabled, instance);
		AudioEnumMapper.setDebugLogEnabled(isEnabled);
	}
	
	/**
	 * get if the debug log is enabled
	 * @return true if the debug log is enabled
	 */
	public static synchronized boolean isDebugLogEnabled() {
		boolean result = Logger.isDebugLogEnabled();
		Logger.debug("[BBDeviceController] [isDebugLogEnabled] result : " + result);
		return result;
	}

    // picks the device model from the Android version, Build.MODEL and Build.HARDWARE
    static DeviceModel detectHardwareModel() {
        // The order of checks decides ties. An API 19 device whose model is P1000 still returns
        // WisePOS1. Model names are checked before hardware names, and an unmatched device falls
        // back to WisePOS1_1.
        if (Build.VERSION.SDK_INT < 21) {
            return DeviceModel.WisePOS1;
        }
        
        if (Build.MODEL.equalsIgnoreCase("P1000")
            || Build.MODEL.equalsIgnoreCase("WiseposPlus")) {
            return DeviceModel.WisePOSPlus;
        }
        if (Build.HARDWARE.equalsIgnoreCase("mt6735")) {
            return DeviceModel.WisePOS2;
        }
        if (Build.HARDWARE.equalsIgnoreCase("MT6771")) {
            return DeviceModel.WisePOS_SEVEN;
        }
        return DeviceModel.WisePOS1_1;
    }

    // dispatches a SPoC request code with its data to the delegate or the SPoC callbacks
    private void handleSpocCommand(int command, byte[] data, float optionalFloatValue, short dataLength, char eotChar) {
        String checksumedDataStr = BarcodeEncoder.toHexString(data);

        if (command == 0x07d1) { // sendPinEntryResult
            // With no connection the data is not sent; SPoC attestation is started instead. The
            // same rule applies to the next three codes.
            if (this.getConnectionType() != ConnectionMode.NONE) {
                Logger.debug("[BBDeviceController] [sendPinEntryResult] [SPoC]");
                delegateController.sendSPoCData(checksumedDataStr);
            } else {
                this.startSPoCAttestation();
            }
        } else if (command == 0x07d4) { // cancelPinEntry
            if (this.getConnectionType() != ConnectionMode.NONE) {
                Logger.debug("[BBDeviceController] [cancelPinEntry] [SPoC]");
                delegateController.cancelPinEntry();
            } else {
                this.startSPoCAttestation();
            }
        } else if (command == 0x07d5) { // bypassPinEntry
            if (this.getConnectionType() != ConnectionMode.NONE) {
                Logger.debug("[BBDeviceController] [bypassPinEntry] [SPoC]");
                delegateController.bypassPinEntry();
            } else {
                this.startSPoCAttestation();
            }
        } else if (command == 0x07d0) { // onInternalRequest1DataExchangeFromPinCVMToBBDevice
            // The data is stored as the pending command before the busy check, so the scheduled
            // audioDriver task has it when the link is busy.
            if (this.getConnectionType() != ConnectionMode.NONE) {
                usbDriver.setPendingCommand(checksumedDataStr);
                if (bluetoothReceiver.isBusy()) {
                    log("[onInternalRequest1DataExchangeFromPinCVMToBBDevice] Send SPoC command directly. But device busy with command or waiting for callback: " + bluetoothReceiver.getCurrentCommand() + " *** (SPoC Command)");
                    audioDriver.schedule();
                    return;
                }

                bluetoothReceiver.setCurrentCommand(BluetoothReceiver.CommandType.SEND_COMMAND_SPOC_DIRECTLY);

                delegateController.sendSPoCData(checksumedDataStr);
            } else {
                this.startSPoCAttestation();
            }
        } else if (command == 0x07d2) { // SPoC secure session status
            // "00" continues to EMV SPoC step 2, "01" reports SETUP_ERROR, and any other value
            // asks for a new secure session.
            if (checksumedDataStr.equalsIgnoreCase("00")) {
                this.startEmvSPoCStep2();
            } else if (checksumedDataStr.equalsIgnoreCase("01")) {
                usbDriver.clearExtras();
                this.onSPoCError(SPoCError.SETUP_ERROR, "SPoC secure provisioning is executing");
            } else {
                usbDriver.clearExtras();
                this.onSPoCRequestSetupSecureSession();
            }
        } else if (command == 0x07d3) {
            this.onSPoCSetupSecureSessionCompleted();
        } else if (command == 0x07d6) {
            this.releaseSerial();
        } else if (command == 0x07d7) {
            this.onSPoCAttestationInProgress();
        }
    }

    // maps a SPoC error code to SPoCError and reports it, except for code 2900
    private void handleSpocError(int command, byte[] data, char value, float dataLength2, String attestationStartDateStr) {
        // Pending audioDriver callbacks are removed for every error code, including the one that
        // is not reported.
        handler.removeCallbacks(audioDriver);

        SPoCError spocError = SPoCErrorMapper.fromCode(command);
        String spocErrorMsg;
        // StandardCharsets exists only from API 19. Both branches decode ISO-8859-1, one char per
        // byte, so any byte value maps to a char.
        if (Build.VERSION.SDK_INT >= 19) {
            spocErrorMsg = new String(data, StandardCharsets.ISO_8859_1);
        } else {
            spocErrorMsg = new String(data, Charset.forName("ISO-8859-1"));
        }

        // 0x0b54 is 2900. For it, extras are kept and no SPoC error callback is raised.
        if (command != 0x0b54) {
            usbDriver.clearExtras();
            this.onSPoCError(spocError, spocErrorMsg);
        }
    }

    public void setSPoCListener(BBDeviceControllerSPoCListener listener) {
        BBDeviceController.spocListener = listener;
    }

    /**
     * The old delegate is released at once, but the new one is built later on the main looper.
     * Until that Runnable runs, delegateController is null. The connection type is read when the
     * Runnable runs, not when it is posted.
     */
    void startConnection() {
        if (delegateController != null) {
            delegateController.releaseAll();
            delegateController = null;
        }

        if (this.getConnectionType() == ConnectionMode.BLUETOOTH_2) {
            bluetoothChannel.isConnected = false;
        }

        handler.post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (BBDeviceController.this.getConnectionType() == ConnectionMode.BLUETOOTH_2) {
                    delegateController = new PosController(context, new DelegateListener(instance));
                    bluetoothChannel.detachBluetooth2();
                    delegateController.startBluetooth2(BluetoothConnection.pairedDevice, BluetoothConnection.pairedAddress);
                    bluetoothEnabled = true;
                }
                else if (BBDeviceController.this.getConnectionType() == ConnectionMode.BLUETOOTH_4) {
                    delegateController = new PosController(context, new DelegateListener(instance));
                    PipedInputStream inStream = bluetoothChannel.openInputStream();
                    // Without an input stream the new delegate stays unstarted and
                    // bluetoothEnabled is left unchanged.
                    if (inStream == null) {
                        return;
                    }
                    delegateController.startBluetooth4(bluetoothChannel.deviceAddress, bluetoothChannel.deviceName, inStream, BluetoothConnection.BUFFER_SIZE);
                    bluetoothEnabled = true;
                }
                else if (BBDeviceController.this.getConnectionType() == ConnectionMode.SERIAL) {
                    // For serial, USB and audio the flag is set before the delegate starts; for
                    // both Bluetooth modes it is set only after start is called.
                    bluetoothEnabled = true;
                    delegateController = new PosController(context, new DelegateListener(instance));
                    delegateController.startSerial();
                }
                else if (BBDeviceController.this.getConnectionType() == ConnectionMode.USB) {
                    bluetoothEnabled = true;
                    delegateController = new PosController(context, new DelegateListener(instance));
                    delegateController.startUsb(usbDriver.getDisplayName());
                }
                else if (BBDeviceController.this.getConnectionType() == ConnectionMode.AUDIO) {
                    bluetoothEnabled = true;
                    delegateController = new PosController(context, new DelegateListener(instance));
                    delegateController.startAudio();
                    // audioMode is read at run time, so a change made before the Runnable runs is
                    // applied.
                    delegateController.setAudioMode(audioMode);
                }
            }
        });
    }

    /**
     * Stops by the delegate's own connection mode, not this class's connectionMode. For any other
     * mode it is only released. Does nothing when no delegate exists.
     */
    void stopConnection() {
        if (delegateController != null) {
            if (delegateController.getConnectionMode() == PosController.ConnectionMode.AUDIO) {
                delegateController.stopAudio();
            }
            else if (delegateController.getConnectionMode() == PosController.ConnectionMode.USB) {
                delegateController.stopUsb();
            }
            else if (delegateController.getConnectionMode() == PosController.ConnectionMode.BLUETOOTH_2) {
                delegateController.stopBluetooth2();
            }
            else if (delegateController.getConnectionMode() == PosController.ConnectionMode.BLUETOOTH_4) {
                delegateController.stopBluetooth4();
            }
            else if (delegateController.getConnectionMode() == PosController.ConnectionMode.SERIAL) {
                delegateController.stopSerial();
            }
            delegateController.releaseAll();
            delegateController = null;
        }
    }

    private boolean audioMode = false;

	/**
	 * Clears the pending data and the tag together.
	 */
	void clearPendingState() {
		pendingData2 = "";
		this.clearPendingTag();
	}


	String getPendingData() {
		return pendingData2;
	}
	
	void setPendingData(String data) {
		pendingData2 = data;
	}
	

	/**
	 * Resets both the local tag and CommandPacket's static tag fields, which must stay in step.
	 */
	void clearPendingTag() {
		pendingTag = "";
		CommandPacket.tagPresent = false;
		CommandPacket.tagValue = null;
	}
	
	String getPendingTag() {
		return pendingTag;
	}
	
	/**
	 * The tag must be a hex string. Its bytes and the present flag are pushed into CommandPacket's
	 * static fields, so they apply to every packet until clearPendingTag.
	 */
	void setPendingTag(String tag) {
		pendingTag = tag;
		CommandPacket.tagPresent = true;
		CommandPacket.tagValue = BarcodeEncoder.hexToBytes(pendingTag);
	}


	void setConnectionMode(ConnectionMode connectionMode) {
		BBDeviceController.connectionMode = connectionMode;
	}

	ConnectionMode getConnectionMode2() {
		return connectionMode;
	}


	void setConnectionState(ConnectionState connectionState) {
		BBDeviceController.connectionState = connectionState;
	}


	ConnectionState getConnectionState() {
		return connectionState;
	}


	/**
	 * A new CommandPacket clears the suspended and ack flags before sending. Only audio and the
	 * two Bluetooth modes have a channel here. SERIAL, USB and NONE report COMM_LINK_UNINITIALIZED
	 * and still return true.
	 */
	boolean sendCommand(Command cmd) {
		if (cmd instanceof CommandPacket) {
			commandsSuspended = false;
			ackReceived = false;
		}
		
		if (connectionMode == ConnectionMode.AUDIO) {
			return audioChannel.process(cmd);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
			return bluetoothChannel.process(cmd);
		}
		else {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
	}


	/**
	 * Sends the status code with 0x00 as its second byte.
	 */
	void sendStatusCode(byte cmd) {
		TransformedCommand tfCmd = new TransformedCommand(cmd, (byte)0x00);
		this.sendCommand(tfCmd);
	}

	void sendStatusCodeWithFlag(byte cmd) {
		TransformedCommand tfCmd = new TransformedCommand(cmd, (byte)0xf2);
		this.sendCommand(tfCmd);
	}

	/**
	 * Clears ackReceived first, so after this call it is true only when the status was 0xf0 or
	 * 0xf2. While commands are suspended the response is dropped and the channel is not advanced.
	 */
	void handleResponse(TransformedCommand tfCmd) {
		ackReceived = false;
		
		// check if all pending commands are suspended
		if (commandsSuspended) {
			return;
		}
		
		// 0xf2 counts as an ACK, the same byte sendStatusCodeWithFlag puts in its second field.
		if (tfCmd.getStatus() == (byte)0xf0 || tfCmd.getStatus() == (byte)0xf2) {    // ACK
			ackReceived = true;
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.onAck(tfCmd.getCommand());
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.onAck();
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf1) {  // NAK
			// A NAK is acted on only when it matches the channel's current command; a stale NAK is
			// ignored and the channel is not advanced. Here the callbacks fire before the channel
			// processes the response.
			if (connectionMode == ConnectionMode.AUDIO) {
				if (audioChannel.getCurrentCommand() == tfCmd.getCommand()) {
					if (tfCmd.getCommand() == (byte)0x7e) {
						this.onReturnCancelCheckCardResult(false);
					}
					else if (tfCmd.getCommand() == (byte)0x5c) {
						if (amountInputEnabled) {
							this.onReturnEnableInputAmountResult(false);
						}
						else {
							this.onReturnDisableInputAmountResult(false);
						}
					}
					else {
						this.onError(Error.CMD_NOT_AVAILABLE, "");
					}
					audioChannel.process(tfCmd);
				}
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				if (bluetoothChannel.getCurrentCommand() == tfCmd.getCommand()) {
					if (tfCmd.getCommand() == (byte)0x7e) {
						this.onReturnCancelCheckCardResult(false);
					}
					else if (tfCmd.getCommand() == (byte)0x5c) {
						if (amountInputEnabled) {
							this.onReturnEnableInputAmountResult(false);
						}
						else {
							this.onReturnDisableInputAmountResult(false);
						}
					}
					else if (tfCmd.getCommand() == (byte)0x50) {
						if (this.getConnectionType() == ConnectionMode.BLUETOOTH_2) {
							this.sendStatusCode(BluetoothConnection.pairedDevice);
						}
						else if (this.getConnectionType() == ConnectionMode.BLUETOOTH_4) {
							this.sendStatusCodeWithFlag(BluetoothConnection.pairedDevice);
						}
					}
					else {
						this.onError(Error.CMD_NOT_AVAILABLE, "");
					}
					bluetoothChannel.process(tfCmd);
				}
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf3) {  // Timeout
			this.onError(Error.TIMEOUT, "");
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.process(tfCmd);
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
			
		}
		else if (tfCmd.getStatus() == (byte)0xf4) {
			// ignored
		}
		else if (tfCmd.getStatus() == (byte)0xf5) {     // Battery low
			// On a low-battery status the pending 0x7e or 0x5c result is still reported as
			// successful, and 0x68 still sends the next large-data chunk, before onBatteryLow.
			if (tfCmd.getCommand() == (byte)0x7e) {
				this.onReturnCancelCheckCardResult(true);
			}
			else if (tfCmd.getCommand() == (byte)0x5c) {
				if (amountInputEnabled) {
					this.onReturnEnableInputAmountResult(true);
				}
				else {
					this.onReturnDisableInputAmountResult(true);
				}
			}
			else if (tfCmd.getCommand() == (byte)0x68) {
				this.sendPendingLargeDataChunk();
			}
			this.onBatteryLow(BatteryStatus.LOW);
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.process(tfCmd);
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf6) {     // Battery critically low
			this.onBatteryLow(BatteryStatus.CRITICALLY_LOW);
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.process(tfCmd);
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf7) {     // Device busy
			this.onError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.process(tfCmd);
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf8) {     // Invalid session
			this.onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.process(tfCmd);
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else if (tfCmd.getStatus() == (byte)0xf9) {
			this.onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.process(tfCmd);
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
		}
		else {
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.process(tfCmd);
			}
			else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.process(tfCmd);
			}
			
			if (tfCmd.getCommand() == (byte)0x7e) {
				this.onReturnCancelCheckCardResult(true);
			}
			else if (tfCmd.getCommand() == (byte)0x5c) {
				if (amountInputEnabled) {
					this.onReturnEnableInputAmountResult(true);
				}
				else {
					this.onReturnDisableInputAmountResult(true);
				}
			}
			else if (tfCmd.getCommand() == (byte)0x68) {
				this.sendPendingLargeDataChunk();
			}
		}

	}


	/**
	 * Amounts go back to the string "0", not empty; the currency becomes empty and the type null.
	 */
	void resetTransactionState() {
		BBDeviceController.transactionAmount = "0";
		BBDeviceController.cashbackAmount = "0";
		BBDeviceController.transactionType = null;
		BBDeviceController.currencyCode = "";
	}

}
