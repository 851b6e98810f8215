// Stand-in for the listener interface of the terminal's POS hardware library (the vendor's native
// "SmartPOS"/"pos" wrapper), which this project names but does not hold. Members: those PosController
// implements.
package com.bbpos.bbdevice001;

interface PosLibListener {
    void onStopped();
    void onStarted();
    void onReturnBarcode(String barcode);
}
