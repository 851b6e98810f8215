/*
 * Currency code type with a single constant, Zar.
 */
package com.dravator.paycorptransactlib;

public enum CurrencyCodeTypeCodeEnum {
    Zar;
}
