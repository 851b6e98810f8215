package com.bbpos.device;

/**
 * Hex strings, lower case.
 */
final class HexUtils {

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private HexUtils() {
	}

	static String toHexString(byte b) {
		return "" + DIGITS[(b >> 4) & 0x0f] + DIGITS[b & 0x0f];
	}

	static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}

	/** Accepts either case; an odd last digit is dropped. */
	static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
