/*
 * Carries a merchant's identity, spending limits and notification thresholds, bank account, active
 * flag and subscribed services as public fields for service payloads.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class Merchant {
    public String CardAcceptor;
    public int Id;
    public String IdNumber;
    public double MonthlyLimitAmount;
    public double MonthlyLimitNotificationThreshold;
    public String Name;
    public String SupervisorPin;
    public double ThirtyDayLimitAmount;
    public double ThirtyDayLimitNotificationThreshold;
    public BankAccount BankAccount;
    public List<MerchantService> MerchantServices;
    public boolean IsActive;
}
