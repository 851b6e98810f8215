package com.bbpos.device;

final class KeyPartB {

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};

	private KeyPartB() {
	}
}
