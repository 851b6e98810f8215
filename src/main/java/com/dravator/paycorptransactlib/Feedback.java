package com.dravator.paycorptransactlib;

import java.util.Date;

/**
 * Feedback class.
 */
public class Feedback {
    /**
     * Represents feedback date.
     */
    public Date FeedbackDate;

    /**
     * Represents feedback message.
     */
    public String FeedbackMessage;
}
