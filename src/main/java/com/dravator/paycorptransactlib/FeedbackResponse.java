package com.dravator.paycorptransactlib;

/**
 * FeedbackResponse class.
 */
public class FeedbackResponse {
    /**
     * Represents flag to indicate if feedback was successful. Possible values are versions of; TRUE or FALSE.
     */
    public Boolean IsSuccessful;

    /**
     * Represents feedback response message.
     */
    public String Message;
}
