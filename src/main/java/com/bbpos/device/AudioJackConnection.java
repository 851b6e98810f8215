package com.bbpos.device;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.bbpos.bbdevice001.ToneEncoder;
import com.bbpos.bbdevice001.ToneGenerator;

/**
 * The link to the reader over the audio jack: packets go out as tone bursts on the music stream
 * (ToneGenerator, 44.1 kHz 8-bit stereo) and come in from the microphone line (ToneEncoder, 44.1
 * kHz 16-bit mono). Whole packets are handed to the device controller.
 */
final class AudioJackConnection {

	static final int SAMPLE_RATE = 44100;
	/** The modem's settings on this link: the 3000 Hz carrier, and the receiver's limits. */
	static final double CARRIER = 3000;
	static final int BIT_SAMPLES = 28;
	static final int GAP_SAMPLES = 200;
	static final double WINDOW = 1.0;
	static final int PULSE_WIDTH = 10;
	static final int PULSE_COUNT = 8;
	static final int GAP = 100;

	static final int DEFAULT_VOLUME_OFFSET = 2;
	/** Steps below the music stream's maximum at which bursts are played ("volume=N" config). */
	static volatile int volumeOffset = DEFAULT_VOLUME_OFFSET;

	private final Context context;
	final DeviceController controller;
	private final ExecutorService output = Executors.newSingleThreadExecutor();
	/** Held while a request plays. */
	private final Semaphore sending = new Semaphore(1);
	private final Timer timer = new Timer(true);
	private TimerTask timeout;
	private volatile boolean started = false;
	private AudioRecord recorder;
	private Thread recordThread;

	AudioJackConnection(Context context, DeviceController controller) {
		this.context = context;
		this.controller = controller;
	}

	/** "volume=N" gives N; -1 if the text is not that. */
	static int parseVolumeOffset(String config) {
		if (config == null || !config.matches("volume=[0-9]{1,2}")) {
			return -1;
		}
		return Integer.parseInt(config.substring("volume=".length()));
	}

	/** Opens the microphone line and starts reading it; false if it can't be opened. */
	boolean start() {
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 4096) * 4;
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();
				return false;
			}
			recorder.startRecording();
		} catch (Exception e) {
			Logger.log("[AudioJackConnection] " + e);
			return false;
		}
		started = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				receive();
			}
		});
		recordThread.start();
		return true;
	}

	boolean isStarted() {
		return started;
	}

	private void receive() {
		ToneEncoder encoder = new ToneEncoder(ToneEncoder.SignalMode.SILENCE, PULSE_WIDTH, SAMPLE_RATE, PULSE_COUNT, null, GAP);
		short[] buffer = new short[2048];
		while (started) {
			int n = recorder.read(buffer, 0, buffer.length);
			if (n <= 0) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			for (int i = 0; i < n; i++) {
				if (encoder.feed(buffer[i])) {
					onBytes(encoder.getPacket());
				}
			}
		}
	}

	/** A burst's bytes: one or more packets; a broken rest is dropped. */
	private void onBytes(byte[] bytes) {
		int start = 0;
		while (true) {
			byte[] rest = new byte[bytes.length - start];
			System.arraycopy(bytes, start, rest, 0, rest.length);
			int length = Command.frameLength(rest, rest.length);
			if (length < 0 || length > rest.length) {
				break;
			}
			byte[] frame = new byte[length];
			System.arraycopy(rest, 0, frame, 0, length);
			start += length;
			controller.onPacket(frame);
		}
	}

	/** Longest wait for the previous request to finish playing. */
	static final long SEND_WAIT = 2000;

	/** Plays a request once the previous one has played; false if that takes too long. */
	boolean send(final byte[] frame) {
		try {
			if (!started || !sending.tryAcquire(SEND_WAIT, TimeUnit.MILLISECONDS)) {
				return false;
			}
		} catch (InterruptedException e) {
			return false;
		}
		output.execute(new Runnable() {
			@Override
			public void run() {
				try {
					play(frame);
				} finally {
					sending.release();
				}
			}
		});
		return true;
	}

	/** Plays an acknowledgement after whatever is playing. */
	void sendAck(final byte[] frame) {
		if (!started) {
			return;
		}
		output.execute(new Runnable() {
			@Override
			public void run() {
				play(frame);
			}
		});
	}

	private void play(byte[] frame) {
		byte[] pcm = ToneGenerator.generate(frame, CARRIER, false, BIT_SAMPLES, GAP_SAMPLES, WINDOW);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int volume = Math.max(0, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - volumeOffset);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT), pcm.length);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STATIC);
		try {
			track.write(pcm, 0, pcm.length);
			track.play();
			// 44100 stereo 8-bit samples are 88200 bytes a second.
			Thread.sleep((long) Math.ceil(pcm.length * 1000.0 / 88200.0));
			track.stop();
		} catch (Exception e) {
			Logger.log("[AudioJackConnection] " + e);
		} finally {
			track.release();
		}
	}

	/**
	 * Arms the wait for the device-here answer: if none comes within the timeout, the lock is
	 * notified anyway and detectedDevice stays null.
	 */
	void prepare() {
		synchronized (timer) {
			if (timeout != null) {
				timeout.cancel();
			}
			timeout = new TimerTask() {
				@Override
				public void run() {
					synchronized (DeviceController.lock) {
						DeviceController.lock.notifyAll();
					}
				}
			};
			timer.schedule(timeout, DeviceController.deviceHereTimeout);
		}
	}

	/** Stops both directions; a pending device-here check ends with no device. */
	void disconnect() {
		started = false;
		timer.cancel();
		// the timeout that would have ended a pending device-here check is gone: end it now, no device
		synchronized (DeviceController.lock) {
			DeviceController.lock.notifyAll();
		}
		output.shutdownNow();
		if (recordThread != null && recordThread != Thread.currentThread()) {
			try {
				recordThread.join(1000);
			} catch (InterruptedException e) {
			}
		}
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
			}
			recorder.release();
			recorder = null;
		}
	}
}
