package com.bbpos.bbdevice001;

import java.io.ByteArrayOutputStream;

/**
 * The receiving half of the audio-jack modem: takes 16-bit samples one at a time and gives back
 * each burst's packet (see ToneGenerator for the signal).
 *
 * Samples within level of zero are silence; a run of samples of one sign is a half-cycle. A
 * half-cycle shorter than pulseWidth belongs to a 1 bit, a longer one to a 0 bit (with pulseWidth 0
 * the limit is three quarters of the burst's first half-cycle, which is a 0 bit's). The first run
 * of 0-bit half-cycles, one preamble bit, tells how many half-cycles make a bit. gap samples of
 * silence end the burst: the preamble bits are dropped and the rest are read as bytes.
 */
public final class ToneEncoder {

	public enum SignalMode { SILENCE, SIGNAL }

	private static final int DEFAULT_LEVEL = 512;

	private SignalMode mode;
	private final int pulseWidth;
	private final int pulseCount;
	private final int level;
	private final int gap;

	private int threshold;
	private int lobeSign = 0;
	private int lobeWidth = 0;
	private int silent = 0;
	private boolean runMark = false;
	private int runLobes = 0;
	private int lobesPerBit = 0;
	private int bitIndex = 0;
	private int current = 0;
	private int currentBits = 0;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	private byte[] packet = new byte[0];
	private boolean complete = false;

	/**
	 * @param mode the state to start in (SILENCE: waiting for a burst)
	 * @param pulseWidth half-cycles shorter than this (in samples) carry 1 bits; 0 to learn it
	 * @param sampleRate samples per second of the input
	 * @param pulseCount preamble bits in front of each burst
	 * @param levels levels[0] is the silence level; null for the default
	 * @param gap samples of silence that end a burst
	 */
	public ToneEncoder(SignalMode mode, int pulseWidth, int sampleRate, int pulseCount, short[] levels, int gap) {
		this.mode = mode;
		this.pulseWidth = pulseWidth;
		this.pulseCount = pulseCount;
		this.level = (levels != null && levels.length > 0) ? levels[0] : DEFAULT_LEVEL;
		this.gap = gap;
		this.threshold = pulseWidth;
	}

	/**
	 * Takes one sample. Returns true when it ends a burst that carried at least one byte; the
	 * packet is then in getPacket().
	 */
	public boolean feed(short sample) {
		complete = false;
		int sign = sample > level ? 1 : (sample < -level ? -1 : 0);
		if (sign == 0) {
			if (lobeSign != 0) {
				endLobe();
			}
			if (mode == SignalMode.SIGNAL && ++silent >= gap) {
				return endBurst();
			}
			return false;
		}
		silent = 0;
		mode = SignalMode.SIGNAL;
		if (sign != lobeSign) {
			if (lobeSign != 0) {
				endLobe();
			}
			lobeSign = sign;
		}
		lobeWidth++;
		return false;
	}

	/** The packet of the last burst. */
	public byte[] getPacket() {
		return packet;
	}

	/** True right after the sample that ended a burst. */
	public boolean isComplete() {
		return complete;
	}

	private void endLobe() {
		int width = lobeWidth;
		lobeSign = 0;
		lobeWidth = 0;
		if (threshold <= 0) {
			threshold = width * 3 / 4;
		}
		boolean mark = width < threshold;
		if (runLobes > 0 && mark != runMark) {
			endRun();
		}
		runMark = mark;
		runLobes++;
	}

	private void endRun() {
		if (lobesPerBit == 0) {
			lobesPerBit = Math.max(1, runMark ? runLobes / 2 : runLobes);
		}
		int per = runMark ? 2 * lobesPerBit : lobesPerBit;
		int n = (runLobes + per / 2) / per;
		for (int i = 0; i < n; i++) {
			addBit(runMark);
		}
		runLobes = 0;
	}

	private void addBit(boolean one) {
		bitIndex++;
		if (bitIndex <= pulseCount) {
			return;
		}
		current = (current << 1) | (one ? 1 : 0);
		if (++currentBits == 8) {
			bytes.write(current);
			current = 0;
			currentBits = 0;
		}
	}

	private boolean endBurst() {
		if (runLobes > 0) {
			endRun();
		}
		byte[] out = bytes.toByteArray();
		bytes.reset();
		mode = SignalMode.SILENCE;
		silent = 0;
		threshold = pulseWidth;
		lobesPerBit = 0;
		bitIndex = 0;
		current = 0;
		currentBits = 0;
		if (out.length == 0) {
			return false;
		}
		packet = out;
		complete = true;
		return true;
	}
}
