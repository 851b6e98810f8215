/*
 * Maps this package's PosController enums onto BBDeviceController's enums by constant name, one
 * method per enum type. The array form converts each element in turn and keeps the order.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;

/** This package's values as BBDeviceController (activeController) takes them, matched by name. */
final class EnumConverter {

    private EnumConverter() {
    }

    static BBDeviceController.CheckCardMode toCheckCardMode(PosController.CheckCardMode mode) {
        // valueOf throws IllegalArgumentException when BBDeviceController has no constant of the
        // same name, so the two enums must keep matching names.
        return BBDeviceController.CheckCardMode.valueOf(mode.name());
    }

    static BBDeviceController.EmvOption toEmvOption(PosController.EmvOption option) {
        return BBDeviceController.EmvOption.valueOf(option.name());
    }

    static BBDeviceController.TransactionType toTransactionType(PosController.TransactionType type) {
        return BBDeviceController.TransactionType.valueOf(type.name());
    }

    /** null stays null. */
    static BBDeviceController.CurrencyCharacter[] toCurrencyCharacters(PosController.CurrencyCharacter[] characters) {
        if (characters == null) {
            return null;
        }
        BBDeviceController.CurrencyCharacter[] out = new BBDeviceController.CurrencyCharacter[characters.length];
        for (int i = 0; i < characters.length; i++) {
            // Element i becomes out[i]; a null element throws NullPointerException at name().
            out[i] = BBDeviceController.CurrencyCharacter.valueOf(characters[i].name());
        }
        return out;
    }
}
