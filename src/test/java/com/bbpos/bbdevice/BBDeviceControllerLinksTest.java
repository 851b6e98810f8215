/*
 * Drives BBDeviceController over each of its links under Robolectric: a Bluetooth scan of bonded
 * devices, a serial line, a USB host device and a Bluetooth Low Energy GATT connection. A
 * simulated reader is wired to the host side of the serial, USB and GATT links. Those three tests
 * each set up the shadowed Android service their link needs, start the link, wait for its connect
 * callback and check the connection mode. They then make one getDeviceInfo round trip, stop the
 * link and check that the mode is back to NONE. The session lives in a field so that tearDown
 * closes it even when an assertion fails partway through.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.bbpos.bbdevice001.PosController;
import com.bbpos.standin.ReaderLink;
import com.bbpos.standin.SerialLine;
import com.bbpos.standin.UsbPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/** BBDeviceController's links: scan, serial and USB, each reaching the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerLinksTest {

    /**
     * Assigned at the start of each test and closed by tearDown.
     */
    private ControllerSession session;

    @After
    public void tearDown() {
        // A test that throws before assigning the session leaves this field null, so there is
        // nothing to close.
        if (session != null) {
            session.close();
        }
    }

    /**
     * Proves that a command reaches the reader and its reply comes back over whichever link is
     * open. It needs a connected link with the reader attached, and the map delivered to
     * onReturnDeviceInfo must carry the firmware version the reader reports.
     */
    private void assertDeviceInfoCrosses() {
        session.controller.getDeviceInfo();
        // arg(0) is the first argument passed to the onReturnDeviceInfo callback, the info map.
        Hashtable<String, String> info = session.await("onReturnDeviceInfo").arg(0);
        assertEquals("9.00.14.10", info.get("firmwareVersion"));
    }

    @Test
    public void scanFindsThePairedReaderByPrefix() {
        session = new ControllerSession();
        BluetoothDevice reader = session.readerDevice();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(reader).setName("Reader 3");
        shadowOf(other).setName("Headset");
        // Both devices are bonded, so only the name prefix can exclude the headset from the
        // results.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<BluetoothDevice>(Arrays.asList(reader, other)));
        session.controller.startBTScan(new String[] {"Reader"}, 5);
        List<BluetoothDevice> found = session.await("onBTReturnScanResults").arg(0);
        assertEquals(Collections.singletonList(reader), found);
        // Waiting for onBTScanStopped makes sure the scan has ended before tearDown closes the
        // session.
        session.controller.stopBTScan();
        session.await("onBTScanStopped");
    }

    @Test
    public void serial() throws Exception {
        session = new ControllerSession();
        shadowOf(session.app).grantPermissions("android.permission.BBPOS");
        SerialLine line = SerialLine.open();
        // The system property must be set before startSerial, because it is the only thing this
        // test gives the controller that names the port.
        System.setProperty("com.bbpos.bbdevice001.serialPort", line.path());
        try {
            // The reader reads what the host writes and answers on the host's input. It is
            // attached before startSerial so that it is already listening when the port opens.
            session.reader.attach(line.fromHost(), line.toHost());
            session.controller.startSerial();
            session.await("onSerialConnected");
            assertEquals(BBDeviceController.ConnectionMode.SERIAL, session.controller.getConnectionMode());
            assertDeviceInfoCrosses();
            session.controller.stopSerial();
            session.await("onSerialDisconnected");
            assertEquals(BBDeviceController.ConnectionMode.NONE, session.controller.getConnectionMode());
        } finally {
            // The property and line are released even when an assertion fails, so a later test
            // never sees a path to a closed line.
            System.clearProperty("com.bbpos.bbdevice001.serialPort");
            line.close();
        }
    }

    @Test
    public void usb() throws Exception {
        session = new ControllerSession();
        shadowOf(session.app.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        shadowOf((UsbManager) session.app.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(UsbPort.device("/dev/bus/usb/001/002", "Reader", "SR00012345"), true);
        // The names the controller lists are device paths, not product names.
        assertEquals(Arrays.asList("/dev/bus/usb/001/002"), Arrays.asList(session.controller.getUsbDeviceNames()));
        session.controller.startUsbWithDeviceName("Reader");
        session.await("onUsbConnected");
        assertEquals(BBDeviceController.ConnectionMode.USB, session.controller.getConnectionMode());
        // The cable: the reader's reports go to the IN endpoint of the connection the delegate opened.
        java.lang.reflect.Field helperField = PosController.class.getDeclaredField("usbHelper");
        helperField.setAccessible(true);
        // delegateController is static, and usbHelper is private to PosController. The connection
        // field only holds a UsbDeviceConnection after onUsbConnected, which is why this
        // reflection comes after that wait.
        Object helper = helperField.get(BBDeviceController.delegateController);
        java.lang.reflect.Field connectionField = helper.getClass().getDeclaredField("connection");
        connectionField.setAccessible(true);
        final ShadowUsbDeviceConnection cable = shadowOf((UsbDeviceConnection) connectionField.get(helper));
        // The reader consumes the bytes the host sent out on the connection, and its replies
        // become the connection's incoming data.
        UsbPort.attach(session.reader, cable.getOutgoingDataStream(), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single-byte write goes through the array overload, so both paths reach the
                // cable.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Only the written range is copied: for example, off 2 and len 3 send b[2], b[3]
                // and b[4].
                cable.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
            }
        });
        assertDeviceInfoCrosses();
        session.controller.stopUsb();
        session.await("onUsbDisconnected");
        assertEquals(BBDeviceController.ConnectionMode.NONE, session.controller.getConnectionMode());
        // The device stays attached after stopUsb, so it is still listed.
        assertTrue(session.controller.getUsbDeviceNames().length == 1);
    }

    @Test
    public void bluetoothLowEnergy() {
        session = new ControllerSession();
        shadowOf(session.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        // Marking the device as LE-only makes connectBT open a GATT connection. That GATT is
        // fetched by index 0 on the next line, which requires connectBT to have already created
        // it.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        session.controller.connectBT(device);
        final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // the reader's GATT server: its serial service, written by the host, notifying its replies
        BluetoothGattService service = new BluetoothGattService(BluetoothConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothConnection.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothConnection.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor on the notify characteristic, which the host writes
        // to turn notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothConnection.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // The controller's own callback is kept here before the wrapper below replaces it, so the
        // wrapper can forward to it.
        final BluetoothGattCallback host = shadowOf(gatt).getGattCallback();
        // A one-element array lets the anonymous callbacks read the link that is assigned after
        // they are declared.
        final ReaderLink[] link = new ReaderLink[1];
        link[0] = session.reader.attach(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // the stack hands each notification to the app's GATT callback
                notify.setValue(Arrays.copyOfRange(b, off, off + len));
                // This is looked up on each call, so it reaches the wrapper installed below, which
                // passes the notification on to the controller's callback.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        });
        // the air between them: each write the host makes reaches the reader
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                host.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                // The bytes are cloned now because a later write would replace the latest written
                // bytes before the thread reads them.
                final byte[] chunk = shadowOf(g).getLatestWrittenBytes().clone();
                // the stack reports the completed write from its own thread, here as early as it can:
                // before the writer has begun to wait for it
                Thread stack = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        link[0].receive(chunk);
                        host.onCharacteristicWrite(g, c, status);
                    }
                });
                stack.start();
                // Spins until the thread has finished or is blocked on a lock, so the completion
                // reaches the controller as soon as it can, before the writer starts waiting.
                while (stack.isAlive() && stack.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
            }
        });
        // The connected state goes to the wrapper and on to the controller's callback, which
        // carries the connection through to onBTConnected.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        session.await("onBTConnected");
        assertEquals(BBDeviceController.ConnectionMode.BLUETOOTH, session.controller.getConnectionMode());
        assertDeviceInfoCrosses();
        // Disconnecting must bring the mode back to NONE, the same as for the other links.
        session.controller.disconnectBT();
        session.await("onBTDisconnected");
        assertEquals(BBDeviceController.ConnectionMode.NONE, session.controller.getConnectionMode());
    }
}
