/*
 * Stand-in for the onboard terminal's contact EMV kernel, the native library UVOPEV300 behind
 * com.garsatix.UROPElibJni. stubs/native/UVOPEV300.c hands every native of UROPElibJni on to the
 * static method of the same name and signature here. The kernel keeps the terminal settings and the
 * loaded AIDs and CAPKs in the file kernel.txt of the folder SETPath names (one "kind hex-TLV" a line)
 * and reads them back when a later start names that folder. It reads the card in the chip slot
 * (CardSlots) and runs the EMV steps on the card's data: application choice, records, data
 * authentication, restrictions, cardholder verification, risk analysis and the cryptograms.
 */
package com.garsatix.kernel;

import com.selderix.i9000s.api.emv.EmvJni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UropeKernel {
    static final String VERSION = "UVOPEV300 stand-in 1.0";
    static final String STORE = "kernel.txt";
    static final SecureRandom RANDOM = new SecureRandom();

    static String path;
    static boolean logOut;
    static boolean iccPowered;
    static final Map<Integer, byte[]> terminal = new LinkedHashMap<>();
    static final Map<String, Map<Integer, byte[]>> aids = new LinkedHashMap<>();
    static final Map<String, Map<Integer, byte[]>> capks = new LinkedHashMap<>();
    static boolean terminalForceOnline;
    static byte[] currency = {0x09, 0x78};

    static final Map<Integer, byte[]> tx = new HashMap<>();
    static boolean txForceOnline;
    static TestCard card;
    static List<String[]> candidates = new ArrayList<>();
    static Map<Integer, byte[]> aidConfig;
    static byte[] apduResponse = new byte[0];

    static final int[] F55_TAGS = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
            0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x84, 0x9F09, 0x5F34, 0x9F21};

    /** Takes the kernel's folder and reads back the AIDs, CAPKs and terminal configuration stored there. */
    public static void SETPath(byte[] tempPath, int len) {
        path = new String(tempPath, 0, len);
        aids.clear();
        capks.clear();
        terminal.clear();
        terminalForceOnline = false;
        try {
            for (String line : Files.readAllLines(Paths.get(path, STORE))) {
                String[] entry = line.split(" ", 2);
                byte[] tlv = Tlv.hex(entry[1]);
                Map<Integer, byte[]> m = new LinkedHashMap<>();
                Tlv.parse(tlv, 0, tlv.length, m);
                if (entry[0].equals("aid")) aids.put(Tlv.hex(m.get(0x9F06)), m);
                if (entry[0].equals("capk")) capks.put(Tlv.hex(m.get(0x9F06)) + Tlv.hex(m.get(0x9F22)), m);
                if (entry[0].equals("terminal")) terminal.putAll(m);
                if (entry[0].equals("forceOnline")) terminalForceOnline = tlv[0] != 0;
            }
        } catch (IOException e) {
            // nothing stored in this folder yet
        }
    }

    public static void LogOutEnable(int enable) {
        logOut = enable != 0;
    }

    public static int GMax3250Open() {
        return 0;
    }

    /** 0 while a card sits in the chip slot. */
    public static int ICCCheck(byte[] iccErr) {
        return CardSlots.inSlot() != null ? 0 : -1;
    }

    public static int ICCOpen() {
        iccPowered = true;
        return 0;
    }

    /** Powers the card in the slot and writes its answer to reset; a card without a chip stays mute. */
    public static int IccReset(byte[] atr, int[] atrLen) {
        TestCard c = CardSlots.inSlot();
        if (c == null) return -1;
        if (c.atr == null) return -2;
        System.arraycopy(c.atr, 0, atr, 0, c.atr.length);
        atrLen[0] = c.atr.length;
        iccPowered = true;
        return 0;
    }

    public static int ICCClose() {
        iccPowered = false;
        return 0;
    }

    public static int MagCardOpen() {
        return 0;
    }

    /** 0 while a card is in the contactless field. */
    public static int PIccCheck() {
        return CardSlots.inField() != null ? 0 : -1;
    }

    public static int PIccOpen() {
        return 0;
    }

    /** Exchanges one command with the powered card: SELECT by name and GET CHALLENGE. */
    public static int sendApdu(byte[] cmd, int len) {
        TestCard c = CardSlots.inSlot();
        if (!iccPowered || c == null || c.atr == null || len < 4) return -1;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        int ins = cmd[1] & 0xFF;
        if (ins == 0xA4 && len >= 5) {
            String name = Tlv.hex(java.util.Arrays.copyOfRange(cmd, 5, Math.min(len, 5 + (cmd[4] & 0xFF))));
            String[] app = null;
            for (String[] a : c.apps) if (a[0].startsWith(name)) app = a;
            if (app == null) {
                r.write(0x6A);
                r.write(0x82);
            } else {
                byte[] fci = concat(Tlv.encode(0x84, Tlv.hex(app[0])), Tlv.encode(0xA5, Tlv.encode(0x50, app[1].getBytes())));
                r.write(Tlv.encode(0x6F, fci), 0, Tlv.encode(0x6F, fci).length);
                r.write(0x90);
                r.write(0x00);
            }
        } else if (ins == 0x84) {
            byte[] challenge = new byte[8];
            RANDOM.nextBytes(challenge);
            r.write(challenge, 0, 8);
            r.write(0x90);
            r.write(0x00);
        } else {
            r.write(0x6D);
            r.write(0x00);
        }
        apduResponse = r.toByteArray();
        return 0;
    }

    public static int responseApdu(byte[] resp, int[] len) {
        System.arraycopy(apduResponse, 0, resp, 0, apduResponse.length);
        len[0] = apduResponse.length;
        return 0;
    }

    public static int ClearAID() {
        aids.clear();
        return store();
    }

    public static int ClearCAPK() {
        capks.clear();
        return store();
    }

    /** Stores one AID's parameters (binary TLV, keyed by 9F06). */
    public static int updateAID(byte[] info, int len) {
        Map<Integer, byte[]> m = new HashMap<>();
        Tlv.parse(info, 0, len, m);
        if (!m.containsKey(0x9F06)) return -1;
        aids.put(Tlv.hex(m.get(0x9F06)), m);
        return store();
    }

    /** Stores one CAPK (binary TLV) once its checksum DF03, SHA-1 of RID, index, modulus and exponent, holds. */
    public static int updateCAPK(byte[] info, int len) {
        Map<Integer, byte[]> m = new HashMap<>();
        Tlv.parse(info, 0, len, m);
        byte[] rid = m.get(0x9F06), index = m.get(0x9F22), modulus = m.get(0xDF02), exponent = m.get(0xDF04);
        if (rid == null || index == null || modulus == null || exponent == null) return -1;
        if (m.containsKey(0xDF03) && !java.util.Arrays.equals(m.get(0xDF03), digest("SHA-1", rid, index, modulus, exponent))) {
            return -2;
        }
        capks.put(Tlv.hex(rid) + Tlv.hex(index), m);
        return store();
    }

    public static int initTermConfig(byte[] terminalId, byte[] merchantId, byte[] acquirerId, int terminalType,
                                     byte[] terminalCaps, byte[] exTerminalCaps, byte velocityCheck, byte referCurrCon,
                                     byte referCurrCode, byte forceOnline, byte forceAccept, byte getDataPin,
                                     byte supportPseSel, byte targetRation) {
        terminal.put(0x9F1C, terminalId);
        terminal.put(0x9F16, merchantId);
        terminal.put(0x9F01, acquirerId);
        terminal.put(0x9F35, new byte[]{(byte) terminalType});
        terminal.put(0x9F33, terminalCaps);
        terminal.put(0x9F40, exTerminalCaps);
        terminalForceOnline = forceOnline != 0;
        return store();
    }

    /** Starts a transaction: the amounts, type, currency, date, time and unpredictable number. */
    public static int initTrans(byte transType, byte currencyExp, byte forceOnline, byte pbocLog, byte qpsLog,
                                byte issuerRef, long amount, long otherAmount) {
        tx.clear();
        card = null;
        candidates.clear();
        aidConfig = null;
        txForceOnline = forceOnline != 0 || terminalForceOnline;
        Date now = new Date();
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        tx.put(0x9F02, Tlv.bcd(amount, 6));
        tx.put(0x9F03, Tlv.bcd(otherAmount, 6));
        tx.put(0x9C, new byte[]{transType});
        tx.put(0x5F2A, currency.clone());
        tx.put(0x9A, Tlv.hex(new SimpleDateFormat("yyMMdd").format(now)));
        tx.put(0x9F21, Tlv.hex(new SimpleDateFormat("HHmmss").format(now)));
        tx.put(0x9F37, un);
        tx.put(0x95, new byte[5]);
        tx.put(0x9B, new byte[2]);
        EmvJni.callBackOnRequestTerminalTime();
        return 0;
    }

    public static void PEDatasInit() {
    }

    /** Value of a tag of the running transaction, else of the terminal settings; -1 when absent. */
    public static int GetTlv(int tag, byte[] data) {
        byte[] v = tx.containsKey(tag) ? tx.get(tag) : terminal.get(tag);
        if (v == null) return -1;
        System.arraycopy(v, 0, data, 0, v.length);
        return v.length;
    }

    /** Offline plaintext PIN: the card compares it with its own. */
    public static int ProcOfflinePlantPin(byte[] pin, int len) {
        return verifyOfflinePin(pin, len, 0x01);
    }

    /** Offline enciphered PIN: the card compares it with its own. */
    public static int ProcEncryptPin(byte[] pin, int len) {
        return verifyOfflinePin(pin, len, 0x04);
    }

    /** Lists the card's applications that the terminal supports (partial AID match). */
    public static int CreateAppLists() {
        card = CardSlots.inSlot();
        if (card == null || card.atr == null) return -201;
        candidates.clear();
        for (String[] app : card.apps) {
            for (String aid : aids.keySet()) {
                if (app[0].startsWith(aid)) {
                    candidates.add(app);
                    break;
                }
            }
        }
        return candidates.isEmpty() ? -216 : 0;
    }

    /** Writes each candidate's label followed by CR LF and returns their number. */
    public static int GetManyApps(byte[] appInfo) {
        int p = 0;
        for (String[] app : candidates) {
            byte[] l = (app[1] + "\r\n").getBytes();
            if (p + l.length > appInfo.length) break;
            System.arraycopy(l, 0, appInfo, p, l.length);
            p += l.length;
        }
        return candidates.size();
    }

    public static int AppSel(int index) {
        if (index < 0 || index >= candidates.size()) return -230;
        String[] app = candidates.get(index);
        for (Map.Entry<String, Map<Integer, byte[]>> e : aids.entrySet()) {
            if (app[0].startsWith(e.getKey())) aidConfig = e.getValue();
        }
        tx.put(0x4F, Tlv.hex(app[0]));
        tx.put(0x84, Tlv.hex(app[0]));
        tx.put(0x50, app[1].getBytes());
        if (aidConfig.containsKey(0x9F09)) tx.put(0x9F09, aidConfig.get(0x9F09));
        for (int t : new int[]{0x9F1A, 0x9F33, 0x9F35, 0x9F40, 0x9F1E}) {
            if (terminal.containsKey(t)) tx.put(t, terminal.get(t));
        }
        return 0;
    }

    /** Reads the card's records. */
    public static int ReadApp() {
        if (card == null || CardSlots.inSlot() != card) return -1;
        tx.put(0x5A, Tlv.padF(card.pan));
        tx.put(0x57, Tlv.padF(card.pan + "D" + card.expiry + card.serviceCode + "1000000000"));
        tx.put(0x5F24, Tlv.hex(card.expiry + "31"));
        tx.put(0x5F20, card.name.getBytes());
        tx.put(0x5F34, new byte[]{0x01});
        tx.put(0x82, new byte[]{0x58, 0x00});
        tx.put(0x9F07, new byte[]{(byte) 0xFF, 0x00});
        tx.put(0x8F, Tlv.hex(card.caIndex));
        return 0;
    }

    /** Offline data authentication: needs the CAPK of the card's RID and key index. */
    public static int CardAuth() {
        String rid = Tlv.hex(tx.get(0x84)).substring(0, 10);
        if (capks.containsKey(rid + card.caIndex)) {
            tx.get(0x9B)[0] |= (byte) 0x80;
        } else {
            tx.get(0x95)[0] |= (byte) 0x40;
        }
        return 0;
    }

    /** Processing restrictions: an expired card is marked in the TVR. */
    public static void ProcRestric() {
        if (card.expiry.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
            tx.get(0x95)[1] |= (byte) 0x40;
        }
    }

    /** Cardholder verification the card asks for: '2' online PIN, '3'/'4' offline PIN, '0' signature, 0 none. */
    public static int CVMStart() {
        switch (card.cvm) {
            case ONLINE_PIN:
                return '2';
            case OFFLINE_PIN:
                return '3';
            case OFFLINE_ENCIPHERED_PIN:
                return '4';
            case SIGNATURE:
                tx.put(0x9F34, new byte[]{0x1E, 0x03, 0x00});
                return '0';
            default:
                tx.put(0x9F34, new byte[]{0x1F, 0x03, 0x02});
                return 0;
        }
    }

    public static int CVMContinue() {
        return 0;
    }

    /** 1: online PIN entered; 2: PIN entry bypassed. */
    public static void SetPinCVR(int flag) {
        if (flag == 1) {
            tx.put(0x9F34, new byte[]{0x42, 0x03, 0x00});
        } else {
            tx.put(0x9F34, new byte[]{0x3F, 0x00, 0x01});
            tx.get(0x95)[2] |= (byte) 0x08;
        }
    }

    /**
     * Terminal risk management and action analysis: floor limit, then the terminal action codes
     * (denial, online) against the TVR. 223: go online (ARQC), 204: approved offline (TC), -229:
     * declined offline (AAC).
     */
    public static int ProcRiskActAnalyse() {
        byte[] tvr = tx.get(0x95);
        long floor = aidConfig.containsKey(0x9F1B) ? Tlv.number(aidConfig.get(0x9F1B)) : 0;
        if (Tlv.bcdValue(tx.get(0x9F02)) > floor) tvr[3] |= (byte) 0x80;
        int ret;
        if (matches(tvr, aidConfig.get(0xDF13))) {
            ret = -229;
        } else if (txForceOnline || matches(tvr, aidConfig.get(0xDF12))) {
            ret = 223;
        } else {
            ret = 204;
        }
        card.atc++;
        tx.put(0x9F36, new byte[]{(byte) (card.atc >> 8), (byte) card.atc});
        cryptogram(ret == 223 ? 0x80 : ret == 204 ? 0x40 : 0x00);
        tx.get(0x9B)[0] |= (byte) 0x28;
        return ret;
    }

    /** The data the issuer needs online (DE 55): binary TLV of the online tags present. */
    public static int GetF55ForOnlineTx(byte[] f55, int[] len) {
        if (!tx.containsKey(0x9F26)) return -1;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int t : F55_TAGS) {
            byte[] v = tx.get(t);
            if (v != null) {
                byte[] e = Tlv.encode(t, v);
                o.write(e, 0, e.length);
            }
        }
        byte[] b = o.toByteArray();
        System.arraycopy(b, 0, f55, 0, b.length);
        len[0] = b.length;
        return 0;
    }

    /** The issuer's answer (TLV): approved when its response code 8A is "00"; the card then gives a TC, else an AAC. */
    public static int SetProcF55(byte[] data, int len) {
        Map<Integer, byte[]> m = new HashMap<>();
        Tlv.parse(data, 0, len, m);
        byte[] arc = m.get(0x8A);
        boolean approved = arc != null && "00".equals(new String(arc));
        if (arc != null) tx.put(0x8A, arc);
        if (m.containsKey(0x91)) tx.put(0x91, m.get(0x91));
        cryptogram(approved ? 0x40 : 0x00);
        return approved ? 0 : -1;
    }

    public static int setCurrencyCode(byte[] code) {
        currency = new byte[]{code[0], code[1]};
        return 0;
    }

    /** Writes the setting as ASCII hex TLV ("9F1A020710") and returns its length, 0 when not set. */
    public static int EmvGetTerminalSeting(int tag, byte[] out) {
        byte[] v = terminal.get(tag);
        if (v == null) return 0;
        byte[] s = Tlv.hex(Tlv.encode(tag, v)).getBytes();
        System.arraycopy(s, 0, out, 0, s.length);
        return s.length;
    }

    /** Takes settings as ASCII hex TLV, such as "9F1A020710" or "9F3303E0E1C8". */
    public static int EmvUpdateTerminalSetting(byte[] ascii, int len) {
        Map<Integer, byte[]> m = new LinkedHashMap<>();
        byte[] bin;
        try {
            bin = Tlv.hex(new String(ascii, 0, len));
        } catch (RuntimeException e) {
            return -1;
        }
        if (!Tlv.parse(bin, 0, bin.length, m)) return -1;
        terminal.putAll(m);
        return store();
    }

    public static int GetVers(byte[] vers) {
        byte[] v = VERSION.getBytes();
        System.arraycopy(v, 0, vers, 0, v.length);
        return v.length;
    }

    public static int CheckKeyStatus() {
        return 0;
    }

    public static void doit() {
    }

    /** Writes the AIDs, CAPKs and terminal configuration to the folder: 0, or -1 when it cannot. */
    private static int store() {
        List<String> lines = new ArrayList<>();
        for (Map<Integer, byte[]> m : aids.values()) lines.add("aid " + Tlv.hex(encode(m)));
        for (Map<Integer, byte[]> m : capks.values()) lines.add("capk " + Tlv.hex(encode(m)));
        lines.add("terminal " + Tlv.hex(encode(terminal)));
        lines.add("forceOnline " + (terminalForceOnline ? "01" : "00"));
        try {
            Files.write(Paths.get(path, STORE), lines);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static byte[] encode(Map<Integer, byte[]> m) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : m.entrySet()) o.writeBytes(Tlv.encode(e.getKey(), e.getValue()));
        return o.toByteArray();
    }

    private static int verifyOfflinePin(byte[] pin, int len, int method) {
        boolean ok = pin != null && card.pin.equals(new String(pin, 0, len));
        tx.put(0x9F34, new byte[]{(byte) method, 0x03, (byte) (ok ? 0x02 : 0x01)});
        if (!ok) tx.get(0x95)[2] |= (byte) 0x80;
        return ok ? 0 : -1;
    }

    private static boolean matches(byte[] tvr, byte[] tac) {
        if (tac == null) return false;
        for (int i = 0; i < Math.min(tvr.length, tac.length); i++) {
            if ((tvr[i] & tac[i]) != 0) return true;
        }
        return false;
    }

    /** The card's application cryptogram of the given type over the transaction data. */
    private static void cryptogram(int cid) {
        byte[] mac = digest("SHA-256", card.pan.getBytes(), tx.get(0x9F02), tx.get(0x9F03), tx.get(0x5F2A),
                tx.get(0x95), tx.get(0x9A), tx.get(0x9C), tx.get(0x9F37), tx.get(0x82), tx.get(0x9F36),
                new byte[]{(byte) cid});
        tx.put(0x9F26, java.util.Arrays.copyOf(mac, 8));
        tx.put(0x9F27, new byte[]{(byte) cid});
        tx.put(0x9F10, new byte[]{0x06, 0x01, 0x0A, 0x03, (byte) (cid | 0x20), 0x00, 0x00});
    }

    static byte[] digest(String alg, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            for (byte[] p : parts) if (p != null) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
