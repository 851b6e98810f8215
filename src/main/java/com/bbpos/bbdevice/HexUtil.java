package com.bbpos.bbdevice;

/**
 * Hex text to bytes and back, and the two-byte status frames of TransformedCommand.
 */
final class HexUtil {
	/** The controller that was built last. */
	static BBDeviceController controller;

	private HexUtil() {
	}

	/** Two hex digits a byte; null for null or text that is not whole hex bytes. */
	static byte[] hexToBytes(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	static byte[] toBytes(String hex) {
		return hexToBytes(hex);
	}

	/** Two upper-case hex digits. */
	static String toHexString(byte b) {
		return String.format("%02X", b & 0xff);
	}

	static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(toHexString(b));
		}
		return sb.toString();
	}

	/** A status frame on the air: command byte, status byte, and their XOR as a checksum. */
	static byte[] encode(byte command, byte status) {
		return new byte[] { command, status, (byte) (command ^ status) };
	}

	/** The command and status bytes a status frame carries. */
	static byte[] decode(byte command, byte status) {
		return new byte[] { command, status };
	}
}
