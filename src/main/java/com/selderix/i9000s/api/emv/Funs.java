package com.selderix.i9000s.api.emv;

/**
 * Helpers of the EMV API: hex and BCD conversion between ASCII and binary, one process-wide
 * timer for the card-wait loops, and byte searches.
 */
public class Funs {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Deadline of the running timer, in System.currentTimeMillis() terms. */
    private static long timerDeadline;

    /** Starts (or restarts) the timer to run out ms milliseconds from now. */
    public static void startTimer(long ms) {
        timerDeadline = System.currentTimeMillis() + ms;
    }

    /** Non-zero while the timer runs, 0 once it has run out. */
    public static int checkTimer() {
        return System.currentTimeMillis() < timerDeadline ? 1 : 0;
    }

    /** Upper-case hex of the first len bytes of b. */
    public static String bytes2HexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Packs nChars ASCII hex digits of asc (either case) into nChars / 2 bytes of out; "0356"
     * gives 03 56.
     */
    public static void AscToBcd(byte[] out, byte[] asc, int nChars) {
        for (int i = 0; i + 1 < nChars; i += 2) {
            out[i / 2] = (byte) ((Character.digit(asc[i], 16) << 4) | Character.digit(asc[i + 1], 16));
        }
    }

    /**
     * Writes nChars upper-case ASCII hex digits into out, from nChars / 2 bytes of bin; 9F 02
     * gives "9F02".
     */
    public static void BcdToAsc(byte[] out, byte[] bin, int nChars) {
        for (int i = 0; i < nChars; i++) {
            int b = bin[i / 2];
            out[i] = (byte) HEX[(i % 2 == 0 ? b >> 4 : b) & 0x0F];
        }
    }

    /** The bytes written by a hex string, exactly hex.length() / 2 of them. */
    public static byte[] StrToHexByte(String hex) {
        byte[] asc = hex.getBytes();
        byte[] out = new byte[asc.length / 2];
        AscToBcd(out, asc, out.length * 2);
        return out;
    }

    /**
     * Splits a packed BER-TLV tag list into one int per tag and returns the tag count. For example
     * {0x9F,0x02,0x82} gives {0x9F02, 0x82} and returns 2. OutArray needs one slot per tag, so
     * sizing it to InArray.length always suffices.
     */
    public static int byteToInt(byte[] InArray, int OutArray[]) {
        int TagIndex = 0, OutIndex = 0;
        int Tag;
        while (TagIndex < InArray.length) {
            Tag = 0;
            // Low five bits all set mark a multi-byte tag, so its leading bytes are folded into
            // the high bytes first.
            if ((InArray[TagIndex] & 0x1F) == 0x1F) {
                int moreTagCnt = 0;
                // leading tag bytes are shifted into the high bytes while the next byte has bit 8 set
                do {
                    Tag = (Tag | (InArray[TagIndex++] & 0xff)) << 8;
                    moreTagCnt++;
                    // A fourth leading byte aborts the whole parse with -1. Callers loop while
                    // index < count, so they then read no tags at all.
                    if (moreTagCnt == 4) {
                        return -1;
                    }
                }
                while ((InArray[TagIndex] & 0x80) == 0x80);
            }
            // The last tag byte, whose bit 8 is clear, always lands in the low byte. A single-byte
            // tag is just this byte.
            Tag |= InArray[TagIndex++] & 0xff;
            OutArray[OutIndex++] = Tag;
        }
        return (OutIndex);
    }

    /**
     * Index of the first occurrence of sep[0..sepLen) within buf[from..to), or -1 when there is
     * none.
     */
    public static int findSub(byte[] buf, int from, int to, byte[] sep, int sepLen) {
        for (int i = from; i + sepLen <= to; i++) {
            int j = 0;
            while (j < sepLen && buf[i + j] == sep[j]) {
                j++;
            }
            if (j == sepLen) {
                return i;
            }
        }
        return -1;
    }
}
