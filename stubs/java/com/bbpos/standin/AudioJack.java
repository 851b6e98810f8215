// Stand-in for the audio-jack side of a card reader: the reader hears the phone's headphone output
// and answers on the phone's microphone line, through the project's own modem (ToneEncoder,
// ToneGenerator). Give it what the phone plays (heard: 8-bit stereo PCM at 44.1 kHz, as an
// AudioTrack listener receives it) and let the phone's recorder read from it (read: 16-bit mono
// little-endian PCM at 44.1 kHz, paced in real time, silence when the reader says nothing).
package com.bbpos.standin;

import com.bbpos.bbdevice001.ToneEncoder;
import com.bbpos.bbdevice001.ToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public final class AudioJack {

    /** The reader's own modem settings: 3000 Hz carrier, 28 samples a bit, 200 samples of silence. */
    private static final double CARRIER = 3000;
    private static final int BIT_SAMPLES = 28;
    private static final int GAP_SAMPLES = 200;
    private static final double WINDOW = 1.0;
    private static final int PREAMBLE_BITS = 8;
    private static final int END_GAP = 100;

    private final ReaderLink link;
    // The receiver learns the phone's half-cycle length from each preamble, whatever carrier it uses.
    private final ToneEncoder decoder = new ToneEncoder(ToneEncoder.SignalMode.SILENCE, 0, 44100, PREAMBLE_BITS, null, END_GAP);
    private final ByteArrayOutputStream microphone = new ByteArrayOutputStream();
    private long readStarted = -1;
    private long bytesRead = 0;

    AudioJack(CardReader reader) {
        OutputStream line = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] frame, int off, int len) {
                byte[] data = new byte[len];
                System.arraycopy(frame, off, data, 0, len);
                speak(data);
            }
        };
        this.link = new ReaderLink(reader, null, line);
        reader.use(link);
    }

    /** What the phone played: unsigned 8-bit samples, two channels; the left one is heard. */
    public void heard(byte[] pcm8Stereo) {
        for (int i = 0; i + 1 < pcm8Stereo.length; i += 2) {
            short sample = (short) (((pcm8Stereo[i] & 0xFF) - 128) << 8);
            if (decoder.feed(sample)) {
                link.receive(decoder.getPacket());
            }
        }
    }

    /**
     * Fills buffer with the microphone signal, 16-bit mono little-endian, at most as fast as 44.1
     * kHz plays; returns the bytes written.
     */
    public int read(byte[] buffer, int offset, int size) {
        size &= ~1;
        synchronized (this) {
            if (readStarted < 0) {
                readStarted = System.nanoTime();
            }
        }
        long due = readStarted + (bytesRead * 1000000000L) / 88200L;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
                return 0;
            }
        }
        synchronized (microphone) {
            byte[] pending = microphone.toByteArray();
            int n = Math.min(size, pending.length);
            System.arraycopy(pending, 0, buffer, offset, n);
            for (int i = n; i < size; i++) {
                buffer[offset + i] = 0;
            }
            microphone.reset();
            microphone.write(pending, n, pending.length - n);
        }
        bytesRead += size;
        return size;
    }

    /** Ends the audio link. */
    public void close() {
        link.close();
    }

    private void speak(byte[] frame) {
        byte[] pcm = ToneGenerator.generate(frame, CARRIER, false, BIT_SAMPLES, GAP_SAMPLES, WINDOW);
        synchronized (microphone) {
            for (int i = 0; i < pcm.length; i += 2) {
                int s = ((pcm[i] & 0xFF) - 128) << 8;
                microphone.write(s & 0xFF);
                microphone.write((s >> 8) & 0xFF);
            }
        }
    }
}
