/*
 * Declares the callbacks a listener must implement to receive device notifications. They cover
 * connection, reset and disconnect; card checks and application selection; amount, PIN and
 * final-confirmation prompts; online processing; batch, reversal and transaction results; battery
 * state; GPRS, Wi-Fi and terminal settings; printing; status text; and card and DCC data. Most
 * callbacks pass a boolean outcome, a status value or a data holder such as DeviceInformation or
 * CardData.
 */
package com.dravator.paycorptransactlib;

import java.util.ArrayList;
import java.util.Hashtable;

public interface DeviceEvents {
    void OnConnectEvent(boolean connected);    
    void OnReturnCheckCardResultEvent(CardStatus status);    
    void OnErrorEvent(String message);    
    void OnResetEvent(DeviceInformation deviceInformation);    
    void OnP2PeStatusEvent(P2PeStatus status);    
    void OnRequestSetAmountEvent(boolean value);    
    void OnReturnAmountConfirmResultEvent(boolean value);    
    void OnRequestInsertCardEvent(boolean value);    
    void OnWaitingForCardEvent(boolean value);    
    void OnRequestSelectApplicationEvent(ArrayList<String> appLabels);    
    void OnRequestPinEntryEvent(Object pinEntryResult);    
    /**
     * The currency code and amount arrive as strings, and a single flag covers both a cancel and a
     * timeout, so this call alone cannot tell the two apart.
     */
    void OnReturnPinEntryResultEvent(String acqCurrencyCode, String acqAmount, boolean cancelledOrTimeout);    
    void OnRequestFinalConfirmEvent(boolean value);    
    void OnRequestCheckServerConnectivityEvent(boolean value);    
    void OnRequestOnlineProcessEvent(EmvAuthorisationResponse emvData);    
    /**
     * Batch and card data arrive as Hashtable<String, String>, which holds no null keys or values.
     */
    void OnReturnBatchDataEvent(Hashtable<String, String> batchData);    
    void OnReturnTransactionResultEvent(TransactionResult transResult);    
    void OnReturnReversalDataEvent(boolean value);    
    void OnReturnDeviceInfoEvent(DeviceInformation deviceInfo);    
    void OnBatteryLowEvent(BatteryStatus batteryStatus);    
    void OnDisconnectEvent(boolean isDisconnected);    
    void OnReturnCancelCheckCardEvent(boolean isSuccess);    
    void OnAbortEvent(boolean isSuccess);    
    /**
     * The settings callbacks pass their result as Object, so an implementer must cast it to the
     * concrete type.
     */
    void OnReadGprsSettingsEvent(Object result);    
    void OnReadWiFiSettingsEvent(Object result);    
    void OnUpdateGprsSettingsEvent(Object result);    
    void OnUpdateWiFiSettingsEvent(Object result);    
    void OnReadTerminalSettingsEvent(Object result);    
    void OnUpdateTerminalSettingsEvent(Object result);
    void OnReturnPrinterResultEvent(PrinterStatusEnum printerStatus);    
    void OnRequestPrinterDataEvent(PrinterRequestData resultData);    
    void OnPrinterOperationEndEvent(boolean success);    
    void OnPrintDataCancelledEvent(boolean success);    
    void OnStatusMessageEvent(String posDisplayMessage);    
    void OnReturnCardDataEvent(Hashtable<String, String> cardData);    
    void OnReturnDccDataForCard(CardData cardData);
}
