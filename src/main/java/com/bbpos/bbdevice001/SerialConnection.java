package com.bbpos.bbdevice001;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The serial link to the terminal's built-in reader: the UART's device node, read and written as
 * a file (the serial-port library sets the line up). The node is taken from the system property
 * named by PORT_PROPERTY, "/dev/ttyS1" by default.
 */
final class SerialConnection {

	static final String PORT_PROPERTY = "com.bbpos.bbdevice001.serialPort";
	private static final String DEFAULT_PORT = "/dev/ttyS1";

	private final Context context;
	private final PosController controller;
	private FileInputStream input;
	private FileOutputStream output;
	private boolean connected = false;

	SerialConnection(Context context, PosController controller) {
		this.context = context;
		this.controller = controller;
	}

	/**
	 * Opens the port; false when it cannot be opened. The serial link counts as busy from here
	 * until it is connected or fails.
	 */
	boolean open() {
		BluetoothDeviceManager.serialBusy = true;
		String path = System.getProperty(PORT_PROPERTY, DEFAULT_PORT);
		try {
			input = new FileInputStream(path);
			output = new FileOutputStream(path);
			return true;
		} catch (IOException | SecurityException e) {
			close();
			BluetoothDeviceManager.serialBusy = false;
			return false;
		}
	}

	/**
	 * Hands the opened port to the controller and reports the link up.
	 */
	void connect() {
		controller.startSerialChannel(input, output);
		connected = true;
		controller.onSerialConnected();
	}

	/**
	 * Closes the port; the controller hears of it if the link was up.
	 */
	void stop() {
		close();
		if (connected) {
			connected = false;
			controller.onSerialDisconnected();
		}
	}

	private void close() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
		}
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException e) {
		}
		input = null;
		output = null;
	}
}
