package com.bbpos.device;

/**
 * The two check values of the audio protocol.
 */
final class CrcUtils {

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};

	private CrcUtils() {
	}

	/** XOR of all bytes: the check byte that ends every packet and the framed messages in it. */
	static byte checksum(byte[] data) {
		byte result = 0;
		for (byte b : data) {
			result ^= b;
		}
		return result;
	}

	/**
	 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF); only its low byte, 0..255, travels, as the
	 * last byte of the replies that carry one.
	 */
	static int CRC16(byte[] data) {
		int crc = 0xffff;
		for (byte b : data) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xff;
	}
}
