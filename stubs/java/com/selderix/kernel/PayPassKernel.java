/*
 * Stand-in for the onboard terminal's contactless kernel, the native library PayPassApi behind
 * com.selderix.paypassApi.PayPassApiJni. stubs/native/PayPassApi.c hands every native of
 * PayPassApiJni on to the static method of the same name and signature here. The kernel keeps the
 * contactless AIDs and CAPKs and the terminal parameters, reads the card in the contactless field
 * (com.garsatix.kernel.CardSlots), asks for the online PIN above the CVM limit, goes online with
 * an ARQC once the PIN is in and finishes with the issuer's answer, reporting through
 * PayPassApiJni's callbacks.
 */
package com.selderix.kernel;

import com.garsatix.kernel.CardSlots;
import com.garsatix.kernel.TestCard;
import com.garsatix.kernel.Tlv;
import com.selderix.paypassApi.PayPassApiJni;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PayPassKernel {
    /** Results given to callBackOnTransResult. */
    public static final int APPROVED = 1, DECLINED = 2, TERMINATED = 3;
    /** Errors given to callBackOnErrorInfor. */
    public static final int ERR_NO_CARD = -1, ERR_NOT_SUPPORTED = -2;

    /** CVM required limit when the AID sets none (cents). */
    static final long DEFAULT_CVM_LIMIT = 50000;
    /** The track data key of the kernel's key store, and the serial number of its first key. */
    static final byte[] TRACK_BDK = Tlv.hex("0123456789ABCDEFFEDCBA9876543210");
    static final String KSN_BASE = "FFFF9876543210E";

    enum State { IDLE, WAIT_PIN, WAIT_ONLINE }

    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, Map<Integer, byte[]>> aids = new LinkedHashMap<>();
    static final Map<String, Map<Integer, byte[]>> capks = new LinkedHashMap<>();
    static final Map<Integer, byte[]> termPara = new HashMap<>();
    static String config;
    static final Map<Integer, byte[]> tx = new HashMap<>();
    static State state = State.IDLE;
    static boolean pinEntered;
    static int ksnCounter;
    static TestCard card;

    public static int NativeInitialKernel() {
        tx.clear();
        state = State.IDLE;
        pinEntered = false;
        return 0;
    }

    public static void NativeSetConfigInfor(int type, byte[] data, int len) {
        config = new String(data, 0, len);
    }

    public static void NativeCheckCard(int mode) {
    }

    public static void NativeAbortPayPass() {
        state = State.IDLE;
    }

    public static int NativeUpdateAID(byte[] data, int len) {
        Map<Integer, byte[]> m = new HashMap<>();
        Tlv.parse(data, 0, len, m);
        if (!m.containsKey(0x9F06)) return -1;
        aids.put(Tlv.hex(m.get(0x9F06)), m);
        return 0;
    }

    public static int NativeUpdateAIDList(byte[] data, int len) {
        return NativeUpdateAID(data, len);
    }

    public static int NativeAIDClear() {
        aids.clear();
        return 0;
    }

    public static int NativeAIDListClear() {
        aids.clear();
        return 0;
    }

    /** A CAPK in a 7F11 template: 9F06 RID, DF33 index, DF34 modulus, DF35 exponent. */
    public static int NativeUpdateCAPK(byte[] data, int len) {
        Map<Integer, byte[]> m = new HashMap<>();
        Tlv.parse(data, 0, len, m);
        if (!m.containsKey(0x9F06) || !m.containsKey(0xDF33) || !m.containsKey(0xDF34) || !m.containsKey(0xDF35)) {
            return -1;
        }
        capks.put(Tlv.hex(m.get(0x9F06)) + Tlv.hex(m.get(0xDF33)), m);
        return 0;
    }

    public static int NativeDeleteCAPK(byte[] data, int len) {
        Map<Integer, byte[]> m = new HashMap<>();
        Tlv.parse(data, 0, len, m);
        if (!m.containsKey(0x9F06) || !m.containsKey(0xDF33)) return -1;
        return capks.remove(Tlv.hex(m.get(0x9F06)) + Tlv.hex(m.get(0xDF33))) != null ? 0 : -1;
    }

    public static int NativeCAPKClear() {
        capks.clear();
        return 0;
    }

    /** The tag's value of the last transaction; its length, 0 when absent. */
    public static int NativeGetTagValue(int tag, byte[] out) {
        byte[] v = tx.get(tag);
        if (v == null) return 0;
        System.arraycopy(v, 0, out, 0, v.length);
        return v.length;
    }

    public static int NativeClearKernelTransLog(int section, byte[] aid, int len) {
        return 0;
    }

    /**
     * The card's track 2 equivalent, encrypted (3DES CBC) under a key derived from the track key and
     * the transaction's key serial number: track into outTrack (length in outLen[0]), KSN (10 bytes)
     * into outKsn.
     */
    public static int NativeGetEncryptEmvTrack(byte[] outTrack, int[] outLen, byte[] outKsn) {
        byte[] track = tx.get(0x57);
        byte[] ksn = tx.get(0xC0);
        if (track == null || ksn == null) {
            outLen[0] = 0;
            return -1;
        }
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(concat(TRACK_BDK, ksn)), 24);
            System.arraycopy(key, 0, key, 16, 8);
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] enc = c.doFinal(Arrays.copyOf(track, (track.length + 7) / 8 * 8));
            System.arraycopy(enc, 0, outTrack, 0, enc.length);
            outLen[0] = enc.length;
            System.arraycopy(ksn, 0, outKsn, 0, ksn.length);
            return 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the contactless transaction with the card in the field: application choice against the
     * loaded AIDs, the card's data and first cryptogram (ARQC), the online PIN above the CVM limit,
     * then the online request.
     */
    public static void NativeProcessPayPassKernel(int txnType, int amount, int otherAmount, int countryCode,
                                                  int currencyCode, int termDate, int termTime,
                                                  int iccImplySentFlag, int portType) {
        tx.clear();
        card = CardSlots.inField();
        if (card == null) {
            PayPassApiJni.callBackOnErrorInfor(ERR_NO_CARD, text("No card in the field"));
            PayPassApiJni.callBackOnTransResult(TERMINATED);
            return;
        }
        String[] app = null;
        Map<Integer, byte[]> aid = null;
        for (String[] a : card.apps) {
            for (Map.Entry<String, Map<Integer, byte[]>> e : aids.entrySet()) {
                if (app == null && a[0].startsWith(e.getKey())) {
                    app = a;
                    aid = e.getValue();
                }
            }
        }
        if (app == null) {
            PayPassApiJni.callBackOnErrorInfor(ERR_NOT_SUPPORTED, text("Card not supported"));
            PayPassApiJni.callBackOnTransResult(TERMINATED);
            return;
        }
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        tx.putAll(termPara);
        if (countryCode != 0) tx.put(0x9F1A, Tlv.bcd(countryCode, 2));
        tx.put(0x9C, new byte[]{(byte) txnType});
        tx.put(0x9F02, Tlv.bcd(amount, 6));
        tx.put(0x9F03, Tlv.bcd(otherAmount, 6));
        tx.put(0x5F2A, Tlv.bcd(currencyCode, 2));
        tx.put(0x9A, Tlv.bcd(termDate, 3));
        tx.put(0x9F21, Tlv.bcd(termTime, 3));
        tx.put(0x9F37, un);
        tx.put(0x4F, Tlv.hex(app[0]));
        tx.put(0x84, Tlv.hex(app[0]));
        tx.put(0x50, app[1].getBytes());
        if (aid.containsKey(0x9F09)) tx.put(0x9F09, aid.get(0x9F09));
        tx.put(0x5A, Tlv.padF(card.pan));
        tx.put(0x57, Tlv.padF(card.pan + "D" + card.expiry + card.serviceCode + "1000000000"));
        tx.put(0x5F24, Tlv.hex(card.expiry + "31"));
        tx.put(0x5F20, card.name.getBytes());
        tx.put(0x5F34, new byte[]{0x01});
        tx.put(0x82, new byte[]{0x19, (byte) 0x80});
        tx.put(0x9F07, new byte[]{(byte) 0xFF, 0x00});
        tx.put(0x95, new byte[5]);
        tx.put(0xC0, Tlv.hex(KSN_BASE + String.format("%05X", ++ksnCounter)));
        card.atc++;
        tx.put(0x9F36, new byte[]{(byte) (card.atc >> 8), (byte) card.atc});
        cryptogram(0x80);

        byte[] limit = aid.containsKey(0xDF8126) ? aid.get(0xDF8126) : aid.get(0x9F92810E);
        long cvmLimit = limit != null ? Tlv.bcdValue(limit) : DEFAULT_CVM_LIMIT;
        if (amount > cvmLimit && card.cvm == TestCard.Cvm.ONLINE_PIN) {
            state = State.WAIT_PIN;
            PayPassApiJni.callBackRequestImportPin(1, 0, text("PIN for " + amount));
        } else {
            tx.put(0x9F34, new byte[]{0x1F, 0x00, 0x02});
            goOnline();
        }
    }

    public static int NativeGetMstripFlag() {
        return 0;
    }

    /**
     * The issuer's answer: resultFirstGen 0 when the host answered, then its response code
     * (ASCII) and issuer script. Approved only on response code "00".
     */
    public static int NativeImportOnlineResp(int resultFirstGen, byte[] respCode, int respCodeLen, byte[] script,
                                             int scriptLen) {
        if (state != State.WAIT_ONLINE) return -1;
        state = State.IDLE;
        String code = respCode != null ? new String(respCode, 0, respCodeLen) : "";
        boolean approved = resultFirstGen == 0 && "00".equals(code);
        if (!code.isEmpty()) tx.put(0x8A, code.getBytes());
        cryptogram(approved ? 0x40 : 0x00);
        PayPassApiJni.callBackOnTransResult(approved ? APPROVED : DECLINED);
        return 0;
    }

    /** The online PIN (4 to 12 digits) or its PIN block (16 hex digits). */
    public static int NativeImportPin(byte[] pin, int flag) {
        String p = pin != null ? new String(pin) : "";
        if (state != State.WAIT_PIN || !(p.matches("[0-9]{4,12}") || p.matches("[0-9A-Fa-f]{16}"))) return -1;
        pinEntered = true;
        tx.put(0x9F34, new byte[]{0x02, 0x00, 0x00});
        goOnline();
        return 0;
    }

    /** Terminal parameters in a 7F00 template (9F1A, 9F35, 9F33, 9F40...). */
    public static int NativeSetTermPara(byte[] data, int len) {
        return Tlv.parse(data, 0, len, termPara) ? 0 : -1;
    }

    private static void goOnline() {
        state = State.WAIT_ONLINE;
        PayPassApiJni.callBackOnRequestOnline();
    }

    private static void cryptogram(int cid) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(card.pan.getBytes());
            for (int t : new int[]{0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36}) {
                if (tx.containsKey(t)) md.update(tx.get(t));
            }
            md.update((byte) cid);
            tx.put(0x9F26, Arrays.copyOf(md.digest(), 8));
            tx.put(0x9F27, new byte[]{(byte) cid});
            tx.put(0x9F10, new byte[]{0x06, 0x01, 0x0A, 0x03, (byte) (cid | 0x20), 0x00, 0x00});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(Charset.forName("GBK"));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
