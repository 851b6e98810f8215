package com.bbpos.device;

final class KeyPartC {

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};

	private KeyPartC() {
	}
}
