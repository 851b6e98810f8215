package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garsatix.kernel.CardSlots;
import com.garsatix.kernel.Keypad;
import com.garsatix.kernel.TestCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;

/** The terminal's EMV API on its own, from new EmvApi(listener), over the kernel stand-ins. */
@RunWith(TerminalTestRunner.class)
public class EmvApiTest {
    private RecordingListener listener;
    private EmvApi api;

    @Before
    public void setUp() throws Exception {
        CardSlots.clear();
        Keypad.clear();
        listener = new RecordingListener();
        api = new EmvApi(listener);
        api.emv_setContext(Robolectric.buildActivity(Activity.class).get());
        // The default reaction confirms both the card number and the final confirmation, so a
        // transaction only stops for application choice, PIN and online processing. Individual
        // tests replace it.
        listener.reaction = e -> {
            if (e.equals("onRequestConfirmCardno")) api.sendConfirmCardnoResult(true);
            if (e.equals("onRequestFinalConfirm")) api.sendFinalConfirmResult(true);
        };
        // The kernel keeps stored AIDs and keys between API instances, so clearing first leaves
        // exactly the two loaded here.
        api.clearAID();
        api.updateAID(contactAid("A000000003"));
        api.updateAID(contactAid("A000000004"));
        api.clearCAPK();
        EmvApi.updateCAPK(capk("A000000003"));
        EmvApi.updateCAPK(capk("A000000004"));
        // TLV for tag 9F1A, length 02, value 0710. readsKernelTags and
        // readsAndUpdatesTerminalSettings expect this value back.
        api.updateTerminalSetting("9F1A020710");
    }

    @Test
    public void detectsSwipeChipAndTapAndCancels() throws Exception {
        CardSlots.swipe(TestCard.magstripe());
        api.checkCard(timeout("5000"));
        assertTrue(listener.last(), listener.last().startsWith("onReturnCheckCardResult MSR"));
        assertTrue(listener.last().contains("CardNo=6007001234567890"));

        CardSlots.insert(TestCard.visaChip());
        api.checkCard(timeout("5000"));
        assertEquals("onReturnCheckCardResult INSERTED_CARD {}", listener.last());
        // Empties the contact slot so that the next check sees only the tapped card.
        CardSlots.remove();

        CardSlots.tap(TestCard.visaChip());
        api.checkCard(timeout("5000"));
        assertEquals("onReturnCheckCardResult TAP_CARD_DETECTED {}", listener.last());
        CardSlots.takeAway();

        // This checkCard blocks with no card present. The loop keeps cancelling every 100 ms until
        // the thread ends, because one early cancel could arrive before the check had started
        // waiting.
        Thread waiting = new Thread(() -> api.checkCard(timeout("20000")));
        waiting.start();
        while (waiting.isAlive()) {
            Thread.sleep(100);
            api.cancelCheckCard();
        }
        assertEquals("onError DEVICE_BUSY cancel", listener.last());
    }

    @Test
    public void chipTransactionWithChoicePinAndOnlineResult() {
        CardSlots.insert(TestCard.mastercardTwoApps().cvm(TestCard.Cvm.ONLINE_PIN));

        api.startEmv(emv("12.34"));
        // Index 1 in the next call picks the second application, MAESTRO. Its AID A0000000043060
        // then appears in tag 84 of the online data.
        assertEquals("onRequestSelectApplication [MASTERCARD, MAESTRO]", listener.last());
        api.selectApplication(1);
        assertEquals("onRequestPinEntry KEYPAD", listener.last());
        api.sendPinEntryResult("0123456789ABCDEF");
        String f55 = listener.last("onRequestOnlineProcess");
        assertNotNull(listener.events.toString(), f55);
        // 9F02 06 000000001234 is the amount "12.34" as twelve BCD digits of minor units. 5F2A 02
        // 0710 comes from currency code "710". 9F34 holds the CVM results and 9F27 the cryptogram
        // information.
        assertTrue(f55, f55.contains("9F0206000000001234") && f55.contains("5F2A020710")
                && f55.contains("8407A0000000043060") && f55.contains("9F3403420300") && f55.contains("9F270180"));
        // Tag 8A, the authorisation response code, with the two ASCII bytes "00" gives APPROVED.
        // "05" in the second run gives DECLINED.
        api.sendOnlineProcessResult("8A023030");
        assertEquals("onReturnTransactionResult APPROVED", listener.last());

        api.startEmv(emv("12.34"));
        api.selectApplication(0);
        api.sendPinEntryResult("0123456789ABCDEF");
        api.sendOnlineProcessResult("8A023035");
        assertEquals("onReturnTransactionResult DECLINED", listener.last());
    }

    @Test
    public void offlinePinIsVerifiedByTheCardAndCanBeCancelled() {
        CardSlots.insert(TestCard.visaChip().cvm(TestCard.Cvm.OFFLINE_PIN));
        Keypad.type("1234");
        api.startEmv(emv("5.00"));
        api.selectApplication(0);
        // CVM results 01 03 02 record a plaintext offline PIN with a successful result. With the
        // wrong PIN 9999 the last byte is 01, failed, and the TVR's third byte 80 flags the failed
        // cardholder verification.
        assertEquals("010302", api.getValByTag(0x9F34));

        Keypad.type("9999");
        api.startEmv(emv("5.00"));
        api.selectApplication(0);
        assertEquals("010301", api.getValByTag(0x9F34));
        assertTrue(api.getValByTag(0x95), api.getValByTag(0x95).startsWith("000080"));

        // A cancel on the keypad during the PIN step ends the transaction as CANCELED_OR_TIMEOUT.
        Keypad.pressCancel();
        api.startEmv(emv("5.00"));
        api.selectApplication(0);
        assertEquals("onReturnTransactionResult CANCELED_OR_TIMEOUT", listener.last());
    }

    @Test
    public void fallsBackToTheStripe() {
        // This card's only application is absent from the loaded AIDs, so the chip offers no EMV
        // application. The reaction swipes the same card, and the stripe result arrives within the
        // same startEmv call.
        TestCard foreign = new TestCard("4000123412341234", "2812", "201", "FOREIGN/CARD").chip("A0000009991010", "OTHER");
        listener.reaction = e -> {
            if (e.equals("onReturnTransactionResult NO_EMV_APPS")) {
                CardSlots.remove();
                CardSlots.swipe(foreign);
            }
        };
        CardSlots.insert(foreign);
        api.startEmv(emv("1.00"));
        assertTrue(listener.events.contains("onReturnTransactionResult NO_EMV_APPS"));
        assertTrue(listener.last(), listener.last().startsWith("onReturnCheckCardResult MSR")
                && listener.last().contains("CardNo=4000123412341234"));

        TestCard mute = TestCard.visaChip();
        // With this replaced ATR the check reports NEED_FALLBACK. The reaction then swipes, and
        // the last event is the stripe read of the card's number.
        mute.atr = new byte[]{0x3B, 0x21, 0x50, 0x00};
        listener.reaction = e -> {
            if (e.startsWith("onReturnCheckCardResult NEED_FALLBACK")) {
                CardSlots.remove();
                CardSlots.swipe(mute);
            }
        };
        CardSlots.insert(mute);
        api.checkCard(timeout("5000"));
        assertTrue(listener.last(), listener.last().startsWith("onReturnCheckCardResult MSR")
                && listener.last().contains("CardNo=4761739001010010"));
    }

    @Test
    public void aChipWhoseHistoricalBytesEndInAOneByteObjectIsNoFallback() {
        TestCard card = TestCard.visaChip();
        // By the test's name, the historical bytes of this ATR end in a one-byte object. The card
        // must still be reported as inserted rather than sent to fallback.
        card.atr = new byte[]{0x3B, 0x03, (byte) 0x80, 0x31, (byte) 0xC0};
        CardSlots.insert(card);
        api.checkCard(timeout("2000"));
        assertEquals("onReturnCheckCardResult INSERTED_CARD {}", listener.last());
    }

    @Test
    public void aRejectedFinalConfirmCancelsTheTransaction() {
        listener.reaction = e -> {
            if (e.equals("onRequestConfirmCardno")) api.sendConfirmCardnoResult(true);
            if (e.equals("onRequestFinalConfirm")) api.sendFinalConfirmResult(false);
        };
        CardSlots.insert(TestCard.visaChip());
        api.startEmv(emv("5.00"));
        api.selectApplication(0);
        assertEquals("onReturnTransactionResult CANCELED", listener.last());
    }

    @Test
    public void cashbackIsReadInTheUnitOfTheAmount() {
        CardSlots.insert(TestCard.visaChip().cvm(TestCard.Cvm.NONE));
        Hashtable<String, Object> data = emv("5.00");
        // Cashback is given in the same units as the amount, so "1.50" becomes 150 minor units in
        // tag 9F03.
        data.put("cashbackAmount", "1.50");
        api.startEmv(data);
        assertEquals("000000000150", api.getValByTag(0x9F03));
    }

    @Test
    public void readsKernelTags() {
        CardSlots.insert(TestCard.visaChip().cvm(TestCard.Cvm.NONE));
        api.startEmv(emv("0.29"));
        api.selectApplication(0);

        assertEquals("000000000029", api.getValByTag(0x9F02));
        // A tag the kernel does not hold reads as an empty string, and getTlvByTagLists leaves it
        // out. The rest keep the requested order: 9F02, 5F2A, then 9F1A.
        assertEquals("", api.getValByTag(0x9F79));
        assertEquals("9F02060000000000295F2A0207109F1A020710",
                api.getTlvByTagLists(Arrays.asList("9F02", "5F2A", "9F79", "9F1A")));
    }

    @Test
    public void readsAndUpdatesTerminalSettings() {
        api.readTerminalSetting("9F1A");
        assertEquals("onReturnReadTerminalSettingResult SUCCESS 9F1A020710", listener.last());

        // A lowercase tag is accepted and reads back in uppercase.
        api.updateTerminalSetting("9f3303E0E1C8");
        api.readTerminalSetting("9F33");
        assertEquals("onReturnReadTerminalSettingResult SUCCESS 9F3303E0E1C8", listener.last());
    }

    @Test
    public void loadsAndClearsAidsAndCapks() {
        listener.reaction = e -> {
            if (e.equals("onRequestConfirmCardno")) api.sendConfirmCardnoResult(true);
            if (e.equals("onRequestFinalConfirm")) api.sendFinalConfirmResult(true);
            if (e.equals("onReturnTransactionResult NO_EMV_APPS")) {
                CardSlots.remove();
                CardSlots.swipe(TestCard.visaChip());
            }
        };
        // With no AIDs loaded the chip finds no application, and the reaction switches to a swipe.
        api.clearAID();
        CardSlots.insert(TestCard.visaChip().cvm(TestCard.Cvm.NONE));
        api.startEmv(emv("1.00"));
        assertTrue(listener.events.contains("onReturnTransactionResult NO_EMV_APPS"));

        api.updateAID(contactAid("A000000003"));
        CardSlots.insert(TestCard.visaChip().cvm(TestCard.Cvm.NONE));
        api.startEmv(emv("1.00"));
        assertEquals("onRequestSelectApplication [VISA CREDIT]", listener.last());
        api.selectApplication(0);
        // With the key loaded, the TVR's first byte is 00. After clearCAPK the same card is still
        // inserted and the first byte becomes 40.
        assertTrue(api.getValByTag(0x95), api.getValByTag(0x95).startsWith("00"));

        api.clearCAPK();
        api.startEmv(emv("1.00"));
        api.selectApplication(0);
        assertTrue("data authentication fails without the CAPK", api.getValByTag(0x95).startsWith("40"));

        // updateCAPK_nfc reports success as 0. The Hashtable below is the contactless Visa AID
        // record that lets the PayPassApi tap go online.
        assertEquals(0, EmvApi.updateCAPK_nfc(capk("A000000003")));
        Hashtable<String, Object> visa = new Hashtable<>();
        visa.put("nfcCardType", "VisaCard");
        visa.put("ApplicationIdentifier", "A000000003");
        visa.put("TerminalTransactionQualifiers", "36004000");
        visa.put("TransactionLimit", "000000100000");
        visa.put("FloorLimit", "000000000000");
        visa.put("CvmRequiredLimit", "000000010000");
        visa.put("LimitSwitch", "FE00");
        visa.put("EmvTerminalFloorLimit", "00000000");
        assertTrue(api.updateAID_NFC(visa));
        PayPassApi payPass = new PayPassApi(0, "terminal");
        CardSlots.tap(TestCard.visaChip());
        payPass.processPayPassKernel(PayPassApiTest.purchase(1000), listener);
        assertEquals("onNFCrequestOnline", listener.last());

        // updateAID with action 3 and an empty record clears the contactless AIDs. The same tap
        // then fails with "Card not supported", which comes just before the final event.
        assertTrue(api.updateAID(3, ""));
        payPass.processPayPassKernel(PayPassApiTest.purchase(1000), listener);
        assertEquals("onNFCErrorInfor -2 Card not supported", listener.events.get(listener.events.size() - 2));
    }

    /** A later start of the app (a new process) finds the AIDs, keys and settings an earlier one stored. */
    @Test
    public void aLaterStartSellsWithWhatAnEarlierStartStored() {
        Hashtable<String, String> visa = contactAid("A000000003");
        // A floor limit above this 5.00 sale, so the later starts expect a TVR of all zeros.
        visa.put("terminalFloorLimit", "00002710");
        api.updateAID(visa);
        CardSlots.insert(TestCard.visaChip().cvm(TestCard.Cvm.NONE));
        api.startEmv(emv("5.00"));
        api.selectApplication(0);
        String cryptogramType = api.getValByTag(0x9F27);

        listener.reaction = e -> {
            if (e.equals("onRequestConfirmCardno")) api.sendConfirmCardnoResult(true);
            if (e.equals("onRequestFinalConfirm")) api.sendFinalConfirmResult(true);
            if (e.equals("onReturnTransactionResult NO_EMV_APPS")) {
                CardSlots.remove();
                CardSlots.swipe(TestCard.visaChip());
            }
        };
        // Each new EmvApi here runs on a freshly loaded kernel class and loads no AIDs, keys or
        // settings itself. Finding the application, the country code and the same cryptogram type
        // shows what the earlier start stored. The key cleared in the first block is missing in
        // the second.
        inNewProcess(() -> {
            api = new EmvApi(listener);
            api.startEmv(emv("5.00"));
            assertEquals("onRequestSelectApplication [VISA CREDIT]", listener.last());
            api.selectApplication(0);
            assertEquals("0710", api.getValByTag(0x9F1A));
            assertEquals("key found, under the floor limit", "0000000000", api.getValByTag(0x95));
            assertEquals(cryptogramType, api.getValByTag(0x9F27));
            api.clearCAPK();
        });
        inNewProcess(() -> {
            api = new EmvApi(listener);
            api.startEmv(emv("5.00"));
            api.selectApplication(0);
            assertTrue("the key cleared by the earlier start is gone", api.getValByTag(0x95).startsWith("40"));
        });
    }

    @Test
    public void powersTheCardAndExchangesApdus() {
        CardSlots.insert(TestCard.visaChip());
        api.powerOnIcc(new Hashtable<>());
        Hashtable<String, Object> select = new Hashtable<>();
        // apduLength is the command's size in bytes: 5 header bytes plus 7 AID bytes is 12. The
        // 28-byte reply is 26 bytes of data (6F plus its length 18 hex, that is 24) and the status
        // 9000.
        select.put("apdu", "00A4040007A0000000031010");
        select.put("apduLength", 12);
        api.sendApdu(select);
        assertEquals("onReturnApduResult true {apduLength=28, apdu=6F188407A0000000031010A50D500B564953412043524544495490"
                + "00}", listener.last());

        api.powerOffIcc();
        // After power-off the same APDU fails with DEVICE_ERROR.
        api.sendApdu(select);
        assertEquals("onReturnTransactionResult DEVICE_ERROR", listener.last());
    }

    /** Runs a start of the app as a new process would: the contact kernel begins with an empty memory. */
    private static void inNewProcess(Runnable start) {
        ClassLoader app = Thread.currentThread().getContextClassLoader();
        // Classes whose names start with com.garsatix.kernel.UropeKernel are defined again from
        // the parent's class bytes, so their static fields begin empty. Every other class is
        // delegated to the parent loader. This only reaches code that loads through the context
        // class loader.
        Thread.currentThread().setContextClassLoader(new ClassLoader(app) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.garsatix.kernel.UropeKernel")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // Checking inside the lock returns the class already defined by this loader,
                    // because defining the same name twice throws a LinkageError.
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        });
        try {
            start.run();
        } finally {
            // The original loader is restored even if an assertion inside start fails, so later
            // tests run on the usual kernel.
            Thread.currentThread().setContextClassLoader(app);
        }
    }

    private static Hashtable<String, Object> timeout(String ms) {
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("checkCardTimeout", ms);
        return data;
    }

    private static Hashtable<String, Object> emv(String amount) {
        Hashtable<String, Object> data = new Hashtable<>();
        // These defaults give an inserted-card sale with no cashback in currency 710. Tests that
        // need other values override entries in the returned table.
        data.put("emvOption", ContantPara.EmvOption.START);
        data.put("amount", amount);
        data.put("cashbackAmount", "0");
        data.put("currencyCode", "710");
        data.put("checkCardMode", ContantPara.CheckCardMode.INSERT);
        data.put("checkCardTimeout", "5");
        return data;
    }

    private static Hashtable<String, String> contactAid(String aid) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("aid", aid);
        data.put("appVersion", "008C");
        data.put("contactTACDefault", "DC4000A800");
        data.put("contactTACDenial", "0010000000");
        data.put("contactTACOnline", "DC4004F800");
        data.put("defaultDDOL", "9F3704");
        // A zero floor limit. aLaterStartSellsWithWhatAnEarlierStartStored raises it on its own
        // copy.
        data.put("terminalFloorLimit", "00000000");
        return data;
    }

    /** A test key of the scheme's RID at index 03, with its SHA-1 checksum. */
    static CAPK capk(String rid) {
        CAPK capk = new CAPK();
        capk.rid = rid;
        capk.index = "03";
        capk.exponent = "03";
        StringBuilder modulus = new StringBuilder();
        // A fixed 128-byte modulus built from (i*37+11)&0xFF. For example i=0 gives 0B, and i=7
        // gives 270&0xFF = 0E.
        for (int i = 0; i < 128; i++) modulus.append(String.format("%02X", (i * 37 + 11) & 0xFF));
        capk.modulus = modulus.toString();
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The checksum is SHA-1 over the hex of RID, index, modulus and exponent, joined in
            // that order and converted to bytes.
            sha1.update(Funs.StrToHexByte(rid + capk.index + capk.modulus + capk.exponent));
            byte[] d = sha1.digest();
            capk.checksum = Funs.bytes2HexString(d, d.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return capk;
    }
}
