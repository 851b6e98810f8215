/*
 * Checks the refusals and error reports BBDeviceController gives when a call comes at the wrong
 * time or with bad input. Each test builds a fresh ControllerSession, connected or not, makes one
 * or more controller calls and awaits the recorded callback by name. Callbacks of one name are
 * taken in arrival order, so two awaits for onError return two different errors. The session field
 * is shared between a test and tearDown, which releases the controller and detaches the reader
 * whenever a session was made.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.bbpos.bbdevice001.PosController;
import com.bbpos.bbdevice001.ReaderSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Hashtable;
import java.util.Locale;

/** The rules and error paths BBDeviceController's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerRulesTest {

    /**
     * Set by each test; it stays null only if a test fails before building it, and tearDown skips
     * that case.
     */
    private ControllerSession session;

    @After
    public void tearDown() {
        if (session != null) {
            session.close();
        }
    }

    /**
     * Counts every recorded callback of this name, including ones already taken by await, so it
     * can see a duplicate that await alone would leave unread; the event list's own monitor is
     * held while iterating.
     */
    private int count(String name) {
        int n = 0;
        synchronized (session.events) {
            for (ReaderSession.Event e : session.events) {
                if (e.name.equals(name)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void connectWithoutBluetoothPermissionIsRefused() {
        session = new ControllerSession();
        // ControllerSession grants BLUETOOTH_ADMIN along with the other Bluetooth and location
        // permissions; denying only this one afterwards pins the refusal to it.
        shadowOf(session.app).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        session.controller.connectBT(session.readerDevice());
        assertEquals(BBDeviceController.Error.BLUETOOTH_PERMISSION_DENIED, session.await("onError").arg(0));
        // The refused connect must leave the mode at NONE, not part way into Bluetooth.
        assertEquals(BBDeviceController.ConnectionMode.NONE, session.controller.getConnectionMode());
    }

    @Test
    public void secondConnectWhileConnectedIsRefused() {
        session = new ControllerSession().connect();
        // The session is already in Bluetooth 2 mode, so a second connect to the same device is an
        // error rather than a reconnection.
        session.controller.connectBT(session.readerDevice());
        assertEquals(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, session.await("onError").arg(0));
    }

    @Test
    public void disconnectIsReportedOnce() {
        session = new ControllerSession().connect();
        session.controller.disconnectBT();
        session.await("onBTDisconnected");
        // The pause and the main looper idle give a late second onBTDisconnected time to be posted
        // and delivered before counting; count also sees the one already taken by await.
        ControllerSession.pause(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("onBTDisconnected"));
    }

    @Test
    public void scanEndsWithItsTimeout() {
        session = new ControllerSession();
        session.controller.startBTScan(new String[] {"Reader"}, 2);
        // Advances the main looper's clock by two seconds, the timeout passed to startBTScan, so a
        // timeout scheduled on that looper runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        session.await("onBTScanTimeout");
    }

    @Test
    public void aCapkCommandWhileAnotherIsPendingIsBusy() {
        session = new ControllerSession().connect();
        session.controller.getCAPKList();
        // Sent before the CAPK list reply has arrived, so the first command is still pending.
        session.controller.getCAPKDetail("01");
        ReaderSession.Event busy = session.await("onError");
        assertEquals(BBDeviceController.Error.DEVICE_BUSY, busy.arg(0));
        // The busy error's second argument names the command that is still pending.
        assertTrue(((String) busy.arg(1)).contains("GET_CAPK_LIST"));
        // The refused second command does not cancel the first: its result still arrives.
        session.await("onReturnCAPKList");
    }

    @Test
    public void afterReleaseCommandsFindNoLinkInsteadOfTheOldDelegate() {
        session = new ControllerSession().connect();
        session.controller.releaseBBDeviceController();
        // The error still reaches the listener given to getInstance, even though the controller
        // was released.
        session.controller.getDeviceInfo();
        assertEquals(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, session.await("onError").arg(0));
    }

    @Test
    public void withoutAReaderTheSessionTokenStillCountsAsInitializedUntilReset() {
        session = new ControllerSession();
        assertFalse(session.controller.isSessionInitialized());
        // No reader is connected; the flag follows initSession and resetSession alone.
        session.controller.initSession("vendor-token");
        assertTrue(session.controller.isSessionInitialized());
        session.controller.resetSession();
        assertFalse(session.controller.isSessionInitialized());
    }

    @Test
    public void checkCardWithoutAModeFindsNoLinkInsteadOfCrashing() {
        session = new ControllerSession();
        // An empty table has no checkCardMode key; with no connection the call reports onError
        // rather than throwing.
        session.controller.checkCard(new Hashtable<String, Object>());
        assertEquals(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, session.await("onError").arg(0));
    }

    @Test
    public void aSessionErrorIsReportedUnderATurkishLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            session = new ControllerSession();
            // Calls the delegate listener directly with PosController's session error; it must
            // arrive translated into BBDeviceController's enum.
            new DelegateListener(session.controller).onSessionError(PosController.SessionError.SessionError_InvalidSession, "");
            assertEquals(BBDeviceController.SessionError.INVALID_SESSION, session.await("onSessionError").arg(0));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void badInputIsRejectedBeforeAnyCommandIsSent() {
        session = new ControllerSession();
        // Three hex digits, an odd count, cannot form whole bytes.
        session.controller.readTerminalSetting("9F1");
        assertEquals(BBDeviceController.Error.INPUT_INVALID_FORMAT, session.await("onError").arg(0));
        // Two tags, 9F1A and 9F1B, in one call; this second await takes the second onError, not
        // the first.
        session.controller.readTerminalSetting("9F1A9F1B");
        ReaderSession.Event multiple = session.await("onError");
        assertEquals("Read multiple tags not supported.", multiple.arg(1));
        Hashtable<String, String> barcode = new Hashtable<String, String>();
        barcode.put("barcodeDataString", "AB");
        // A non-numeric height makes getBarcodeCommand return null; the method is static, so no
        // connection is involved.
        barcode.put("barcodeHeight", "x");
        barcode.put("barcodeType", "39");
        assertEquals(null, BBDeviceController.getBarcodeCommand(barcode));
    }
}
