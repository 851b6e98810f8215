/*
 * Connects the same reader over each transport PosController supports and checks that one
 * getDeviceInfo round trip crosses it with the reader's serial number intact. Each test builds a
 * ReaderSession and joins session.reader to the platform object that transport uses: Robolectric
 * shadows for Bluetooth, USB and audio, or a serial line for the port. It then checks
 * getConnectionMode after connecting, and NONE after the stop call. State that would outlive a
 * test, the serial port property and the static audio hooks, is restored in finally blocks, and
 * tearDown closes the session.
 */
package com.bbpos.bbdevice001;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.bbpos.standin.AudioJack;
import com.bbpos.standin.ReaderLink;
import com.bbpos.standin.SerialLine;
import com.bbpos.standin.UsbPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;

/** Job 2: connect and disconnect a reader over each link, with one command across it. */
@RunWith(RobolectricTestRunner.class)
public class PosControllerLinksTest {

    private ReaderSession session;

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Shared check for every link: the reply must carry the reader's serial number.
     */
    private void assertDeviceInfoCrosses() {
        session.controller.getDeviceInfo();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) session.await("onReturnDeviceInfo").arg(0);
        assertEquals("SR00012345", info.get("serialNumber"));
    }

    @Test
    public void bluetooth2() throws Exception {
        // connect() opens Bluetooth 2 to the reader; the other tests connect by hand.
        session = new ReaderSession().connect();
        assertEquals(PosController.ConnectionMode.BLUETOOTH_2, session.controller.getConnectionMode());
        assertDeviceInfoCrosses();
        session.controller.stopBluetooth2();
        // The disconnect callback is awaited before the mode is checked.
        session.await("onBluetooth2Disconnected");
        assertEquals(PosController.ConnectionMode.NONE, session.controller.getConnectionMode());
    }

    @Test
    public void bluetoothLowEnergy() throws Exception {
        session = new ReaderSession();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        final BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        // Built from the UUIDs in Uuids; only the write characteristic is added to the service.
        BluetoothGattService service = new BluetoothGattService(Uuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Uuids.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        // Reader replies written to readerOut come out of fromReader, the stream handed to the
        // controller; the pipe buffers 8192 bytes.
        PipedInputStream fromReader = new PipedInputStream(8192);
        PipedOutputStream readerOut = new PipedOutputStream(fromReader);
        final ReaderLink link = session.reader.attach(readerOut);
        final Object writeDone = new Object();
        // The app's GATT callback: each written chunk goes over the air to the reader, and the
        // completed write is signalled on the lock handed to the controller, from the Bluetooth
        // stack's own thread, here as early as it can: before the writer has begun to wait for it.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Copied before handing it to another thread, so that thread reads this write's
                // bytes.
                final byte[] chunk = shadowOf(g).getLatestWrittenBytes().clone();
                Thread stack = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        link.receive(chunk);
                        synchronized (writeDone) {
                            writeDone.notifyAll();
                        }
                    }
                });
                stack.start();
                // The callback returns only once the thread has finished or is BLOCKED entering a
                // synchronized block whose monitor another thread holds, such as writeDone held by
                // the writer; so notifyAll can come before the writer waits.
                while (stack.isAlive() && stack.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
            }
        });
        // The controller gets the GATT, the characteristic to write commands to, the stream to
        // read replies from and the lock on which writes are signalled.
        session.controller.connectBluetooth4Device(gatt, write, fromReader, writeDone);
        session.await("onBluetooth4Connected");
        assertEquals(PosController.ConnectionMode.BLUETOOTH_4, session.controller.getConnectionMode());
        assertDeviceInfoCrosses();
        session.controller.stopBluetooth4();
        session.await("onBleDisconnected");
        assertEquals(PosController.ConnectionMode.NONE, session.controller.getConnectionMode());
    }

    @Test
    public void serial() throws Exception {
        session = new ReaderSession();
        SerialLine line = SerialLine.open();
        // The serial connection opens the port named by this system property; it is cleared in
        // finally so later tests do not inherit it.
        System.setProperty(SerialConnection.PORT_PROPERTY, line.path());
        try {
            // The reader reads what the host sends from fromHost and writes its replies to toHost.
            session.reader.attach(line.fromHost(), line.toHost());
            session.controller.startSerial();
            session.await("onSerialConnected");
            assertEquals(PosController.ConnectionMode.SERIAL, session.controller.getConnectionMode());
            assertDeviceInfoCrosses();
            session.controller.stopSerial();
            session.await("onSerialDisconnected");
            assertEquals(PosController.ConnectionMode.NONE, session.controller.getConnectionMode());
        } finally {
            System.clearProperty(SerialConnection.PORT_PROPERTY);
            line.close();
        }
    }

    @Test
    public void usb() throws Exception {
        session = new ReaderSession();
        Context app = RuntimeEnvironment.getApplication();
        // The USB host feature must be present, and the reader device is added with permission
        // already granted.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(UsbPort.device("/dev/bus/usb/001/002", "Reader", "SR00012345"), true);
        // The port is picked by the name "Reader", the one the added device carries.
        session.controller.startUsbPort("Reader");
        session.await("onUsbConnected");
        assertEquals(PosController.ConnectionMode.USB, session.controller.getConnectionMode());
        // The cable: the reader's reports go to the IN endpoint of the connection the host opened.
        java.lang.reflect.Field helperField = PosController.class.getDeclaredField("usbHelper");
        helperField.setAccessible(true);
        java.lang.reflect.Field connectionField = UsbHelper.class.getDeclaredField("connection");
        connectionField.setAccessible(true);
        final ShadowUsbDeviceConnection cable = shadowOf((UsbDeviceConnection) connectionField.get(helperField.get(session.controller)));
        // The reader receives the host's outgoing data, and everything it writes becomes incoming
        // data on the same connection.
        UsbPort.attach(session.reader, cable.getOutgoingDataStream(), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single byte goes through the array write below.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Only the len bytes from off are passed on, since writeIncomingData takes a whole
                // array.
                cable.writeIncomingData(java.util.Arrays.copyOfRange(b, off, off + len));
            }
        });
        assertDeviceInfoCrosses();
        session.controller.stopUsb();
        session.await("onUsbDisconnected");
        assertEquals(PosController.ConnectionMode.NONE, session.controller.getConnectionMode());
    }

    @Test
    public void audioJack() throws Exception {
        session = new ReaderSession();
        final AudioJack jack = session.reader.attachAudio();
        // Every AudioTrack write the controller makes is passed to the jack, as if heard by the
        // reader.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                jack.heard(data);
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        // Every AudioRecord read is filled from the jack, returning jack.read's count.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return jack.read(buffer, offset, size);
            }
        });
        try {
            // A sticky headset-plug broadcast with state 1 and microphone 1; idling the main
            // looper lets receivers see it before startAudio.
            RuntimeEnvironment.getApplication().sendStickyBroadcast(
                    new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
            shadowOf(Looper.getMainLooper()).idle();
            // No connected callback is awaited; the mode and isAudioReady are checked right after
            // startAudio returns.
            session.controller.startAudio();
            assertEquals(PosController.ConnectionMode.AUDIO, session.controller.getConnectionMode());
            assertEquals(true, session.controller.isAudioReady());
            assertDeviceInfoCrosses();
            session.controller.stopAudio();
            assertEquals(PosController.ConnectionMode.NONE, session.controller.getConnectionMode());
        } finally {
            // The shadow hooks are static, so they are removed here to keep later tests from
            // feeding this jack.
            ShadowAudioTrack.removeAudioDataListener(speaker);
            ShadowAudioRecord.clearSource();
            jack.close();
        }
    }
}
