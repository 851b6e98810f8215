package com.bbpos.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * BER-TLV in hex strings: multi-byte tags, short and long lengths, constructed tags parsed into
 * children.
 */
final class TlvParser {

	private TlvParser() {
	}

	/** The items of a TLV string, in order; parsing stops at the first malformed item. */
	static List<TlvNode> parse(String hex) {
		return parse(HexUtils.hexToBytes(hex), 0, hex.length() / 2);
	}

	private static List<TlvNode> parse(byte[] data, int from, int to) {
		List<TlvNode> nodes = new ArrayList<TlvNode>();
		int index = from;
		while (index < to) {
			int tagStart = index;
			boolean constructed = (data[index] & 0x20) != 0;
			if ((data[index++] & 0x1f) == 0x1f) {
				while (index < to && (data[index] & 0x80) != 0) {
					index++;
				}
				index++;
			}
			int tagEnd = index;
			if (index >= to) {
				break;
			}
			int length = data[index++] & 0xff;
			if ((length & 0x80) != 0) {
				int count = length & 0x7f;
				length = 0;
				for (int i = 0; i < count && index < to; i++) {
					length = (length << 8) | (data[index++] & 0xff);
				}
			}
			if (index + length > to) {
				break;
			}
			TlvNode node = new TlvNode();
			byte[] tag = new byte[tagEnd - tagStart];
			System.arraycopy(data, tagStart, tag, 0, tag.length);
			node.tag = HexUtils.toHexString(tag).toUpperCase(Locale.ENGLISH);
			byte[] value = new byte[length];
			System.arraycopy(data, index, value, 0, length);
			node.value = HexUtils.toHexString(value);
			node.children = constructed ? parse(data, index, index + length) : new ArrayList<TlvNode>();
			nodes.add(node);
			index += length;
		}
		return nodes;
	}

	/** The first item with the tag, searching children too; an empty node (value null) if none. */
	static TlvNode findTag(List<TlvNode> nodes, String tag) {
		for (TlvNode node : nodes) {
			if (node.tag.equalsIgnoreCase(tag)) {
				return node;
			}
			TlvNode child = findTag(node.children, tag);
			if (child.value != null) {
				return child;
			}
		}
		return new TlvNode();
	}

	/** One primitive item as hex. */
	static String encode(String tag, String hexValue) {
		int length = hexValue.length() / 2;
		String lengthHex;
		if (length < 0x80) {
			lengthHex = HexUtils.toHexString((byte) length);
		} else if (length < 0x100) {
			lengthHex = "81" + HexUtils.toHexString((byte) length);
		} else {
			lengthHex = "82" + HexUtils.toHexString((byte) (length >> 8)) + HexUtils.toHexString((byte) length);
		}
		return tag + lengthHex + hexValue;
	}
}
