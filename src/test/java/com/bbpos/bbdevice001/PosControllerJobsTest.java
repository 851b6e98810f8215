/*
 * Runs PosController's jobs end to end against a simulated reader. setUp connects a new
 * ReaderSession, and each test calls pc, acts on session.reader where the cardholder would (swipe,
 * insert, tap, keys, buttons), then awaits the listener's callbacks by name in the order the job
 * produces them. table builds the option hashtables the commands take, and arg casts a callback
 * argument to whatever type the caller expects. emvToOnline carries a chip transaction up to its
 * online request for the tests that finish it. tearDown closes the session after every test, so
 * each test starts from a new connection.
 */
package com.bbpos.bbdevice001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.bbpos.standin.TestCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.List;

/** PosController's jobs, each from new PosController(context, listener) against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosControllerJobsTest {

    private ReaderSession session;
    private PosController pc;

    @Before
    public void setUp() throws Exception {
        session = new ReaderSession().connect();
        pc = session.controller;
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Unchecked cast to the type the assignment or call site wants; a wrong type surfaces as
     * ClassCastException where the value is used, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T arg(ReaderSession.Event e, int i) {
        return (T) e.arg(i);
    }

    /**
     * Pairs alternate key then value: table("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, a non-String key throws ClassCastException,
     * a null value throws NullPointerException from Hashtable, and a repeated key keeps the later
     * value.
     */
    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> t = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            t.put((String) pairs[i], pairs[i + 1]);
        }
        return t;
    }

    @Test
    public void createReleaseAndTlvHelpers() {
        // Only asks that some version string is present, not any particular value.
        assertFalse(PosController.getApiVersion().isEmpty());
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F02", "000000001000");
        tags.put("5F2A", "0826");
        String tlv = PosController.encodeTlv(tags);
        // Each entry is tag, one-byte length counted in bytes, then value: 5F2A 02 0826 and 9F02
        // 06 000000001000, since 12 hex digits make 6 bytes. The expected string puts 5F2A first,
        // although a Hashtable has no iteration order of its own.
        assertEquals("5F2A0208269F0206000000001000", tlv);
        // Decoding the encoded string must give back an equal map.
        assertEquals(tags, PosController.decodeTlv(tlv));
        pc.releaseAll();
        // After releaseAll a command throws IllegalStateException at once instead of reporting an
        // error through the listener.
        try {
            pc.getDeviceInfo();
            fail("a released controller takes no command");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void swipeThenCancelAnotherCheck() {
        pc.checkCard(table("checkCardMode", PosController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP, "checkCardTimeout", "30"));
        // The mode echoed back is the one requested.
        assertEquals(PosController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP, arg(session.await("onCheckCardMode"), 0));
        TestCard card = TestCard.magstripe();
        session.reader.swipe(card);
        ReaderSession.Event detected = session.await("onCardDetected");
        assertEquals(PosController.CardDetectResult.MCR, arg(detected, 0));
        Hashtable<String, String> data = arg(detected, 1);
        assertEquals(card.maskedPan(), data.get("maskedPAN"));
        assertEquals(card.expiry, data.get("expiryDate"));
        // These fields come from the swiped card; the KSN must be at least 14 characters and the
        // encrypted track 2 nonempty.
        assertEquals("101", data.get("serviceCode"));
        assertTrue(data.get("ksn").length() >= 14 && data.get("encTrack2").length() > 0);

        // A second check on the same connection, cancelled while it waits for a card; the cancel
        // result is true.
        pc.checkCard(table("checkCardMode", PosController.CheckCardMode.SWIPE, "checkCardTimeout", "30"));
        session.await("onCheckCardMode");
        pc.cancelCheckCard();
        assertEquals(true, arg(session.await("onReturnCancelCheckCardResult"), 0));
    }

    @Test
    public void insertPowerOnApduAndCardData() {
        pc.checkCard(table("checkCardMode", PosController.CheckCardMode.INSERT, "checkCardTimeout", "30"));
        session.await("onCheckCardMode");
        session.reader.insert(TestCard.chip());
        assertEquals(PosController.CardDetectResult.INSERTED_CARD, arg(session.await("onCardDetected"), 0));
        // The power-on answer arrives as onReturnApduResult, the same callback as the reply to
        // sendApdu, so the two awaits take them in turn.
        pc.powerOnIcc(new Hashtable<String, Object>());
        ReaderSession.Event atr = session.await("onReturnApduResult");
        assertEquals(true, arg(atr, 0));
        // apduLength counts bytes: the 40-digit hex string is 5 header bytes, 0E (14) data bytes
        // and one trailing byte, 20 in all.
        pc.sendApdu(table("apdu", "00A404000E315041592E5359532E444446303100", "apduLength", 20));
        ReaderSession.Event apdu = session.await("onReturnApduResult");
        assertEquals(true, arg(apdu, 0));
        // The response ends in status word 9000, success under ISO 7816.
        assertTrue(((Hashtable<String, String>) arg(apdu, 1)).get("apdu").endsWith("9000"));
        pc.getEmvCardNumber();
        // The PAN comes in the callback's second argument and must equal the chip card's own.
        assertEquals(TestCard.chip().pan, arg(session.await("onReturnEmvCardNumber"), 1));
        pc.getEmvCardData();
        // The card data must include tag 5A.
        assertTrue(((String) arg(session.await("onReturnEmvCardDataResult"), 1)).contains("5A"));
        pc.powerOffIcc();
        assertEquals(true, arg(session.await("onReturnPowerOffIccResult"), 0));
    }

    @Test
    public void tapNfcDetectionAndExchange() {
        pc.startNfcDetection(table("nfcCardDetectionTimeout", "30", "nfcOperationMode", PosController.ReadMode.READ_1ST));
        session.reader.tap(TestCard.contactless());
        // NFC detection is reported through onCardStatus, not onCardDetected as for swipe and
        // insert.
        assertEquals(PosController.CardStatus.CARD_DETECTED, arg(session.await("onCardStatus"), 0));
        pc.nfcDataExchange(table("readNdefRecord", PosController.ReadMode.READ_1ST));
        ReaderSession.Event exchange = session.await("onReturnNfcDataExchangeResult");
        assertEquals(true, arg(exchange, 0));
        // The NDEF record read from the contactless card, compared as hex.
        assertEquals("D1010A5402656E54657374204E444546", ((Hashtable<String, String>) arg(exchange, 1)).get("nfcData"));
        pc.stopNfcDetection(table("nfcCardRemovalTimeout", "30"));
        // Stopping detection reports through the same onCardStatus callback, now with
        // CARD_REMOVED.
        assertEquals(PosController.CardStatus.CARD_REMOVED, arg(session.await("onCardStatus"), 0));
    }

    /** A chip transaction up to the online request; returns the request's TLV. */
    private String emvToOnline() {
        // Each step awaits the callback that asks for the next input, in the order the transaction
        // asks: amount, application, PIN, final confirmation. The TLV returned is the first
        // argument of onRequestOnlineProcess.
        pc.startEmv(table("emvOption", PosController.EmvOption.START, "checkCardMode", PosController.CheckCardMode.INSERT,
                "checkCardTimeout", "30", "terminalTime", "261216120000"));
        session.await("onCheckCardMode");
        session.reader.insert(TestCard.chip());
        session.await("onRequestSetAmount");
        // setAmount returns whether the amount was taken; the reader then confirms it separately
        // through onReturnAmountConfirmResult.
        assertTrue(pc.setAmount(table("amount", "10.00", "currencyCode", "826", "transactionType", PosController.TransactionType.GOODS)));
        assertEquals(true, arg(session.await("onReturnAmountConfirmResult"), 0));
        List<String> apps = arg(session.await("onSelectionList"), 0);
        assertEquals("CREDIT", apps.get(0));
        pc.selectApplication(1);
        // PIN entry is on the phone, so sendPinEntryResult supplies the PIN; its result arrives as
        // onPinEntryError with ENTERED and an encrypted block under "epb".
        assertEquals(PosController.PinEntryDevice.PHONE, arg(session.await("onPinEntryDevice"), 0));
        pc.sendPinEntryResult("1234");
        ReaderSession.Event pin = session.await("onPinEntryError");
        assertEquals(PosController.PinEntryError.ENTERED, arg(pin, 0));
        assertTrue(((Hashtable<String, String>) arg(pin, 1)).containsKey("epb"));
        session.await("onRequestFinalConfirm");
        pc.sendFinalConfirmResult(true);
        return arg(session.await("onRequestOnlineProcess"), 0);
    }

    @Test
    public void emvApprovedOnline() {
        String online = emvToOnline();
        // 10.00 in currency 826 arrives as 9F02 000000001000: the amount in minor units, 1000,
        // left-padded to 12 digits.
        assertTrue(PosController.decodeTlv(online).get("9F02").equals("000000001000"));
        // The issuer's response as TLV under tag 8A; this value ends APPROVED, while
        // emvDeclinedOnline's 8A023035, differing only in the last byte, ends DECLINED.
        pc.sendOnlineProcessResult("8A023030");
        // The batch data must carry the issuer response that was sent.
        assertTrue(((String) arg(session.await("onReturnBatchData"), 0)).contains("8A023030"));
        assertEquals(PosController.EmvResult.APPROVED, arg(session.await("onEmvResult"), 0));
    }

    @Test
    public void emvDeclinedOnline() {
        emvToOnline();
        pc.sendOnlineProcessResult("8A023035");
        assertEquals(PosController.EmvResult.DECLINED, arg(session.await("onEmvResult"), 0));
    }

    @Test
    public void cancelCheckCardOrSetAmountEndsTheTransaction() {
        // No terminalTime option here, unlike emvToOnline.
        pc.startEmv(table("emvOption", PosController.EmvOption.START, "checkCardMode", PosController.CheckCardMode.INSERT, "checkCardTimeout", "30"));
        session.await("onCheckCardMode");
        // Cancelling while the transaction waits for a card gives two callbacks: the cancel
        // result, then the transaction ending CANCELED.
        pc.cancelCheckCard();
        assertEquals(true, arg(session.await("onReturnCancelCheckCardResult"), 0));
        assertEquals(PosController.EmvResult.CANCELED, arg(session.await("onEmvResult"), 0));

        pc.startEmv(table("emvOption", PosController.EmvOption.START, "checkCardMode", PosController.CheckCardMode.INSERT, "checkCardTimeout", "30"));
        session.await("onCheckCardMode");
        session.reader.insert(TestCard.chip());
        session.await("onRequestSetAmount");
        // Cancelling at the amount prompt reports the amount as not confirmed, then ends the
        // transaction CANCELED.
        pc.cancelSetAmount();
        assertEquals(false, arg(session.await("onReturnAmountConfirmResult"), 0));
        assertEquals(PosController.EmvResult.CANCELED, arg(session.await("onEmvResult"), 0));
    }

    @Test
    public void amountAccountPhoneAndTime() {
        // yen: no decimals
        pc.enableInputAmount(table("amountInputType", PosController.AmountType.AMOUNT_ONLY, "currencyCode", "392"));
        // Once amount entry is enabled, the amount keyed on the reader comes back exactly as
        // keyed: "1500", with no decimal point.
        assertEquals(true, arg(session.await("onReturnEnableInputAmountResult"), 0));
        session.reader.enterAmount("1500");
        assertEquals("1500", ((Hashtable<String, String>) arg(session.await("onReturnAmount"), 0)).get("amount"));

        pc.enableAccountSelection(table("numberOfAccountTypes", "3", "selectionTimeout", "30"));
        assertEquals(true, arg(session.await("onReturnEnableAccountSelectionResult"), 0));
        // in the transaction the cardholder chooses the account on the reader; the application chosen is no account
        pc.startEmv(table("emvOption", PosController.EmvOption.START, "checkCardMode", PosController.CheckCardMode.INSERT, "checkCardTimeout", "30"));
        session.reader.insert(TestCard.chip());
        session.await("onRequestSetAmount");
        pc.setAmount(table("amount", "10.00", "currencyCode", "826", "transactionType", PosController.TransactionType.GOODS));
        session.await("onSelectionList");
        pc.selectApplication(1);
        // The account is chosen on the reader's keys; onSelectionResult reports SUCCESS and the
        // index chosen, 2.
        session.reader.selectAccount(2);
        ReaderSession.Event account = session.await("onSelectionResult");
        assertEquals(PosController.SelectionResult.SUCCESS, arg(account, 0));
        assertEquals(2, (int) (Integer) arg(account, 1));
        session.await("onPinEntryDevice");
        // The transaction is cancelled at the PIN stage, and onEmvResult is awaited so it has
        // ended before account selection is disabled.
        pc.cancelCheckCard();
        session.await("onEmvResult");
        pc.disableAccountSelection();
        assertEquals(true, arg(session.await("onReturnDisableAccountSelectionResult"), 0));

        pc.startGetPhoneNumber();
        // A phone number keyed on the reader comes back through onReturnDataAvailable.
        session.reader.enterPhoneNumber("0123456789");
        assertEquals("0123456789", arg(session.await("onReturnDataAvailable"), 0));

        pc.sendTerminalTime("261216120000");
        // The terminal time is echoed back unchanged through onReturnDeviceTime.
        assertEquals("261216120000", arg(session.await("onReturnDeviceTime"), 0));
    }

    @Test
    public void pinEntryBypassButtonsAndEncryptPin() throws Exception {
        pc.startPinEntry(table("pinEntryTimeout", "30", "pan", "5413330000000013"));
        session.reader.enterPin("4321");
        ReaderSession.Event entered = session.await("onPinEntryError");
        assertEquals(PosController.PinEntryError.ENTERED, arg(entered, 0));
        // 16 hex digits: one 8-byte PIN block.
        assertTrue(((Hashtable<String, String>) arg(entered, 1)).get("epb").length() == 16);

        // the PIN keyed from the app, one key at a time, then enter
        pc.startPinEntry(table("pinEntryTimeout", "30", "pan", "5413330000000013"));
        // No callback marks the reader as ready for keys, so a 300 ms pause separates starting
        // entry from the first key; the same gap comes before the bypass and the cancel below.
        ReaderSession.pause(300);
        for (String key : new String[] {"31", "32", "33", "34", "0D"}) {
            // Each key is acknowledged through onReturnSetKeyResult before the next is sent.
            pc.sendCardResponse(key);
            assertEquals(true, arg(session.await("onReturnSetKeyResult"), 0));
        }
        // The block works out as PIN 1234: 041234FFFFFFFFFF XOR 0000333000000001 gives
        // 041207CFFFFFFFFE, the digits 3 and 4 each XORed with 3.
        assertEquals("041207CFFFFFFFFE", ReaderSession.pinBlock((Hashtable<String, String>) arg(session.await("onPinEntryError"), 1)));

        pc.startPinEntry(table("pinEntryTimeout", "30", "pan", "5413330000000013"));
        ReaderSession.pause(300);
        pc.bypassPinEntry();
        // The bypass is acknowledged first, then PIN entry ends with BYPASS.
        assertEquals(true, arg(session.await("onReturnBypassResult"), 0));
        assertEquals(PosController.PinEntryError.BYPASS, arg(session.await("onPinEntryError"), 0));

        pc.startPinEntry(table("pinEntryTimeout", "30", "pan", "5413330000000013"));
        ReaderSession.pause(300);
        pc.cancelPinEntry();
        // A cancel gives only onPinEntryError with CANCEL; no separate acknowledgement is awaited.
        assertEquals(PosController.PinEntryError.CANCEL, arg(session.await("onPinEntryError"), 0));

        Hashtable<String, Rect> buttons = new Hashtable<String, Rect>();
        buttons.put("1", new Rect(0, 0, 100, 100));
        buttons.put("2", new Rect(100, 0, 200, 100));
        // Button rectangles keyed by label, given as left, top, right, bottom.
        pc.setPinPadButtons(buttons);
        assertEquals(true, arg(session.await("onReturnSetPinPadButtonsResult"), 0));
        pc.getPinPadButtons();
        // getPinPadButtons answers through onReturnDeviceInfo; the test only waits for it to
        // arrive.
        session.await("onReturnDeviceInfo");

        pc.encryptPin(table("pin", "8642", "pan", "5413330000000013"));
        ReaderSession.Event encrypted = session.await("onReturnEncryptPinResult");
        assertEquals(true, arg(encrypted, 0));
        // ISO 9564 format 0: 048642FFFFFFFFFF XOR 0000333000000001 (the PAN's digits before its check digit)
        assertEquals("048671CFFFFFFFFE", ReaderSession.pinBlock((Hashtable<String, String>) arg(encrypted, 1)));
    }

    @Test
    public void deviceInfoHereKsnStatusLedStandbyPowerDown() {
        pc.getDeviceInfo();
        Hashtable<String, String> info = arg(session.await("onReturnDeviceInfo"), 0);
        assertEquals("9.00.14.10", info.get("firmwareVersion"));
        assertEquals("90", info.get("batteryPercentage"));
        pc.isDeviceHere();
        assertEquals(true, arg(session.await("onDeviceHere"), 0));
        pc.startUsb();
        // startUsb, sent over this Bluetooth 2 connection, answers with device info that includes
        // a trackKsn entry.
        assertTrue(((Hashtable<String, String>) arg(session.await("onReturnDeviceInfo"), 0)).containsKey("trackKsn"));
        pc.requestStatus();
        assertEquals(true, arg(session.await("onReturnTerminalStatus"), 0));
        // LED options nest: ledIndex1 maps to its own table that holds the mode.
        pc.controlLED(table("duration", "5", "ledIndex1", table("mode", PosController.LedMode.ON)));
        assertEquals(true, arg(session.await("onReturnControlLEDResult"), 0));
        // Standby and power-down are each confirmed only by their callback arriving.
        pc.enterStandbyMode();
        session.await("onEnterStandbyMode");
        pc.powerDown();
        session.await("onPowerDown");
    }

    @Test
    public void settingsAidGprsWifi() {
        // TLV with tag 9F1A, length 02 and value 0840; the write's result comes through
        // onTlvError, here with SUCCESS.
        pc.updateTerminalSetting("9F1A020840");
        assertEquals(PosController.TlvError.SUCCESS, arg(session.await("onTlvError"), 0));
        pc.readTerminalSetting("9F1A");
        // The read returns only the value, keyed by its tag.
        assertEquals("0840", ((Hashtable<String, Object>) arg(session.await("onReturnReadTerminalSettingResult"), 0)).get("9F1A"));

        Hashtable<String, String> gprs = new Hashtable<String, String>();
        gprs.put("operator", "OP");
        gprs.put("apn", "internet");
        gprs.put("username", "user");
        gprs.put("password", "pass");
        pc.updateGprsSettings(gprs);
        assertEquals(true, arg(session.await("onReturnUpdateGprsSettingsResult"), 0));
        pc.readGprsSettings();
        // The GPRS read result is in the second argument; the apn read back matches the one
        // written.
        assertEquals("internet", ((Hashtable<String, Object>) arg(session.await("onReturnReadGprsSettingsResult"), 1)).get("apn"));

        Hashtable<String, String> wifi = new Hashtable<String, String>();
        wifi.put("ssid", "shop");
        wifi.put("password", "secret");
        wifi.put("url", "host.example");
        wifi.put("portNumber", "8443");
        pc.updateWiFiSettings(wifi);
        assertEquals(true, arg(session.await("onReturnUpdateWiFiSettingsResult"), 0));
        pc.readWiFiSettings();
        Hashtable<String, Object> read = arg(session.await("onReturnReadWiFiSettingsResult"), 1);
        assertEquals("shop", read.get("ssid"));
        // The port number reads back as the string it was written as.
        assertEquals("8443", read.get("portNumber"));

        Hashtable<String, String> aid = new Hashtable<String, String>();
        aid.put("appIndex", "01");
        aid.put("terminalFloorLimit", "00001000");
        pc.updateAID(aid);
        session.await("onReturnUpdateAIDResult");
        pc.readAID("01");
        // The floor limit, written under the name terminalFloorLimit, reads back under tag 9F1B.
        assertEquals("00001000", ((Hashtable<String, Object>) arg(session.await("onReturnReadAIDResult"), 0)).get("9F1B"));
    }

    @Test
    public void sessionKeysCapksAndReports() {
        pc.getCAPKList();
        List<CapkEntry> capks = arg(session.await("onReturnCAPKList"), 0);
        assertFalse(capks.isEmpty());
        CapkEntry first = capks.get(0);
        // The reported checksum must match one recomputed from the entry's own fields.
        assertEquals(HexUtil.calculateCapkChecksum(first), first.checksum);
        pc.getCAPKDetail(first.location);
        assertEquals(first.modulus, ((CapkEntry) arg(session.await("onReturnCapkEntry"), 0)).modulus);
        Hashtable<String, String> where = new Hashtable<String, String>();
        where.put("rid", first.rid);
        where.put("index", first.index);
        pc.findCAPKLocation(where);
        assertEquals(first.location, arg(session.await("onReturnCAPKLocation"), 0));
        first.index = "F1";
        first.location = "30";
        // The checksum is recomputed after index and location change so that it covers the new
        // values.
        first.checksum = HexUtil.calculateCapkChecksum(first);
        pc.loadCapk(first);
        assertEquals(true, arg(session.await("onReturnUpdateCAPKResult"), 0));

        pc.encryptDataWithSettings(table("data", "0011223344556677", "encryptionMethod", PosController.EncryptionMode.TDES_CBC,
                "encryptionKeySource", PosController.RandomNumberMode.BY_DEVICE_16_BYTES_RANDOM_NUMBER));
        assertEquals(true, arg(session.await("onReturnEncryptDataResult"), 0));

        // One completed, online-approved transaction makes the single report the list then shows,
        // read back under "00".
        emvToOnline();
        pc.sendOnlineProcessResult("8A023030");
        session.await("onEmvResult");
        pc.getEmvReportList();
        Hashtable<String, String> reports = arg(session.await("onReturnEmvReportList"), 0);
        assertEquals(1, reports.size());
        pc.getEmvReport("00");
        assertTrue(((String) arg(session.await("onReturnEmvReport"), 0)).contains("9F02"));

        // A 16-byte session key given as 32 hex digits.
        pc.initSession("00112233445566778899AABBCCDDEEFF");
        session.await("onSessionInitialized");
        assertTrue(pc.isSessionInitialized());
        pc.readTerminalSetting("9F1A");
        // The same read still succeeds under an initialized session; this test wrote no 9F1A, so
        // the value is the reader's own.
        assertEquals("0826", ((Hashtable<String, Object>) arg(session.await("onReturnReadTerminalSettingResult"), 0)).get("9F1A"));
        pc.resetSession();
        // resetSession clears the flag at once; no callback is awaited.
        assertFalse(pc.isSessionInitialized());
    }

    @Test
    public void promptAndPrint() {
        // The prompt is given as hex; with confirm buttons the reader waits until a button is
        // pressed.
        pc.displayPrompt(table("promptData", "48656C6C6F", "option", PosController.DisplayMode.DISPLAY_WITH_CONFIRM_BUTTONS, "timeout", "30"));
        session.await("onDeviceDisplayingPrompt");
        session.reader.pressButton(true);
        assertEquals(PosController.ConfirmResult.CONFIRM_BUTTON_PRESSED, arg(session.await("onConfirmResult"), 0));
        pc.displayPrompt(table("promptData", "48656C6C6F", "option", PosController.DisplayMode.DISPLAY_WITH_CONFIRM_BUTTONS, "timeout", "30"));
        session.await("onDeviceDisplayingPrompt");
        // A second prompt is cancelled from the app instead, which ends it with
        // CANCELLED_BY_COMMAND.
        pc.cancelDisplayPrompt();
        assertEquals(PosController.ConfirmResult.CANCELLED_BY_COMMAND, arg(session.await("onConfirmResult"), 0));

        pc.startReprint(table("numOfReceipt", 1, "reprintTimeout", "30"));
        // The first request for print data asks for index 0.
        assertEquals(0, (int) (Integer) arg(session.await("onRequestPrintData"), 0));
        pc.sendPrintData(new byte[1300]);
        // 1300 zero bytes are sent; onPrintDataEnd comes before onPrintResult.
        session.await("onPrintDataEnd");
        assertEquals(PosController.PrintResult.SUCCESS, arg(session.await("onPrintResult"), 0));
    }

    @Test
    public void rawCommandsAndCommandTable() {
        // A STATUS_REQUEST command with zero parameters and no data, serialized to hex and sent
        // raw; its reply is still parsed into onReturnTerminalStatus.
        pc.sendRawCommand(HexUtil.toHexString(new ApduCommand(CommandCodes.STATUS_REQUEST, (byte) 0, (byte) 0, null).toBytes()));
        assertEquals(true, arg(session.await("onReturnTerminalStatus"), 0));
        pc.sendRawCommandData("");
        // With empty raw data, the reader's raw reply comes back as hex through onDataReceived.
        assertEquals("C10101", arg(session.await("onDataReceived"), 0));
        Hashtable<Integer, String[]> commands = new Hashtable<Integer, String[]>();
        // Each entry maps an index to three strings; the result reported for each index is its
        // third string.
        commands.put(1, new String[] {"01", "00000000000001", "AABB"});
        commands.put(2, new String[] {"02", "00000000000002", "CCDD"});
        pc.loadCommandTable(commands);
        Hashtable<Integer, String> results = arg(session.await("onReturnTlvData"), 0);
        assertEquals("AABB", results.get(1));
        assertEquals("CCDD", results.get(2));
    }
}
