/*
 * Four outcomes of an account selection: success, cancel, timeout or an invalid choice.
 */
package com.dravator.paycorptransactlib;

public enum AccountSelectionTypeEnum {
    Success, Cancel, TimeOut, InvalidSelection
}
