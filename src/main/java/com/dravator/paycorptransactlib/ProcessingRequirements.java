package com.dravator.paycorptransactlib;

/**
 * The second digit of the track 2 service code: 0 normal authorisation, 2 online authorisation
 * required, 4 online unless under bilateral agreement. Any other code returns null.
 */
public enum ProcessingRequirements {
    Normal, OnlineAuthorizationRequired, OnlineAuthorizationRequiredUnlessUnderSpecialConditions;

    public static ProcessingRequirements fromInteger(int value) {
        switch (value) {
            case 0:
                return Normal;
            case 2:
                return OnlineAuthorizationRequired;
            case 4:
                return OnlineAuthorizationRequiredUnlessUnderSpecialConditions;
            default:
                return null;
        }
    }
}
