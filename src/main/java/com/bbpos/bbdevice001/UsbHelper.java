package com.bbpos.bbdevice001;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;

/**
 * The USB link to a reader attached to the phone (USB host). The reader shows an interface with a
 * bulk IN and a bulk OUT endpoint, and both directions move fixed-size reports of the endpoint's
 * packet size: byte 0 holds the count of data bytes that follow, the rest is padding. Two pumps
 * join it to the controller's pipes: what the host writes into its output pipe goes out in
 * reports by bulk transfer, and the data of each report a queued request reads goes into the
 * host's input pipe.
 */
final class UsbHelper {

	private static final int BUFFER_SIZE = 1024;
	private static final int TRANSFER_TIMEOUT = 1000;

	private final Context context;
	private final PosController controller;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private BufferedUsbRequest request;
	private volatile boolean running = false;

	UsbHelper(Context context, PosController controller) {
		this.context = context;
		this.controller = controller;
	}

	/**
	 * Opens the attached reader whose device name or product name is the given name (any reader
	 * when it is null or empty) and starts the link. False when no such reader is attached. A
	 * reader the app has no permission for is reported as USB_DEVICE_PERMISSION_DENIED.
	 */
	boolean open(String name) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			return false;
		}
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (name != null && !name.equals("") && !name.equals(device.getDeviceName())
					&& !name.equals(device.getProductName())) {
				continue;
			}
			UsbInterface intf = null;
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			for (int i = 0; i < device.getInterfaceCount() && (in == null || out == null); i++) {
				intf = device.getInterface(i);
				in = null;
				out = null;
				for (int e = 0; e < intf.getEndpointCount(); e++) {
					UsbEndpoint ep = intf.getEndpoint(e);
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						in = ep;
					} else {
						out = ep;
					}
				}
			}
			if (in == null || out == null) {
				continue;
			}
			if (!manager.hasPermission(device)) {
				controller.onError(PosController.ErrorCode.USB_DEVICE_PERMISSION_DENIED, "");
				return true;
			}
			UsbDeviceConnection conn = manager.openDevice(device);
			if (conn == null || !conn.claimInterface(intf, true)) {
				if (conn != null) {
					conn.close();
				}
				return false;
			}
			return start(conn, intf, in, out);
		}
		return false;
	}

	private boolean start(UsbDeviceConnection conn, UsbInterface intf, UsbEndpoint in, final UsbEndpoint out) {
		final int inSize = Math.min(256, Math.max(2, in.getMaxPacketSize()));
		final int outSize = Math.min(256, Math.max(2, out.getMaxPacketSize()));
		final PipedInputStream hostIn = new PipedInputStream(BUFFER_SIZE * 8);
		final PipedOutputStream readerSide = new PipedOutputStream();
		final PipedOutputStream hostOut = new PipedOutputStream();
		final PipedInputStream writerSide = new PipedInputStream(BUFFER_SIZE * 8);
		final BufferedUsbRequest req = new BufferedUsbRequest();
		try {
			readerSide.connect(hostIn);
			writerSide.connect(hostOut);
		} catch (IOException e) {
			return false;
		}
		if (!req.initialize(conn, in)) {
			conn.releaseInterface(intf);
			conn.close();
			return false;
		}
		connection = conn;
		usbInterface = intf;
		request = req;
		running = true;

		// Host to reader: whatever the host wrote into its pipe goes out by bulk transfer.
		new Thread(new Runnable() {
			public void run() {
				byte[] report = new byte[outSize];
				while (running) {
					try {
						int n = writerSide.available();
						if (n > 0) {
							java.util.Arrays.fill(report, (byte) 0);
							n = writerSide.read(report, 1, Math.min(n, outSize - 1));
							report[0] = (byte) n;
							while (running && connection.bulkTransfer(out, report, outSize, TRANSFER_TIMEOUT) < 0) {
								Thread.sleep(10);
							}
						} else {
							Thread.sleep(10);
						}
					} catch (Exception e) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
		}).start();

		// Reader to host: each completed request's bytes go into the host's pipe.
		new Thread(new Runnable() {
			public void run() {
				ByteBuffer buffer = ByteBuffer.allocate(inSize);
				while (running) {
					try {
						buffer.clear();
						if (!req.queue(buffer, inSize) || connection.requestWait() == null) {
							Thread.sleep(10);
							continue;
						}
						int n = Math.min(buffer.get(0) & 0xFF, buffer.position() - 1);
						if (n > 0 && running) {
							readerSide.write(buffer.array(), 1, n);
						}
					} catch (Exception e) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
		}).start();

		controller.startUsbChannel(hostIn, hostOut);
		controller.onUsbConnected();
		return true;
	}

	/**
	 * Ends the link and releases the reader; the controller hears of it if the link was up.
	 */
	void stop() {
		if (!running) {
			return;
		}
		running = false;
		try {
			request.close();
			connection.releaseInterface(usbInterface);
			connection.close();
		} catch (Exception e) {
		}
		request = null;
		connection = null;
		usbInterface = null;
		controller.onUsbDisconnected();
	}
}
