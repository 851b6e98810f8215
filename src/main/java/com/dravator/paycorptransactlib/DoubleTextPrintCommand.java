/*
 * Describes a print line holding a left and a right text value. The constructor tags it with the
 * DoubleEntry print line format, and Italic, Bold and FontSize style the line.
 */
package com.dravator.paycorptransactlib;

public class DoubleTextPrintCommand extends BasePrintCommand
{
	private String _value;
	private String _additionalValue;

	public boolean Italic;

	public boolean Bold;

	public int FontSize;


	public DoubleTextPrintCommand()
	{
		super.SetPrintCommand( PrintLineFormatEnum.DoubleEntry );
	}

	/**
	 * A null argument is stored as an empty string, so once set, the value is never null.
	 */
	public void setLeftValue(String value)
	{
		if (value == null)
		{
			value = "";
		}

		this._value = value;
	}

	/**
	 * Returns null if setLeftValue was never called, because the field has no initial value.
	 */
	public String getLeftValue()
	{
		return this._value;
	}

	public void setRightValue(String value)
	{
		if (value == null)
		{
			value = "";
		}

		this._additionalValue = value;
	}

	public String getRightValue()
	{
		return this._additionalValue;
	}

}
