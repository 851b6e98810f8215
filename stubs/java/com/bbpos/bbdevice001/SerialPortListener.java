// Stand-in for the listener interface of the terminal's serial-port control library (the vendor's
// Java wrapper over the native "SmartPOS_SerialPort"/"serial_port" library). Members: those
// PosController implements.
package com.bbpos.bbdevice001;

interface SerialPortListener {
    void onClosed();
    void onOpened();
}
