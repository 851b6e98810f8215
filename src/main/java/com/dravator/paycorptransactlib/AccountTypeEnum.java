package com.dravator.paycorptransactlib;

/**
 * Account types as the client names them; ConversionHelpers.convert maps them to IsoAccountTypeEnum.
 */
public enum AccountTypeEnum {
    Default, Savings, ChequeDebit, Credit
}
