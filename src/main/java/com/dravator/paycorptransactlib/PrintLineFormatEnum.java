/*
 * Lists the kinds of receipt print line: single or double entry, new line, image and rule line.
 */
package com.dravator.paycorptransactlib;

public enum PrintLineFormatEnum {
	SingleEntry,
	DoubleEntry,
    NewLine,
    Image,
    Line;
	/**
	 * Maps 0 to 4 in declaration order. Any other value, for example 7 or -1, falls back to
	 * SingleEntry.
	 */
	public static PrintLineFormatEnum fromInt(int i) {
        switch (i) {
            case 0: return SingleEntry;
            case 1: return DoubleEntry;
            case 2: return NewLine;
            case 3: return Image;
            case 4: return Line;
        }
        return SingleEntry;
    }
}
