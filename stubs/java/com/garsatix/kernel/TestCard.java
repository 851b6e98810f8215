/*
 * Stand-in for the payment cards a cardholder presents to the onboard terminal (chip, contactless
 * and magnetic stripe). Each card holds its own data; the terminal kernels read it.
 */
package com.garsatix.kernel;

import java.util.ArrayList;
import java.util.List;

public class TestCard {

    /** Cardholder verification the card asks for. */
    public enum Cvm { NONE, ONLINE_PIN, OFFLINE_PIN, OFFLINE_ENCIPHERED_PIN, SIGNATURE }

    public final String pan;
    /** YYMM */
    public final String expiry;
    public final String serviceCode;
    public final String name;
    /** Answer to reset of the chip, null when the card has no chip. */
    public byte[] atr;
    /** Applications on the chip: {AID hex, label}. */
    public final List<String[]> apps = new ArrayList<>();
    public Cvm cvm = Cvm.NONE;
    public String pin = "1234";
    /** Index of the issuer's key (tag 8F) that signs the card's data. */
    public String caIndex = "03";
    /** Application transaction counter (9F36), counted up by every first GENERATE AC. */
    public int atc;

    public TestCard(String pan, String expiry, String serviceCode, String name) {
        this.pan = pan;
        this.expiry = expiry;
        this.serviceCode = serviceCode;
        this.name = name;
    }

    public TestCard chip(String aid, String label) {
        if (atr == null) {
            atr = new byte[]{0x3B, 0x60, 0x00, 0x00};
        }
        apps.add(new String[]{aid, label});
        return this;
    }

    public TestCard cvm(Cvm cvm) {
        this.cvm = cvm;
        return this;
    }

    /** Track 2 as the stripe holds it: PAN '=' expiry service code discretionary data. */
    public String track2() {
        return pan + "=" + expiry + serviceCode + "1000000000";
    }

    /** Track 1: 'B' PAN '^' name '^' expiry service code discretionary data. */
    public String track1() {
        return "B" + pan + "^" + name + "^" + expiry + serviceCode + "1000000000";
    }

    /** A Visa chip card that asks for the online PIN. */
    public static TestCard visaChip() {
        return new TestCard("4761739001010010", "2812", "201", "VISA/TEST CARD")
                .chip("A0000000031010", "VISA CREDIT").cvm(Cvm.ONLINE_PIN);
    }

    /** A Mastercard chip card with a credit and a debit application, verified by signature. */
    public static TestCard mastercardTwoApps() {
        return new TestCard("5413330089010012", "2812", "201", "MC/TEST CARD")
                .chip("A0000000041010", "MASTERCARD").chip("A0000000043060", "MAESTRO").cvm(Cvm.SIGNATURE);
    }

    /** A stripe-only card. */
    public static TestCard magstripe() {
        return new TestCard("6007001234567890", "2812", "101", "MAG/TEST CARD");
    }
}
