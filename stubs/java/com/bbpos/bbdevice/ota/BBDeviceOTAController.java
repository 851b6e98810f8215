// Stand-in for the optional over-the-air firmware update add-on of the reader SDK, which
// BBDeviceController and PosController look up by name and call when present. This project does not
// hold it. Only the members they call: one instance per process; it records the link events it is
// told of (a disconnect or a device error ends any update in progress) and the device information
// it is handed.
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

public class BBDeviceOTAController {

    private static BBDeviceOTAController instance;

    private Object listener;
    private boolean updateAborted = false;
    private String lastEvent = "";
    private Hashtable<String, String> deviceInfo = new Hashtable<String, String>();

    private BBDeviceOTAController(Object listener) {
        this.listener = listener;
    }

    /** Returns the one instance, creating it on the first call; later calls keep its listener. */
    public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
        if (instance == null) {
            instance = new BBDeviceOTAController(listener);
        } else if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    /** A link or device event: when abort is true, an update in progress stops. */
    public synchronized void internalFunction1(boolean abort, String event) {
        if (abort) {
            updateAborted = true;
        }
        lastEvent = event;
    }

    /** Device information read for an update (firmware version, serial number...). */
    public synchronized void internalFunction2(Hashtable<String, String> info) {
        deviceInfo = new Hashtable<String, String>(info);
        updateAborted = false;
    }
}
