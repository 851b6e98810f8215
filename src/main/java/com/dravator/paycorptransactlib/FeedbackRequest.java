package com.dravator.paycorptransactlib;

import java.util.List;

/**
 * FeedbackRequest class.
 */
public class FeedbackRequest {
    /**
     * Represents Feedback object model.
     */
    public Feedback Feedback;

    /**
     * Represents list of Feedback Logs.
     */
    public List<FeedbackLogs> Logs;
}
