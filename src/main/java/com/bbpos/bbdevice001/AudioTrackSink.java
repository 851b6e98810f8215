/*
 * Turns a packet into tone audio with ToneGenerator and plays it once through a static AudioTrack
 * on the music stream, after forcing that stream's volume. Each write runs on its own new thread
 * and returns at once; the static lock lets only one playback run at a time, and each playback
 * holds it for the computed delay, so queued writes play one after another. stop releases whatever
 * track is current.
 */
package com.bbpos.bbdevice001;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * A sink class using AudioTrack for sending packets to the reader.
 *
 */
final class AudioTrackSink extends PacketSink {

	private static final Object lock = new Object();
	private PosController owner;
	private CommandQueue receiver;
	private AudioTrack track;
	private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa028zz";
	private boolean boosted;

	AudioTrackSink(PosController owner, CommandQueue receiver) {
		this.owner = owner;
		this.receiver = receiver;
	}

	/**
	 * Send a packet to the reader.
	 */
	@Override
	void write(byte[] data) {
		new Thread(new Runnable() {
			public void run() {
				int bitSamples = AudioConstants.bitSamples;
				int gapSamples = AudioConstants.gapSamples;
				if(BluetoothDeviceManager.debugEnabled || CommandQueue.highSpeed) {
					bitSamples *= 2;
				}
				
				double carrier = 3000;
				if(receiver.useCustomCarrier) {
					carrier = AudioConstants.customCarrier;
				}
				
				// Stretch the bit and gap lengths for the 11025 Hz carrier.
				if(carrier == 11025) {
					// Scales both lengths by 11025 / 3000 = 3.675, rounding up; a bit of 8 samples
					// becomes ceil(29.4) = 30.
					bitSamples = (int)Math.ceil(bitSamples * 3.675);
					gapSamples = (int)Math.ceil(gapSamples * 3.675);
				}
				
				byte[] pcmData = null;
				// Only a carrier within 1 Hz of 3000 uses carrierWindow; any other carrier uses
				// defaultWindow.
				if(carrier > 2999 && carrier < 3001) {
					pcmData = ToneGenerator.generate(data, carrier, false, bitSamples, 
							gapSamples, AudioConstants.carrierWindow);
				}
				else {
					pcmData = ToneGenerator.generate(data, carrier, false, bitSamples, 
							gapSamples, AudioConstants.defaultWindow);
				}

				// Treats 88200 bytes as one second and adds 30 ms, so 8820 bytes give 100 + 30 =
				// 130 ms. CommandQueue is told this value, and the lock is held this long after
				// play starts.
				int delay = (int) Math.ceil((pcmData.length*1000.0)/88200.0) + 30;
				receiver.setDelay(delay);
				
				synchronized(lock) {
					AudioManager audioManager = (AudioManager) owner.getContext().getSystemService(Context.AUDIO_SERVICE);
					int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioConstants.volumeOffset;
					if (boosted) {
						// Boost raises the volume by 4 steps but never above the stream maximum.
						volume = Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume + 4);
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
						owner.onError(PosController.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED, "");
						// Retry the volume change with the volume UI shown
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 1);
					}

					if (track != null) {
						try {
							track.stop();
							track.release();
							track = null;
						} catch (Exception e) {
						}
					}

					
					int bufferSize = AudioTrack.getMinBufferSize(ToneGenerator.SAMPLE_RATE,
							AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
					
					// MODE_STATIC needs the whole clip written up front, so the buffer is at least
					// as big as the PCM data.
					bufferSize = Math.max(bufferSize, pcmData.length);
					

					AudioTrack newTrack = new AudioTrack(AudioManager.STREAM_MUSIC, ToneGenerator.SAMPLE_RATE,
							AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STATIC);
					track = newTrack;

					newTrack.setStereoVolume(1.0f, 1.0f);
					newTrack.write(pcmData, 0, pcmData.length);
					try {
						newTrack.play();
					} catch (Exception e) {
					}

					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Immediately stop an ongoing write operation.
	 */
	@Override
	void stop() {
		if (track != null) {
			try { 
				track.stop();
				track.release();
				track = null;
			} catch(Exception e) {
			}
		}
	}
	
	void toggleBoost() {
		boosted = !boosted;
	}
	
	void disableBoost() {
		boosted = false;
	}
}
