package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.UUID;

/**
 * The Bluetooth links of a PosController, and the UUIDs they use. A Bluetooth 2 link is an RFCOMM
 * socket on the serial port profile; a BLE link is a GATT serial service with one characteristic
 * the host writes and one the reader notifies on. The app hands over the socket or the GATT
 * objects; this class brings the link up, hands it to the controller and reports it.
 */
final class Uuids {

	/** Serial port profile, for the Bluetooth 2 socket. */
	static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** The reader's BLE serial service. */
	static final UUID serviceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	/** Characteristic the host writes; each write waits for its callback (GattCharacteristicSink). */
	static UUID writeUuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	/** Characteristic the reader notifies on; the app pipes its values into the BLE input stream. */
	static final UUID notifyUuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

	/**
	 * Notified by the app's GATT callback when a write completes. The BLE link waits on the lock
	 * the app hands over, which then becomes this one.
	 */
	static Object lock = new Object();

	private final Context context;
	private final PosController controller;

	BluetoothDevice bluetoothDevice;
	BluetoothSocket bluetoothSocket;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic characteristic;
	private PipedInputStream inputStream;

	Uuids(Context context, PosController controller) {
		this.context = context;
		this.controller = controller;
	}

	/**
	 * The BLE input stream the app handed over; null without a BLE link.
	 */
	PipedInputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Takes over a Bluetooth 2 socket. An unconnected socket is connected first, on a worker
	 * thread, since connecting blocks; a failure is reported as FAIL_TO_START_BTV2.
	 */
	void connect(final BluetoothDevice device, final BluetoothSocket socket) {
		BluetoothDeviceManager.connecting = true;
		bluetoothDevice = device;
		bluetoothSocket = socket;
		new Thread(new Runnable() {
			public void run() {
				try {
					if (!socket.isConnected()) {
						socket.connect();
					}
				} catch (IOException e) {
					try {
						socket.close();
					} catch (IOException closeError) {
					}
					BluetoothDeviceManager.connecting = false;
					bluetoothSocket = null;
					controller.onError(PosController.ErrorCode.FAIL_TO_START_BTV2, e.getMessage() == null ? "" : e.getMessage());
					return;
				}
				controller.startBluetooth2Channel(socket, true);
				controller.onBluetooth2Connected(device);
			}
		}).start();
	}

	/**
	 * Closes the Bluetooth 2 socket; the controller hears of it if a socket was held.
	 */
	void disconnect() {
		BluetoothSocket socket = bluetoothSocket;
		bluetoothSocket = null;
		BluetoothDeviceManager.connecting = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			controller.onBluetooth2Disconnected();
		}
	}

	/**
	 * Takes over a connected GATT link: writes go to the characteristic, the reader's
	 * notifications arrive on inputStream, and waitObj is notified by the app on each completed
	 * write.
	 */
	void connectBle(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream inputStream, Object waitObj) {
		BluetoothDeviceManager.connecting = true;
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.inputStream = inputStream;
		if (waitObj != null) {
			lock = waitObj;
		}
		controller.startBluetooth4Channel(gatt, characteristic, inputStream, true, lock);
		controller.onBluetooth4Connected(gatt.getDevice());
	}

	/**
	 * Disconnects the GATT link; the controller hears of it if one was held.
	 */
	void disconnectBle() {
		BluetoothGatt g = gatt;
		gatt = null;
		characteristic = null;
		inputStream = null;
		BluetoothDeviceManager.connecting = false;
		if (g != null) {
			try {
				g.disconnect();
			} catch (Exception e) {
			}
			controller.onBleDisconnected();
		}
	}
}
