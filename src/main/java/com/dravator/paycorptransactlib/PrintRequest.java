/*
 * Describes one print job. It holds an ordered list of print commands, the receipt section, the
 * font name and sizes, a heading, and the bitmap resource with its width and x position within the
 * page width.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class PrintRequest {
    public List<BasePrintCommand> PrintLineItems;
	public ReceiptSectionEnum ReceiptSection;
    public String FontName;
    public int NormalFontSize;
    public int HeadingFontSize;
    public String Heading;
    public int BitmapImageResourceId;
    public int PageWidth;
    public int ImageWidth;
    public int ImageXpos;
}
