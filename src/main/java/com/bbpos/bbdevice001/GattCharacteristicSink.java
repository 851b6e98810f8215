/*
 * Splits a packet into chunks and writes them one by one to a BLE characteristic. On the write
 * characteristic each chunk waits on the shared lock for up to 3000 ms; on any other
 * characteristic chunks are mtu - 5 bytes with a 30 ms pause between them. write is synchronized,
 * so packets on one sink never interleave.
 */
package com.bbpos.bbdevice001;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

final class GattCharacteristicSink extends PacketSink {

	private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa025zz";
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private Object lock;
	/**
	 * Chunk limit; setMtu ignores zero and negative values, leaving 18 in place.
	 */
	private int mtu = 18;

	GattCharacteristicSink(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.lock = lock;
	}

	void setMtu(int mtu) {
		if (mtu > 0)
			this.mtu = mtu;
	}

	@Override
	@SuppressLint("NewApi")
	synchronized void write(byte[] data) {
		byte[] chunk;
		if (characteristic.getUuid().equals(Uuids.writeUuid)) {
			chunk = new byte[Math.min(mtu, data.length)];
			for (int i = 0; i < data.length; i += chunk.length) {
				int c = Math.min(mtu, data.length - i);
				if (chunk.length != c) {
					chunk = new byte[Math.min(mtu, data.length - i)];
				}
				System.arraycopy(data, i, chunk, 0, chunk.length);
				characteristic.setValue(chunk);
				gatt.writeCharacteristic(characteristic);
				// Wait for the write callback before sending the next chunk
				synchronized (lock) {
					try {
						lock.wait(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// With mtu 18 a 40-byte packet goes out here as 13, 13, 13 and 1 bytes, but as 18, 18
			// and 4 on the write-characteristic path.
			int chunkSize = mtu - 5;
			for (int i = 0; i < data.length; i += chunk.length) {
				chunk = new byte[Math.min(chunkSize, data.length - i)];
				System.arraycopy(data, i, chunk, 0, chunk.length);
				characteristic.setValue(chunk);
				gatt.writeCharacteristic(characteristic);
				try {
					if (i + chunk.length < data.length) {
						Thread.sleep(30);
					}
				} catch (InterruptedException e) {}
			}
		}
	}

	@Override
	void stop() {
	}
}
