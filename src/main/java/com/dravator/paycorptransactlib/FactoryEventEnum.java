/*
 * Names the kinds of event a device can raise: Bluetooth connection changes, errors, device
 * information, transaction completion, user prompts, low battery, printer results and status
 * messages.
 */
package com.dravator.paycorptransactlib;

public enum FactoryEventEnum
{
    OnBTv2Connected,
    OnError,
    OnBTv2Disconnected,
    OnDeviceInformation,
    OnTransactionCompleted,
    OnUserApplicationSelectionRequired,
    OnBatteryStatusLow,
    OnUserBudgetSelectionRequired,
    OnUserSignatureRequired,
    OnAvailablePrepaids,
    OnPrintDataCancelled,
    OnPrinterOperationEnd,
    OnReturnPrinterResult,
    OnDeviceStatusEvent,
    OnUserDccConfirmationRequired
}
