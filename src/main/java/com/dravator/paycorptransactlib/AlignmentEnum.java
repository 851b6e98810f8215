/*
 * Alignment choices for printed lines.
 */
package com.dravator.paycorptransactlib;

public enum AlignmentEnum {

    Left, Center, Right;

    /**
     * Value 3 maps to Right; 2 and any other unmatched value fall to default and give Left.
     */
    public static AlignmentEnum fromInt(int value) {
        switch (value) {
            default:
            case 0:
                return Left;
            case 1:
                return Center;
            case 3:
                return Right;
        }
    }
}
