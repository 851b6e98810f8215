/*
 * One row of the Logs table; CreateDate is set to the formatted current time at construction.
 */
package com.dravator.paycorptransactlib;

public class LogItem {
    public int Id;
    public String CreateDate = DbHelpers.dateTimeToDbString(DbHelpers.getCurrentDate());
    public String Level;
    public String ThreadId;
    public String ProcessId;
    public String Tag;
    public String Text;
}
