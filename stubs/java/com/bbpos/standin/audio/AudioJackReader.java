// Stand-in for the audio-jack card reader (the hardware behind com.bbpos.device.AudioDevice): it
// hears the phone's tone bursts (the PCM written to an AudioTrack), decodes them with the modem
// (com.bbpos.bbdevice001.ToneEncoder), answers each request of the audio protocol (the codes of
// com.bbpos.device.DeviceConstants and the replies com.bbpos.device.ResponseHandler decodes) and
// speaks its replies as microphone samples (ToneGenerator). Every answer is computed from the
// request and the card presented (com.bbpos.standin.TestCard); keys are the same placeholders the
// driver holds.
package com.bbpos.standin.audio;

import static com.bbpos.standin.TestCard.concat;
import static com.bbpos.standin.TestCard.hex;
import static com.bbpos.standin.TestCard.tlv;
import static com.bbpos.standin.TestCard.toHex;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.bbpos.bbdevice001.ToneEncoder;
import com.bbpos.bbdevice001.ToneGenerator;
import com.bbpos.standin.TestCard;

public final class AudioJackReader {

    // The modem's settings on the link (as com.bbpos.device.AudioJackConnection uses them).
    static final int SAMPLE_RATE = 44100;
    static final double CARRIER = 3000;
    static final int BIT_SAMPLES = 28;
    static final int GAP_SAMPLES = 200;
    static final double WINDOW = 1.0;
    static final int PULSE_WIDTH = 10;
    static final int PULSE_COUNT = 8;
    static final int GAP = 100;

    /** Share of the music stream's maximum below which the reader hears nothing. */
    public static final double MIN_VOLUME = 0.5;
    /** Milliseconds the reader takes to answer once a burst has played. */
    static final int ANSWER_DELAY = 30;
    /** Payload bytes of one packet of a multi-packet message, after its [total][index] pair. */
    static final int CHUNK = 64;
    /** The 24-byte data key: the driver's key parts, placeholders. */
    static final byte[] KEY = new byte[24];

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LinkedBlockingQueue<short[]> speech = new LinkedBlockingQueue<short[]>();
    private short[] speaking = null;
    private int spoken = 0;
    private final SecureRandom random = new SecureRandom();

    // packets to speak: {code, data, last of its message}
    private final java.util.ArrayDeque<Object[]> outbox = new java.util.ArrayDeque<Object[]>();
    private int awaitedAck = -1;

    // reader state
    private TestCard inserted;
    private TestCard swiped;
    private boolean iccPowered = false;
    private boolean enabled = false;
    private long ksnCounter = 0;
    private final byte[] ksnBase = hex("FFFF9876543210E00000");
    private final Map<String, String> terminalSettings = new LinkedHashMap<String, String>();
    private final Map<String, String> aids = new LinkedHashMap<String, String>();
    private final List<Map<String, String>> capks = new ArrayList<Map<String, String>>();
    /** Per application index (hex): the TLV of its last transaction. */
    private final Map<String, String> reports = new LinkedHashMap<String, String>();
    private final Map<TestCard, Integer> pinTries = new java.util.HashMap<TestCard, Integer>();
    private final Map<TestCard, Integer> atcs = new java.util.HashMap<TestCard, Integer>();

    // the EMV transaction under way
    private enum Step { IDLE, AMOUNT, APPLICATION, TIME, PIN, CONFIRM, ONLINE }
    private Step step = Step.IDLE;
    private Map<String, String> transaction = new LinkedHashMap<String, String>();
    private boolean forceOnline = false;
    private int selectedApp = -1;

    public AudioJackReader() {
        terminalSettings.put("9F1A", "0840");
        terminalSettings.put("9F35", "22");
        terminalSettings.put("9F33", "E0F8C8");
        terminalSettings.put("9F1B", "00000000");
        addCapk("A000000004", "F1", "03", "C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F1228DA5C7470C055387100CB935A712C4E2864DF5D64BA93FE7E63E71F25B1E5F5298575EBE1C63AA617706917911DC2A75AC28B251C7EF40F2365912490B939BCA2124A30A28F54402C34AECA331AB67E1E79B285DD5771B5D9FF79EA630B75");
    }

    // ------------------------------------------------------------------ the card

    /** A card put into the chip slot (replacing any). */
    public synchronized void insertCard(TestCard card) {
        inserted = card;
        iccPowered = false;
    }

    public synchronized void removeCard() {
        inserted = null;
        iccPowered = false;
    }

    /** A card swiped through the stripe reader; the next card read takes it. */
    public synchronized void swipeCard(TestCard card) {
        swiped = card;
    }

    // ------------------------------------------------------------------ the jack

    /**
     * What the phone played (unsigned 8-bit stereo PCM at 44.1 kHz), at the given share of its
     * maximum music volume.
     */
    public void hear(final byte[] pcm, final double volume) {
        if (volume < MIN_VOLUME) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // the burst is heard to its end as it plays, and the reader takes a moment to answer
                try {
                    Thread.sleep(pcm.length * 1000L / (2 * SAMPLE_RATE) + ANSWER_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
                ToneEncoder decoder = new ToneEncoder(ToneEncoder.SignalMode.SILENCE, PULSE_WIDTH, SAMPLE_RATE, PULSE_COUNT, null, GAP);
                for (int i = 0; i + 1 < pcm.length; i += 2) {
                    if (decoder.feed((short) (((pcm[i] & 0xff) - 128) << 8))) {
                        onFrames(decoder.getPacket());
                    }
                }
                for (int i = 0; i < GAP * 2; i++) {
                    if (decoder.feed((short) 0)) {
                        onFrames(decoder.getPacket());
                    }
                }
            }
        });
    }

    /**
     * The microphone line: fills buf with what the reader says (16-bit mono), or with a little
     * silence when it says nothing. Returns the samples written.
     */
    public int speak(short[] buf, int offset, int size) {
        if (speaking == null || spoken >= speaking.length) {
            try {
                speaking = speech.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                speaking = null;
            }
            spoken = 0;
            if (speaking == null) {
                int n = Math.min(size, SAMPLE_RATE / 100);
                java.util.Arrays.fill(buf, offset, offset + n, (short) 0);
                return n;
            }
        }
        int n = Math.min(size, speaking.length - spoken);
        System.arraycopy(speaking, spoken, buf, offset, n);
        spoken += n;
        return n;
    }

    /** The same as 16-bit little-endian bytes. */
    public int speak(byte[] buf, int offset, int size) {
        short[] samples = new short[size / 2];
        int n = speak(samples, 0, samples.length);
        for (int i = 0; i < n; i++) {
            buf[offset + 2 * i] = (byte) samples[i];
            buf[offset + 2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return n * 2;
    }

    /** One packet to speak now. */
    private void emit(int code, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(code);
        frame.write(0);
        frame.write((data.length >> 8) & 0xff);
        frame.write(data.length & 0xff);
        frame.write(data, 0, data.length);
        byte[] body = frame.toByteArray();
        frame.write(xor(body));
        byte[] pcm = ToneGenerator.generate(frame.toByteArray(), CARRIER, false, BIT_SAMPLES, GAP_SAMPLES, WINDOW);
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (((pcm[2 * i] & 0xff) - 128) << 8);
        }
        speech.add(samples);
    }

    private void say(int code, byte[] data) {
        List<byte[]> packets = new ArrayList<byte[]>();
        packets.add(data);
        sayPackets(code, packets);
    }

    /** A message of [total][index] packets. */
    private void sayMessage(int code, byte[] message) {
        List<byte[]> packets = new ArrayList<byte[]>();
        int total = Math.max(1, (message.length + CHUNK - 1) / CHUNK);
        for (int i = 0; i < total; i++) {
            int from = i * CHUNK;
            int to = Math.min(message.length, from + CHUNK);
            byte[] packet = new byte[2 + to - from];
            packet[0] = (byte) total;
            packet[1] = (byte) (i + 1);
            System.arraycopy(message, from, packet, 2, to - from);
            packets.add(packet);
        }
        sayPackets(code, packets);
    }

    /**
     * Queues the packets of one message. Within a message each packet waits for the phone's
     * acknowledgement of the one before; messages go in order.
     */
    private void sayPackets(int code, List<byte[]> packets) {
        for (int i = 0; i < packets.size(); i++) {
            outbox.add(new Object[]{code, packets.get(i), i == packets.size() - 1});
        }
        flush();
    }

    private void flush() {
        while (awaitedAck < 0 && !outbox.isEmpty()) {
            Object[] packet = outbox.poll();
            emit((Integer) packet[0], (byte[]) packet[1]);
            if (!(Boolean) packet[2]) {
                awaitedAck = (Integer) packet[0];
            }
        }
    }

    private void onFrames(byte[] bytes) {
        int start = 0;
        while (bytes.length - start >= 5) {
            int length = 4 + (((bytes[start + 2] & 0xff) << 8) | (bytes[start + 3] & 0xff)) + 1;
            if (start + length > bytes.length) {
                return;
            }
            byte[] body = new byte[length - 1];
            System.arraycopy(bytes, start, body, 0, body.length);
            if (xor(body) == bytes[start + length - 1]) {
                byte[] data = new byte[length - 5];
                System.arraycopy(bytes, start + 4, data, 0, data.length);
                synchronized (this) {
                    onRequest(bytes[start] & 0xff, data);
                }
            }
            start += length;
        }
    }

    // ------------------------------------------------------------------ the protocol

    private void onRequest(int code, byte[] data) {
        if (code == 0x00) { // acknowledgement of a packet
            if (awaitedAck >= 0 && data.length == 1 && (data[0] & 0xff) == awaitedAck) {
                awaitedAck = -1;
                flush();
            }
            return;
        }
        switch (code) {
            case 8: // device info
                say(9, deviceInfo());
                break;
            case 0x2E: // KSNs
                say(0x2B, ksnData());
                break;
            case 12: // enable {0} / disable {1}
                enabled = data.length > 0 && data[0] == 0;
                if (enabled) {
                    say(13, new byte[0]);
                } else {
                    say(0x87, new byte[]{0});
                }
                break;
            case 42: // start USB: the reader has no USB cable here
                say(0x87, new byte[]{1});
                break;
            case 38: // power off
                say(78, new byte[0]);
                break;
            case 80: // device here: app info
                say(0x53, appInfo());
                break;
            case 122: // check card {param, mode, timeout}
                checkCard(data.length > 1 ? data[1] & 0xff : 0);
                break;
            case 126: // cancel check card
                say(0x87, new byte[]{0});
                break;
            case 44: // EMV card data
                emvCardData();
                break;
            case 0x10:
                startEmv(parse(toHex(data)));
                break;
            case 0x04:
                setAmount(parse(toHex(data)));
                break;
            case 0x02:
                if (step == Step.AMOUNT) {
                    endEmv(0x03);
                } else {
                    say(0x87, new byte[]{1});
                }
                break;
            case 6:
                selectApplication(data.length > 0 ? data[0] & 0xff : 0);
                break;
            case 0x80:
                terminalTime(toHex(data));
                break;
            case 10:
                pinEntry(data);
                break;
            case 36:
                finalConfirm(data.length > 0 && data[0] == 0);
                break;
            case 0x0E:
                onlineResult(parse(toHex(data)));
                break;
            case 0x16:
                if (step != Step.IDLE) {
                    endEmv(0x03);
                }
                break;
            case 0x30:
                powerOnIcc();
                break;
            case 40:
                say(0x29, new byte[]{(byte) (iccPowered && inserted != null ? 0 : 1)});
                iccPowered = false;
                break;
            case 0x36:
                apdu(data);
                break;
            case 0x48:
                readTlv(toHex(data));
                break;
            case 0x46:
                updateTlv(toHex(data));
                break;
            case 96:
                capkList();
                break;
            case 0x64:
                capkDetail(parse(toHex(data)).get("DF824A"));
                break;
            case 0x66:
                findCapk(parse(toHex(data)));
                break;
            case 0x68:
                updateCapk(toHex(data));
                break;
            case 106:
                reportList();
                break;
            case 0x6C:
                String report = reports.get(String.format(Locale.ENGLISH, "%02X", data.length > 0 ? data[0] & 0xff : 0));
                sayMessage(0x6D, report == null ? new byte[0] : hex(report));
                break;
            case 0x40:
                encryptPin(parse(toHex(data)));
                break;
            case 0x42:
                encryptData(parse(toHex(data)));
                break;
            case 0x76:
                byte[] text = data;
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(0x1b);
                reply.write(text.length);
                reply.write(text, 0, text.length);
                reply.write(crc16(reply.toByteArray()));
                say(0x77, reply.toByteArray());
                break;
            case 0x4C: // session
                say(0x87, new byte[]{(byte) (data.length > 0 ? 0 : 1)});
                break;
            default: // 28 transaction result, 0x14 connectivity, 0x4A end session...
                say(0x87, new byte[]{(byte) (code == 28 || code == 0x14 || code == 0x4A ? 0 : 1)});
                break;
        }
    }

    private byte[] ksn() {
        byte[] ksn = ksnBase.clone();
        long counter = ksnCounter;
        for (int i = 9; i >= 7; i--) {
            ksn[i] = (byte) (ksn[i] | (counter & 0xff));
            counter >>= 8;
        }
        return ksn;
    }

    private byte[] uid() {
        // Every instance reports this same fixed UID, while a real reader reports the identifier
        // of its own unit.
        return hex("0102030405060708090A0B0C");
    }

    private byte[] deviceInfo() {
        byte[] info = new byte[76];
        info[0] = 0x00;
        info[1] = 0x7b;
        info[2] = 1; // hardware 1.0
        info[3] = 0;
        info[4] = 2; // bootloader 2.1
        info[5] = 1;
        info[6] = 9; // firmware 9.3, suffix "a"
        info[7] = 3;
        info[8] = 0;
        info[9] = 0;
        int adc = 0x46d7; // about 3.9 V
        info[10] = (byte) (adc >> 8);
        info[11] = (byte) adc;
        info[12] = 'a';
        info[13] = 0x17; // NFC, tracks 1-3
        System.arraycopy(ksn(), 0, info, 14, 10);
        System.arraycopy(ksn(), 0, info, 24, 10);
        System.arraycopy(ksn(), 0, info, 34, 10);
        System.arraycopy(uid(), 0, info, 44, 12);
        System.arraycopy(hex("00112233445566778899"), 0, info, 64, 10);
        info[74] = 0;
        info[75] = 0x60; // track format
        return info;
    }

    private byte[] ksnData() {
        byte[] data = new byte[52];
        System.arraycopy(ksn(), 0, data, 0, 10);
        System.arraycopy(ksn(), 0, data, 10, 10);
        System.arraycopy(ksn(), 0, data, 20, 10);
        System.arraycopy(uid(), 0, data, 30, 12);
        System.arraycopy(hex("00112233445566778899"), 0, data, 42, 10);
        return data;
    }

    private byte[] appInfo() {
        String tlv = tlv("D7", toHex("9.3a".getBytes())) + tlv("D3", "0001") + tlv("D4", "60") + tlv("DF3A", "0100");
        byte[] packet = hex(tlv);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x50);
        out.write(0x01);
        out.write(0x00);
        out.write((packet.length >> 8) & 0xff);
        out.write(packet.length & 0xff);
        out.write(packet, 0, packet.length);
        out.write(xor(out.toByteArray()));
        return out.toByteArray();
    }

    // ---- card read

    /** Modes by the driver's ordinals: 0 swipe or insert, 1 swipe, 2 insert, 3 tap... */
    private void checkCard(int mode) {
        boolean swipe = mode == 0 || mode == 1 || mode == 4 || mode == 6;
        boolean insert = mode == 0 || mode == 2 || mode == 5 || mode == 6;
        if (swipe && swiped != null) {
            TestCard card = swiped;
            swiped = null;
            if (!card.hasStripe) {
                say(123, new byte[]{0x03}); // bad swipe
                return;
            }
            byte status = (byte) (insert && card.hasChip && card.serviceCode.startsWith("2") ? 0x09 : 0x04);
            byte[] track = trackData(card);
            byte[] data = new byte[track.length + 1];
            data[0] = status;
            System.arraycopy(track, 0, data, 1, track.length);
            say(123, data);
        } else if (insert && inserted != null) {
            say(123, new byte[]{(byte) (inserted.hasChip ? 0x01 : 0x02)});
        } else {
            say(123, new byte[]{0x00});
        }
    }

    /** Track data in format 0x60: fields by flag, then its checksum, encrypted with the data key. */
    private byte[] trackData(TestCard card) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        int flag = 0x4000 | 0x2000 | 0x1000 | 0x800 | 0x400 | 0x100;
        plain.write(card.pan.length());
        write(plain, hex(card.pan.substring(0, 6)));
        write(plain, hex(card.pan.substring(card.pan.length() - 4)));
        write(plain, hex(card.expiry));
        byte[] name = new byte[26];
        java.util.Arrays.fill(name, (byte) ' ');
        byte[] n = card.name.getBytes();
        System.arraycopy(n, 0, name, 0, Math.min(n.length, 26));
        write(plain, name);
        write(plain, hex(card.serviceCode + "0"));
        plain.write(20);
        write(plain, ksn());
        String track2 = card.track2();
        plain.write(track2.length());
        byte[] t2 = new byte[40];
        byte[] enc = crypt(padded(track2.getBytes()), true);
        System.arraycopy(enc, 0, t2, 0, Math.min(40, enc.length));
        write(plain, t2);
        int size = plain.size() + 1;
        while (size % 8 != 0) {
            plain.write(0);
            size++;
        }
        plain.write(xor(plain.toByteArray()));
        byte[] encrypted = crypt(plain.toByteArray(), true);
        ksnCounter++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x60);
        out.write(encrypted.length);
        write(out, new byte[3]);
        out.write((flag >> 8) & 0xff);
        out.write(flag & 0xff);
        write(out, encrypted);
        out.write(0);
        return out.toByteArray();
    }

    private void emvCardData() {
        if (inserted == null || !inserted.hasChip) {
            say(0x2D, new byte[0]);
            return;
        }
        String pan = inserted.pan;
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('F');
        }
        masked.append(pan.substring(pan.length() - 4));
        if (masked.length() % 2 != 0) {
            masked.append('F');
        }
        String tlv = tlv("C4", masked.toString()) + tlv("5F24", inserted.expiry) + tlv("5F20", toHex(inserted.name.getBytes()))
                + tlv("5F30", "0" + inserted.serviceCode);
        sayMessage(0x2D, hex(tlv));
    }

    // ---- EMV transaction

    private void startEmv(Map<String, String> tlv) {
        if (inserted == null || !inserted.hasChip) {
            say(0x11, new byte[]{0x05}); // not ICC
            return;
        }
        transaction = new LinkedHashMap<String, String>();
        forceOnline = "01".equals(tlv.get("DF20"));
        selectedApp = -1;
        if (tlv.get("9F02") == null) {
            step = Step.AMOUNT;
            say(5, new byte[0]);
            return;
        }
        putAmount(tlv);
        chooseApplication();
    }

    private void putAmount(Map<String, String> tlv) {
        for (String tag : new String[]{"9F02", "9F03", "5F2A", "9C"}) {
            if (tlv.get(tag) != null) {
                transaction.put(tag, tlv.get(tag));
            }
        }
    }

    private void setAmount(Map<String, String> tlv) {
        if (step != Step.AMOUNT) {
            say(0x87, new byte[]{1});
            return;
        }
        if (tlv.get("9F02") == null || tlv.get("5F2A") == null) {
            endEmv(0x0e);
            return;
        }
        putAmount(tlv);
        chooseApplication();
    }

    private void chooseApplication() {
        List<TestCard.Application> apps = inserted.applications;
        step = Step.APPLICATION;
        if (apps.size() == 1) {
            selectApplication(1);
            return;
        }
        List<byte[]> packets = new ArrayList<byte[]>();
        int total = apps.size() + 1;
        packets.add(new byte[]{(byte) total, 1, 0});
        for (int i = 0; i < apps.size(); i++) {
            byte[] label = apps.get(i).label.getBytes();
            byte[] packet = new byte[label.length + 3];
            packet[0] = (byte) total;
            packet[1] = (byte) (i + 2);
            System.arraycopy(label, 0, packet, 2, label.length);
            packets.add(packet);
        }
        sayPackets(7, packets);
    }

    private void selectApplication(int choice) {
        if (step != Step.APPLICATION) {
            say(0x87, new byte[]{1});
            return;
        }
        if (choice == 0) {
            endEmv(0x03);
            return;
        }
        if (choice > inserted.applications.size()) {
            endEmv(0x0e);
            return;
        }
        selectedApp = choice - 1;
        transaction.put("4F", inserted.applications.get(selectedApp).aid);
        step = Step.TIME;
        say(0x81, new byte[0]);
    }

    private void terminalTime(String bcd) {
        if (step != Step.TIME) {
            say(0x87, new byte[]{1});
            return;
        }
        transaction.put("9A", bcd.substring(0, 6));
        transaction.put("9F21", bcd.substring(6, 12));
        if (!pinTries.containsKey(inserted)) {
            pinTries.put(inserted, 3);
        }
        step = Step.PIN;
        say(0x21, new byte[]{(byte) (pinTries.get(inserted) == 1 ? 0x1f : 0x09)});
    }

    private void pinEntry(byte[] data) {
        if (step != Step.PIN) {
            say(0x87, new byte[]{1});
            return;
        }
        if (data.length == 1 && data[0] == (byte) 0xFE) {
            endEmv(0x03);
            return;
        }
        if (data.length == 1 && data[0] == (byte) 0xFF) {
            transaction.put("9F34", "1F0302"); // no CVM performed
            askFinalConfirm();
            return;
        }
        String pin = new String(data);
        int tries = pinTries.get(inserted);
        if (!pin.equals(inserted.pin)) {
            tries--;
            pinTries.put(inserted, tries);
            if (tries == 0) {
                endEmv(0x06); // card blocked
                return;
            }
            say(0x21, new byte[]{0x0a}); // incorrect PIN
            say(0x21, new byte[]{(byte) (tries == 1 ? 0x1f : 0x09)});
            return;
        }
        pinTries.put(inserted, 3);
        transaction.put("9F34", "010002"); // offline plaintext PIN, successful
        say(0x21, new byte[]{0x0d}); // PIN OK
        byte[] block = pinBlock(pin, inserted.pan);
        ByteArrayOutputStream pinData = new ByteArrayOutputStream();
        write(pinData, crypt(block, true));
        write(pinData, ksn());
        ksnCounter++;
        sayMessage(0x17, pinData.toByteArray());
        askFinalConfirm();
    }

    private void askFinalConfirm() {
        step = Step.CONFIRM;
        say(0x25, new byte[0]);
    }

    private void finalConfirm(boolean confirmed) {
        if (step != Step.CONFIRM) {
            say(0x87, new byte[]{1});
            return;
        }
        if (!confirmed) {
            endEmv(0x03);
            return;
        }
        int atc = atcs.containsKey(inserted) ? atcs.get(inserted) + 1 : 1;
        atcs.put(inserted, atc);
        transaction.put("9F36", String.format(Locale.ENGLISH, "%04X", atc));
        long amount = Long.parseLong(transaction.get("9F02"));
        long floorLimit = Long.parseLong(terminalSettings.get("9F1B"), 16);
        if (forceOnline || amount > floorLimit || amount > inserted.offlineLimit) {
            transaction.put("9F27", "80");
            transaction.put("9F26", cryptogram("80"));
            step = Step.ONLINE;
            sayMessage(0x0F, hex(transactionTlv()));
        } else {
            transaction.put("9F27", "40");
            transaction.put("9F26", cryptogram("40"));
            transaction.put("8A", "5931"); // Y1: approved offline
            finishEmv(0x00);
        }
    }

    private void onlineResult(Map<String, String> tlv) {
        if (step != Step.ONLINE) {
            say(0x87, new byte[]{1});
            return;
        }
        String code = tlv.get("8A");
        if (code == null) {
            endEmv(0x01); // terminated
            return;
        }
        transaction.put("8A", code);
        boolean approved = code.equals("3030");
        transaction.put("9F27", approved ? "40" : "00");
        transaction.put("9F26", cryptogram(transaction.get("9F27")));
        finishEmv(approved ? 0x00 : 0x02);
    }

    /** Batch data, the report of the application, then the result. */
    private void finishEmv(int result) {
        String tlv = transactionTlv();
        reports.put(String.format(Locale.ENGLISH, "%02X", selectedApp + 1), tlv);
        sayMessage(0x15, hex(tlv));
        step = Step.IDLE;
        say(0x11, new byte[]{(byte) result});
    }

    private void endEmv(int result) {
        step = Step.IDLE;
        say(0x11, new byte[]{(byte) result});
    }

    private String transactionTlv() {
        StringBuilder sb = new StringBuilder();
        String pan = inserted.pan.length() % 2 == 0 ? inserted.pan : inserted.pan + "F";
        sb.append(tlv("5A", pan));
        sb.append(tlv("5F24", inserted.expiry + "31"));
        for (Map.Entry<String, String> e : transaction.entrySet()) {
            sb.append(tlv(e.getKey(), e.getValue()));
        }
        return sb.toString();
    }

    /** The card's cryptogram: a MAC over amount, currency, date and ATC with the placeholder key. */
    private String cryptogram(String type) {
        String input = transaction.get("9F02") + transaction.get("5F2A") + transaction.get("9A") + transaction.get("9F36") + type;
        byte[] mac = crypt(padded(hex(input)), true);
        return toHex(java.util.Arrays.copyOfRange(mac, mac.length - 8, mac.length));
    }

    // ---- ICC

    private void powerOnIcc() {
        if (inserted == null || !inserted.hasChip) {
            say(0x27, new byte[0]);
            return;
        }
        iccPowered = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] atr = new byte[10];
        atr[0] = 0x3B;
        atr[1] = 0x68;
        byte[] history = inserted.name.getBytes();
        System.arraycopy(history, 0, atr, 2, Math.min(8, history.length));
        write(out, atr);
        out.write(0x00);
        out.write(0xFE); // largest APDU
        out.write(0x01); // T=1
        out.write(crc16(out.toByteArray()));
        say(0x27, out.toByteArray());
    }

    private void apdu(byte[] data) {
        if (!iccPowered || inserted == null) {
            say(0x37, new byte[]{0x00, 0x01});
            return;
        }
        int length = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        byte[] command = java.util.Arrays.copyOfRange(data, 2, Math.min(data.length, 2 + length));
        String response;
        if (command.length >= 5 && (command[1] & 0xff) == 0xA4 && command[2] == 0x04) {
            String aid = toHex(java.util.Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + (command[4] & 0xff))));
            response = "6A82";
            for (TestCard.Application app : inserted.applications) {
                if (app.aid.startsWith(aid) && aid.length() >= 10) {
                    response = tlv("6F", tlv("84", app.aid) + tlv("A5", tlv("50", toHex(app.label.getBytes())))) + "9000";
                }
            }
        } else if (command.length >= 5 && (command[1] & 0xff) == 0x84) {
            byte[] challenge = new byte[command[4] & 0xff];
            random.nextBytes(challenge);
            response = toHex(challenge) + "9000";
        } else {
            response = "6D00";
        }
        say(0x37, hex("0000" + response));
    }

    // ---- terminal settings and AID

    private void readTlv(String request) {
        Map<String, String> items = parse(request);
        if (items.containsKey("FF8243")) {
            String aid = parse(items.get("FF8243")).get("9F06");
            String entry = aid == null ? null : aids.get(aid);
            if (entry == null) {
                say(0x49, new byte[]{0x01});
            } else {
                say(0x49, concat(new byte[]{0x00}, hex(tlv("FF8243", entry))));
            }
            return;
        }
        StringBuilder out = new StringBuilder();
        int index = 0;
        while (index < request.length()) {
            int tagLength = (Integer.parseInt(request.substring(index, index + 2), 16) & 0x1f) == 0x1f ? 4 : 2;
            if (index + tagLength > request.length()) {
                say(0x49, new byte[]{0x02});
                return;
            }
            String tag = request.substring(index, index + tagLength).toUpperCase(Locale.ENGLISH);
            String value = terminalSettings.get(tag);
            if (value == null) {
                say(0x49, new byte[]{0x01});
                return;
            }
            out.append(tlv(tag, value));
            index += tagLength;
        }
        say(0x49, concat(new byte[]{0x00}, hex(out.toString())));
    }

    private void updateTlv(String request) {
        Map<String, String> items = parse(request);
        if (items.isEmpty() || tlvLength(request) != request.length()) {
            say(0x47, new byte[]{0x03});
            return;
        }
        if (items.containsKey("FF8243")) {
            Map<String, String> entry = parse(items.get("FF8243"));
            if (entry.get("9F06") == null) {
                say(0x47, new byte[]{0x03});
                return;
            }
            aids.put(entry.get("9F06"), items.get("FF8243"));
            say(0x47, new byte[]{0x00});
            return;
        }
        for (String tag : items.keySet()) {
            if (!terminalSettings.containsKey(tag)) {
                say(0x47, new byte[]{0x01});
                return;
            }
            if (items.get(tag).length() != terminalSettings.get(tag).length()) {
                say(0x47, new byte[]{0x02});
                return;
            }
        }
        terminalSettings.putAll(items);
        say(0x47, new byte[]{0x00});
    }

    // ---- CAPK and reports

    private void addCapk(String rid, String index, String exponent, String modulus) {
        Map<String, String> capk = new LinkedHashMap<String, String>();
        capk.put("DF824A", String.format(Locale.ENGLISH, "%02X", capks.size() + 1));
        capk.put("DF824B", rid);
        capk.put("9F22", index);
        capk.put("DF824D", exponent);
        capk.put("DF824E", modulus);
        capk.put("DF824F", capkChecksum(rid, index, modulus, exponent));
        capk.put("DF8250", String.format(Locale.ENGLISH, "%04X", modulus.length() / 2));
        capks.add(capk);
    }

    /** SHA-1 of RID, index, modulus and exponent, as EMV checks a CA key. */
    static String capkChecksum(String rid, String index, String modulus, String exponent) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(hex(rid + index + modulus + exponent)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String capkTlv(Map<String, String> capk) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : capk.entrySet()) {
            sb.append(tlv(e.getKey(), e.getValue()));
        }
        return tlv("FF8242", sb.toString());
    }

    private void capkList() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> capk : capks) {
            Map<String, String> summary = new LinkedHashMap<String, String>(capk);
            summary.remove("DF824E");
            sb.append(capkTlv(summary));
        }
        sayMessage(0x61, hex(tlv("FF8241", sb.toString())));
    }

    private Map<String, String> capkAt(String location) {
        for (Map<String, String> capk : capks) {
            if (capk.get("DF824A").equalsIgnoreCase(location == null ? "" : location)) {
                return capk;
            }
        }
        return null;
    }

    private void capkDetail(String location) {
        Map<String, String> capk = capkAt(location);
        sayMessage(0x65, capk == null ? new byte[0] : hex(capkTlv(capk)));
    }

    private void findCapk(Map<String, String> request) {
        for (Map<String, String> capk : capks) {
            if (capk.get("DF824B").equalsIgnoreCase(request.get("9F06")) && capk.get("9F22").equalsIgnoreCase(request.get("9F22"))) {
                say(0x67, hex(tlv("DF824A", capk.get("DF824A"))));
                return;
            }
        }
        say(0x67, new byte[0]);
    }

    private void updateCapk(String request) {
        Map<String, String> capk = parse(parse(request).get("FF8242") == null ? "" : parse(request).get("FF8242"));
        String[] tags = {"DF824A", "DF824B", "9F22", "DF824D", "DF824E", "DF824F"};
        for (String tag : tags) {
            if (capk.get(tag) == null) {
                say(0x69, new byte[]{1});
                return;
            }
        }
        if (!capkChecksum(capk.get("DF824B"), capk.get("9F22"), capk.get("DF824E"), capk.get("DF824D")).equalsIgnoreCase(capk.get("DF824F"))) {
            say(0x69, new byte[]{1});
            return;
        }
        Map<String, String> stored = capkAt(capk.get("DF824A"));
        if (stored == null) {
            stored = new LinkedHashMap<String, String>();
            capks.add(stored);
        }
        for (String tag : tags) {
            stored.put(tag, capk.get(tag).toUpperCase(Locale.ENGLISH));
        }
        stored.put("DF8250", String.format(Locale.ENGLISH, "%04X", capk.get("DF824E").length() / 2));
        say(0x69, new byte[]{0});
    }

    private void reportList() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : reports.entrySet()) {
            String aid = parse(e.getValue()).get("4F");
            sb.append(tlv("FF8240", tlv("DF24", e.getKey()) + tlv("9F06", aid)));
        }
        sayMessage(0x6B, hex(sb.toString()));
    }

    // ---- encryption

    private void encryptPin(Map<String, String> request) {
        String pin = request.get("DF28") == null ? "" : new String(hex(request.get("DF28")));
        String pan = request.get("DF03") == null ? "" : new String(hex(request.get("DF03")));
        byte[] block = crypt(pinBlock(pin, pan), true);
        byte[] ksn = ksn();
        ksnCounter++;
        say(0x41, concat(ksn, block));
    }

    /** ISO 9564 format 0: the PIN field XOR the last 12 PAN digits before the check digit. */
    static byte[] pinBlock(String pin, String pan) {
        StringBuilder field = new StringBuilder(String.format(Locale.ENGLISH, "0%X", pin.length())).append(pin);
        while (field.length() < 16) {
            field.append('F');
        }
        String digits = pan.length() >= 13 ? pan.substring(pan.length() - 13, pan.length() - 1) : "000000000000";
        byte[] a = hex(field.toString());
        byte[] b = hex("0000" + digits);
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return a;
    }

    /** 0x43: [total][index] packets of KSN (10) and the data encrypted by method, each with a CRC16 after. */
    private void encryptData(Map<String, String> request) {
        String data = request.get("DF01");
        int method = request.get("DF02") == null ? 0 : Integer.parseInt(request.get("DF02"), 16);
        if (data == null || (method != 0 && method != 1)) {
            say(0x43, new byte[]{1});
            return;
        }
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance(method == 0 ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            if (method == 0) {
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(new byte[8]));
            }
            encrypted = cipher.doFinal(hex(data));
        } catch (Exception e) {
            say(0x43, new byte[]{1});
            return;
        }
        byte[] message = concat(ksn(), encrypted);
        ksnCounter++;
        List<byte[]> packets = new ArrayList<byte[]>();
        int total = Math.max(1, (message.length + CHUNK - 1) / CHUNK);
        for (int i = 0; i < total; i++) {
            byte[] chunk = java.util.Arrays.copyOfRange(message, i * CHUNK, Math.min(message.length, (i + 1) * CHUNK));
            byte[] packet = concat(new byte[]{(byte) total, (byte) (i + 1)}, chunk);
            packets.add(concat(packet, new byte[]{(byte) crc16(packet)}));
        }
        sayPackets(0x43, packets);
    }

    // ------------------------------------------------------------------ helpers

    private static byte[] padded(byte[] data) {
        return java.util.Arrays.copyOf(data, ((data.length + 7) / 8) * 8);
    }

    static byte[] crypt(byte[] data, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte xor(byte[] data) {
        byte r = 0;
        for (byte b : data) {
            r ^= b;
        }
        return r;
    }

    /** CRC-16/CCITT, low byte (the driver's CrcUtils.CRC16). */
    static int crc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xff;
    }

    /** Top-level items of a TLV string by tag (upper case), values hex. */
    static Map<String, String> parse(String hexTlv) {
        Map<String, String> items = new LinkedHashMap<String, String>();
        byte[] d = hex(hexTlv);
        int i = 0;
        while (i < d.length) {
            int tagStart = i;
            if ((d[i++] & 0x1f) == 0x1f) {
                while (i < d.length && (d[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= d.length) {
                break;
            }
            String tag = toHex(java.util.Arrays.copyOfRange(d, tagStart, i));
            int len = d[i++] & 0xff;
            if (len == 0x81) {
                len = d[i++] & 0xff;
            } else if (len == 0x82) {
                len = ((d[i] & 0xff) << 8) | (d[i + 1] & 0xff);
                i += 2;
            }
            if (i + len > d.length) {
                break;
            }
            items.put(tag, toHex(java.util.Arrays.copyOfRange(d, i, i + len)));
            i += len;
        }
        return items;
    }

    /** Hex digits the top-level items of a TLV string take up. */
    private static int tlvLength(String hexTlv) {
        int total = 0;
        for (Map.Entry<String, String> e : parse(hexTlv).entrySet()) {
            total += tlv(e.getKey(), e.getValue()).length();
        }
        return total;
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}
