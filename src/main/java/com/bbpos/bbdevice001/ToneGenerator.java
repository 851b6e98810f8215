package com.bbpos.bbdevice001;

import java.util.Arrays;

/**
 * The sending half of the audio-jack modem: turns a packet into 44.1 kHz 8-bit stereo PCM.
 *
 * The burst is framed by gapSamples of silence on each side. It carries AudioConstants.pulseCount
 * preamble bits (0101...) and then the bytes, most significant bit first. A 0 bit is made of
 * half-cycles at half the carrier, a 1 bit of twice as many half-cycles at the carrier, so both
 * last the same time, about bitSamples. Half-cycles alternate in sign and each keeps its sign
 * throughout, so the receiver finds them by sign changes (ToneEncoder).
 */
public final class ToneGenerator {

	static final int SAMPLE_RATE = 44100;
	/** Peak level of a half-cycle, in 8-bit steps from the middle (128). */
	static final int AMPLITUDE = 100;
	/** No sample of a half-cycle comes closer to the middle than this, so none reads as silence. */
	static final int MIN_LEVEL = 3;

	private ToneGenerator() {
	}

	/**
	 * @param data the packet
	 * @param carrier frequency of the 1 bits, in Hz
	 * @param invert start with a negative half-cycle instead of a positive one
	 * @param bitSamples length of one bit in samples (rounded to whole half-cycles)
	 * @param gapSamples silence before and after the burst
	 * @param window share of each half-cycle shaped as a sine (0: square, 1: a whole sine lobe)
	 * @return unsigned 8-bit samples, left and right alike
	 */
	public static byte[] generate(byte[] data, double carrier, boolean invert, int bitSamples, int gapSamples,
			double window) {
		int markLobe = Math.max(1, (int) Math.round(SAMPLE_RATE / (2 * carrier)));
		int spaceLobe = 2 * markLobe;
		int lobesPerBit = Math.max(1, Math.round((float) bitSamples / spaceLobe));
		int preamble = AudioConstants.pulseCount;
		int bits = preamble + data.length * 8;
		int samples = 2 * gapSamples + bits * lobesPerBit * spaceLobe;

		byte[] pcm = new byte[samples * 2];
		Arrays.fill(pcm, (byte) 128);
		int pos = gapSamples;
		int sign = invert ? -1 : 1;
		for (int i = 0; i < bits; i++) {
			boolean one;
			if (i < preamble) {
				one = (i % 2) == 1;
			} else {
				int b = i - preamble;
				one = ((data[b / 8] >> (7 - b % 8)) & 1) == 1;
			}
			int lobe = one ? markLobe : spaceLobe;
			int count = one ? 2 * lobesPerBit : lobesPerBit;
			for (int k = 0; k < count; k++) {
				for (int s = 0; s < lobe; s++) {
					int level = (int) Math.round(AMPLITUDE * shape((s + 0.5) / lobe, window));
					byte v = (byte) (128 + sign * Math.max(MIN_LEVEL, level));
					pcm[2 * pos] = v;
					pcm[2 * pos + 1] = v;
					pos++;
				}
				sign = -sign;
			}
		}
		return pcm;
	}

	/** Level at position x (0..1) of a half-cycle: sine edges over window, flat in between. */
	private static double shape(double x, double window) {
		double edge = window / 2;
		if (edge <= 0) {
			return 1;
		}
		if (x < edge) {
			return Math.sin(Math.PI / 2 * x / edge);
		}
		if (x > 1 - edge) {
			return Math.sin(Math.PI / 2 * (1 - x) / edge);
		}
		return 1;
	}
}
