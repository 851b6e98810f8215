/*
 * Battery states decoded from a single status byte.
 */
package com.dravator.paycorptransactlib;

public enum BatteryStatusEnum {

    OnBattery, Charging, FullyCharged, LowWarning;

    /**
     * Bytes 0, 1 and 2 map directly; -1 and every other value return LowWarning, so this never
     * returns null.
     */
    public static BatteryStatusEnum fromByte(byte val) {
        switch (val) {
            case 0:
                return OnBattery;
            case 1:
                return Charging;
            case 2:
                return FullyCharged;
            case -1:
                return LowWarning;
            default:
                return LowWarning;
        }
    }
}
