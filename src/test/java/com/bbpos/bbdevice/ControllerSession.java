package com.bbpos.bbdevice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bbpos.bbdevice001.ReaderSession;
import com.bbpos.standin.CardReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.List;

/**
 * A BBDeviceController got as an app gets it (getInstance), with a listener that records every
 * callback, and the reader stand-in on the other end of the Bluetooth 2 socket connectBT opens.
 */
final class ControllerSession {

    static final String READER_ADDRESS = "00:11:22:33:44:55";

    private final ReaderSession.Recorder calls = new ReaderSession.Recorder();
    final List<ReaderSession.Event> events = calls.events;
    final CardReader reader = new CardReader();
    final Application app = RuntimeEnvironment.getApplication();
    final BBDeviceController controller;

    ControllerSession() {
        // a new process for each test: no controller from an earlier one
        BBDeviceController.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        controller = BBDeviceController.getInstance(app, calls.listener(BBDeviceController.BBDeviceControllerListener.class));
    }

    BluetoothDevice readerDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER_ADDRESS);
    }

    /** connectBT to the reader; the stand-in answers on the socket it opens. Waits for onBTConnected. */
    ControllerSession connect() {
        BluetoothConnection.socket = null;
        controller.connectBT(readerDevice());
        long end = System.currentTimeMillis() + 10000;
        while (BluetoothConnection.socket == null && System.currentTimeMillis() < end) {
            pause(5);
        }
        ShadowBluetoothSocket shadow = shadowOf(BluetoothConnection.socket);
        reader.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        await("onBTConnected");
        return this;
    }

    /** The earliest callback of this name not yet taken (ReaderSession.Recorder.await). */
    ReaderSession.Event await(String name) {
        return calls.await(name);
    }

    static void pause(long millis) {
        ReaderSession.pause(millis);
    }

    void close() {
        controller.releaseBBDeviceController();
        shadowOf(Looper.getMainLooper()).idle();
        reader.detach();
    }
}
