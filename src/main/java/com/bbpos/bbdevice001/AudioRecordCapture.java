/*
 * Records 44100 Hz mono 16-bit PCM from the microphone on a background thread and feeds every
 * sample to a ToneEncoder, passing each packet it yields to the CommandQueue between onPacketStart
 * and onPacketEnd. start opens the recorder and launches the loop; stop clears running, joins the
 * loop and releases the recorder. Between startCapturing and takeSamples the raw bytes are also
 * kept in memory.
 */
package com.bbpos.bbdevice001;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

/**
 * A class to poll the MIC and pass the samples to ToneEncoder.
 *
 */
final class AudioRecordCapture extends DataSource {
	private static final Object recordLock = new Object();
	private CommandQueue receiver;
    private ToneEncoder encoder;
    private AudioRecord recorder;
    private Thread recordThread;
    
    /**
     * Fifty times the platform minimum for this format, so the recorder can hold far more audio
     * than one 4096-byte read takes.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(44100,
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
    
    /**
     * volatile because start and stop change it on the caller's thread while the recording loop
     * reads it on its own thread.
     */
    volatile boolean running = false;
    private boolean capturing = false;
    private ByteArrayOutputStream captured = new ByteArrayOutputStream();
    boolean recordFlag = false;

	AudioRecordCapture(CommandQueue receiver) {
		super();
		this.receiver = receiver;
		initEncoder();
	}

	void initEncoder() {
		ToneEncoder.SignalMode mode = ToneEncoder.SignalMode.SILENCE;
		encoder = new ToneEncoder(mode, AudioConstants.pulseWidth, 44100,
				AudioConstants.pulseCount, null, AudioConstants.gap);
	}

    /**
     * Start the recorder thread.
     */
    @Override
    void start() {

		if(running)
			return;

		synchronized(recordLock) {
			running = true;
			try {
				if(recorder != null) {
					// A recorder left over from an earlier start is stopped first; any failure
					// there is ignored so a new one can still be built.
					recorder.stop();
				}
			} catch(Exception e) {
			}
			recorder = new AudioRecord(AudioConstants.audioSource, 44100,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// An uninitialized recorder gets up to two waits, 200 ms and then 1000 ms, before
			// startRecording is tried regardless.
			if(recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				recorder.startRecording();
			} catch(RuntimeException e) {
				// Resetting running and dropping the recorder lets a later start try again; the
				// exception still reaches the caller.
				running = false;
				recorder.release();
				recorder = null;
				throw e;
			}
		}

		recordThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				// Skip the first 300ms (in bytes) after the recording starts
				int skipSamples = 26460;
				while (running) {
					int nRead = recorder.read(buffer, 0, buffer.length);
					
					if(skipSamples > 0) {
						skipSamples -= nRead;
						continue;
					}
					
					if(nRead > 0) {
						if(capturing) {
							captured.write(buffer, 0, nRead);
						}
						// The bound nRead - 1 drops an odd trailing byte; samples are
						// little-endian, so bytes 0x34, 0x12 give 0x1234.
						for (int i = 0; i < nRead - 1; i += 2) {
							short sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] & 0xff) << 8);
							if (encoder.feed(sample)) {
								receiver.onPacketStart();
								byte[] packet = encoder.getPacket();
								receiver.onData(packet);
							}
							if (encoder.isComplete()) {
								receiver.onPacketEnd();
							}
						}
					}
				}
			}
		});
		recordThread.start();
    }

    /** 
     * Stop the recorder thread.
     */
    @Override
    void stop() {
		synchronized(recordLock) {
			running = false;
			if(recordThread != null) {
				try {
					recordThread.join();
				} catch (InterruptedException e) {
				}
			}
			if(recorder != null) {
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				recorder.release();
				recorder = null;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }

    /**
     * Record incoming signals in memory.
     */
    void startCapturing() {
		captured.reset();
		capturing = true;
    }
    
    /**
     * Return the recorded signal in samples.
     */
    short[] takeSamples() {
    	capturing = false;
		byte[] bytes = captured.toByteArray();
		captured.reset();
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < bytes.length; i += 2) {
			short sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] & 0xff) << 8);
			samples[i / 2] = sample;
		}
		return samples;
    }

}
