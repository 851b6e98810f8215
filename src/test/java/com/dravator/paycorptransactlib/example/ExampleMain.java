/*
 * Sets up a Robolectric phone with Bluetooth permissions and one bonded device named "WP2 Reader",
 * then creates ExampleApp. It keeps the main looper running until the app reports the sale
 * finished or 60 seconds pass.
 */
package com.dravator.paycorptransactlib.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Starts the example under Robolectric: a phone with a paired reader, the app granted Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleApp.PairedReader.class)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Both the older Bluetooth permissions and the newer connect and scan ones are granted, so
        // the test does not depend on which set the library checks.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setName("WP2 Reader");
        // This single bonded device is the one ExampleApp picks as the first available device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));

        ExampleApp app = Robolectric.buildActivity(ExampleApp.class).create().get();
        long end = System.currentTimeMillis() + 60000;
        // idle() runs callbacks posted to the main looper, and the short sleep gives other threads
        // time to progress. If finished is still false after 60 seconds, the assertion below
        // fails.
        while (!app.finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the sale did not finish", app.finished);
    }
}
