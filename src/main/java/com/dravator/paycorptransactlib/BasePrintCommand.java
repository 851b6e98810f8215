/*
 * Common position, spacing and alignment fields for print commands, with a line format that only
 * subclasses or package code can set.
 */
package com.dravator.paycorptransactlib;

public class BasePrintCommand {
    private PrintLineFormatEnum PrintLineFormat;

    public int XPosition;

    public int YPosition;

    public int LineSpacingAfterPrinting;

    public AlignmentEnum Alignment;

    public PrintLineFormatEnum GetPrintCommend() {

        return PrintLineFormat;
    }

    protected void SetPrintCommand(PrintLineFormatEnum FormatEnum) {
        PrintLineFormat = FormatEnum;
    }
}
