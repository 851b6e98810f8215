package com.bbpos.bbdevice001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.standin.TestCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/** The link and reply rules under PosController's jobs: framing, resends, status and result codes, encoders. */
@RunWith(RobolectricTestRunner.class)
public class PosControllerRulesTest {

    /**
     * Every test sets this before it acts, because tearDown closes it unconditionally.
     */
    private ReaderSession session;

    @After
    public void tearDown() {
        session.close();
    }

    /** Reader side of the air link that spoils the checksum of the first replies (not ACKs). */
    private static java.util.function.Function<OutputStream, OutputStream> spoilingReplies(final int count) {
        // Each call yields a fresh wrapper with its own counter, so the spoiling budget belongs to
        // one connection and is shared by every command sent over it.
        return out -> new FilterOutputStream(out) {
            private int spoiled = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Copies the slice so that flipping a byte changes only what the host receives,
                // not the reader's own buffer.
                byte[] frame = java.util.Arrays.copyOfRange(b, off, off + len);
                // Frames of five bytes or fewer and frames starting 0x80 0x00 pass untouched;
                // every other frame is spoiled until count of them have been.
                if (spoiled < count && len > 5 && !(frame[0] == (byte) 0x80 && frame[1] == 0)) {
                    spoiled++;
                    // XOR with 0x55 always changes the last byte, whatever its value, so the
                    // host's check over the frame fails.
                    frame[len - 1] ^= 0x55;
                }
                out.write(frame);
            }
        };
    }

    private void count(String name, int expected) {
        // Runs the main looper first so that posted callbacks are recorded before counting; events
        // already taken by await are counted too.
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        synchronized (session.events) {
            for (ReaderSession.Event e : session.events) {
                n += e.name.equals(name) ? 1 : 0;
            }
        }
        assertEquals(name, expected, n);
    }

    @Test
    public void aSpoiledReplyIsAskedForAgainAndTheThirdSpoiledOneIsACrcError() throws Exception {
        // Four spoiled replies: the reply to getDeviceInfo and its two resends use three and end
        // in CRC_ERROR, which leaves one for requestStatus.
        session = new ReaderSession().connect(spoilingReplies(4));
        session.controller.getDeviceInfo();
        ReaderSession.Event error = session.await("onError");
        assertEquals(PosController.ErrorCode.CRC_ERROR, error.arg(0));
        // A new command starts a fresh budget: its one spoiled reply is repaired by a resend.
        session.controller.requestStatus();
        session.await("onReturnTerminalStatus");
        // No device info came through, since none of its three replies arrived intact.
        count("onReturnDeviceInfo", 0);
    }

    @Test
    public void oneSpoiledReplyIsRepairedByOneResend() throws Exception {
        // A budget of one spoils only the first reply; the resent reply arrives intact, so no
        // error is reported.
        session = new ReaderSession().connect(spoilingReplies(1));
        session.controller.getDeviceInfo();
        session.await("onReturnDeviceInfo");
        count("onError", 0);
    }

    @Test
    public void framesArrivingByteByByteAreReassembled() throws Exception {
        // Writes one byte at a time, flushing each one and pausing 2 ms after every 16th, so the
        // host reads each frame in pieces and must join them.
        session = new ReaderSession().connect(out -> new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (int i = 0; i < len; i++) {
                    out.write(b[off + i]);
                    out.flush();
                    if (i % 16 == 15) {
                        ReaderSession.pause(2);
                    }
                }
            }
        });
        session.controller.getDeviceInfo();
        session.await("onReturnDeviceInfo");
        count("onError", 0);
    }

    @Test
    public void lowBatteryIsToldOnceAndCriticalDropsAllButTheLowBatteryCommands() throws Exception {
        session = new ReaderSession().connect();
        // 3450 is set before both status requests; together they must raise onBatteryLevel only
        // once, with LOW.
        session.reader.setBatteryVoltage(3450);
        session.controller.requestStatus();
        session.await("onReturnTerminalStatus");
        session.controller.requestStatus();
        session.await("onReturnTerminalStatus");
        count("onBatteryLevel", 1);
        assertEquals(PosController.BatteryLevel.LOW, session.await("onBatteryLevel").arg(0));

        // At 3300 the level becomes CRITICALLY_LOW: the terminal-setting read gets no result,
        // while getDeviceInfo still returns.
        session.reader.setBatteryVoltage(3300);
        session.controller.readTerminalSetting("9F1A");
        assertEquals(PosController.BatteryLevel.CRITICALLY_LOW, session.await("onBatteryLevel").arg(0));
        session.controller.getDeviceInfo();
        session.await("onReturnDeviceInfo");
        count("onReturnReadTerminalSettingResult", 0);
    }

    @Test
    public void resultCodesBecomeTheirErrors() throws Exception {
        session = new ReaderSession().connect();
        Hashtable<String, Object> check = new Hashtable<String, Object>();
        check.put("checkCardMode", PosController.CheckCardMode.SWIPE);
        check.put("checkCardTimeout", "30");
        session.controller.checkCard(check);
        session.await("onCheckCardMode");
        // A second checkCard while the first still waits is refused as DEVICE_BUSY, with a message
        // naming the pending command.
        session.controller.checkCard(check);
        ReaderSession.Event busy = session.await("onError");
        assertEquals(PosController.ErrorCode.DEVICE_BUSY, busy.arg(0));
        assertEquals("Device busy with command or waiting for callback: checkCard", busy.arg(1));
        session.controller.cancelCheckCard();
        session.await("onReturnCancelCheckCardResult");

        session.controller.sendRawCommand(HexUtil.toHexString(new ApduCommand(new byte[] {0x7E, 0x7E}, (byte) 0, (byte) 0, null).toBytes()));
        assertEquals(PosController.ErrorCode.CMD_NOT_SUPPORT, session.await("onError").arg(0));
        // The reader's refusal of this CAPK location reaches the listener as INPUT_INVALID.
        session.controller.getCAPKDetail("7F");
        assertEquals(PosController.ErrorCode.INPUT_INVALID, session.await("onError").arg(0));
    }

    @Test
    public void anUnansweredCommandIsSentAgainThenTimesOut() throws Exception {
        session = new ReaderSession().connect();
        session.reader.detach();
        session.controller.getDeviceInfo();
        ReaderSession.pause(300);
        // With the reader detached, bit 0 of the session flags is still set 300 ms after sending;
        // once TIMEOUT is reported, the flags are all clear.
        assertEquals(1, session.controller.getSessionFlags() & 1);
        assertEquals(PosController.ErrorCode.TIMEOUT, session.await("onError").arg(0));
        assertEquals(0, session.controller.getSessionFlags());
    }

    @Test
    public void commandsWithoutALinkOrWithoutTheAudioDeviceAreRefused() throws Exception {
        session = new ReaderSession();
        session.controller.getDeviceInfo();
        assertEquals(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, session.await("onError").arg(0));
        // With audio started but no audio device seen, the same command is refused as
        // WAITING_FOR_DEVICE instead.
        session.controller.startAudio();
        session.controller.getDeviceInfo();
        assertEquals(PosController.ErrorCode.WAITING_FOR_DEVICE, session.await("onError").arg(0));
        session.controller.stopAudio();
    }

    @Test
    public void setAmountRejectsEachBadField() throws Exception {
        session = new ReaderSession().connect();
        // Each row holds amount, cashback, currency code, transaction type, currency exponent and
        // the expected message; a null leaves its key out.
        Object[][] cases = {
            {"10.00", null, "826", PosController.TransactionType.GOODS, null, "currencyCode is missing"},
            {"10.00", null, "826", null, "2", "transactionType is missing"},
            {"10.00", null, "826", PosController.TransactionType.GOODS, "x", "Invalid currencyExponent"},
            {"10.00", null, "826", PosController.TransactionType.GOODS, "9", "currencyExponent is out of range"},
            {"10.005", null, "826", PosController.TransactionType.GOODS, "2", "Invalid amount pattern"},
            {"10.00", "1.00", "826", PosController.TransactionType.REFUND, "2", "Cashback not supported"},
        };
        for (Object[] c : cases) {
            Hashtable<String, Object> amount = new Hashtable<String, Object>();
            amount.put("amount", c[0]);
            if (c[1] != null) {
                amount.put("cashbackAmount", c[1]);
            }
            // The currency code is left out only for the row that expects it to be missing.
            if (!"currencyCode is missing".equals(c[5])) {
                amount.put("currencyCode", c[2]);
            }
            if (c[3] != null) {
                amount.put("transactionType", c[3]);
            }
            if (c[4] != null) {
                amount.put("currencyExponent", c[4]);
            }
            // Every bad table is refused at once: setAmount returns false, and onError carries the
            // message as its second argument.
            assertFalse(session.controller.setAmount(amount));
            assertEquals(c[5], session.await("onError").arg(1));
        }
        // A good amount goes out (a zero cashback is none): the reader, with no transaction running, refuses it.
        Hashtable<String, Object> good = new Hashtable<String, Object>();
        good.put("amount", "10.00");
        good.put("cashbackAmount", "0.00");
        good.put("currencyCode", "826");
        good.put("transactionType", PosController.TransactionType.REFUND);
        assertTrue(session.controller.setAmount(good));
        // setAmount returned true, so this INPUT_INVALID is the reader's refusal and not a field
        // check.
        assertEquals(PosController.ErrorCode.INPUT_INVALID, session.await("onError").arg(0));
    }

    @Test
    public void controlLedWithAnLedKeyThatIsNoNumberIsRefused() throws Exception {
        session = new ReaderSession().connect();
        Hashtable<String, Object> led = new Hashtable<String, Object>();
        led.put("mode", PosController.LedMode.ON);
        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        parameters.put("duration", "5");
        // The part after ledIndex is a letter, not a number, so the controller reports
        // INPUT_INVALID and sends no LED command.
        parameters.put("ledIndexA", led);
        session.controller.controlLED(parameters);
        assertEquals(PosController.ErrorCode.INPUT_INVALID, session.await("onError").arg(0));
        count("onReturnControlLEDResult", 0);
    }

    @Test
    public void tlvHelpersKeepOnlyHexPairsAndFindMissingTagsAsNull() {
        session = new ReaderSession();
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F02", "000000001000");
        tags.put("5F2A", "826");
        tags.put("XY", "00");
        // Only 9F02 survives: XY is not hex, and 826 has an odd digit count. Its 12 hex digits
        // make 6 bytes, hence the length 06.
        assertEquals("9F0206000000001000", PosController.encodeTlv(tags));
        // A tag absent from the parsed data yields an entry whose value is null.
        assertEquals(null, TlvParser.findTag(TlvParser.parse("9F020100"), "5F2A").value);
        // 826 is padded to 0826 under 5F2A with length 02, and a 5F36 element with value 02
        // follows it.
        assertEquals("5F2A0208265F360102", HexUtil.encodeTlv("826", "5F2A"));
        // Each digit of 1234 becomes one byte (01 02 03 04), so the length is 04.
        assertEquals("DF280401020304", HexUtil.encodeTlv("1234", "DF28"));
        // A value containing a decimal point yields null rather than a TLV string.
        assertEquals(null, HexUtil.encodeTlv("12.5", "DF60"));
    }
}
