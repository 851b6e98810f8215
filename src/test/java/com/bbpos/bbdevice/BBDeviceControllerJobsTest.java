package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/** BBDeviceController's jobs (issue 5), each from getInstance(context, listener) against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerJobsTest {

    private ControllerSession session;

    @After
    public void tearDown() {
        if (session != null) {
            session.close();
        }
    }

    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> t = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            t.put((String) pairs[i], pairs[i + 1]);
        }
        return t;
    }

    @Test
    public void job1InstanceAndUtilities() {
        session = new ControllerSession();
        BBDeviceController c = session.controller;
        assertSame(c, BBDeviceController.getInstance(session.app, BBDeviceController.listener));
        assertFalse(BBDeviceController.getApiVersion().isEmpty());
        BBDeviceController.setDebugLogEnabled(true);
        assertTrue(BBDeviceController.isDebugLogEnabled());
        BBDeviceController.setDebugLogEnabled(false);
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F02", "000000001000");
        tags.put("5F2A", "0826");
        assertEquals(tags, BBDeviceController.decodeTlv(BBDeviceController.encodeTlv(tags)));
        assertEquals(BBDeviceController.ConnectionMode.NONE, c.getConnectionMode());
    }

    @Test
    public void job2ConnectAndDisconnectBluetooth2() {
        session = new ControllerSession().connect();
        assertEquals(BBDeviceController.ConnectionMode.BLUETOOTH, session.controller.getConnectionMode());
        session.controller.disconnectBT();
        session.await("onBTDisconnected");
        assertEquals(BBDeviceController.ConnectionMode.NONE, session.controller.getConnectionMode());
    }

    @Test
    public void job5DeviceInfo() {
        session = new ControllerSession().connect();
        session.controller.getDeviceInfo();
        Hashtable<String, String> info = session.await("onReturnDeviceInfo").arg(0);
        assertEquals("9.00.14.10", info.get("firmwareVersion"));
    }
}
