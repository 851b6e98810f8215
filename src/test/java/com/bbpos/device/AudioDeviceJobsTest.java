package com.bbpos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.bbpos.standin.TestCard;
import com.bbpos.standin.audio.AudioJackReader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The audio-jack reader's jobs: each runs from BBDeviceController.getInstance(...) and
 * startAudio() against the reader stand-in on the jack (its tone bursts through ShadowAudioTrack,
 * its answers through ShadowAudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceJobsTest {

    private Application app;
    private AudioManager audioManager;
    private AudioJackReader reader;
    private BBDeviceController controller;
    /**
     * Filled by the listener proxy and drained by await under the same list lock; each entry is
     * the method name followed by its argument array.
     */
    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    /**
     * Hands each written block to the reader with the volume as a fraction (8 of 15 gives about
     * 0.53), so volume changes reach what the reader hears.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener jackOut = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            reader.hear(data, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / (double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A wired-headset input is listed so the controller finds an audio device from the start.
        shadowOf(audioManager).setInputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        // This is static and set again in every setUp, so the 60000 set by one test does not carry
        // over; 500 ms keeps not-here checks short.
        DeviceController.deviceHereTimeout = 500;
        reader = new AudioJackReader();
        ShadowAudioTrack.addAudioDataListener(jackOut);
        // Each read by the controller's AudioRecord is filled from the reader's reply signal, and
        // the count returned is how much the reader supplied.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                return reader.speak(buf, offset, size);
            }
        });
        BBDeviceController.BBDeviceControllerListener listener = (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BBDeviceController.BBDeviceControllerListener.class},
                (proxy, method, args) -> {
                    // Object methods are answered locally, so the proxy can be compared and hashed
                    // without recording anything.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                    }
                    events.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
                    return null;
                });
        // a controller left by an earlier test holds that test's application; this test makes its own
        java.lang.reflect.Field instance = BBDeviceController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = BBDeviceController.getInstance(app, listener);
        controller.startAudio();
    }

    @After
    public void tearDown() {
        controller.releaseBBDeviceController();
        ShadowAudioTrack.removeAudioDataListener(jackOut);
        ShadowAudioRecord.clearSource();
        // volumeOffset is static, so its default is put back before the next test.
        AudioJackConnection.volumeOffset = AudioJackConnection.DEFAULT_VOLUME_OFFSET;
    }

    /** The arguments of the next listener call of that name (earlier calls of other names are dropped). */
    private Object[] await(String name) {
        // Removes each event it scans, so the matched event and any earlier events of other names
        // are gone for later awaits; events after the match stay queued.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                while (!events.isEmpty()) {
                    Object[] event = events.remove(0);
                    if (event[0].equals(name)) {
                        return (Object[]) event[1];
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the assertion error.
                break;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static Hashtable<String, Object> table(Object... keyValues) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        // Reads keys and values in pairs: an odd count throws ArrayIndexOutOfBoundsException, and
        // a non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            table.put((String) keyValues[i], keyValues[i + 1]);
        }
        return table;
    }

    private static byte[] tdes(byte[] data, int mode) throws Exception {
        // ECB with no padding, so data must be a multiple of 8 bytes; one fixed 24-byte key both
        // checks what the reader encrypted and builds the expected ciphertext.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(new byte[24], "DESede"));
        return cipher.doFinal(data);
    }

    /** Runs a whole chip transaction over the jack and returns its result. */
    private Object runTransaction(TestCard card, String amount, String pin, String responseCode) throws Exception {
        reader.insertCard(card);
        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START,
                "checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        // startEmv carried no amount, so the reader asks for one.
        await("onRequestSetAmount");
        assertTrue(controller.setAmount(table("amount", amount, "currencyCode", "840",
                "transactionType", BBDeviceController.TransactionType.GOODS)));
        @SuppressWarnings("unchecked")
        ArrayList<String> apps = (ArrayList<String>) await("onRequestSelectApplication")[0];
        assertEquals(Arrays.asList("CREDIT", "DEBIT"), apps);
        // Chooses index 1, DEBIT, whose AID must appear in the online data below.
        controller.selectApplication(1);
        await("onRequestTerminalTime");
        controller.sendTerminalTime("261216093000");
        assertEquals(BBDeviceController.DisplayText.ENTER_PIN, await("onRequestDisplayText")[0]);
        controller.sendPinEntryResult(pin);
        Object[] pinEntry = await("onReturnPinEntryResult");
        assertEquals(BBDeviceController.PinEntryResult.ENTERED, pinEntry[0]);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> pinData = (Hashtable<String, String>) pinEntry[1];
        // The decrypted epb must equal the format 0 block built here from the same PIN and PAN.
        assertEquals(pinBlock(pin, card.pan), toHex(tdes(hex(pinData.get("epb")), Cipher.DECRYPT_MODE)));
        assertTrue(pinData.get("ksn").startsWith("ffff9876543210e0"));
        await("onRequestFinalConfirm");
        controller.sendFinalConfirmResult(true);
        String online = (String) await("onRequestOnlineProcess")[0];
        // Online data must hold tag 4F with the selected AID, and tag 9A with the first six digits
        // of the terminal time sent above.
        assertTrue(online.toUpperCase().contains("4F07A0000000043060"));
        assertTrue(online.contains("9a03261216"));
        // The response code goes back as an 8A element and must reappear in the batch data.
        controller.sendOnlineProcessResult("8A02" + responseCode);
        String batch = (String) await("onReturnBatchData")[0];
        assertTrue(batch.toUpperCase().contains("8A02" + responseCode));
        return await("onReturnTransactionResult")[0];
    }

    @Test
    public void audioStartsStopsDetectsPlugAndConfiguresItself() {
        assertTrue(controller.isAudioDevicePlugged());
        controller.setDetectAudioDevicePlugged(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await("onAudioDeviceUnplugged");
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        await("onAudioDevicePlugged");

        // the reader hears from half the music volume up: with a maximum of 15 that is 8, 7 steps down
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        controller.startAudioAutoConfig();
        await("onAudioAutoConfigProgressUpdate");
        Object[] completed = await("onAudioAutoConfigCompleted");
        assertEquals(true, completed[0]);
        assertEquals("volume=" + (max - (max + 1) / 2), completed[1]);

        // With the volume at its maximum, isDeviceHere answers false; after resetAudioConfig it
        // answers true again.
        controller.setAudioAutoConfig("volume=" + max);
        controller.isDeviceHere();
        assertEquals(false, await("onDeviceHere")[0]);
        controller.resetAudioConfig();
        controller.isDeviceHere();
        assertEquals(true, await("onDeviceHere")[0]);

        controller.setAudioAutoConfig("volume=" + max);
        controller.startAudioAutoConfig();
        // Cancelling straight after the start reports INTERRUPTED through onAudioAutoConfigError.
        controller.cancelAudioAutoConfig();
        assertEquals(BBDeviceController.AudioAutoConfigError.INTERRUPTED, await("onAudioAutoConfigError")[0]);

        // Once audio is stopped, a command ends in onError.
        controller.stopAudio();
        controller.getDeviceInfo();
        await("onError");
    }
    @Test
    @SuppressWarnings("unchecked")
    public void deviceInfoReportsVersionsBatteryAndKsns() throws Exception {
        controller.getDeviceInfo();
        Hashtable<String, String> info = (Hashtable<String, String>) await("onReturnDeviceInfo")[0];
        assertEquals("1.0", info.get("hardwareVersion"));
        assertEquals("2.1", info.get("bootloaderVersion"));
        assertEquals("9.3.a.60", info.get("firmwareVersion"));
        assertEquals("60", info.get("formatID"));
        assertEquals("true", info.get("isSupportedNfc"));
        assertEquals("true", info.get("isSupportedTrack3"));
        assertEquals("3.9", info.get("batteryLevel"));
        assertEquals("79", info.get("batteryPercentage"));
        // The KSN counter reads 00000 before any encryption.
        assertEquals("ffff9876543210e00000", info.get("trackKsn"));
        assertEquals("0102030405060708090a0b0c", info.get("uid"));

        // each encryption moves the KSN on
        reader.swipeCard(TestCard.magstripe());
        controller.startSwipe();
        await("onReturnCheckCardResult");
        controller.getDeviceInfo();
        info = (Hashtable<String, String>) await("onReturnDeviceInfo")[0];
        // After one swipe the counter has moved to 00001.
        assertEquals("ffff9876543210e00001", info.get("pinKsn"));

        // the facade's getKsn: the KSNs and the reader's CSN
        final List<Hashtable<String, String>> ksns = Collections.synchronizedList(new ArrayList<Hashtable<String, String>>());
        AudioDevice device = AudioDevice.getInstance(app, new AudioDeviceListener() {
            @Override
            public void onReturnKsnData(Hashtable<String, String> ksnData) {
                ksns.add(ksnData);
            }
        });
        device.startAudio();
        device.getKsn();
        // The facade's callback is not queued for await, so this loop polls the list for up to 10
        // s.
        long end = System.currentTimeMillis() + 10000;
        while (ksns.isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals("ffff9876543210e00001", ksns.get(0).get("trackKsn"));
        assertEquals("00112233445566778899", ksns.get(0).get("csn"));
        device.release();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cardReadSwipeInsertAndEmvCardData() throws Exception {
        TestCard stripe = TestCard.magstripe();
        reader.swipeCard(stripe);
        controller.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT));
        Object[] result = await("onReturnCheckCardResult");
        assertEquals(BBDeviceController.CheckCardResult.MSR, result[0]);
        Hashtable<String, String> card = (Hashtable<String, String>) result[1];
        assertEquals(stripe.maskedPan(), card.get("maskedPAN"));
        assertEquals(stripe.expiry, card.get("expiryDate"));
        assertEquals("101", card.get("serviceCode"));
        assertEquals(stripe.name, card.get("cardholderName").trim());
        assertEquals("" + stripe.track2().length(), card.get("track2Length"));
        // copyOf cuts or zero-pads the ciphertext to 40 bytes, a multiple of 8 for the cipher;
        // only the first track2-length characters of the result are compared.
        byte[] track2 = tdes(Arrays.copyOf(hex(card.get("encTrack2")), 40), javax.crypto.Cipher.DECRYPT_MODE);
        assertEquals(stripe.track2(), new String(track2, 0, stripe.track2().length()));

        // a chip card swiped where it could be inserted must be inserted; swipe-only reads it
        reader.swipeCard(TestCard.chip());
        controller.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT));
        assertEquals(BBDeviceController.CheckCardResult.USE_ICC_CARD, await("onReturnCheckCardResult")[0]);
        reader.swipeCard(TestCard.chip());
        controller.startSwipe();
        assertEquals(BBDeviceController.CheckCardResult.MSR, await("onReturnCheckCardResult")[0]);

        controller.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        // INSERT with no card in the slot returns NO_CARD; the pending check is then cancelled and
        // reports true.
        assertEquals(BBDeviceController.CheckCardResult.NO_CARD, await("onReturnCheckCardResult")[0]);
        controller.cancelCheckCard();
        assertEquals(true, await("onReturnCancelCheckCardResult")[0]);
        TestCard chip = TestCard.chip();
        reader.insertCard(chip);
        controller.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        assertEquals(BBDeviceController.CheckCardResult.INSERTED_CARD, await("onReturnCheckCardResult")[0]);

        controller.getEmvCardData();
        Object[] data = await("onReturnEmvCardDataResult");
        assertEquals(true, data[0]);
        // Card data must hold tag 5f20 with length 09, followed by the name's bytes in hex.
        assertTrue(((String) data[1]).contains("5f2009" + HexUtils.toHexString(chip.name.getBytes())));
        controller.getEmvCardNumber();
        data = await("onReturnEmvCardNumber");
        assertEquals(true, data[0]);
        // The first six digits and the digits from index 12 on are kept, with six X's between
        // them.
        assertEquals(chip.pan.substring(0, 6) + "XXXXXX" + chip.pan.substring(12), data[1]);
        reader.removeCard();
        controller.getEmvCardData();
        // With the card removed, the card-data read reports false.
        assertEquals(false, await("onReturnEmvCardDataResult")[0]);
    }

    @Test
    public void emvTransactionIsApprovedOnline() throws Exception {
        assertEquals(BBDeviceController.TransactionResult.APPROVED, runTransaction(TestCard.chip(), "12.34", "1234", "3030"));
    }

    @Test
    public void emvTransactionRetriesWrongPinAndEndsDeclinedOrCancelled() {
        reader.insertCard(TestCard.chip());
        // Amount and currency go in the startEmv table, so no onRequestSetAmount is awaited.
        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "amount", "5.00", "currencyCode", "840",
                "transactionType", BBDeviceController.TransactionType.GOODS));
        await("onRequestSelectApplication");
        controller.selectApplication(0);
        await("onRequestTerminalTime");
        controller.sendTerminalTime("261216093000");
        assertEquals(BBDeviceController.DisplayText.ENTER_PIN, await("onRequestDisplayText")[0]);
        controller.sendPinEntryResult("9999");
        // A wrong PIN shows INCORRECT_PIN and then ENTER_PIN; after the second wrong PIN the
        // reader shows LAST_PIN_TRY instead.
        assertEquals(BBDeviceController.DisplayText.INCORRECT_PIN, await("onRequestDisplayText")[0]);
        assertEquals(BBDeviceController.DisplayText.ENTER_PIN, await("onRequestDisplayText")[0]);
        controller.sendPinEntryResult("9999");
        assertEquals(BBDeviceController.DisplayText.INCORRECT_PIN, await("onRequestDisplayText")[0]);
        assertEquals(BBDeviceController.DisplayText.LAST_PIN_TRY, await("onRequestDisplayText")[0]);
        controller.sendPinEntryResult("1234");
        assertEquals(BBDeviceController.DisplayText.PIN_OK, await("onRequestDisplayText")[0]);
        // The final confirmation is sent without awaiting its request; the next await discards
        // that callback.
        controller.sendFinalConfirmResult(true);
        await("onRequestOnlineProcess");
        // A response code different from the approved run's ends as DECLINED.
        controller.sendOnlineProcessResult("8A023035");
        assertEquals(BBDeviceController.TransactionResult.DECLINED, await("onReturnTransactionResult")[0]);

        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "amount", "5.00", "currencyCode", "840"));
        await("onRequestSelectApplication");
        controller.cancelSelectApplication();
        // Cancelling at application selection ends the transaction as CANCELED_OR_TIMEOUT.
        assertEquals(BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT, await("onReturnTransactionResult")[0]);

        reader.removeCard();
        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START));
        // With no card inserted, the transaction ends at once with NOT_ICC.
        assertEquals(BBDeviceController.TransactionResult.NOT_ICC, await("onReturnTransactionResult")[0]);
    }

    @Test
    public void setAmountWithoutACurrencyCodeIsInvalidInput() {
        assertFalse(controller.setAmount("5.00", null, null, BBDeviceController.TransactionType.GOODS, null));
        assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void capksAndEmvReports() throws Exception {
        controller.getCAPKList();
        List<CAPK> list = (List<CAPK>) await("onReturnCAPKList")[0];
        assertEquals(1, list.size());
        assertEquals("a000000004", list.get(0).rid);
        assertEquals("f1", list.get(0).index);
        controller.getCAPKDetail(list.get(0).location);
        CAPK detail = (CAPK) await("onReturnCAPKDetail")[0];
        // The checksum is the SHA-1 over the hex-decoded concatenation of rid, index, modulus and
        // exponent.
        assertEquals(sha1(detail.rid + detail.index + detail.modulus + detail.exponent), detail.checksum);
        Hashtable<String, String> key = new Hashtable<String, String>();
        key.put("rid", "A000000004");
        key.put("index", "F1");
        controller.findCAPKLocation(key);
        assertEquals(list.get(0).location, await("onReturnCAPKLocation")[0]);

        CAPK capk = new CAPK();
        capk.location = "02";
        capk.rid = "a000000003";
        capk.index = "92";
        capk.exponent = "03";
        capk.modulus = "996af56f569187d09293c14810450ed8ee3357397b18a2458efaa92da3b6df6514ec060195318fd43be9b8f0cc669e3f844057cbddf8bda191bb64473bc8dc9a730db8f6b4ede3924186ffd9b8c7735789c23a36ba0b8af65372eb57ea5d89e7d14e9c7b6b557460f10885da16ac923f15af3758f0f03ebd3c5c2c949cba306db44e6a2c076c5f67e281d7ef56785dc4d75945e491f01918800a9e2dc66f60080566ce0daf8d17ead46ad8e30a247c9f";
        // A checksum that does not match that digest is refused with false; the matching one is
        // then accepted, and the list grows to two.
        capk.checksum = "0000000000000000000000000000000000000000";
        controller.updateCAPK(capk);
        assertEquals(false, await("onReturnUpdateCAPKResult")[0]);
        capk.checksum = sha1(capk.rid + capk.index + capk.modulus + capk.exponent);
        controller.updateCAPK(capk);
        assertEquals(true, await("onReturnUpdateCAPKResult")[0]);
        controller.getCAPKList();
        assertEquals(2, ((List<CAPK>) await("onReturnCAPKList")[0]).size());

        runTransaction(TestCard.chip(), "12.34", "1234", "3030");
        controller.getEmvReportList();
        Hashtable<String, String> reports = (Hashtable<String, String>) await("onReturnEmvReportList")[0];
        // After the transaction, the report list maps key 02 to the selected AID.
        assertEquals("a0000000043060", reports.get("02"));
        controller.getEmvReport("02");
        String report = (String) await("onReturnEmvReport")[0];
        // The report holds the amount 12.34 as the 12 digits under 9F02, and the 8A element sent
        // online.
        assertTrue(report.contains("9f0206000000001234"));
        assertTrue(report.contains("8a023030"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void iccPowerAndApdu() {
        reader.insertCard(TestCard.chip());
        controller.powerOnIcc(new Hashtable<String, Object>());
        Object[] on = await("onReturnPowerOnIccResult");
        assertEquals(true, on[0]);
        // The ATR returned on power-on starts with 3b68.
        assertTrue(((String) on[2]).startsWith("3b68"));
        // apduLength counts bytes: 24 hex digits make 12.
        controller.sendApdu(table("apdu", "00A4040007A0000000041010", "apduLength", 12));
        Hashtable<String, Object> apdu = (Hashtable<String, Object>) await("onReturnApduResult")[1];
        assertEquals(0, apdu.get("status"));
        assertTrue(((String) apdu.get("apdu")).startsWith("6f"));
        assertTrue(((String) apdu.get("apdu")).endsWith("9000"));
        controller.sendApdu(table("apdu", "00A4040007A0000000999999", "apduLength", 12));
        // An unknown AID returns only the status word 6a82.
        assertEquals("6a82", ((Hashtable<String, Object>) await("onReturnApduResult")[1]).get("apdu"));
        controller.powerOffIcc();
        assertEquals(true, await("onReturnPowerOffIccResult")[0]);
        controller.powerOffIcc();
        // A second power-off reports false, and an APDU sent after it returns status 1.
        assertEquals(false, await("onReturnPowerOffIccResult")[0]);
        controller.sendApdu(table("apdu", "0084000008", "apduLength", 5));
        assertEquals(1, ((Hashtable<String, Object>) await("onReturnApduResult")[1]).get("status"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void terminalSettingsAndAids() {
        controller.readTerminalSetting("9F1A");
        assertEquals("9f1a020840", ((Hashtable<String, Object>) await("onReturnReadTerminalSettingResult")[0]).get("9F1A"));
        controller.updateTerminalSetting("9F1A020826");
        assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, await("onReturnUpdateTerminalSettingResult")[0]);
        controller.readTerminalSetting("9F1A");
        assertEquals("9f1a020826", ((Hashtable<String, Object>) await("onReturnReadTerminalSettingResult")[0]).get("9F1A"));
        // A three-byte value for 9F1A is refused as LENGTH_INCORRECT.
        controller.updateTerminalSetting("9F1A03082600");
        assertEquals(BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT, await("onReturnUpdateTerminalSettingResult")[0]);
        controller.updateTerminalSetting("DF7F0101");
        assertEquals(BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND, await("onReturnUpdateTerminalSettingResult")[0]);
        // The read reports TAG_NOT_FOUND under the tag's own key instead of a value.
        controller.readTerminalSetting("DF7F");
        assertEquals(BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND,
                ((Hashtable<String, Object>) await("onReturnReadTerminalSettingResult")[0]).get("DF7F"));

        Hashtable<String, String> aid = new Hashtable<String, String>();
        aid.put("aid", "A0000000041010");
        aid.put("appVersion", "0002");
        aid.put("terminalFloorLimit", "00002710");
        controller.updateAID(aid);
        assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS,
                ((Hashtable<String, Object>) await("onReturnUpdateAIDResult")[0]).get("A0000000041010"));
        controller.readAID("A0000000041010");
        Hashtable<String, Object> entry = (Hashtable<String, Object>) await("onReturnReadAIDResult")[0];
        // readAID returns the settings under EMV tags: aid as 9F06, appVersion as 9F09,
        // terminalFloorLimit as 9F1B.
        assertEquals("A0000000041010", entry.get("9F06"));
        assertEquals("0002", entry.get("9F09"));
        assertEquals("00002710", entry.get("9F1B"));
        // One unknown key makes the whole update invalid input.
        aid.put("unknownSetting", "01");
        controller.updateAID(aid);
        assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
        // an AID call the reader never got leaves the next terminal-setting answer to its own callback
        controller.updateTerminalSetting("9F1A020840");
        assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, await("onReturnUpdateTerminalSettingResult")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pinAndDataEncryption() throws Exception {
        controller.encryptPin(table("pin", "1234", "pan", "5413330000000019"));
        Object[] pin = await("onReturnEncryptPinResult");
        assertEquals(true, pin[0]);
        Hashtable<String, String> epb = (Hashtable<String, String>) pin[1];
        // ISO 9564 format 0: 041234FFFFFFFFFF XOR 0000333000000001 (PAN digits before the check digit)
        assertEquals("041207CFFFFFFFFE", toHex(tdes(hex(epb.get("epb")), javax.crypto.Cipher.DECRYPT_MODE)));
        // The first encryption uses counter 00000; the data encryption next moves it to 00001.
        assertEquals("ffff9876543210e00000", epb.get("ksn"));

        String data = "00112233445566778899aabbccddeeff";
        controller.encryptDataWithSettings(table("data", data,
                "encryptionMethod", BBDeviceController.EncryptionMethod.TDES_ECB,
                "keyUsage", BBDeviceController.EncryptionKeyUsage.TEK));
        Object[] encrypted = await("onReturnEncryptDataResult");
        assertEquals(true, encrypted[0]);
        Hashtable<String, String> result = (Hashtable<String, String>) encrypted[1];
        // The expected ciphertext is computed here with the same key: 16 bytes, in two ECB blocks.
        assertEquals(toHex(tdes(hex(data), javax.crypto.Cipher.ENCRYPT_MODE)), result.get("encData").toUpperCase());
        assertEquals("ffff9876543210e00001", result.get("ksn"));

        // A two-digit PIN is refused as invalid input.
        controller.encryptPin(table("pin", "12", "pan", "5413330000000019"));
        assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
        // Two bytes of data, with no keyUsage, are refused as invalid input.
        controller.encryptDataWithSettings(table("data", "0011", "encryptionMethod", BBDeviceController.EncryptionMethod.TDES_ECB));
        assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
    }

    @Test
    public void deviceHereEnableUsbAndPowerOff() throws Exception {
        controller.isDeviceHere();
        assertEquals(true, await("onDeviceHere")[0]);

        // stopping ends a check that waits (the reader doesn't hear it) as no device here; the
        // driver answers again after the next start
        DeviceController.deviceHereTimeout = 60000;
        controller.setAudioAutoConfig("volume=" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        controller.isDeviceHere();
        // Gives the check time to start before audio stops.
        Thread.sleep(500);
        controller.stopAudio();
        assertEquals(false, await("onDeviceHere")[0]);
        controller.resetAudioConfig();
        controller.startAudio();
        // A device-info reply shows the driver answers again before the check is repeated.
        controller.getDeviceInfo();
        await("onReturnDeviceInfo");
        controller.isDeviceHere();
        assertEquals(true, await("onDeviceHere")[0]);

        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        AudioDevice device = AudioDevice.getInstance(app, new AudioDeviceListener() {
            @Override
            public void onRequestReady() {
                calls.add("ready");
            }

            @Override
            public void onCommandResult(DeviceTypes.CommandResult result) {
                calls.add("result " + result);
            }

            @Override
            public void onPowerDown() {
                calls.add("power down");
            }
        });
        device.startAudio();
        // Four calls; the loop below waits up to 10 s for the four callbacks and then checks their
        // order.
        device.setEnabled(true);
        device.startUsb();
        device.setEnabled(false);
        device.powerDown();
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < 4 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals(Arrays.asList("ready", "result FAIL", "result SUCCESS", "power down"), calls);
        device.release();
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 PAN digits before the check digit. */
    private static String pinBlock(String pin, String pan) {
        // The length goes in one hex digit: PIN 1234 gives 041234 plus ten F's, 16 digits in all;
        // a PIN of more than 14 digits makes substring throw.
        String field = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF".substring(pin.length());
        // Takes the 12 digits before the last digit, so the PAN needs at least 13 digits.
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        // %016X restores the leading zeros that the BigInteger XOR drops.
        return String.format("%016X", new java.math.BigInteger(field, 16).xor(new java.math.BigInteger(panField, 16)));
    }

    private static String sha1(String hex) throws Exception {
        // Hashes the bytes the hex stands for, not its characters, and returns lowercase hex to
        // match the CAPK fields.
        return toHex(java.security.MessageDigest.getInstance("SHA-1").digest(hex(hex))).toLowerCase();
    }

    private static byte[] hex(String s) {
        return HexUtils.hexToBytes(s);
    }

    private static String toHex(byte[] b) {
        return HexUtils.toHexString(b).toUpperCase();
    }
}
