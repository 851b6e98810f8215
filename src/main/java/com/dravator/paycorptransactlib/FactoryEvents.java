/*
 * Callback interface through which a client receives device events, with one method per kind of
 * notification. These cover connection changes, errors, device information, completed
 * transactions, prompts for application, budget or signature input, low battery, prepaid lists and
 * printer outcomes.
 */
package com.dravator.paycorptransactlib;

import java.util.ArrayList;

public interface FactoryEvents
{
    /**
     * Connection and disconnection arrive through separate methods, each carrying a boolean flag.
     */
    public void OnConnectEvent(boolean isConnected);
    public void OnDisConnectEvent(boolean isDisConnected);
    public void OnErrorEvent(String value);
    public void OnDeviceInformationEvent(DeviceInformation deviceIformation);
    public void OnTransactionCompletedEvent(TransactionClientResponse transactionClientResponse);
    public void OnUserApplicationSelectionRequiredEvent(ArrayList<String> options);
    public void OnBatteryStatusLowEvent(int value);
    public void OnUserBudgetSelectionRequiredEvent(boolean value);
    public void OnUserSignatureRequiredEvent(boolean value);
    public void OnAvailablePrepaidsReceivedEvent(PrepaidMerchandiseResponse prepaidMerchandiseResponse);
    public void OnPrintDataCancelledEvent(boolean value);
    public void OnPrinterOperationEndEvent(boolean value);
    public void OnReturnPrinterResultEvent(PrinterStatusEnum value);
    public void OnStatusMessageEvent(String value);
}
