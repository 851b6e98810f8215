package com.bbpos.bbdevice;

/**
 * What the barcode scanner (com.bbpos.bbdevice001.BarcodeDevice) is built with: its way back to the
 * controller. The scanner reports through these methods, and the controller hands each event on
 * to its listener.
 */
public class CommandBuilder {
	private final BBDeviceController controller;

	CommandBuilder(BBDeviceController controller) {
		this.controller = controller;
	}

	public void onBarcodeReaderConnected() {
		controller.onBarcodeReaderConnected();
	}

	public void onBarcodeReaderDisconnected() {
		controller.onBarcodeReaderDisconnected();
	}

	public void onReturnBarcode(String barcode) {
		controller.onReturnBarcode(barcode);
	}
}
