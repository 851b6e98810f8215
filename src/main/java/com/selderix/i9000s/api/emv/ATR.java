/*
 * Parses an ISO 7816 Answer-To-Reset byte sequence into its fields: the interface bytes, the
 * historical bytes and the TCK checksum byte, plus a card type taken from TA3. The ATR(byte[])
 * constructor parses at once. Otherwise the no-argument constructor is followed by checkATR, which
 * copies the bytes in, parses them, and then checks the historical bytes. parseATR checks TS and
 * hands over to parse7816, which uses checkABCDExist on T0 and on each TDi to decide which of the
 * following TAi to TDi bytes are present. parseHistoricalBytes walks THistory through compactTLV,
 * and the two share the currentIndex cursor. The static bit helpers stand apart from this state.
 */
package com.selderix.i9000s.api.emv;

public class ATR {
    /**
     * Each flag sits on its own bit, so parseCardType can OR several together and a caller can
     * test each flag with a mask.
     */
    public final static int CARD_TYPE_UNKNOWN = 0;
    public final static int CARD_TYPE_A = 0x01;
    public final static int CARD_TYPE_B = 0x10;
    public final static int CARD_TYPE_C = 0x100;

    /**
     * Size of the buffer the no-argument constructor allocates; checkATR copies into it, so the
     * length passed to checkATR must not exceed this size.
     */
    public static int ATR_BUFFER_LENGTH = 64;
    /**
     * Stays CARD_TYPE_UNKNOWN unless TA3 is present and has at least one of its three low bits
     * set.
     */
    private int mCardType = CARD_TYPE_UNKNOWN;
    public byte[] buffer;
    /**
     * Number of valid bytes in buffer, which can be fewer than the buffer's size.
     */
    public int nLength;

    public byte TS;
    public byte T0;

    public byte TA1;
    public byte TB1;
    public byte TC1;
    public byte TD1;

    public byte TA2;
    public byte TB2;
    public byte TC2;
    public byte TD2;

    public byte TA3;
    public byte TB3;
    public byte TC3;
    public byte TD3;

    public byte TA4;
    public byte TB4;
    public byte TC4;
    public byte TD4;

    /**
     * Sized from T0's low nibble, and left null when that nibble is zero.
     */
    public byte[] THistory;

    public byte TCK;

    /**
     * Holds TD1's low nibble, is forced to 1 when TD2 is present, and is 0 when TD1 is absent.
     */
    public byte protocol = 0;
    /**
     * Cleared only when T0 announces no TD1; in every other case the last valid byte is taken as
     * TCK.
     */
    private boolean mbHasTCK = true;

    /**
     * Set only after a TS of 0x3B or 0x3F has been parsed; while it is true, parseATR returns at
     * once.
     */
    private boolean mbATRParsed;

    /**
     * Nothing is parsed here; checkATR must fill the buffer before any parsed field has meaning.
     */
    public ATR() {
        buffer = new byte[ATR_BUFFER_LENGTH];
        nLength = 0;
    }

    /**
     * Keeps the caller's array itself, not a copy, and parses the interface bytes at once. The
     * historical bytes are not checked until parseHistoricalBytes is called.
     */
    public ATR(byte[] buffer) {
        nLength = buffer.length;
        this.buffer = buffer;
        parseATR();
    }

    /**
     * Steps over one compact-TLV object at currentIndex. The high nibble of that byte is the tag T
     * (0 to 15), and the low nibble is the data length L. An accepted object moves currentIndex
     * forward by L + 1, the tag byte plus its data, and each branch either advances by at least
     * one or returns false, so the callers' loops always end. limit is the last index an object
     * may end at while leaving lenLimit trailing bytes untouched. Example: with 8 history bytes
     * and lenLimit 0, limit is 7; a byte 0x31 at index 1 gives T=3, L=1, 1+1 ≤ 7, so currentIndex
     * becomes 3.
     */
    private boolean compactTLV(int lenLimit) {
        byte T = (byte) ((THistory[currentIndex] & 0xFF) >> 4 & 0x0F);
        byte L = (byte) (THistory[currentIndex] & 0xFF & 0x0F);
        int limit = THistory.length - 1 - lenLimit;
        switch (T) {
            case 0: {
                // Tags 0 and 15 skip without checking the limit, which can move currentIndex past
                // the end and so end the caller's loop.
                currentIndex += L + 1;
                return true;
            }
            case 1: {
                if (currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else
                    return false;
            }
            case 2: {
                if (currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else
                    return false;
            }
            case 3: {
                if (currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else
                    return false;
            }
            case 4: {
                if (currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else
                    return false;
            }
            case 5: {
                if (currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else
                    return false;
            }
            case 6: {
                if (currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else
                    return false;
            }
            // Tags 7 and 8 accept only lengths 1 to 3 that fit within the limit. Tags 9 to 14 fall
            // to the default branch and fail.
            case 7: {
                if (L == 1) {
                    if (currentIndex + L <= limit) {
                        currentIndex += L + 1;
                        return true;
                    } else
                        return false;
                } else if (L == 2 && currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else if (L == 3 && currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else
                    return false;
            }
            case 8: {
                if (L == 1) {
                    if (currentIndex + L <= limit) {
                        currentIndex += L + 1;
                        return true;
                    } else
                        return false;
                } else if (L == 2 && currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else if (L == 3 && currentIndex + L <= limit) {
                    currentIndex += L + 1;
                    return true;
                } else
                    return false;
            }
            case 15: {
                currentIndex += L + 1;
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Reads the interface bytes in order, with index always pointing at the next unread byte, then
     * takes TCK from the end and copies the historical bytes from the bytes in between. Example:
     * 3B 95 11 01 followed by five bytes and a TCK. T0=0x95 sets TA1 and TD1 and announces five
     * historical bytes. TA1=0x11 and TD1=0x01 give protocol 1 and no second group. index ends at
     * 4, TCK is buffer[9], and the history is taken from buffer[4] to buffer[8].
     */
    private void parse7816() {
        int index = 2;
        T0 = buffer[1];

        if ((T0 & 0x0F) != 0) {
            THistory = new byte[(T0 & 0x0F)];
        }

        boolean[] ABCDInfo = new boolean[4];
        // The flags come from T0's high nibble; they are cleared one by one as each byte is
        // consumed, so later groups only see flags set by their own TD byte.
        checkABCDExist(ABCDInfo, T0);

        if (ABCDInfo[0]) {
            TA1 = buffer[index++];
            ABCDInfo[0] = false;
        }

        // 验证是否有TB1
        if (ABCDInfo[1]) {
            TB1 = buffer[index++];
            ABCDInfo[1] = false;
        }

        // 验证是否有TC1
        if (ABCDInfo[2]) {
            TC1 = buffer[index++];
            ABCDInfo[2] = false;
        }

        // 验证是否有TD1
        if (ABCDInfo[3]) {
            TD1 = buffer[index++];
            protocol = (byte) (TD1 & 0x0F);
            ABCDInfo[3] = false;
            checkABCDExist(ABCDInfo, TD1);
        } else {
            protocol = 0;
            mbHasTCK = false;
        }

        // 验证是否有TA2
        checkABCDExist(ABCDInfo, TD1);
        if (ABCDInfo[0]) {
            TA2 = buffer[index++];
            ABCDInfo[0] = false;
        }

        // 验证是否有TB2
        if (ABCDInfo[1]) {
            TB2 = buffer[index++];
            ABCDInfo[1] = false;
        }
        // 验证是否有TC2
        if (ABCDInfo[2]) {
            TC2 = buffer[index++];
            ABCDInfo[2] = false;
        }

        // 验证是否有TD2
        if (ABCDInfo[3]) {
            TD2 = buffer[index++];
            ABCDInfo[3] = false;
            checkABCDExist(ABCDInfo, TD2);
            protocol = 1;
        }

        // 验证是否有TA3,TB3,TC3,TD3
        checkABCDExist(ABCDInfo, TD2);

        if (ABCDInfo[0]) {
            TA3 = buffer[index++];

            // TA3 is the only byte that feeds mCardType.
            parseCardType();
            ABCDInfo[0] = false;
        }

        if (ABCDInfo[1]) {
            TB3 = buffer[index++];
            ABCDInfo[1] = false;
        }

        if (ABCDInfo[2]) {
            TC3 = buffer[index++];
            ABCDInfo[2] = false;
        }

        if (ABCDInfo[3]) {
            TD3 = buffer[index++];
            ABCDInfo[3] = false;
            checkABCDExist(ABCDInfo, TD3);
        }

        // 验证是否有TA4,TB4,TC4,TD4
        if (ABCDInfo[0]) {
            TA4 = buffer[index++];
            ABCDInfo[0] = false;
        }

        if (ABCDInfo[1]) {
            TB4 = buffer[index++];
            ABCDInfo[1] = false;
        }

        if (ABCDInfo[2]) {
            TC4 = buffer[index++];
            ABCDInfo[2] = false;
        }
        if (ABCDInfo[3]) {
            TD4 = buffer[index++];
            ABCDInfo[3] = false;
        }

        // TCK is taken from the end of the valid bytes rather than from index, so the historical
        // bytes are whatever lies between the last interface byte and TCK.
        int historyTail = nLength - 1;
        if (mbHasTCK) {
            TCK = buffer[historyTail--];
        }

        int history = 0;
        if (THistory != null && THistory.length != 0) {
            // At most THistory.length bytes are copied; surplus bytes are ignored and any missing
            // ones stay 0.
            for (int i = index; i <= historyTail; i++, history++) {
                if (history < THistory.length) {
                    THistory[history] = buffer[i];
                }
            }
        }
    }

    /**
     * Clears all four flags, then maps bit 0x10 to A, 0x20 to B, 0x40 to C and 0x80 to D. The
     * casts to byte keep both sides of each comparison sign-extended the same way, so the 0x80
     * test also works for negative bytes.
     */
    private void checkABCDExist(boolean ABCD[], byte data) {
        for (int i = 0; i < ABCD.length; i++)
            ABCD[i] = false;

        if ((data & (byte) 0x80) == (byte) 0x80) {
            ABCD[3] = true;
        }

        if ((data & (byte) 0x40) == (byte) 0x40) {
            ABCD[2] = true;
        }

        if ((data & (byte) 0x20) == (byte) 0x20) {
            ABCD[1] = true;
        }

        if ((data & (byte) 0x10) == (byte) 0x10) {
            ABCD[0] = true;
        }
    }

    /**
     * ORs one card-type flag into mCardType for each of TA3's three low bits that is set; for
     * example, TA3 = 0x03 gives CARD_TYPE_A | CARD_TYPE_B = 0x11.
     */
    private void parseCardType() {
        if ((TA3 & 1) == 1) {
            mCardType |= CARD_TYPE_A;
        }

        if ((TA3 & 2) == 2) {
            mCardType |= CARD_TYPE_B;
        }

        if ((TA3 & 4) == 4) {
            mCardType |= CARD_TYPE_C;
        }
    }

    /**
     * Index 0 receives the most significant bit, for example 0x05 gives {0,0,0,0,0,1,0,1}. Masking
     * each step with 1 keeps the sign bits from the shift out of the result.
     */
    public static byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    /**
     * Returns eight '0'/'1' characters with the most significant bit first, for example (byte)
     * 0xA0 gives "10100000".
     */
    public static String byteToBit(byte b) {
        return ""
                + (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1)
                + (byte) ((b >> 5) & 0x1) + (byte) ((b >> 4) & 0x1)
                + (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1)
                + (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
    }

    /**
     * Returns 0 for null or for any length other than 4 or 8. An 8-character string starting with
     * '1' is read as a negative byte by subtracting 256, for example "11111111" gives 255 - 256 =
     * -1. A 4-character string gives 0 to 15, and any character other than 0 or 1 makes parseInt
     * throw.
     */
    public static byte decodeBinaryString(String byteStr) {
        int re, len;
        if (null == byteStr) {
            return 0;
        }
        len = byteStr.length();
        if (len != 4 && len != 8) {
            return 0;
        }
        if (len == 8) {
            if (byteStr.charAt(0) == '0') {
                re = Integer.parseInt(byteStr, 2);
            } else {
                re = Integer.parseInt(byteStr, 2) - 256;
            }
        } else {
            re = Integer.parseInt(byteStr, 2);
        }
        return (byte) re;
    }

    /**
     * Cursor into THistory shared by parseHistoricalBytes and compactTLV; parseHistoricalBytes
     * resets it to 0 at the start of each check.
     */
    int currentIndex = 0;

    /**
     * data must hold at least length bytes, and length must fit in buffer, or arraycopy throws.
     * Because parseATR returns at once after a first successful parse, a later call on the same
     * object copies the new bytes but keeps the earlier parsed fields. Returns 0 when there are no
     * historical bytes; otherwise it returns the result of parseHistoricalBytes.
     */
    public int checkATR(byte[] data, int length) {
        System.arraycopy(data, 0, buffer, 0, length);
        nLength = length;
        parseATR();
        if (THistory != null) {
            return parseHistoricalBytes();
        }
        return 0;
    }

    /**
     * Any other first byte leaves every field unset and mbATRParsed false, so a later call tries
     * again.
     */
    public void parseATR() {

        if (mbATRParsed) {
            return;
        }

        TS = buffer[0];
        switch (TS) {
            case 0x3f:
            case 0x3b:
                parse7816();
                mbATRParsed = true;
                break;

            default:
                break;
        }
    }

    /**
     * Returns -1 when TB1's high nibble is nonzero or a compact-TLV object fails, 1 when THistory
     * is null or a 0x10 category byte has fewer than two bytes, and 0 otherwise. THistory is only
     * ever allocated with a nonzero length, so reading its first byte, the category byte, is
     * always in range.
     */
    public int parseHistoricalBytes() {
        if ((TB1 & 0xf0) >> 4 != 0)
            return -1;
        currentIndex = 0;
        if (THistory != null) {
            int historyLen = THistory.length;
            switch (THistory[currentIndex] & 0xff) {
                case 0: {
                    // Category 0 needs at least four bytes: the category byte plus three final
                    // bytes kept outside the TLV walk. Whatever the last two bytes hold, the walk
                    // starts after the category byte and runs while currentIndex is below length
                    // minus 3; with 10 bytes that is index 6 at most.
                    if (historyLen - 1 < 3)
                        return -1;
                    if (THistory[historyLen - 2] != -0x70 || THistory[historyLen - 1] != 0) {
                        currentIndex++;
                        while (currentIndex < historyLen - 3) {
                            if (!compactTLV(3))
                                return -1;
                        }
                    } else {
                        currentIndex++;
                        while (currentIndex < historyLen - 3) {
                            if (!compactTLV(3))
                                return -1;
                        }
                    }
                    return 0;
                }
                // Here the objects may run to the very end, hence a lenLimit of 0.
                case 0x80: {
                    currentIndex++;
                    while (currentIndex < historyLen) {
                        if (!compactTLV(0))
                            return -1;
                    }
                    return 0;
                }
                case 0x10:
                    if (historyLen >= 2) {
                        return 0;
                    }
                    return 1;
                // Every other category byte, 0x81 to 0x8F included, is accepted without further
                // checks.
                default: {
                    if (0x81 <= (THistory[currentIndex] & 0xff) && (THistory[currentIndex] & 0xff) <= 0x8f) {
                        return 0;
                    }
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Drops only the raw bytes; the parsed fields remain readable.
     */
    public void destroy() {
        buffer = null;
    }

    /**
     * Parses on first use if nothing has been parsed yet, and returns the OR of the flags set from
     * TA3.
     */
    public int getCardType() {
        if (!mbATRParsed) {
            parseATR();
        }
        return mCardType;
    }

    /**
     * Always prints the nLength valid bytes in hex. The parsed fields follow only after a
     * successful parse, and TCK appears only when one was expected.
     */
    @Override
    public String toString() {
        StringBuffer strb = new StringBuffer();
        strb.append("0x");
        for (int i = 0; i < nLength; i++) {
            strb.append(String.format("%02X ", buffer[i]));
        }
        if (!mbATRParsed) {
            return strb.toString();
        }

        strb.append("\n");
        strb.append("parsed ATR:");
        strb.append("TS=" + String.format("0x%02X ", TS) + " T0=" + String.format("0x%02X ", T0) + " cardType=" + mCardType);
        if (THistory != null) {
            strb.append(" History:0x");
            for (int i = 0; i < THistory.length; i++) {
                strb.append(String.format("%02X ", THistory[i]));
            }
        }

        if (mbHasTCK) {
            strb.append(" TCK=" + String.format("0x%02X ", TCK));
        }

        return strb.toString();
    }
}
