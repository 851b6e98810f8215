/*
 * Lists the outcomes a printer operation can report.
 */
package com.dravator.paycorptransactlib;

public enum PrinterStatusEnum {
	NoPaper,
	Overheat,
	Success, 
	WrongCmd,
	Failed;
}
