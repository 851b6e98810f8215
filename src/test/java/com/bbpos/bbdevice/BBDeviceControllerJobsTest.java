/*
 * Drives BBDeviceController through its jobs under Robolectric. A test builds a ControllerSession,
 * usually connects it, and calls a controller method. It then plays the cardholder's part through
 * session.reader and checks the arguments of the callback that session.await(name) returns, in the
 * order the controller emits them. Callbacks are matched by name and read by position with arg(i),
 * so a changed parameter order shows up here as a wrong value or a failed cast. The only shared
 * state is the session field, which tearDown closes after each test; table and emvToOnline are the
 * helpers the tests build on.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.bbpos.bbdevice001.ReaderSession;
import com.bbpos.standin.TestCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/** BBDeviceController's jobs, each from getInstance(context, listener) against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerJobsTest {

    /**
     * Assigned as the first step of each test so that tearDown can close whatever session that
     * test opened, even when an assertion fails midway.
     */
    private ControllerSession session;

    @After
    public void tearDown() {
        // session is still null only when the ControllerSession constructor itself threw, and the
        // guard keeps a NullPointerException from hiding that failure.
        if (session != null) {
            session.close();
        }
    }

    /**
     * Builds a Hashtable from alternating key and value arguments, so table("duration", "5") gives
     * {duration=5}. Keys must be Strings or the cast throws, an odd argument count throws
     * ArrayIndexOutOfBoundsException on pairs[i + 1], and a null value makes Hashtable.put throw
     * NullPointerException.
     */
    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> t = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            t.put((String) pairs[i], pairs[i + 1]);
        }
        return t;
    }

    /**
     * Runs without connect(), which is why the connection mode is expected to be NONE.
     */
    @Test
    public void instanceAndUtilities() {
        session = new ControllerSession();
        BBDeviceController c = session.controller;
        // getInstance hands back the instance the session already holds rather than a new one.
        assertSame(c, BBDeviceController.getInstance(session.app, BBDeviceController.listener));
        assertFalse(BBDeviceController.getApiVersion().isEmpty());
        BBDeviceController.setDebugLogEnabled(true);
        assertTrue(BBDeviceController.isDebugLogEnabled());
        BBDeviceController.setDebugLogEnabled(false);
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F02", "000000001000");
        tags.put("5F2A", "0826");
        // Round-trips two tags through encodeTlv and decodeTlv; Hashtable equality ignores order,
        // so the check does not depend on the order tags are written in.
        assertEquals(tags, BBDeviceController.decodeTlv(BBDeviceController.encodeTlv(tags)));
        assertEquals(BBDeviceController.ConnectionMode.NONE, c.getConnectionMode());
    }

    @Test
    public void connectAndDisconnectBluetooth2() {
        session = new ControllerSession().connect();
        assertEquals(BBDeviceController.ConnectionMode.BLUETOOTH, session.controller.getConnectionMode());
        session.controller.disconnectBT();
        // The mode is read only after onBTDisconnected has arrived, because the test relies on
        // that callback as the point where it has changed.
        session.await("onBTDisconnected");
        assertEquals(BBDeviceController.ConnectionMode.NONE, session.controller.getConnectionMode());
    }

    @Test
    public void deviceInfo() {
        session = new ControllerSession().connect();
        session.controller.getDeviceInfo();
        Hashtable<String, String> info = session.await("onReturnDeviceInfo").arg(0);
        assertEquals("9.00.14.10", info.get("firmwareVersion"));
        session.controller.isDeviceHere();
        assertEquals(true, session.await("onDeviceHere").arg(0));
        // The LED setting is a nested table: ledIndex1 maps to its own Hashtable holding the mode.
        session.controller.controlLED(table("duration", "5", "ledIndex1", table("mode", BBDeviceController.LEDMode.ON)));
        assertEquals(true, session.await("onReturnControlLEDResult").arg(0));
        session.controller.enterStandbyMode();
        session.await("onEnterStandbyMode");
        session.controller.powerDown();
        session.await("onPowerDown");
    }

    /**
     * Covers a swipe, a cancelled wait, an insert and a tap in one session. Each later checkCard
     * starts only after the previous one has returned its result or been cancelled.
     */
    @Test
    public void checkCardSwipeInsertTapAndCancel() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        c.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP, "checkCardTimeout", "30"));
        assertEquals(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP, session.await("onWaitingForCard").arg(0));
        TestCard card = TestCard.magstripe();
        session.reader.swipe(card);
        ReaderSession.Event swiped = session.await("onReturnCheckCardResult");
        assertEquals(BBDeviceController.CheckCardResult.MSR, swiped.arg(0));
        // The swipe result's second argument is the decoded data, whose maskedPAN must match the
        // card's own masking.
        assertEquals(card.maskedPan(), ((Hashtable<String, String>) swiped.arg(1)).get("maskedPAN"));

        c.startSwipe();
        session.await("onWaitingForCard");
        // startSwipe is cancelled while waiting, and only the cancel result is checked.
        c.cancelCheckCard();
        assertEquals(true, session.await("onReturnCancelCheckCardResult").arg(0));

        c.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.INSERT, "checkCardTimeout", "30"));
        session.await("onWaitingForCard");
        session.reader.insert(TestCard.chip());
        assertEquals(BBDeviceController.CheckCardResult.INSERTED_CARD, session.await("onReturnCheckCardResult").arg(0));
        c.getEmvCardNumber();
        // arg(1) of onReturnEmvCardNumber is the number itself, and it must equal the chip card's
        // PAN.
        assertEquals(TestCard.chip().pan, session.await("onReturnEmvCardNumber").arg(1));
        c.getEmvCardData();
        // 5A is the EMV tag of the PAN, so the card data is expected to carry it.
        assertTrue(((String) session.await("onReturnEmvCardDataResult").arg(1)).contains("5A"));
        // The chip leaves the slot, so the tap check that follows starts with no card inserted.
        session.reader.removeCard();

        c.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.TAP, "checkCardTimeout", "30"));
        session.await("onWaitingForCard");
        session.reader.tap(TestCard.contactless());
        assertEquals(BBDeviceController.CheckCardResult.TAP_CARD_DETECTED, session.await("onReturnCheckCardResult").arg(0));
    }

    /** A chip transaction up to the online request; returns the request's TLV. */
    private String emvToOnline() {
        // The callbacks must be awaited in exactly this order (waiting, amount, amount confirm,
        // application list, PIN, final confirm, online), because each step answers the request
        // before it. Amount "10.00" under currency 826 later shows up as 9F02 000000001000, twelve
        // digits in minor units.
        BBDeviceController c = session.controller;
        c.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT,
                "checkCardTimeout", "30"));
        session.await("onWaitingForCard");
        session.reader.insert(TestCard.chip());
        session.await("onRequestSetAmount");
        // This setAmount overload returns whether the amount was accepted, and the transaction
        // continues only on true.
        assertTrue(c.setAmount("10.00", "0", "826", BBDeviceController.TransactionType.GOODS,
                new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.POUND}));
        assertEquals(true, session.await("onReturnAmountConfirmResult").arg(0));
        ArrayList<String> apps = session.await("onRequestSelectApplication").arg(0);
        assertEquals("CREDIT", apps.get(0));
        c.selectApplication(1);
        // The PIN source is PHONE, so the app itself supplies the PIN with sendPinEntryResult
        // instead of the reader's keypad.
        assertEquals(BBDeviceController.PinEntrySource.PHONE, session.await("onRequestPinEntry").arg(0));
        c.sendPinEntryResult("1234");
        assertEquals(BBDeviceController.PinEntryResult.ENTERED, session.await("onReturnPinEntryResult").arg(0));
        session.await("onRequestFinalConfirm");
        c.sendFinalConfirmResult(true);
        // arg(0) of the online request is the hex TLV of the transaction, which callers decode or
        // pass on.
        return session.await("onRequestOnlineProcess").arg(0);
    }

    @Test
    public void emvApprovedOnline() {
        session = new ControllerSession().connect();
        String online = emvToOnline();
        assertEquals("000000001000", BBDeviceController.decodeTlv(online).get("9F02"));
        // 8A023030 is tag 8A, the authorisation response code, of length 2 with ASCII "00", which
        // the controller turns into APPROVED.
        session.controller.sendOnlineProcessResult("8A023030");
        // The host response sent back appears again in the batch data.
        assertTrue(((String) session.await("onReturnBatchData").arg(0)).contains("8A023030"));
        assertEquals(BBDeviceController.TransactionResult.APPROVED, session.await("onReturnTransactionResult").arg(0));
    }

    @Test
    public void emvDeclinedOnline() {
        session = new ControllerSession().connect();
        emvToOnline();
        // Response code ASCII "05" (3035) turns into DECLINED.
        session.controller.sendOnlineProcessResult("8A023035");
        assertEquals(BBDeviceController.TransactionResult.DECLINED, session.await("onReturnTransactionResult").arg(0));
    }

    @Test
    public void cancelsAmountInputAccountSelectionAndTime() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        c.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT,
                "checkCardTimeout", "30"));
        session.await("onWaitingForCard");
        // Cancelling the card wait yields two callbacks in order: the cancel result true, then
        // transaction result CANCELED.
        c.cancelCheckCard();
        assertEquals(true, session.await("onReturnCancelCheckCardResult").arg(0));
        assertEquals(BBDeviceController.TransactionResult.CANCELED, session.await("onReturnTransactionResult").arg(0));

        c.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT,
                "checkCardTimeout", "30"));
        session.await("onWaitingForCard");
        session.reader.insert(TestCard.chip());
        session.await("onRequestSetAmount");
        // A cancelled amount answers the confirm with false before the CANCELED result.
        c.cancelSetAmount();
        assertEquals(false, session.await("onReturnAmountConfirmResult").arg(0));
        assertEquals(BBDeviceController.TransactionResult.CANCELED, session.await("onReturnTransactionResult").arg(0));

        c.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT,
                "checkCardTimeout", "30"));
        // No insert is needed here, because the chip inserted for the previous transaction was
        // never removed.
        session.await("onRequestSetAmount");
        // The Hashtable form of setAmount, keyed by amount, currencyCode and transactionType.
        c.setAmount(table("amount", "5.00", "currencyCode", "826", "transactionType", BBDeviceController.TransactionType.GOODS));
        session.await("onRequestSelectApplication");
        // Cancelling at application selection also ends in CANCELED.
        c.cancelSelectApplication();
        assertEquals(BBDeviceController.TransactionResult.CANCELED, session.await("onReturnTransactionResult").arg(0));

        // Bahraini dinar: three decimals
        c.enableInputAmount(table("amountInputType", BBDeviceController.AmountInputType.AMOUNT_ONLY, "currencyCode", "048",
                "currencyExponent", "3"));
        assertEquals(true, session.await("onReturnEnableInputAmountResult").arg(0));
        // Three decimal places come back unchanged as "1.234", matching currencyExponent 3.
        session.reader.enterAmount("1.234");
        assertEquals("1.234", ((Hashtable<String, String>) session.await("onReturnAmount").arg(0)).get("amount"));
        c.enableAccountSelection(table("numberOfAccountTypes", "3", "selectionTimeout", "30"));
        assertEquals(true, session.await("onReturnEnableAccountSelectionResult").arg(0));
        // in the transaction the cardholder chooses the account on the reader; the application chosen is no account
        c.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT,
                "checkCardTimeout", "30"));
        session.await("onRequestSetAmount");
        c.setAmount(table("amount", "5.00", "currencyCode", "826", "transactionType", BBDeviceController.TransactionType.GOODS));
        session.await("onRequestSelectApplication");
        c.selectApplication(1);
        session.reader.selectAccount(2);
        // The reader's choice of account 2 arrives as arg(1), an Integer.
        ReaderSession.Event account = session.await("onReturnAccountSelectionResult");
        assertEquals(BBDeviceController.AccountSelectionResult.SUCCESS, account.arg(0));
        assertEquals(2, (int) (Integer) account.arg(1));
        session.await("onRequestPinEntry");
        // cancelCheckCard ends the transaction at the PIN request; the result is awaited but its
        // value is not checked.
        c.cancelCheckCard();
        session.await("onReturnTransactionResult");
        c.disableAccountSelection();
        assertEquals(true, session.await("onReturnDisableAccountSelectionResult").arg(0));
        // No callback is awaited after sendTerminalTime, so only that the call returns without
        // throwing is exercised.
        c.sendTerminalTime("261216120000");
    }

    /**
     * Walks PIN entry through entered, bypassed, cancelled and entered again, then sets pad
     * buttons and encrypts a PIN.
     */
    @Test
    public void pinEntryBypassCancelButtonsAndEncryptPin() throws Exception {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        c.startPinEntry(table("pinEntryTimeout", 30, "pan", "5413330000000013"));
        session.reader.enterPin("4321");
        ReaderSession.Event entered = session.await("onReturnPinEntryResult");
        assertEquals(BBDeviceController.PinEntryResult.ENTERED, entered.arg(0));
        // The encrypted PIN block is 8 bytes, so its hex text is 16 characters.
        assertEquals(16, ((Hashtable<String, String>) entered.arg(1)).get("epb").length());

        c.startPinEntry(table("pinEntryTimeout", 30, "pan", "5413330000000013"));
        // The 300 ms pause separates startPinEntry from bypassPinEntry, so the bypass acts on an
        // entry that is already running rather than racing its start.
        ControllerSession.pause(300);
        c.bypassPinEntry();
        assertEquals(BBDeviceController.PinEntryResult.BYPASS, session.await("onReturnPinEntryResult").arg(0));
        c.startPinEntry(table("pinEntryTimeout", 30, "pan", "5413330000000013"));
        ControllerSession.pause(300);
        c.cancelPinEntry();
        assertEquals(BBDeviceController.PinEntryResult.CANCEL, session.await("onReturnPinEntryResult").arg(0));
        // the cancelled entry is over: the next one takes the PIN
        c.startPinEntry(table("pinEntryTimeout", 30, "pan", "5413330000000013"));
        session.reader.enterPin("1234");
        assertEquals(BBDeviceController.PinEntryResult.ENTERED, session.await("onReturnPinEntryResult").arg(0));

        Hashtable<String, Rect> buttons = new Hashtable<String, Rect>();
        buttons.put("1", new Rect(0, 0, 100, 100));
        // A single key, "1", mapped to its screen rectangle.
        c.setPinPadButtons(buttons);
        assertEquals(true, session.await("onReturnSetPinPadButtonsResult").arg(0));
        c.encryptPin(table("pin", "8642", "pan", "5413330000000013"));
        ReaderSession.Event encrypted = session.await("onReturnEncryptPinResult");
        assertEquals(true, encrypted.arg(0));
        // This is an ISO 9564 format 0 block. The PIN field 04 8642 FFFFFFFFFF XORed with the PAN
        // field 0000 333000000001 (the rightmost 12 digits of the PAN without its check digit)
        // gives 048671CFFFFFFFFE. The test reads it with ReaderSession.pinBlock from the result
        // table.
        assertEquals("048671CFFFFFFFFE", ReaderSession.pinBlock((Hashtable<String, String>) encrypted.arg(1)));
    }

    @Test
    public void phoneNumberEntry() {
        session = new ControllerSession().connect();
        session.controller.startGetPhoneNumber();
        session.reader.enterPhoneNumber("0123456789");
        ReaderSession.Event phone = session.await("onReturnPhoneNumber");
        assertEquals(BBDeviceController.PhoneEntryResult.ENTERED, phone.arg(0));
        assertEquals("0123456789", phone.arg(1));
        session.controller.startGetPhoneNumber();
        ControllerSession.pause(300);
        // As with PIN entry, the pause lets the phone number entry start before it is cancelled.
        session.controller.cancelGetPhoneNumber();
        assertEquals(BBDeviceController.PhoneEntryResult.CANCEL, session.await("onReturnPhoneNumber").arg(0));
    }

    @Test
    public void print() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // An all-black 16 by 9 bitmap, so the expected length below follows only from its size.
        byte[] image = BBDeviceController.getImageCommand(bitmap, 128);
        // 9 rows of one black run each (white 0, black 16) in run-length form, or 2 vertical bands
        assertEquals(Math.min(9 * (5 + 2 + 1), 2 * (5 + 16 + 1)), image.length);
        Hashtable<String, String> barcode = new Hashtable<String, String>();
        barcode.put("barcodeDataString", "AB");
        barcode.put("barcodeHeight", "2");
        barcode.put("barcodeType", "128");
        // Code 128 accepts "AB" and yields a command.
        assertNotNull(BBDeviceController.getBarcodeCommand(barcode));
        barcode.put("barcodeType", "39");
        barcode.put("barcodeDataString", "a");
        // Code 39 has no lower-case letters, so "a" yields null instead of a command.
        assertNull(BBDeviceController.getBarcodeCommand(barcode));
        // Two characters give eight bytes.
        assertEquals(4 + 4, BBDeviceController.getUnicodeCommand("AB").length);

        c.startPrint(1, 30);
        // The first onRequestPrintData asks for index 0.
        assertEquals(0, (int) (Integer) session.await("onRequestPrintData").arg(0));
        c.sendPrintData(image);
        session.await("onPrintDataEnd");
        // onPrintDataEnd comes before the print result, and both are awaited in that order.
        assertEquals(BBDeviceController.PrintResult.SUCCESS, session.await("onReturnPrintResult").arg(0));
    }

    @Test
    public void displayPrompt() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        c.displayPrompt(table("promptData", "48656C6C6F", "option", BBDeviceController.DisplayPromptOption.DISPLAY_WITH_CONFIRM_BUTTONS,
                "timeout", "30"));
        session.await("onDeviceDisplayingPrompt");
        // A confirm press on the reader ends the prompt with CONFIRM_BUTTON_PRESSED, while
        // cancelDisplayPrompt below ends it with CANCELLED_BY_COMMAND.
        session.reader.pressButton(true);
        assertEquals(BBDeviceController.DisplayPromptResult.CONFIRM_BUTTON_PRESSED, session.await("onReturnDisplayPromptResult").arg(0));
        c.displayPrompt(table("promptData", "48656C6C6F", "option", BBDeviceController.DisplayPromptOption.DISPLAY_WITH_CONFIRM_BUTTONS,
                "timeout", "30"));
        session.await("onDeviceDisplayingPrompt");
        c.cancelDisplayPrompt();
        assertEquals(BBDeviceController.DisplayPromptResult.CANCELLED_BY_COMMAND, session.await("onReturnDisplayPromptResult").arg(0));
    }

    @Test
    public void nfcDetectionAndExchange() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        VASMerchantConfig merchant = new VASMerchantConfig();
        merchant.protocolMode = BBDeviceController.VASProtocolMode.FULL;
        merchant.merchantID = "A1B2C3D4";
        // a tapped wallet whose pass is another merchant's: no VAS result
        c.startNfcDetection(table("nfcCardDetectionTimeout", "30", "nfcOperationMode", BBDeviceController.ReadNdefRecord.READ_1ST,
                "vasTerminalMode", BBDeviceController.VASTerminalMode.VAS, "vasMerchantConfigs", Arrays.asList(merchant)));
        // The pass's merchant ID 0A0B0C0D differs from the configured A1B2C3D4, so detection
        // succeeds but no VAS result is expected.
        session.reader.tap(TestCard.contactless().withPass("0A0B0C0D", "4F54484552"));
        assertEquals(BBDeviceController.NfcDetectCardResult.CARD_DETECTED, session.await("onReturnNfcDetectCardResult").arg(0));
        // Checks every event recorded so far and confirms that none of them is a VAS result.
        for (ReaderSession.Event e : session.events) {
            assertFalse(e.name.equals("onReturnVasResult"));
        }
        c.nfcDataExchange(table("readNdefRecord", BBDeviceController.ReadNdefRecord.READ_1ST));
        ReaderSession.Event exchange = session.await("onReturnNfcDataExchangeResult");
        assertEquals(true, exchange.arg(0));
        assertEquals("D1010A5402656E54657374204E444546", ((Hashtable<String, String>) exchange.arg(1)).get("nfcData"));
        // Stopping detection with the card still present reports CARD_REMOVED once it is gone.
        c.stopNfcDetection(table("nfcCardRemovalTimeout", "30"));
        assertEquals(BBDeviceController.NfcDetectCardResult.CARD_REMOVED, session.await("onReturnNfcDetectCardResult").arg(0));

        // one whose pass is the requested merchant's: its data
        c.startNfcDetection(table("nfcCardDetectionTimeout", "30", "nfcOperationMode", BBDeviceController.ReadNdefRecord.READ_1ST,
                "vasTerminalMode", BBDeviceController.VASTerminalMode.VAS, "vasMerchantConfigs", Arrays.asList(merchant)));
        session.reader.tap(TestCard.contactless().withPass("A1B2C3D4", "4C4F59414C5459"));
        ReaderSession.Event vas = session.await("onReturnVasResult");
        assertEquals(BBDeviceController.VASResult.SUCCESS, vas.arg(0));
        // With the merchant ID matching, vasData is exactly the pass data given to the card.
        assertEquals("4C4F59414C5459", ((Hashtable<String, Object>) vas.arg(1)).get("vasData"));
    }

    @Test
    public void powerOnApduPowerOff() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        c.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.INSERT, "checkCardTimeout", "30"));
        session.await("onWaitingForCard");
        session.reader.insert(TestCard.chip());
        session.await("onReturnCheckCardResult");
        c.powerOnIcc(new Hashtable<String, Object>());
        ReaderSession.Event on = session.await("onReturnPowerOnIccResult");
        assertEquals(true, on.arg(0));
        // arg(2) is the ATR as hex and arg(3) its length in bytes, so the length must be half the
        // hex length.
        String atr = on.arg(2);
        assertEquals(atr.length() / 2, (int) (Integer) on.arg(3));
        assertTrue(atr.length() > 0);
        // A SELECT by name, 00 A4 04 00, with Lc 0E (14 name bytes) and a trailing Le 00: 5 + 14 +
        // 1 = 20 bytes, which is why apduLength is 20.
        c.sendApdu(table("apdu", "00A404000E315041592E5359532E444446303100", "apduLength", 20));
        ReaderSession.Event apdu = session.await("onReturnApduResult");
        assertEquals(true, apdu.arg(0));
        // The response must end in status word 9000, meaning success.
        assertTrue(((String) ((Hashtable<String, Object>) apdu.arg(1)).get("apdu")).endsWith("9000"));
        c.powerOffIcc();
        assertEquals(true, session.await("onReturnPowerOffIccResult").arg(0));
    }

    @Test
    public void terminalSettingsAidGprsWifi() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        // TLV 9F1A 02 0840 is tag 9F1A of length 2 with value 0840, and reading 9F1A back gives
        // "0840".
        c.updateTerminalSetting("9F1A020840");
        assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, session.await("onReturnUpdateTerminalSettingResult").arg(0));
        c.readTerminalSetting("9F1A");
        assertEquals("0840", ((Hashtable<String, Object>) session.await("onReturnReadTerminalSettingResult").arg(0)).get("9F1A"));
        Hashtable<String, String> gprs = new Hashtable<String, String>();
        gprs.put("operator", "OP");
        gprs.put("apn", "internet");
        gprs.put("username", "user");
        gprs.put("password", "pass");
        c.updateGprsSettings(gprs);
        assertEquals(true, session.await("onReturnUpdateGprsSettingsResult").arg(0));
        c.readGprsSettings();
        assertEquals("internet", ((Hashtable<String, Object>) session.await("onReturnReadGprsSettingsResult").arg(1)).get("apn"));
        Hashtable<String, String> wifi = new Hashtable<String, String>();
        wifi.put("ssid", "shop");
        wifi.put("password", "secret");
        wifi.put("url", "host.example");
        wifi.put("portNumber", "8443");
        c.updateWiFiSettings(wifi);
        assertEquals(true, session.await("onReturnUpdateWiFiSettingsResult").arg(0));
        c.readWiFiSettings();
        assertEquals("shop", ((Hashtable<String, Object>) session.await("onReturnReadWiFiSettingsResult").arg(1)).get("ssid"));
        Hashtable<String, String> aid = new Hashtable<String, String>();
        aid.put("appIndex", "01");
        aid.put("terminalFloorLimit", "00001000");
        c.updateAID(aid);
        session.await("onReturnUpdateAIDResult");
        c.readAID("01");
        // The floor limit set by its field name is read back under tag 9F1B, so updateAID maps
        // named fields onto EMV tags.
        assertEquals("00001000", ((Hashtable<String, Object>) session.await("onReturnReadAIDResult").arg(0)).get("9F1B"));
    }

    @Test
    public void capksAndEmvReports() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        c.getCAPKList();
        List<CAPK> capks = session.await("onReturnCAPKList").arg(0);
        assertFalse(capks.isEmpty());
        CAPK first = capks.get(0);
        // A key's detail is fetched by its location, and its modulus must match the listed one.
        c.getCAPKDetail(first.location);
        assertEquals(first.modulus, ((CAPK) session.await("onReturnCAPKDetail").arg(0)).modulus);
        Hashtable<String, String> where = new Hashtable<String, String>();
        where.put("rid", first.rid);
        where.put("index", first.index);
        c.findCAPKLocation(where);
        // Looking up by rid and index must find the same location the list reported.
        assertEquals(first.location, session.await("onReturnCAPKLocation").arg(0));
        first.index = "F1";
        first.location = "30";
        // After the index and location change, the checksum is recomputed so it matches the edited
        // record before it is sent.
        first.checksum = ByteUtils.calculateCapkChecksum(first);
        c.updateCAPK(first);
        assertEquals(true, session.await("onReturnUpdateCAPKResult").arg(0));
        where.put("index", "F1");
        // Removing by the same rid and the new index F1 deletes the key just added.
        c.removeCAPK(where);
        assertEquals(true, session.await("onReturnRemoveCAPKResult").arg(0));

        emvToOnline();
        c.sendOnlineProcessResult("8A023030");
        session.await("onReturnTransactionResult");
        c.getEmvReportList();
        // After this session's one completed transaction, the report list holds one entry.
        assertEquals(1, ((Hashtable<String, String>) session.await("onReturnEmvReportList").arg(0)).size());
        c.getEmvReport("00");
        assertTrue(((String) session.await("onReturnEmvReport").arg(0)).contains("9F02"));
    }

    @Test
    public void sessionAndEncryption() {
        session = new ControllerSession().connect();
        BBDeviceController c = session.controller;
        c.initSession("00112233445566778899AABBCCDDEEFF");
        session.await("onSessionInitialized");
        // isSessionInitialized turns true only once onSessionInitialized has arrived.
        assertTrue(c.isSessionInitialized());
        c.encryptDataWithSettings(table("data", "0011223344556677", "encryptionMethod", BBDeviceController.EncryptionMethod.TDES_CBC,
                "encryptionKeySource", BBDeviceController.EncryptionKeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER));
        assertEquals(true, session.await("onReturnEncryptDataResult").arg(0));
        Hashtable<String, String> key = new Hashtable<String, String>();
        key.put("index", "01");
        key.put("encSK", "00112233445566778899AABBCCDDEEFF");
        key.put("kcv", "");
        c.injectSessionKey(key);
        ReaderSession.Event injected = session.await("onReturnInjectSessionKeyResult");
        assertEquals(true, injected.arg(0));
        c.resetSession();
        // resetSession takes effect without a callback being awaited.
        assertFalse(c.isSessionInitialized());
    }

    @Test
    public void barcodeReader() {
        // No connect(): the barcode reader is started and stopped by itself.
        session = new ControllerSession();
        BBDeviceController c = session.controller;
        assertFalse(c.getBarcode());
        c.startBarcodeReader();
        session.await("onBarcodeReaderConnected");
        assertTrue(c.getBarcode());
        // The barcode device is fed a scan, and it must come back unchanged through
        // onReturnBarcode.
        BBDeviceController.barcodeDevice.present("4006381333931");
        assertEquals("4006381333931", session.await("onReturnBarcode").arg(0));
        c.stopBarcodeReader();
        session.await("onBarcodeReaderDisconnected");
        // getBarcode follows the reader's connection: false before it starts, true after it
        // connects, and false again after it disconnects.
        assertFalse(c.getBarcode());
    }
}
