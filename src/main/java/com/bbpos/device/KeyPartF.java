package com.bbpos.device;

final class KeyPartF {

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};

	private KeyPartF() {
	}
}
