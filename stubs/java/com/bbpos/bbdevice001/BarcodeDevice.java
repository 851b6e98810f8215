// Stand-in for the terminal's built-in barcode scanner wrapper, which BBDeviceController names but
// this project does not hold. Only the members BBDeviceController calls: the scanner is switched on
// and off (reporting onBarcodeReaderConnected / onBarcodeReaderDisconnected through the
// CommandBuilder it is built with), and each read asked for while it is on (getBarcode) returns,
// through onReturnBarcode, the next barcode held in front of it (present; a test plays the item).
package com.bbpos.bbdevice001;

import android.content.Context;

import com.bbpos.bbdevice.CommandBuilder;

import java.util.ArrayDeque;

public class BarcodeDevice {

    private final CommandBuilder commandBuilder;
    private boolean running = false;
    private int pendingReads = 0;
    private final ArrayDeque<String> presented = new ArrayDeque<String>();

    public BarcodeDevice(Context context, CommandBuilder commandBuilder) {
        this.commandBuilder = commandBuilder;
    }

    public synchronized void startBarcodeReader() {
        if (!running) {
            running = true;
            commandBuilder.onBarcodeReaderConnected();
        }
    }

    public synchronized void stopBarcodeReader() {
        pendingReads = 0;
        if (running) {
            running = false;
            commandBuilder.onBarcodeReaderDisconnected();
        }
    }

    /** Asks the scanner for one read; false when the scanner is not running. */
    public synchronized boolean getBarcode() {
        if (!running) {
            return false;
        }
        pendingReads++;
        read();
        return true;
    }

    /** Holds an item with this barcode in front of the scanner; the next read takes it. */
    public synchronized void present(String barcode) {
        presented.add(barcode);
        read();
    }

    private void read() {
        while (running && pendingReads > 0 && !presented.isEmpty()) {
            pendingReads--;
            commandBuilder.onReturnBarcode(presented.poll());
        }
    }
}
