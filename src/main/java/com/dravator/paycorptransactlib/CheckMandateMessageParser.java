/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.dravator.paycorptransactlib;

public class CheckMandateMessageParser {
}
