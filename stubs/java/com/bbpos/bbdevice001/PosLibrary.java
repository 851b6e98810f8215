// Stand-in for the terminal's POS hardware library (the vendor's Java wrapper over the native
// "SmartPOS"/"pos" library: power and reset lines of the reader chip, write bracketing on the UART).
// Only the members PosController and TimedOutputSink call. It keeps the line states it is driven to
// and tells its listener when the chip is powered on or off.
package com.bbpos.bbdevice001;

class PosLibrary {

    /** Version of the library; "v1.1" makes startSerial send the reset pulses. */
    String version = "v1.1";

    private final PosLibListener listener;
    private boolean powered = false;
    private boolean initialized = false;
    private int resetPulses = 0;
    private boolean resetDone = false;
    private int openWrites = 0;

    PosLibrary(PosLibListener listener) {
        this.listener = listener;
    }

    /** Returns 1 on success, as the native init does. */
    synchronized int init() {
        initialized = true;
        return 1;
    }

    synchronized void powerOn() {
        if (!powered) {
            powered = true;
            resetPulses = 0;
            resetDone = false;
            if (listener != null) {
                listener.onStarted();
            }
        }
    }

    synchronized void powerOff() {
        if (powered) {
            powered = false;
            openWrites = 0;
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    /** One pulse on the reset line; only counted while the chip is powered. */
    synchronized void sendResetPulse() {
        if (powered) {
            resetPulses++;
        }
    }

    /** Releases the reset line; the chip is out of reset once it has had at least one pulse. */
    synchronized void finishReset() {
        resetDone = powered && resetPulses > 0;
    }

    /** Opens the UART write window (wakes the chip's receiver); nests. */
    synchronized void beginWrite() {
        openWrites++;
    }

    synchronized void endWrite() {
        if (openWrites > 0) {
            openWrites--;
        }
    }
}
