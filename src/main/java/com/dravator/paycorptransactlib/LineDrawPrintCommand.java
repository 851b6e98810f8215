/*
 * Holds start and end coordinates and a width for drawing a line; the constructor tags the command
 * as PrintLineFormatEnum.Line through the base class.
 */
package com.dravator.paycorptransactlib;

public class LineDrawPrintCommand extends BasePrintCommand
{
	public int StartXPosition;
	public int StartYPosition;
	public int EndXPosition;
	public int EndYPosition;
	public int LineWidth;
	public boolean UsePositionParameters;

	public LineDrawPrintCommand() { super.SetPrintCommand(PrintLineFormatEnum.Line); }
}
