package com.dravator.paycorptransactlib;

/**
 * The constant names are the gateway's wire values (sent with name(), read back with valueOf).
 */
public enum BudgetPeriodEnum {
    Straight, ThreeMonths, SixMonths, TwelveMonths, TwentyFourMonths
}
