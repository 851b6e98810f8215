/*
 * Stand-in for android.device.SEManager, the onboard terminal's secure element with its PIN pad
 * (part of the terminal's system image). The PIN comes from com.garsatix.kernel.Keypad; an online
 * PIN comes back as an ISO 9564 format 0 PIN block encrypted with the pad's PIN key, an offline
 * PIN as its digits for the card to verify.
 */
package android.device;

import android.os.Bundle;

import com.garsatix.kernel.Keypad;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SEManager {
    /** The PIN encryption key loaded in the pad (double-length 3DES, as key slot PINKeyNo 1). */
    static final byte[] PIN_KEY = {
            0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
            (byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x98, 0x76, 0x54, 0x32, 0x10};

    public interface PedInputListener {
        /** result 0: PIN entered (data, len); 1: cancelled or timed out. */
        void onChanged(int result, int len, byte[] data);
    }

    public SEManager() {
    }

    public int getPinBlockEx(Bundle param, PedInputListener listener) {
        String pin = Keypad.next();
        if (pin == null || pin.isEmpty()) {
            listener.onChanged(1, 0, null);
            return 0;
        }
        if (!param.getBoolean("onlinePin", false)) {
            listener.onChanged(0, pin.length(), pin.getBytes());
            return 0;
        }
        listener.onChanged(0, pin.length(), pinBlock(pin, param.getString("cardNo", "")));
        return 0;
    }

    private static byte[] pinBlock(String pin, String pan) {
        StringBuilder p = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (p.length() < 16) {
            p.append('F');
        }
        String digits = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        digits = "000000000000" + digits;
        String a = "0000" + digits.substring(digits.length() - 12);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(p.substring(i * 2, i * 2 + 2), 16)
                    ^ Integer.parseInt(a.substring(i * 2, i * 2 + 2), 16));
        }
        try {
            byte[] k = new byte[24];
            System.arraycopy(PIN_KEY, 0, k, 0, 16);
            System.arraycopy(PIN_KEY, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
