/*
 * A print command whose only setting is the NewLine format, applied in the constructor.
 */
package com.dravator.paycorptransactlib;

public class NewLinePrintCommand extends BasePrintCommand{

    public NewLinePrintCommand(){
        super.SetPrintCommand(PrintLineFormatEnum.NewLine);
    }

}
