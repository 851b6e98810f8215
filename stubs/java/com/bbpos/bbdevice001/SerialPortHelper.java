// Stand-in for the terminal's serial-port control library (the vendor's Java wrapper over the native
// "SmartPOS_SerialPort"/"serial_port" library: power, TX/RX enable and reset lines of the reader's
// UART). Only the members PosController calls. It keeps the line states it is driven to and tells its
// listener when the port becomes usable (powered with TX and RX enabled) or stops being usable.
package com.bbpos.bbdevice001;

import android.content.Context;

class SerialPortHelper {

    private final SerialPortListener listener;
    private boolean initialized = false;
    private boolean powered = false;
    private boolean tx = false;
    private boolean rx = false;
    private boolean resetHigh = true;
    private boolean open = false;

    SerialPortHelper(Context context, SerialPortListener listener) {
        this.listener = listener;
    }

    /** Returns 1 on success, as the native init does. */
    synchronized int init() {
        initialized = true;
        return 1;
    }

    synchronized void powerOn() {
        powered = true;
        update();
    }

    synchronized void powerOff() {
        powered = false;
        rx = false;
        update();
    }

    synchronized void enableTx() {
        tx = true;
        update();
    }

    synchronized void disableTx() {
        tx = false;
        update();
    }

    synchronized void enableRx() {
        rx = true;
        update();
    }

    synchronized void resetLow() {
        resetHigh = false;
        update();
    }

    synchronized void resetHigh() {
        resetHigh = true;
        update();
    }

    private void update() {
        boolean usable = powered && tx && rx && resetHigh;
        if (usable != open) {
            open = usable;
            if (listener != null) {
                if (usable) {
                    listener.onOpened();
                } else {
                    listener.onClosed();
                }
            }
        }
    }
}
