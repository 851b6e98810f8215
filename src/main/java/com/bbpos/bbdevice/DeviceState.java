/*
 * Holds one device session's state in a single object: identity strings, connection and pairing
 * flags, the Bluetooth device, a pending command, parameters, extras and integer state and flags.
 * Only the pending-command list is guarded by lock; the other fields are read and written without
 * synchronization. reset restores every default, clears the pending list and cancels the
 * controller's audio driver when one exists. The constructor calls reset, so a new instance starts
 * in the same state as a reset one.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * DeviceState holds the state of the device in one single object.
 */
final class DeviceState {
    private static final String LOG_TAG = "com.bbpos.bbdevice.aaa023zz";

    private BBDeviceController controller;
    private final Object lock = new Object();

    DeviceState(BBDeviceController controller) {
        this.controller = controller;
        // The list must exist before reset runs, because reset clears it; swapping these two lines
        // would throw a NullPointerException.
        pendingCommands = new ArrayList<String>();
        reset();
    }

    boolean isReady() { return ready; }
    void setReady(boolean value) { ready = value; }
    String getDeviceName() { return deviceName; }
    void setDeviceName(String value) { deviceName = value; }
    String getSerialNumber() { return serialNumber; }
    void setSerialNumber(String value) { serialNumber = value; }
    boolean isConnected() { return connected; }
    void setConnected(boolean value) { connected = value; }
    BluetoothDevice getBluetoothDevice() { return bluetoothDevice; }
    void setBluetoothDevice(BluetoothDevice value) { bluetoothDevice = value; }
    String getAddress() { return address; }
    void setAddress(String value) { address = value; }
    boolean isPaired() { return paired; }
    void setPaired(boolean value) { paired = value; }
    String getFirmwareVersion() { return firmwareVersion; }
    void setFirmwareVersion(String value) { firmwareVersion = value; }

    /**
     * Replaces rather than appends, so this method leaves exactly one entry in the list.
     */
    void setPendingCommand(String command) {
        synchronized (lock) {
            pendingCommands.clear();
            pendingCommands.add(command);
        }
    }

    /**
     * Returns null when nothing is pending. It reads the first entry without removing it, so
     * repeated calls return the same command until it is cleared or replaced.
     */
    String getPendingCommand() {
        String s = null;
        synchronized (lock) {
            if (pendingCommands.size() > 0) {
                s = pendingCommands.get(0);
            }
        }
        return s;
    }

    void clearPendingCommands() {
        synchronized (lock) {
            pendingCommands.clear();
        }
    }

    /**
     * Strings go back to empty rather than null, except parameters and extras, which become null.
     */
    void reset() {
        deviceName = "";
        serialNumber = "";
        ready = false;

        connected = false;
        bluetoothDevice = null;
        address = "";
        paired = false;
        firmwareVersion = "";
        pendingCommands.clear();

        parameters = null;
        extras = null;
        state = 0;
        flags = 0;
        displayName = "";

        // When reset runs from the constructor, controller is already set but its audio driver may
        // not be, hence the null checks.
        if (controller != null && controller.audioDriver != null) {
            controller.audioDriver.cancel();
        }
    }

    private List<String> pendingCommands;
    private boolean ready;

    private String deviceName = "";
    private String serialNumber = "";

    private boolean connected;
    private BluetoothDevice bluetoothDevice;
    /**
     * Null only until the constructor's reset call sets it to an empty string.
     */
    private String address;
    private boolean paired;
    private String firmwareVersion;

    private Hashtable<String, String> parameters;
    private Hashtable<String, Object> extras = null;
    private int state;
    private int flags;

    private String displayName = "";

    /**
     * A null table clears the parameters. Otherwise a copy of the table is kept.
     */
    void setParameters(Hashtable<String, String> parameters) {
        if (parameters == null) {
            this.parameters = null;
        } else {
            // Keeping a copy means later changes to the caller's table do not affect this state,
            // and vice versa.
            this.parameters = new Hashtable<String, String>(parameters);
        }
    }

    /**
     * Returns the stored table itself, so a caller's changes to it show up here.
     */
    Hashtable<String, Object> getExtras() { return extras; }
    void setExtras(Hashtable<String, Object> extras) { this.extras = extras; }
    void clearExtras() { this.extras = null; }
    int getState() { return state; }
    void setState(int state) { this.state = state; }
    int getFlags() { return flags; }
    void setFlags(int flags) { this.flags = flags; }

    void setEnabled(boolean value) { enabled = value; }
    void setPendingTag(String value) { pendingTag = value; }
    private boolean enabled;
    private String pendingTag = "";

    String getDisplayName() { return displayName; }
    void setDisplayName(String displayName) { this.displayName = displayName; }
}
