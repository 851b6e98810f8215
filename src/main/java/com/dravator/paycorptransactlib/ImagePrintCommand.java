/*
 * Print command tagged as an image line, carrying an image resource id and scaled dimensions.
 */
package com.dravator.paycorptransactlib;

public class ImagePrintCommand extends BasePrintCommand {
    public ImagePrintCommand() {
        super.SetPrintCommand(PrintLineFormatEnum.Image);
    }


    public int ImageResourceId;
    public int ScaledImageWidth;
    public int ScaledImageHeight;



}
