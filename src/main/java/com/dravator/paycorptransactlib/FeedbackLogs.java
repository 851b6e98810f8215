package com.dravator.paycorptransactlib;

import java.util.Date;

/**
 * FeedbackLogs class.
 */
public class FeedbackLogs {
    /**
     * Represents date of feedback logs.
     */
    public Date LogDate;

    /**
     * Represents feedback identification.
     */
    public Long FeedbackId;

    /**
     * Represents process identification.
     */
    public String ProcessId;

    /**
     * Represents thread identification.
     */
    public String ThreadId;

    /**
     * Represents feedback level.
     */
    public String Level;

    /**
     * Represents information on tag of feedback logs.
     */
    public String Tag;

    /**
     * Represents text information for feedback logs.
     */
    public String Text;
}
