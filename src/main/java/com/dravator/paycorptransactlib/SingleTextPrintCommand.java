/*
 * A print command that carries one text value with font size, bold and italic options.
 */
package com.dravator.paycorptransactlib;

public class SingleTextPrintCommand extends BasePrintCommand {
    private String _value;

    public int FontSize;
    public boolean Bold;
    public boolean Italic;

    public SingleTextPrintCommand() {
        // Tags the command in the base class as a single-entry line.
        super.SetPrintCommand(PrintLineFormatEnum.SingleEntry);
    }

    public void setValue(String value) {
        // Null becomes an empty string, but getValue returns null until setValue is first called.
        if (value == null)
            value = "";
        this._value = value;
    }

    public String getValue() {
        return _value;
    }

}
