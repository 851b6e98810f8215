/*
 * Maps PosController enums and CapkEntry onto the audio reader's types. The enums are matched by
 * constant name, and the CAPK is copied field by field into a new CapkInfo.
 */
package com.bbpos.bbdevice001;

import com.bbpos.device.AudioEnumMapper;
import com.bbpos.device.CapkInfo;

/** This package's values as the audio-jack reader (com.bbpos.device) takes them, matched by name. */
final class ModeConverter {

    private ModeConverter() {
    }

    /** null for a mode the audio reader has no counterpart for. */
    static AudioEnumMapper.AudioCheckCardMode convertCheckCardMode(PosController.CheckCardMode mode) {
        // A linear search by name, unlike the valueOf conversions below, so a mode with no match
        // yields null instead of throwing.
        for (AudioEnumMapper.AudioCheckCardMode m : AudioEnumMapper.AudioCheckCardMode.values()) {
            if (m.name().equals(mode.name())) {
                return m;
            }
        }
        return null;
    }

    static AudioEnumMapper.AudioEmvOption convertEmvOption(PosController.EmvOption option) {
        // valueOf throws IllegalArgumentException when the audio enum lacks this name.
        return AudioEnumMapper.AudioEmvOption.valueOf(option.name());
    }

    static AudioEnumMapper.AudioTransactionType convertTransactionType(PosController.TransactionType type) {
        return AudioEnumMapper.AudioTransactionType.valueOf(type.name());
    }

    static CapkInfo convertCapk(CapkEntry entry) {
        // entry must not be null, or the first field read throws NullPointerException.
        CapkInfo capk = new CapkInfo();
        capk.location = entry.location;
        capk.rid = entry.rid;
        capk.index = entry.index;
        capk.exponent = entry.exponent;
        capk.modulus = entry.modulus;
        capk.checksum = entry.checksum;
        capk.size = entry.size;
        return capk;
    }
}
