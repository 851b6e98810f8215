package com.bbpos.bbdevice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bbpos.standin.CardReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A BBDeviceController got as an app gets it (getInstance), with a listener that records every
 * callback, and the reader stand-in on the other end of the Bluetooth 2 socket connectBT opens.
 */
final class ControllerSession {

    /** One listener call: its name and arguments. */
    static final class Event {
        final String name;
        final Object[] args;

        Event(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }

        @SuppressWarnings("unchecked")
        <T> T arg(int i) {
            return (T) args[i];
        }
    }

    static final String READER_ADDRESS = "00:11:22:33:44:55";

    final List<Event> events = new ArrayList<Event>();
    private final Set<Event> taken = new HashSet<Event>();
    final CardReader reader = new CardReader();
    final Application app = RuntimeEnvironment.getApplication();
    final BBDeviceController controller;

    ControllerSession() {
        // a new process for each test: no controller from an earlier one
        BBDeviceController.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BBDeviceController.BBDeviceControllerListener listener = (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
                BBDeviceController.BBDeviceControllerListener.class.getClassLoader(),
                new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                        }
                        synchronized (events) {
                            events.add(new Event(method.getName(), args));
                        }
                        return null;
                    }
                });
        controller = BBDeviceController.getInstance(app, listener);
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

    /**
     * Waits (running the main looper) for the earliest callback of this name not yet taken by an
     * earlier await, and takes it.
     */
    Event await(String name) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Event e : events) {
                    if (e.name.equals(name) && !taken.contains(e)) {
                        taken.add(e);
                        return e;
                    }
                }
            }
            pause(10);
        }
        synchronized (events) {
            List<String> names = new ArrayList<String>();
            for (Event e : events) {
                names.add(e.name + (e.name.equals("onError") ? e.args[0] + ":" + e.args[1] : ""));
            }
            fail("no " + name + "; got " + names);
        }
        return null;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void close() {
        controller.releaseBBDeviceController();
        shadowOf(Looper.getMainLooper()).idle();
        reader.detach();
    }
}
