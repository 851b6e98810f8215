package com.bbpos.device;

import java.util.List;

/**
 * One BER-TLV item; a constructed one holds its items in children.
 */
final class TlvNode {
	String tag;
	String value;
	List<TlvNode> children;
}
