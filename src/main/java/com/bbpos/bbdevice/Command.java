package com.bbpos.bbdevice;

/**
 * A command of the direct (legacy) link: a command byte and a second byte (the status for a
 * two-byte reply, the flag for a data packet). getBytes() gives what goes on the air.
 */
abstract class Command implements Cloneable {
	private final byte first;
	private final byte second;

	Command(byte first, byte second) {
		this.first = first;
		this.second = second;
	}

	byte getFirstByte() { return first; }
	byte getSecondByte() { return second; }

	/** The command byte. */
	byte getCommand() { return first; }
	byte getCode() { return first; }
	/** The status byte of a two-byte reply (0xf0/0xf2 ACK, 0xf1 NAK). */
	byte getStatus() { return second; }

	/** The bytes sent for this command. */
	byte[] getBytes() {
		return encodeBytes();
	}

	protected abstract byte[] encodeBytes();

	protected abstract byte[] decodeBytes();

	protected abstract Command copy();
}
