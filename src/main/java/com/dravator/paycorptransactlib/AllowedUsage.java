/*
 * Usage categories decoded from an integer code.
 */
package com.dravator.paycorptransactlib;

public enum AllowedUsage {
    International, InternationalUseChip, National, NationalUseChip, ClosedLoop, Test;

    /**
     * Only codes 1, 2, 5, 6, 7 and 9 map to a constant; every other value, such as 3, returns
     * null, so callers must check for it.
     */
    public static AllowedUsage fromInteger(int value) {
        switch (value) {
            case 1:
                return International;
            case 2:
                return InternationalUseChip;
            case 5:
                return National;
            case 6:
                return NationalUseChip;
            case 7:
                return ClosedLoop;
            case 9:
                return Test;
            default:
                return null;
        }
    }

}
