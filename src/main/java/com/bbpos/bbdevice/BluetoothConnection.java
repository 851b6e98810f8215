package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The controller's Bluetooth radio work: classic discovery and BLE scans filtered by name prefix,
 * the RFCOMM (serial port profile) connect of a Bluetooth 2 reader and the GATT connect of a BLE
 * reader. Once a link is up it is handed to the controller (startConnection), which gives it to
 * its PosController delegate; the raw process/onAck calls are the direct (legacy) link over the
 * same socket.
 */
class BluetoothConnection {
	/** Serial port profile. */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** The reader's BLE serial service, the characteristic the host writes and the one it notifies on. */
	static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/** Size of the BLE input pipe. */
	static int BUFFER_SIZE = 4096;
	/** Address of the last reader a link came up with. */
	static String pairedAddress;
	/** The initSession command code, sent again as a status code when the reader NAKs it. */
	static final byte INIT_SESSION_COMMAND = 0x50;
	/** The socket of the current Bluetooth 2 link. */
	static BluetoothSocket socket;

	private final Context context;
	private final BBDeviceController controller;

	boolean isConnected = false;
	String deviceAddress = "";
	String deviceName = "";
	BluetoothDevice connectedDevice;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic characteristic;
	/** Notified on each completed GATT write; the delegate's BLE link waits on it. */
	final Object lock = new Object();

	private PipedInputStream bleInput;
	private PipedOutputStream bleOutput;
	private byte currentCommand = -1;
	/** From a BLE connect until its services are found. */
	private volatile boolean gattConnecting = false;

	private BroadcastReceiver discoveryReceiver;
	private ScanCallback leScanCallback;
	private final List<BluetoothDevice> foundDevices = new ArrayList<>();
	private final List<BluetoothDevice> foundLeDevices = new ArrayList<>();
	private Runnable scanTimeout;

	BluetoothConnection(Context context, BBDeviceController controller) {
		this.context = context;
		this.controller = controller;
	}

	private static boolean matches(BluetoothDevice device, String name, String[] prefixes) {
		if (prefixes == null || prefixes.length == 0) {
			return true;
		}
		if (name == null) {
			return false;
		}
		for (String prefix : prefixes) {
			if (prefix != null && name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private static String nameOf(BluetoothDevice device) {
		try {
			return device.getName();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Classic discovery: bonded readers whose name starts with a prefix are reported at once, each
	 * one discovered later as it is found; after the timeout (seconds, 0 for none) discovery stops
	 * and the scan timeout is reported.
	 */
	void scanBtv2(String[] prefixes, int seconds) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "Bluetooth is not available");
			return;
		}
		stopScanBtv2();
		synchronized (foundDevices) {
			foundDevices.clear();
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (matches(device, nameOf(device), prefixes)) {
					foundDevices.add(device);
				}
			}
		}
		if (!foundDevices.isEmpty()) {
			controller.notifyBluetooth2ScanResults(new ArrayList<>(foundDevices));
		}
		discoveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
					if (name == null && device != null) {
						name = nameOf(device);
					}
					if (device == null || !matches(device, name, prefixes)) {
						return;
					}
					List<BluetoothDevice> copy;
					synchronized (foundDevices) {
						if (foundDevices.contains(device)) {
							return;
						}
						foundDevices.add(device);
						copy = new ArrayList<>(foundDevices);
					}
					controller.notifyBluetooth2ScanResults(copy);
				}
			}
		};
		context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		adapter.startDiscovery();
		if (seconds > 0) {
			scanTimeout = new Runnable() {
				public void run() {
					scanTimeout = null;
					stopScan();
					stopLeScan();
					controller.notifyBluetoothScanTimeout();
				}
			};
			BBDeviceController.handler.postDelayed(scanTimeout, seconds * 1000L);
		}
	}

	void stopScanBtv2() {
		if (scanTimeout != null) {
			BBDeviceController.handler.removeCallbacks(scanTimeout);
			scanTimeout = null;
		}
		stopScan();
	}

	/** Stops classic discovery, keeping the scan timeout. */
	void stopScan() {
		if (discoveryReceiver != null) {
			try {
				context.unregisterReceiver(discoveryReceiver);
			} catch (IllegalArgumentException e) {
			}
			discoveryReceiver = null;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
	}

	/** BLE scan for readers whose name starts with a prefix; the timeout is scanBtv2's. */
	void scanBtv4(final String[] prefixes, int seconds) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();
		if (scanner == null) {
			return;
		}
		stopLeScan();
		synchronized (foundLeDevices) {
			foundLeDevices.clear();
		}
		leScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device = result.getDevice();
				String name = (result.getScanRecord() != null) ? result.getScanRecord().getDeviceName() : null;
				if (name == null) {
					name = nameOf(device);
				}
				if (!matches(device, name, prefixes)) {
					return;
				}
				List<BluetoothDevice> copy;
				synchronized (foundLeDevices) {
					if (foundLeDevices.contains(device)) {
						return;
					}
					foundLeDevices.add(device);
					copy = new ArrayList<>(foundLeDevices);
				}
				controller.notifyBluetooth4ScanResults(copy);
			}
		};
		scanner.startScan(leScanCallback);
		if (seconds > 0 && scanTimeout == null) {
			scanTimeout = new Runnable() {
				public void run() {
					scanTimeout = null;
					stopLeScan();
					controller.notifyBluetoothScanTimeout();
				}
			};
			BBDeviceController.handler.postDelayed(scanTimeout, seconds * 1000L);
		}
	}

	void stopScanBtv4() {
		stopLeScan();
	}

	void stopLeScan() {
		if (leScanCallback == null) {
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(leScanCallback);
		}
		leScanCallback = null;
	}

	/** The bonded device with the same address, or null when the reader is not bonded. */
	BluetoothDevice findBondedDevice(BluetoothDevice device) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || device == null) {
			return null;
		}
		for (BluetoothDevice bonded : adapter.getBondedDevices()) {
			if (bonded.getAddress().equalsIgnoreCase(device.getAddress())) {
				return bonded;
			}
		}
		return null;
	}

	/**
	 * Bluetooth 2: opens an RFCOMM socket on the serial port profile on a worker thread. On
	 * success the link is handed to the controller; on failure the controller goes back to idle
	 * and reports FAIL_TO_START_BT.
	 */
	void connect(final BluetoothDevice device) {
		new Thread(new Runnable() {
			public void run() {
				BluetoothSocket s = null;
				try {
					s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter != null) {
						adapter.cancelDiscovery();
					}
					s.connect();
				} catch (IOException | SecurityException e) {
					if (s != null) {
						try {
							s.close();
						} catch (IOException ignored) {
						}
					}
					fail(e.getMessage());
					return;
				}
				connect(device, s);
			}
		}).start();
	}

	/** Adopts a connected Bluetooth 2 socket and hands the link to the controller. */
	void connect(BluetoothDevice device, BluetoothSocket bluetoothSocket) {
		socket = bluetoothSocket;
		connectedDevice = device;
		deviceAddress = device.getAddress();
		String name = nameOf(device);
		deviceName = (name == null) ? "" : name;
		pairedAddress = deviceAddress;
		isConnected = true;
		controller.startConnection();
	}

	private void fail(String message) {
		controller.setConnectionState(BBDeviceController.ConnectionState.IDLE);
		controller.setConnectionMode(BBDeviceController.ConnectionType.NONE);
		controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, message == null ? "" : message);
	}

	/** Fresh BLE state (a new input pipe) before a BLE connect. */
	void prepareConnection() {
		gatt = null;
		characteristic = null;
		bleOutput = new PipedOutputStream();
		try {
			bleInput = new PipedInputStream(bleOutput, BUFFER_SIZE);
		} catch (IOException e) {
			bleInput = null;
		}
	}

	/**
	 * BLE: connects to the reader's GATT server, finds its serial service, turns on notifications
	 * of the notify characteristic (its values are piped into openInputStream()) and hands the
	 * link to the controller. A failure at any step sends the controller back to idle with
	 * FAIL_TO_START_BT.
	 */
	void connect(final BluetoothDevice device, boolean lowEnergy) {
		connectedDevice = device;
		deviceAddress = device.getAddress();
		String name = nameOf(device);
		deviceName = (name == null) ? "" : name;
		gattConnecting = true;
		BluetoothGattCallback callback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					g.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED && gattConnecting) {
					// lost before the link came up; once it is up, whoever disconnects reports it
					gattConnecting = false;
					g.close();
					fail("GATT connection failed: " + status);
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				gattConnecting = false;
				BluetoothGattService service = g.getService(SERVICE_UUID);
				if (status != BluetoothGatt.GATT_SUCCESS || service == null
						|| service.getCharacteristic(WRITE_UUID) == null || service.getCharacteristic(NOTIFY_UUID) == null) {
					g.disconnect();
					g.close();
					fail("Reader service not found");
					return;
				}
				BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
				g.setCharacteristicNotification(notify, true);
				BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
				if (config != null) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					g.writeDescriptor(config);
				}
				gatt = g;
				characteristic = service.getCharacteristic(WRITE_UUID);
				pairedAddress = deviceAddress;
				isConnected = true;
				controller.startConnection();
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				OutputStream out = bleOutput;
				if (out != null && NOTIFY_UUID.equals(c.getUuid())) {
					try {
						out.write(c.getValue());
						out.flush();
					} catch (IOException e) {
					}
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};
		try {
			device.connectGatt(context, false, callback);
		} catch (SecurityException e) {
			fail(e.getMessage());
		}
	}

	/** Adopts a connected GATT link with its input pipe and write lock. */
	void connect(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic, PipedInputStream inputStream, Object writeLock) {
		gatt = bluetoothGatt;
		characteristic = gattCharacteristic;
		bleInput = inputStream;
		bleOutput = null;
		connectedDevice = bluetoothGatt.getDevice();
		deviceAddress = connectedDevice.getAddress();
		String name = nameOf(connectedDevice);
		deviceName = (name == null) ? "" : name;
		pairedAddress = deviceAddress;
		isConnected = true;
		controller.startConnection();
	}

	/** The BLE input pipe of the current link. */
	PipedInputStream openInputStream() {
		return bleInput;
	}

	/** The delegate has taken the Bluetooth 2 socket over: this class stops using it, without closing it. */
	void detachBluetooth2() {
		isConnected = false;
		currentCommand = -1;
	}

	/** Closes the link this class holds. */
	void disconnect() {
		isConnected = false;
		currentCommand = -1;
		BluetoothGatt g = gatt;
		gatt = null;
		characteristic = null;
		if (g != null) {
			g.disconnect();
			g.close();
		}
		BluetoothSocket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** A Bluetooth 2 disconnect is reported here only while this class holds the link; once the delegate has it, the delegate reports it. */
	void notifyEvent(BBDeviceController.NotifyType type) {
		if (type == BBDeviceController.NotifyType.NotifyOnBTv2Disconnected && isConnected) {
			disconnect();
			controller.onBluetooth2Disconnected();
		}
	}

	/** Direct link: writes the command's bytes to the socket. False when no link is held. */
	boolean process(Command command) {
		BluetoothSocket s = socket;
		if (s == null || !isConnected) {
			return false;
		}
		try {
			s.getOutputStream().write(command.getBytes());
			s.getOutputStream().flush();
		} catch (IOException e) {
			controller.onError(BBDeviceController.Error.COMM_ERROR, e.getMessage() == null ? "" : e.getMessage());
			return false;
		}
		if (command instanceof CommandPacket) {
			currentCommand = command.getCode();
		}
		return true;
	}

	/** The reader acknowledged the current command. */
	void onAck() {
		currentCommand = -1;
	}

	byte getCurrentCommand() {
		return currentCommand;
	}
}
