package com.bbpos.bbdevice001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class PosControllerDeviceTest {

    private ReaderSession session;

    @After
    public void tearDown() {
        if (session != null) {
            session.close();
        }
    }

    @Test
    public void getDeviceInfoReportsTheReadersIdentity() throws Exception {
        session = new ReaderSession().connect();
        session.controller.getDeviceInfo();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) session.await("onReturnDeviceInfo").arg(0);
        assertEquals("9.00.14.10", info.get("firmwareVersion"));
        assertTrue(info.get("trackKsn").length() >= 14);
    }
}
