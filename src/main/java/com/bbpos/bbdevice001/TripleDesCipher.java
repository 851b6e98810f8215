/*
 * Triple DES helpers that chain 8-byte blocks with a zero IV over an ECB cipher. Keys of 8, 16 or
 * 24 bytes are widened to 24 bytes. Encryption and decryption each keep their own cached Cipher
 * and last key under a separate lock, and the cipher is re-initialised only when the key changes.
 * Hex wrappers convert between strings and bytes, and encryptPadded pads before encrypting.
 * Failures come back as null.
 */
package com.bbpos.bbdevice001;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class TripleDesCipher {
    static final byte[] defaultKey = {
            0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Copy of the key that encryptCipher was last initialised with; it is read and written only
     * under encryptLock.
     */
    static byte[] lastEncryptKey;
    static Cipher encryptCipher;

    /**
     * An 8-byte key becomes the key followed by its bitwise complement, so byte 0x12 pairs with
     * 0xED. Keys of any other length yield 16 zero bytes.
     */
    static byte[] expandTo16(byte[] key){
        byte[] output=new byte[16];
        if(key.length==8){
            for(int c=0;c<8;c++){
                output[c]=key[c];
                output[c+8]=(byte)(~key[c]);
            }
        }
        return output;
    }

    /**
     * For example, hex 0102030405060708 gives bytes 01 to 08 followed by FE FD FC FB FA F9 F8 F7,
     * re-encoded as hex.
     */
    static String deriveHexKey(String inputKey){
        byte[] key          =HexUtil.hexToBytes(inputKey);
        byte[] tripleDesKey =expandTo16(key);
        return HexUtil.toHexString(tripleDesKey);
    }

    /**
     * 8 bytes K become K K K, 16 bytes K1 K2 become K1 K2 K1, and 24 bytes are copied as is. Any
     * other length gives 24 zero bytes.
     */
    private static byte[] expandTo24(byte[] key){
        byte[] output=new byte[24];
        if(key.length==8){
            for(int c=0;c<8;c++){
                output[c]=key[c];
                output[c+8]=key[c];
                output[c+16]=key[c];
            }
        }
        else if(key.length==16){
            for(int c=0;c<8;c++){
                output[c]=key[c];
                output[c+8]=key[c+8];
                output[c+16]=key[c];
            }
        }
        else if(key.length==24){
            for(int c=0;c<24;c++){
                output[c]=key[c];
            }
        }
        return output;
    }

    private static String bytesToHex(byte[] data){
        if(data==null){
            return null;
        }
        String hex="";
        for(int c=0;c<data.length;c++){
            // Emits the high nibble, then the low nibble, as lowercase digits, so 0xA5 becomes
            // "a5". A null input returns null.
            hex+=Integer.toString((data[c]>>4)&0x0F, 16)+""+Integer.toString(data[c]&0x0F, 16);
        }
        return hex;
    }

    private static byte[] hexToBytes(String str){
        byte[] hex=new byte[str.length()/2];
        for(int c=0;c<str.length();c+=2){
            // Each two-character pair becomes one byte, so the output is half the string length.
            hex[c/2]= (byte) Integer.parseInt(str.substring(c,c+2),16);
        }
        return hex;
    }

    static byte[] encryptPadded(byte[] data,byte[] key){
        byte[] padded;
        // diff is always 1 to 8, so a whole block is added when the length is already a multiple
        // of 8. Length 16 gains eight 0x08 bytes, and length 5 gains three 0x03 bytes.
        int diff=8-(data.length%8);
        padded=new byte[data.length+diff];
        System.arraycopy(data,0,padded,0,data.length);
        // each padding byte holds the padding length
        for(int c=0;c<diff;c++){
            padded[padded.length-1-c]=(byte)diff;
        }
        return encrypt(padded,key);
    }

    static String encryptHex(String hexString,String hexKey){
        byte[] encrypted=encrypt(hexToBytes(hexString),hexToBytes(hexKey));
        return bytesToHex(encrypted);
    }
    static String decryptHex(String hexString,String hexKey){
        byte[] decrypted=decrypt(hexToBytes(hexString),hexToBytes(hexKey));
        return bytesToHex(decrypted);
    }

    // CBC chaining with a zero IV, built on top of an ECB cipher
    static byte[] encrypt(byte[] data,byte[] key){
        synchronized(encryptLock) {
            try{
                if (encryptCipher == null) {
                    encryptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
                }
                // Arrays.equals treats the initial null as a mismatch, so the first call always
                // initialises the cipher. The clone keeps later changes to the caller's array from
                // matching the cache.
                if(!Arrays.equals(key,lastEncryptKey)){
                    SecretKeySpec secretKey = new SecretKeySpec(expandTo24(key), "DESede");
                    lastEncryptKey = key.clone();
                    encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                }
                byte[] encrypted=new byte[data.length];
                byte[] thisGroup=new byte[8];
                byte[] previousGroup=new byte[8];
                // data length must be a multiple of 8. Otherwise an index error is caught below
                // and null is returned.
                for(int c=0;c<data.length;c+=8){
                    for(int d=0;d<8;d++){
                        thisGroup[d]=(byte)(data[c+d]^previousGroup[d]);
                    }
                    // Each ciphertext block becomes the value XORed into the next plaintext block,
                    // and the initial zeros act as the IV.
                    previousGroup=encryptCipher.doFinal(thisGroup);
                    for(int d=0;d<8;d++){
                        encrypted[c+d]=previousGroup[d];
                    }
                }
                return encrypted;
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }
    private static final Object encryptLock=new Object();
    static Cipher decryptCipher;
    private static final Object decryptLock=new Object();
    static byte[] lastDecryptKey;
    static byte[] decrypt(byte[] data,byte[] key){
        synchronized (decryptLock) {
            try {
                if(decryptCipher ==null){
                    decryptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
                }
                if(!Arrays.equals(key, lastDecryptKey)){
                    SecretKeySpec secretKey = new SecretKeySpec(expandTo24(key), "DESede");
                    lastDecryptKey=key.clone();
                    decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
                }
                // All blocks are ECB-decrypted in one call. CBC is then undone by XORing each
                // plaintext byte with the ciphertext byte 8 positions earlier, and the first block
                // is left alone because the IV is zero.
                byte[] decrypted = decryptCipher.doFinal(data);
                for(int c=8;c<decrypted.length;c++){
                    decrypted[c]^=data[c-8];
                }
                return decrypted;
            } catch (NoSuchPaddingException e) {
            } catch (NoSuchAlgorithmException e) {
            } catch (InvalidKeyException e) {
            } catch (BadPaddingException e) {
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
