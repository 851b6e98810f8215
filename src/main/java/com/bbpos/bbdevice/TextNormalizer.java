package com.bbpos.bbdevice;

import java.text.Normalizer;

/**
 * Puts text for the printer's Unicode command into composed form (NFC), so a letter and its
 * combining accent go out as the one character the printer's font holds.
 */
final class TextNormalizer {
	private TextNormalizer() {
	}

	static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFC);
	}
}
