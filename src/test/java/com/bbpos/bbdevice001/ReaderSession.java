package com.bbpos.bbdevice001;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
 * A PosController built as an app builds it, with a listener that records every callback, and
 * the reader stand-in joined over a Bluetooth 2 socket. Its Recorder and Event also serve
 * com.bbpos.bbdevice's ControllerSession.
 */
public final class ReaderSession {

    /** One listener call: its name and arguments. */
    public static final class Event {
        public final String name;
        public final Object[] args;

        Event(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }

        @SuppressWarnings("unchecked")
        public <T> T arg(int i) {
            return (T) args[i];
        }
    }

    /** A listener of an interface that records every call, and the calls, handed out by name. */
    public static final class Recorder {
        public final List<Event> events = new ArrayList<Event>();
        private final Set<Event> taken = new HashSet<Event>();

        public <L> L listener(Class<L> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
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
            }));
        }

        /**
         * Waits (running the main looper) for the earliest callback of this name not yet taken by
         * an earlier await, and takes it.
         */
        public Event await(String name) {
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
    }

    private final Recorder calls = new Recorder();
    final List<Event> events = calls.events;
    final CardReader reader = new CardReader();
    final PosController controller;

    ReaderSession() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.RECORD_AUDIO);
        controller = new PosController(app, calls.listener(PosController.PosListener.class));
    }

    /** Connects the reader over a Bluetooth 2 socket and waits for onBluetooth2Connected. */
    ReaderSession connect() throws Exception {
        return connect(null);
    }

    /** As connect(), with the reader's side of the air link passed through the given cable. */
    ReaderSession connect(java.util.function.Function<java.io.OutputStream, java.io.OutputStream> cable) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Uuids.sppUuid);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        java.io.OutputStream toHost = shadow.getInputStreamFeeder();
        reader.attach(shadow.getOutputStreamSink(), cable == null ? toHost : cable.apply(toHost));
        controller.connectBluetooth2Socket(device, socket);
        await("onBluetooth2Connected");
        return this;
    }

    Event await(String name) {
        return calls.await(name);
    }

    /** The clear ISO 9564 PIN block of an "epb", under the key the reader stand-in derives for its "ksn". */
    public static String pinBlock(java.util.Map<String, String> pinData) {
        return HexUtil.toHexString(CardReader.decryptUnder(pinData.get("ksn"), HexUtil.hexToBytes(pinData.get("epb")))).toUpperCase(java.util.Locale.ENGLISH);
    }

    /** Gives a command sent from its own thread time to reach the reader. */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void close() {
        try {
            controller.releaseAll();
        } catch (RuntimeException e) {
            // already released by the test
        }
        reader.detach();
    }
}
