/*
 * Defines the single PED event kind. fromInt returns OnChanged for every integer.
 */
package com.dravator.paycorptransactlib;

public enum PedEventEnum {
    OnChanged;

    public static PedEventEnum fromInt(int i) {
        switch (i) {
            case 0:
                return OnChanged;
        }
        return OnChanged;
    }
}
