/*
 * Four mandate type constants with no fields or methods.
 */
package com.dravator.paycorptransactlib;

public enum MandateTypeEnum {
    Tt1,
    Tt2,
    TAuth,
    Tt3
}
