package com.bbpos.device;

import java.io.ByteArrayOutputStream;

/**
 * One packet on the audio jack, in either direction.
 *
 * On the wire a packet is: code (1 byte), status (1 byte), data length (2 bytes, big-endian), the
 * data, and one CrcUtils.checksum byte over everything before it. A non-zero status marks a
 * packet the sender repeats because it saw no acknowledgement.
 */
final class Command {

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};

	static final int HEADER_LENGTH = 4;

	private final byte command;
	private final byte[] data;
	private final int status;

	Command(byte command, byte[] data) {
		this(command, data, 0);
	}

	Command(byte command, byte[] data, int status) {
		this.command = command;
		this.data = data == null ? new byte[0] : data;
		this.status = status;
	}

	byte getCommand() {
		return command;
	}

	byte[] getData() {
		return data;
	}

	int getStatus() {
		return status;
	}

	/** The packet as it goes on the wire. */
	byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(command);
		out.write(status);
		out.write((data.length >> 8) & 0xff);
		out.write(data.length & 0xff);
		out.write(data, 0, data.length);
		byte[] body = out.toByteArray();
		out.write(CrcUtils.checksum(body));
		return out.toByteArray();
	}

	/**
	 * The whole length of the packet whose first bytes are given, or -1 while the header is
	 * incomplete.
	 */
	static int frameLength(byte[] bytes, int length) {
		if (length < HEADER_LENGTH) {
			return -1;
		}
		return HEADER_LENGTH + (((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff)) + 1;
	}

	/** The packet held in a whole frame, or null if its checksum is wrong. */
	static Command fromBytes(byte[] frame) {
		byte[] body = new byte[frame.length - 1];
		System.arraycopy(frame, 0, body, 0, body.length);
		if (CrcUtils.checksum(body) != frame[frame.length - 1]) {
			return null;
		}
		byte[] data = new byte[body.length - HEADER_LENGTH];
		System.arraycopy(body, HEADER_LENGTH, data, 0, data.length);
		return new Command(frame[0], data, frame[1] & 0xff);
	}
}
