package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.PosController;
import java.util.Hashtable;

/**
 * Flat BER-TLV as hex text. Decoding is the reader protocol's own (PosController.decodeTlv).
 */
final class TlvParser {
	private TlvParser() {
	}

	/** Hex tag to hex value. */
	static Hashtable<String, String> decode(String tlv) {
		return PosController.decodeTlv(tlv);
	}

	/** The BER length of a value of the given byte count, as hex: 1, 2 or 3 bytes. */
	static String encodeLength(int length) {
		if (length < 0x80) {
			return HexUtil.toHexString((byte) length);
		}
		if (length < 0x100) {
			return "81" + HexUtil.toHexString((byte) length);
		}
		return "82" + HexUtil.toHexString((byte) (length >> 8)) + HexUtil.toHexString((byte) length);
	}
}
