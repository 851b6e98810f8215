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
 * Issue 6's jobs: each runs from BBDeviceController.getInstance(...) and startAudio() against the
 * reader stand-in on the jack (its tone bursts through ShadowAudioTrack, its answers through
 * ShadowAudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceJobsTest {

    private Application app;
    private AudioManager audioManager;
    private AudioJackReader reader;
    private BBDeviceController controller;
    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    private final ShadowAudioTrack.OnAudioDataWrittenListener jackOut = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            reader.hear(data, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / (double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setInputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        DeviceController.deviceHereTimeout = 500;
        reader = new AudioJackReader();
        ShadowAudioTrack.addAudioDataListener(jackOut);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                return reader.speak(buf, offset, size);
            }
        });
        BBDeviceController.BBDeviceControllerListener listener = (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BBDeviceController.BBDeviceControllerListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                    }
                    events.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
                    return null;
                });
        controller = BBDeviceController.getInstance(app, listener);
        controller.startAudio();
    }

    @After
    public void tearDown() {
        controller.releaseBBDeviceController();
        ShadowAudioTrack.removeAudioDataListener(jackOut);
        ShadowAudioRecord.clearSource();
        AudioJackConnection.volumeOffset = AudioJackConnection.DEFAULT_VOLUME_OFFSET;
    }

    /** The arguments of the next listener call of that name (earlier calls of other names are dropped). */
    private Object[] await(String name) {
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
                break;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static Hashtable<String, Object> table(Object... keyValues) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            table.put((String) keyValues[i], keyValues[i + 1]);
        }
        return table;
    }

    private static byte[] tdes(byte[] data, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(new byte[24], "DESede"));
        return cipher.doFinal(data);
    }

    /** Runs a whole chip transaction over the jack and returns its result. */
    private Object runTransaction(TestCard card, String amount, String pin, String responseCode) {
        reader.insertCard(card);
        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START,
                "checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        await("onRequestSetAmount");
        assertTrue(controller.setAmount(table("amount", amount, "currencyCode", "840",
                "transactionType", BBDeviceController.TransactionType.GOODS)));
        @SuppressWarnings("unchecked")
        ArrayList<String> apps = (ArrayList<String>) await("onRequestSelectApplication")[0];
        assertEquals(Arrays.asList("CREDIT", "DEBIT"), apps);
        controller.selectApplication(1);
        await("onRequestTerminalTime");
        controller.sendTerminalTime("261216093000");
        assertEquals(BBDeviceController.DisplayText.ENTER_PIN, await("onRequestDisplayText")[0]);
        controller.sendPinEntryResult(pin);
        await("onRequestFinalConfirm");
        controller.sendFinalConfirmResult(true);
        String online = (String) await("onRequestOnlineProcess")[0];
        assertTrue(online.toUpperCase().contains("4F07A0000000043060"));
        assertTrue(online.contains("9a03261216"));
        controller.sendOnlineProcessResult("8A02" + responseCode);
        String batch = (String) await("onReturnBatchData")[0];
        assertTrue(batch.toUpperCase().contains("8A02" + responseCode));
        return await("onReturnTransactionResult")[0];
    }

    // job 1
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

        controller.setAudioAutoConfig("volume=" + max);
        controller.isDeviceHere();
        assertEquals(false, await("onDeviceHere")[0]);
        controller.resetAudioConfig();
        controller.isDeviceHere();
        assertEquals(true, await("onDeviceHere")[0]);

        controller.setAudioAutoConfig("volume=" + max);
        controller.startAudioAutoConfig();
        controller.cancelAudioAutoConfig();
        assertEquals(BBDeviceController.AudioAutoConfigError.INTERRUPTED, await("onAudioAutoConfigError")[0]);

        controller.stopAudio();
        controller.getDeviceInfo();
        await("onError");
    }
}
