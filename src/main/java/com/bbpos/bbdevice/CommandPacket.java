package com.bbpos.bbdevice;

/**
 * A data packet of the direct (legacy) link. Framed like the reader protocol: a header byte, the
 * command code, a flag, the data length in two bytes, the data, the session tag when one is set
 * (tagPresent/tagValue, set by initSession), and an XOR checksum of everything before it.
 */
class CommandPacket extends Command {
	static boolean tagPresent = false;
	static byte[] tagValue = null;

	private final byte[] data;
	private byte flag;

	CommandPacket(byte code, byte[] data) {
		super(code, (byte) 0x00);
		this.data = (data == null) ? new byte[0] : data;
	}

	byte getCommandCode() { return getCode(); }

	byte[] getData() { return data; }

	int getDataLength() { return data.length; }

	void setFlag(byte flag) { this.flag = flag; }

	@Override
	protected byte[] encodeBytes() {
		byte[] tag = (tagPresent && tagValue != null) ? tagValue : new byte[0];
		int length = data.length + tag.length;
		byte[] out = new byte[5 + length + 1];
		out[0] = BBDeviceController.commandHeader;
		out[1] = getCode();
		out[2] = flag;
		out[3] = (byte) (length >> 8);
		out[4] = (byte) length;
		System.arraycopy(data, 0, out, 5, data.length);
		System.arraycopy(tag, 0, out, 5 + data.length, tag.length);
		byte sum = 0;
		for (int i = 0; i < out.length - 1; i++) {
			sum ^= out[i];
		}
		out[out.length - 1] = sum;
		return out;
	}

	@Override
	protected byte[] decodeBytes() {
		return data.clone();
	}

	@Override
	protected Command copy() {
		CommandPacket packet = new CommandPacket(getCode(), data.clone());
		packet.setFlag(flag);
		return packet;
	}
}
