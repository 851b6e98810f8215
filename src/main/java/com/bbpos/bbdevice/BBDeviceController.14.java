package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.device.AudioDevice;
import com.bbpos.bbdevice001.PosController;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;

/**
 * Front controller for reader connections. All connection state is static, so every instance
 * shares one mode. The public methods are synchronized on the instance, so they only serialize
 * calls made through the same instance. Refused operations are reported through onError with
 * INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE or COMM_LINK_UNINITIALIZED rather than thrown.
 */
public class BBDeviceController {

	enum ConnectionMode {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	}

	static byte commandHeader;
	private static Context context;
	private static CommandQueue commandQueue;
	private static BluetoothConnection bluetoothChannel;
	private static UsbChannel usbChannel;
	private static AudioDeviceReceiver audioReceiver;
	/**
	 * Whenever bluetoothEnabled is true, commands go to this delegate instead of being framed
	 * locally.
	 */
	static PosController delegateController = null;
	static AudioDevice audioController = null;

	static boolean bluetoothEnabled = false;
	private static boolean deviceInfoPending = false;

	/**
	 * The one record of which transport is active. NONE is the only mode from which a scan or a
	 * new connection may start. Every method branches on it before touching a channel.
	 */
	private static ConnectionMode connectionMode;

	UsbDriver usbDriver;
	BleManager bleManager;

	public synchronized void stopAudio() {
		Logger.logApi("[BBDeviceController] [stopAudio]");

		// The permission check comes before the mode check, so even stopping reports
		// AUDIO_PERMISSION_DENIED when RECORD_AUDIO is missing.
		if (!hasAudioPermission()) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO) {
			// The session is reset before audio stops. The mode goes back to NONE last.
			audioController.resetSession();
			audioController.stopAudio();
			setConnectionMode(ConnectionMode.NONE);
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionMode.NONE) {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	public synchronized String[] getUsbDeviceNames() {
		// Returns a new array of the channel's device names, which is empty when there are none.
		return usbChannel.getDeviceNames().toArray(new String[0]);
	}

	public synchronized void startUsbWithDeviceName(String deviceName) {
		Logger.logApi("[BBDeviceController] [startUsb] deviceName : " + deviceName);
		Logger.logApi("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		startUsbInternal(deviceName);
	}

	public synchronized void startUsb() {
		Logger.logApi("[BBDeviceController] [startUsb]");
		Logger.logApi("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// Same as startUsbWithDeviceName with an empty name.
		startUsbInternal("");
	}

	public synchronized void stopUsb() {
		Logger.logApi("[BBDeviceController] [stopUsb]");

		// USB is handled only on API 15+ devices that report the USB host feature. Elsewhere
		// USB_NOT_SUPPORTED is reported with an empty message, whatever the mode.
		if (Build.VERSION.SDK_INT >= 15 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionType() == ConnectionMode.USB) {
				// A USB link that is still connecting cannot be stopped. The caller has to wait
				// until it finishes first.
				if (getConnectionState() == ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
				} else {
					stopConnection();
				}
			} else if (connectionMode == ConnectionMode.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
			} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
			} else if (connectionMode == ConnectionMode.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
			} else if (connectionMode == ConnectionMode.NONE) {
				onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
			}
		}
		else {
			onError(Error.USB_NOT_SUPPORTED, "");
		}
	}

	public synchronized void startBTScan(String[] deviceNamePrefix, int scanTimeout) {
		Logger.logApi("[BBDeviceController] [startBTScan] deviceNamePrefix : " + Arrays.toString(deviceNamePrefix) + ", scanTimeout : " + scanTimeout);

		// The Bluetooth permission is checked before the location permission. When both are
		// missing, only BLUETOOTH_PERMISSION_DENIED is reported.
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		if (!hasLocationPermission()) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}

		if (connectionMode == ConnectionMode.NONE) {
			// A negative timeout is clamped to 0 before it is passed to either scanner.
			if (scanTimeout < 0) {
				scanTimeout = 0;
			}
			// Classic discovery always runs. The LE scan is added only on API 18+ with the LE
			// feature, the same condition stopBTScan uses to stop it.
			scanBtv2(deviceNamePrefix, scanTimeout);

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				scanBtv4(deviceNamePrefix, scanTimeout);
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
		}
	}

	public synchronized void stopBTScan() {
		Logger.logApi("[BBDeviceController] [stopBTScan]");

		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		if (!hasLocationPermission()) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}

		if (connectionMode == ConnectionMode.NONE) {
			stopScanBtv2();

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				stopScanBtv4();
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
		}
	}

	public synchronized void connectBT(BluetoothDevice bluetoothDevice) {
		Logger.logApi("[BBDeviceController] [connectBT] bluetoothDevice : " + BarcodeEncoder.formatDeviceName(bluetoothDevice));
		Logger.logApi("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE + ", API version : " + getVersionString());

		connectBluetooth(bluetoothDevice, "");
	}

	void connectBluetooth(final BluetoothDevice bluetoothDevice, String checkUSB) {
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		if (connectionMode == ConnectionMode.NONE) {
			// Any running discovery is stopped before connecting. stopLeScan is only called where
			// the LE feature exists.
			bluetoothChannel.stopScan();
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				bluetoothChannel.stopLeScan();
			}
			// Both helpers are reset on every attempt, so no USB tag from an earlier call carries
			// over. The USB driver is enabled and tagged only when a non-blank checkUSB is passed.
			// connectBT passes none, so there it is only reset.
			bleManager.reset();
			usbDriver.reset();
			if (checkUSB != null && !checkUSB.equalsIgnoreCase("")) {
				usbDriver.setEnabled(true);
				usbDriver.setPendingTag(checkUSB);
			}

			// On API 18+ with the LE feature, only a device reporting DEVICE_TYPE_LE can take the
			// GATT path. Classic, dual and any other type all use the classic socket path. Below
			// API 18 getType is never called, since BluetoothDevice.getType does not exist there.
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					connectBtv2(bluetoothDevice);
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					// prefer the bonded classic device when one exists
					BluetoothDevice actualDevice;
					if ((actualDevice = bluetoothChannel.findBondedDevice(bluetoothDevice)) == null) {
						connectBluetoothLowEnergy(bluetoothDevice);
					} else {
						connectBtv2(actualDevice);
					}
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					connectBtv2(bluetoothDevice);
				} else {
					connectBtv2(bluetoothDevice);
				}
			} else {
				connectBtv2(bluetoothDevice);
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	/**
	 * Adopts an already-opened classic socket. It is accepted only when no link is active.
	 */
	public synchronized void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		Logger.log("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);

		if (connectionMode == ConnectionMode.NONE) {
			// The mode is set before connect is called. Anything that checks the mode while the
			// connection is being opened already sees BLUETOOTH_2 rather than NONE.
			setConnectionMode(ConnectionMode.BLUETOOTH_2);
			bluetoothChannel.connect(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	public synchronized void disconnectBT() {
		Logger.logApi("[BBDeviceController] [disconnectBT]");
		disconnectBTInternal();
	}

	public synchronized void disconnectBTInternal() {
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			// Same rule as stopUsb: a link that is still connecting is not torn down.
			if (getConnectionState() == ConnectionState.CONNECTING) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect Bluetooth because Bluetooth is connecting.");
				return;
			} else {
				disconnectBtv2();
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (getConnectionState() == ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect Bluetooth because Bluetooth is connecting.");
				} else {
					disconnectBtv4();
				}
			}
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}
	}

	/**
	 * LE counterpart of internalFunction1. It adopts an existing GATT, characteristic and input
	 * pipe, and passes the lock object through to the channel. It needs API 18+ with the LE
	 * feature, otherwise BTV4_NOT_SUPPORTED is reported.
	 */
	public synchronized void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
		Logger.log("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);

		if (connectionMode == ConnectionMode.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				setConnectionMode(ConnectionMode.BLUETOOTH_4);
				bluetoothChannel.connect(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
			} else {
				onError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}

	/**
	 * Sends a caller-supplied hex command. In audio mode the raw string goes to audioController.
	 * When bluetoothEnabled is set it goes to delegateController. Otherwise it is validated and
	 * framed here.
	 */
	public synchronized void internalFunction3(String data) {
		Logger.log("[BBDeviceController] [internalFunction3] command : " + data);

		if (getConnectionType() == BBDeviceController.ConnectionMode.AUDIO) {
			audioController.sendData(data);
		}
		else {
			if (bluetoothEnabled) {
				delegateController.sendCommand(data);
			}
			else {
				if (connectionMode==BBDeviceController.ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
					onNoAudioDeviceDetected();
				}
				else {
					// Null or empty input is rejected before the hex check, so isValidHex and
					// hexToBytes never see null.
					if(data==null||data.equals("")){
						onError(BBDeviceController.Error.INPUT_INVALID, "");
					} else if(!BarcodeEncoder.isValidHex(data)){
						onError(BBDeviceController.Error.INPUT_INVALID, "Invalid HEX string");
					} else {
						// The payload is commandHeader followed by the decoded bytes. Example:
						// "0A0B" gives a 3-byte payload of header, 0x0A, 0x0B.
						ByteArrayOutputStream arguStream = new ByteArrayOutputStream();
						arguStream.write(commandHeader);
						byte[] argumentLrc = HexUtil.hexToBytes(data);
						arguStream.write(argumentLrc, 0, argumentLrc.length);
						// A false return from sendCommand is reported as DEVICE_BUSY. The packet
						// is not retried.
						if (sendCommand(new CommandPacket((byte) -112, arguStream.toByteArray()))==false) {
							onError(BBDeviceController.Error.DEVICE_BUSY, "");
						}
					}
				}
			}
		}
	}

	public synchronized void internalFunction4() {
		Logger.log("[BBDeviceController] [internalFunction4]");

		if (getConnectionType() == BBDeviceController.ConnectionMode.AUDIO) {
			audioController.resetAudio();
		}
		else {
			if (bluetoothEnabled) {
				delegateController.getPinPadButtons();
			}
			else {
				if (connectionMode==BBDeviceController.ConnectionMode.AUDIO && !audioReceiver.isHeadsetPlugged()) {
					onNoAudioDeviceDetected();
				}
				else {
					// The queue is emptied first, so this request is not held behind earlier
					// queued commands.
					commandQueue.clear();
					// The flag is raised before sending, so it is already set when any reply
					// arrives.
					deviceInfoPending = true;
					// The payload is commandHeader alone. Unlike internalFunction3, a false return
					// from sendCommand is not reported here.
					byte[] data = new byte[1];
					data[0] = commandHeader;
					sendCommand(new CommandPacket((byte) 8, data));
				}
			}
		}
	}

	/**
	 * Disconnects LE only from BLUETOOTH_4. The delegate's PIN entry is stopped and the delegate
	 * disconnected before the channel closes. The mode returns to NONE only after the channel
	 * disconnect call returns.
	 */
	void disconnectBtv4() {
		if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (bluetoothEnabled) {
					delegateController.stopPinEntry();
					delegateController.disconnect();
				}
				bluetoothChannel.disconnect();
				setConnectionMode(ConnectionMode.NONE);
			} else {
				onError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
		} else {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
		}
	}

	/**
	 * ensureAudioDriver is called before audioController is used, because audioController starts
	 * as null.
	 */
	public synchronized void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
		Logger.logApi("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);
		ensureAudioDriver();
		audioController.setDetectDevicePlugged(detectDeviceChange);
	}
}
