/*
 * Stand-in for the onboard terminal's card interfaces: the chip slot, the contactless field and
 * the magnetic stripe head. A run puts cards into them the way a cardholder does; the terminal's
 * kernels (UROPElibJni, PayPassApiJni) and MagManager read them.
 */
package com.garsatix.kernel;

import java.util.ArrayDeque;
import java.util.Deque;

public class CardSlots {
    private static volatile TestCard slot;
    private static volatile TestCard field;
    private static final Deque<TestCard> swipes = new ArrayDeque<>();

    public static void insert(TestCard card) {
        slot = card;
    }

    public static void remove() {
        slot = null;
    }

    public static void tap(TestCard card) {
        field = card;
    }

    public static void takeAway() {
        field = null;
    }

    public static synchronized void swipe(TestCard card) {
        swipes.add(card);
    }

    public static TestCard inSlot() {
        return slot;
    }

    public static TestCard inField() {
        return field;
    }

    public static synchronized boolean swipeWaiting() {
        return !swipes.isEmpty();
    }

    public static synchronized TestCard nextSwipe() {
        return swipes.poll();
    }

    /** Empties every interface. */
    public static synchronized void clear() {
        slot = null;
        field = null;
        swipes.clear();
    }
}
