// Stand-in for the terminal's built-in barcode scanner wrapper, which BBDeviceController names but
// this project does not hold. Only the members BBDeviceController calls: the scanner is switched on
// and off, and a read is accepted only while it is on.
package com.bbpos.bbdevice001;

import android.content.Context;

import com.bbpos.bbdevice.CommandBuilder;

public class BarcodeDevice {

    private boolean running = false;
    private int pendingReads = 0;

    public BarcodeDevice(Context context, CommandBuilder commandBuilder) {
    }

    public synchronized void startBarcodeReader() {
        running = true;
    }

    public synchronized void stopBarcodeReader() {
        running = false;
        pendingReads = 0;
    }

    /** Asks the scanner for one read; false when the scanner is not running. */
    public synchronized boolean getBarcode() {
        if (!running) {
            return false;
        }
        pendingReads++;
        return true;
    }
}
