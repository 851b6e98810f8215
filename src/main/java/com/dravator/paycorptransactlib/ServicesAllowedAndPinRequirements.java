/*
 * Lists which services a card allows and when a PIN is needed, with a lookup from integer codes 0
 * to 7; Track2 holds a value of this type.
 */
package com.dravator.paycorptransactlib;

public enum ServicesAllowedAndPinRequirements {

    NoRestrictionsPinRequired,
    NoRestrictions,
    GoodsAndServicesNoCash,
    AtmOnlyPinRequired,
    Cash,
    GoodsAndServicesAtPosCashAtAtmPinRequired,
    NoRestrictionsPinRequiredIfPinpadPresent,
    GoodsAndServicesAtPosCashAtAtmPinRequiredIfPinpadPresent;

    /**
     * Codes map in declaration order, so each code equals the value's ordinal(): for example, 3
     * gives AtmOnlyPinRequired. Unlike the other enum lookups here, an unknown code such as 8 or
     * -1 returns null rather than a default, so callers must handle null.
     */
    public static ServicesAllowedAndPinRequirements fromInteger(int i) {
        switch (i){
            case 0:
                return ServicesAllowedAndPinRequirements.NoRestrictionsPinRequired;
            case 1:
                return ServicesAllowedAndPinRequirements.NoRestrictions;
            case 2:
                return ServicesAllowedAndPinRequirements.GoodsAndServicesNoCash;
            case 3:
                return ServicesAllowedAndPinRequirements.AtmOnlyPinRequired;
            case 4:
                return ServicesAllowedAndPinRequirements.Cash;
            case 5:
                return ServicesAllowedAndPinRequirements.GoodsAndServicesAtPosCashAtAtmPinRequired;
            case 6:
                return ServicesAllowedAndPinRequirements.NoRestrictionsPinRequiredIfPinpadPresent;
            case 7:
                return ServicesAllowedAndPinRequirements.GoodsAndServicesAtPosCashAtAtmPinRequiredIfPinpadPresent;
        }
        return null;
    }
}
