package com.dravator.paycorptransactlib;

/**
 * GetProfileResponse class.
 */
public class GetProfileResponse {
    /**
     * Represents flag to indicate if credentials were approved or not. Possible values are versions of; TRUE or FALSE.
     */
    public boolean Succeeded;
}
