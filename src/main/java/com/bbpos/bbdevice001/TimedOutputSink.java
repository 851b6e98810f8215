/*
 * Writes each packet to an OutputStream, wrapping the write in beginWrite and endWrite on
 * PosController.posLib when both BluetoothDeviceManager counters equal exactly 1.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream sink that can bracket each write with PosController calls.
 *
 */
final class TimedOutputSink extends PacketSink {

	private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa026zz";
	private CommandQueue receiver;
	private OutputStream output;

	TimedOutputSink(CommandQueue receiver, OutputStream output) {
		this.receiver = receiver;
		this.output = output;
	}

	@Override
	void write(byte[] data) {
			try {
				boolean bracketed = BluetoothDeviceManager.errorCount == 1 && BluetoothDeviceManager.eventCount == 1;
				if(bracketed)
					PosController.posLib.beginWrite();
				// finally makes endWrite run even when the write throws, so every beginWrite is
				// matched; the IOException is then printed.
				try {
					output.write(data);
				} finally {
					if(bracketed)
						PosController.posLib.endWrite();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	void stop() {
	}
}
