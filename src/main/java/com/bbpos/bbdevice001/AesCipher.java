/*
 * Provides AES encryption helpers: a single-call ECB encrypt and a CBC encrypt built by chaining
 * ECB blocks by hand, each also offered on hex strings. The hex wrappers decode text and key,
 * encrypt, and re-encode the result. Encryption failures return null.
 */
package com.bbpos.bbdevice001;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class AesCipher {
    /**
     * Emits two lowercase hex digits per byte, high nibble first; for example 0x3A becomes "3a". A
     * null input gives null.
     */
    private static String toHex(byte[] buf) {
        if (buf == null) {
            return null;
        }
        String text = "";
        for (int i = 0; i < buf.length; i++) {
            text += Integer.toString((buf[i] >> 4) & 0xf, 16);
            text += Integer.toString(buf[i] & 0xf, 16);
        }
        return text;
    }

    /**
     * Expects an even-length hex string; with odd length the last `substring(i, i+2)` throws.
     */
    private static byte[] fromHex(String text) {
        byte[] buf = new byte[text.length() / 2];
        for (int i = 0; i < text.length(); i+=2) {
            buf[i/2] = (byte) Integer.parseInt(text.substring(i, i+2), 16);
        }
        return buf;
    }

    public static String ecbEncryptHex(String text, String key) {
        byte[] buf = ecbEncrypt(fromHex(text), fromHex(key));
        return toHex(buf);
    }

    /**
     * With `NoPadding`, data whose length is not a multiple of 16 fails with
     * `IllegalBlockSizeException`. A key that is not 16, 24 or 32 bytes fails with
     * `InvalidKeyException`. Both are caught and return null.
     */
    public static byte[] ecbEncrypt(byte[] data, byte[] key) {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            return cipher.doFinal(data);
        } catch (NoSuchPaddingException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (InvalidKeyException e) {
            return null;
        } catch (BadPaddingException e) {
            return null;
        } catch (IllegalBlockSizeException e) {
            return null;
        }
    }

    static String cbcEncryptHex(String text, String key) {
        byte[] buf = cbcEncrypt(fromHex(text), fromHex(key));
        return toHex(buf);
    }

    // CBC chaining over single ECB blocks, starting from a zero IV
    static byte[] cbcEncrypt(byte[] data, byte[] key) {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);

            // Data length must be a multiple of 16; a trailing partial block makes `data[i+j]` go
            // out of bounds, which the catch turns into null.
            byte[] result = new byte[data.length];
            byte[] block = new byte[16];
            byte[] prev = new byte[16];

            for (int i = 0; i < data.length; i+=16) {
                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (data[i+j] ^ prev[j]);
                }

                byte[] encrypted = cipher.doFinal(block);
                // Each ciphertext block is XORed into the next plaintext block. For 32 bytes the
                // loop runs at i = 0 and i = 16, and the first block is XORed with the zero-filled
                // `prev`.
                prev = encrypted;
                for (int j = 0; j < 16; j++) {
                    result[i+j] = encrypted[j];
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
