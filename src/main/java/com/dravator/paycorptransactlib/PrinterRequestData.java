/*
 * Selects a receipt by index and marks whether the print is a reprint.
 */
package com.dravator.paycorptransactlib;

public class PrinterRequestData {
    public int Index;
    public boolean IsReprint;
}
