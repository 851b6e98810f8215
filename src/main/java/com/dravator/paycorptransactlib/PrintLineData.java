/*
 * A print command that adds nothing to BasePrintCommand.
 */
package com.dravator.paycorptransactlib;

public class PrintLineData extends BasePrintCommand {
}
