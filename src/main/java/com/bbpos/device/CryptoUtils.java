package com.bbpos.device;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES for the encrypted track format 0x60.
 */
final class CryptoUtils {

	private CryptoUtils() {
	}

	/** Decrypts whole 8-byte blocks with a 24-byte key; null if that fails. */
	static byte[] process(byte[] data, byte[] key24) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			Logger.log("[CryptoUtils] " + e);
			return null;
		}
	}
}
