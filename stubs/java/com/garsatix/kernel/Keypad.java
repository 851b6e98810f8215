/*
 * Stand-in for the cardholder at the terminal's secure PIN pad: the PINs typed in, in order. A
 * null entry is the cancel key.
 */
package com.garsatix.kernel;

import java.util.ArrayDeque;
import java.util.Deque;

public class Keypad {
    private static final Deque<String> entries = new ArrayDeque<>();

    public static synchronized void type(String pin) {
        entries.add(pin);
    }

    public static synchronized void pressCancel() {
        entries.add("");
    }

    /** The next entry: the PIN, "" for cancel, or null when the cardholder typed nothing. */
    public static synchronized String next() {
        return entries.poll();
    }

    public static synchronized void clear() {
        entries.clear();
    }
}
