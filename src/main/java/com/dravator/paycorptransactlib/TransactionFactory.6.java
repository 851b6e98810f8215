package com.dravator.paycorptransactlib;

import android.os.Build;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimerTask;

public class TransactionFactory implements DeviceEvents
{
    private DeviceListenerEvents _device;
    private long _lastSequence;
    private final String _applicationVersion;
    private boolean _deviceRefresh;
    private BatteryStatus _batteryStatus;
    private DeviceInformation _deviceInformation;
    private EmvTransactionResponse _emvTransactionResponse;
    private String _selectedApplication;
    private long _budgetAmount = 30000L;
    private IsoAccountTypeEnum _accountSelected;
    private TransactionClientRequest _transactionClientRequest;
    private TransactionClientResponse _transactionClientResponse;
    private String _applicationLabel;
    private FactoryStateEnum _status;
    private CardStatus _cardStatus;
    private ArrayList<String> _cardApplications;
    private FactoryTransactionStateEnum _transactionStatus;
    private boolean _transactionCompletedResult;
    private Transaction _transaction;
    private Transaction _settlementTran;
    private boolean _generateReversal = false;
    private boolean _emvRefund = false;
    private boolean _signatureRequired = false;
    private Terminal _terminal;
    private Hashtable<String, String> _batchResult;
    private boolean _deviceBatteryLow;
    private boolean _performReversalsTaskBusy;


    @Override
    public void OnReturnTransactionResultEvent(TransactionResult transactionResult)
    {
        LogStatus("OnReturnTransactionResultEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        _transactionCompletedResult = transactionResult.Approved;

        // Cancelled, or an EMV transaction that was not approved: abort the device
        if (transactionResult.Cancelled || (!_transactionCompletedResult && _transactionStatus == FactoryTransactionStateEnum.TransactionEmv))
        {
           try
            {
                _transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
               String manufacturer = Build.MANUFACTURER;
               String model = Build.MODEL;

               if (manufacturer.toLowerCase().contains("ubx") || model.toLowerCase().contains("9100")
                       || manufacturer.toLowerCase().contains("ckt") || model.toLowerCase().contains("9000"))
               {
                   ContinueEvent();
               }
               else
               {
                   _device.abortTransaction("Cancelled");
               }
            }
            catch (Exception exception)
            {
                LogError(exception, "TransactionFactory", "OnReturnTransactionResultEvent", true, "Device abort error occurred.");
            }
        }
        else if (_transactionStatus == FactoryTransactionStateEnum.TransactionSettle)
        {
            if (!_cardStatus.EmvCompatible)
            {
                _deviceRefresh = true;
            }

            _transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
            ContinueEvent();
        }
        else if (_transactionStatus == FactoryTransactionStateEnum.TransactionCancelled)
        {
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsSuccessful = false;
            _transactionClientResponse.Message = "Transaction cancelled";
            _transactionClientResponse.ResponseMessage = "Transaction cancelled";
            _transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
            _transactionClientResponse.DeclinedReason = "User cancelled transaction";
            _transactionClientResponse.Voucher = null;

            _transactionStatus = FactoryTransactionStateEnum.Idle;
            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
        }
        else if (_transactionStatus == FactoryTransactionStateEnum.Idle && !_transactionCompletedResult)
        {
            // Not approved while idle: nothing to do
        }
        else if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv && !_transactionCompletedResult)
        {
           if (_batchResult == null)
           {
               _transactionStatus = FactoryTransactionStateEnum.TransactionFallback;
               ContinueEvent();
           }
           else if (_batchResult.isEmpty()) // No batch result: treated as fallback
           {
               _transactionStatus = FactoryTransactionStateEnum.TransactionFallback;
               ContinueEvent();
           }
           else if (!_batchResult.isEmpty())
           {
               _transactionClientResponse = new TransactionClientResponse();
               _transactionClientResponse.IsSuccessful = false;
               _transactionClientResponse.Message = "Transaction declined";
               _transactionClientResponse.ResponseMessage = "Transaction declined";
               _transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
               _transactionClientResponse.Voucher = null;

               _transactionStatus = FactoryTransactionStateEnum.Idle;
               OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
           }
        }
        else
        {
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsSuccessful = false;
            _transactionClientResponse.Message = "Transaction declined";
            _transactionClientResponse.ResponseMessage = "Transaction declined";
            _transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
            _transactionClientResponse.Voucher = null;

            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
        }
    }


    @Override
    public void OnBatteryLowEvent(BatteryStatus info)
    {
        LogStatus("OnBatteryLowEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
        _batteryStatus = info;
        if (_batteryStatus.Status == BatteryStatusEnum.LowWarning)
        {
            _transactionStatus = FactoryTransactionStateEnum.Idle;
            OnFactoryEvents(FactoryEventEnum.OnBatteryStatusLow, _batteryStatus);
            LogInformation("TransactionFactory", "OnBatteryLowEvent", "Battery level low. Device will disconnect.");
            _deviceBatteryLow = true;
            _device.disconnect();
        }
    }


    @Override
    public void OnRequestOnlineProcessEvent(EmvAuthorisationResponse response)
    {
        LogStatus("OnRequestOnlineProcessEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
        IsoAccountTypeEnum enumAccountType;

        // Copy the authorisation data received from the device
        _emvTransactionResponse = new EmvTransactionResponse();
        _emvTransactionResponse.State = EmvTransactionStateEnum.OnlineAuthorisationRequired;
        _emvTransactionResponse.AuthorisationResponse = new EmvAuthorisationResponse();
        _emvTransactionResponse.AuthorisationResponse.BasicTransaction = new EmvBasicTransaction();
        _emvTransactionResponse.AuthorisationResponse.BasicTransaction = response.BasicTransaction;
        _emvTransactionResponse.AuthorisationResponse.PinBlock = response.PinBlock;
        _emvTransactionResponse.AuthorisationResponse.PinKsn = response.PinKsn;
        _emvTransactionResponse.AuthorisationResponse.SredData = response.SredData;
        _emvTransactionResponse.AuthorisationResponse.SredKsn = response.SredKsn;
        _emvTransactionResponse.Response = EmvTransactionResponseEnum.Success;

        if (_transactionStatus == FactoryTransactionStateEnum.TransactionSettle)
        {
            _transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;

            if (_transaction.TransactionType == TransactionTypesEnum.Purchase)
            {
                _lastSequence++;
                _lastSequence = _lastSequence % 1000000;

                if (_selectedApplication == null)
                {
                    _accountSelected = IsoAccountTypeEnum.Default;
                }
                else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
                {
                    _accountSelected = IsoAccountTypeEnum.Credit;
                }
                else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
                {
                    _accountSelected = IsoAccountTypeEnum.Cheque;
                }
                else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
                {
                    _accountSelected = IsoAccountTypeEnum.Savings;
                }
                else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
                {
                    _accountSelected = IsoAccountTypeEnum.Universal;
                }
                else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
                {
                    _accountSelected = IsoAccountTypeEnum.Investment;
                }
                else
                {
                    _accountSelected = IsoAccountTypeEnum.Default;
                }

                _settlementTran = ConversionHelpers.convertAsIntegratedCircuitCard(_emvTransactionResponse, _accountSelected, _transactionClientRequest,
                        _terminal, _transaction, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion,
                        _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

                switch (_emvTransactionResponse.State)
                {
                    case OnlineAuthorisationRequired:
                        // Signature is required for CVM codes 3, 5 and 30 (lower 6 bits)
                        if ((_transaction.CardholderVerificationMethodResults[0] & 0x3f) == 3 || (_transaction.CardholderVerificationMethodResults[0] & 0x3f) == 5 || (_transaction.CardholderVerificationMethodResults[0] & 0x3f) == 30)
                        {
                            _signatureRequired = true;
                        }
                        else
                        {
                            _signatureRequired = false;
                        }
                        break;

                    case Declined:
                        if (_transaction.Authorised)
                        {
                            _transaction.ResponseCode = "91";
                            _transaction.Authorised = false;
                            _transaction.ResponseMessage = "Declined by the card";
                            _generateReversal = true;
                            _settlementTran = null;
                        }
                        _signatureRequired = false;
                        break;

                    default:
                        break;
                }
            }
            else
            {
                _signatureRequired = false;

                if (_transaction.Authorised)
                {
                    try
                    {
                        _device.abortTransaction("Completing refund");
                    }
                    catch (Exception exception)
                    {
                        LogError(exception, "TransactionFactory", "OnRequestOnlineProcessEvent", true, "Device abort error occurred.");
                    }
                }
            }

            ContinueEvent();
        }
        else if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv)
        {
            switch (_emvTransactionResponse.State)
            {
                case Approved:
                    _transactionStatus = FactoryTransactionStateEnum.TransactionFallback;
                    break;

                case Declined:
                    _transaction = new Transaction();
                    _transaction.ResponseMessage = "Transaction declined by the device";
                    _transactionStatus = FactoryTransactionStateEnum.TransactionDeclined;
                    break;

                case OnlineAuthorisationRequired:
                    if (_selectedApplication == null)
                    {
                        _accountSelected = IsoAccountTypeEnum.Default;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Credit;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Cheque;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Savings;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Universal;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Investment;
                    }
                    else
                    {
                        _accountSelected = IsoAccountTypeEnum.Default;
                    }

                    _transaction = ConversionHelpers.convertForRefund(response, _accountSelected,
                            _transactionClientRequest, _terminal, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[0].Version);

                    _applicationLabel = _emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationLabel;
                    enumAccountType = _transaction.Account;
                    if (enumAccountType == IsoAccountTypeEnum.Credit || enumAccountType == IsoAccountTypeEnum.Default)
                    {
                        if (_transactionClientRequest.Amount > _budgetAmount)
                        {
                            _transactionStatus = FactoryTransactionStateEnum.TransactionBudget;
                        }
                        else
                        {
                            _transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
                        }
                    }
                    else
                    {
                        _transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
                    }
                    break;

                case DescisionRequiredTrm:
                    if (_selectedApplication == null)
                    {
                        _accountSelected = IsoAccountTypeEnum.Default;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Credit;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Cheque;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Savings;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Universal;
                    }
                    else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
                    {
                        _accountSelected = IsoAccountTypeEnum.Investment;
                    }
                    else
                    {
                        _accountSelected = IsoAccountTypeEnum.Default;
                    }

                    _transaction = ConversionHelpers.convertForRefund(response, _accountSelected,
                            _transactionClientRequest, _terminal, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[0].Version);

                    _emvRefund = true;
                    _applicationLabel = _emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationLabel;
                    _transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
                    break;

                case DescisionRequiredApplication:
                    _cardApplications = new ArrayList<String>();
                    for (String s : _emvTransactionResponse.Applications)
                        _cardApplications.add(s);

                    _transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationEmv;
                    break;

                default:
                    break;
            }

            ContinueEvent();
        }
    }

    @Override
    public void OnDisconnectEvent(boolean b)
    {
        LogStatus("OnDisconnectEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
        _status = FactoryStateEnum.NotConnected;

        if (_transactionStatus == FactoryTransactionStateEnum.MerchantCannotUseTerminal)
        {
            _deviceRefresh = false;

            _transactionStatus = FactoryTransactionStateEnum.Idle;
        }
        else
        {
            OnFactoryEvents(FactoryEventEnum.OnBTv2Disconnected, b);
        }
    }

    @Override
    public void OnErrorEvent(String s)
    {
        LogStatus("OnErrorEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
        LogError(new Exception(s), "TransactionFactory", "OnErrorEvent", false, "");
        OnFactoryEvents(FactoryEventEnum.OnError, s);
    }

    @Override
    public void OnUpdateGprsSettingsEvent(Object o)
    {

    }

    @Override
    public void OnUpdateWiFiSettingsEvent(Object o)
    {

    }

    @Override
    public void OnReturnReversalDataEvent(boolean b)
    {
        LogStatus("OnReturnReversalDataEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
    }

    @Override
    public void OnAbortEvent(boolean b)
    {
        LogStatus("OnAbortEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        if (_transactionStatus == FactoryTransactionStateEnum.TransactionDeclined)
        {
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsSuccessful = false;
            _transactionClientResponse.Message = "Transaction declined";
            _transactionClientResponse.ResponseMessage = "Transaction declined";
            _transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
            _transactionClientResponse.DeclinedReason = _transaction == null? "Transaction declined": _transaction.ResponseMessage;
            _transactionClientResponse.Voucher = null;

            if (_cardStatus != null && !_cardStatus.EmvCompatible) _deviceRefresh = true;

            if (_deviceRefresh)
            {
                try
                {
                    _device.sendResetCommand(false);
                }
                catch (Exception exception)
                {
                    LogError(exception, "TransactionFactory", "OnAbortEvent", true, "Device reset error occurred.");
                }
            }
            else
            {
                _transactionStatus = FactoryTransactionStateEnum.Idle;
                OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
            }
        }
        else if (_transactionStatus == FactoryTransactionStateEnum.TransactionSaveToDb)
        {
            ContinueEvent();
        }
        else if (_transactionStatus == FactoryTransactionStateEnum.TransactionCancelled)
        {
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsSuccessful = false;
            _transactionClientResponse.Message = "Transaction cancelled";
            _transactionClientResponse.ResponseMessage = "Transaction cancelled";
            _transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
            _transactionClientResponse.DeclinedReason = "User cancelled transaction";
            _transactionClientResponse.Voucher = null;

            _transactionStatus = FactoryTransactionStateEnum.Idle;
            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
        }
        else
        {
            if (_batteryStatus != null && _batteryStatus.Status == BatteryStatusEnum.LowWarning)
            {
                OnFactoryEvents(FactoryEventEnum.OnBatteryStatusLow, _batteryStatus.Percentage);
            }
        }
    }

    @Override
    public void OnReadTerminalSettingsEvent(Object o)
    {

    }

    @Override
    public void OnUpdateTerminalSettingsEvent(Object o)
    {

    }

    @Override
    public void OnReadGprsSettingsEvent(Object o)
    {

    }

    @Override
    public void OnReadWiFiSettingsEvent(Object o)
    {

    }

    @Override
    public void OnReturnPrinterResultEvent(PrinterStatusEnum printerStatusEnum)
    {
        LogStatus("OnReturnPrinterResultEvent");
        if (printerStatusEnum != PrinterStatusEnum.Success)
        {
            OnFactoryEvents(FactoryEventEnum.OnError, "Printing error occurred : " + printerStatusEnum.name());
        }
        else
        {
            OnFactoryEvents(FactoryEventEnum.OnReturnPrinterResult, printerStatusEnum);
        }
    }

    @Override
    public void OnRequestPrinterDataEvent(PrinterRequestData printerRequestData)
    {

    }

    @Override
    public void OnPrinterOperationEndEvent(boolean b)
    {
        LogStatus("OnPrinterOperationEndEvent");
        OnFactoryEvents(FactoryEventEnum.OnPrinterOperationEnd, b);
    }

    @Override
    public void OnPrintDataCancelledEvent(boolean b)
    {
        LogStatus("OnPrintDataCancelledEvent");
        OnFactoryEvents(FactoryEventEnum.OnPrintDataCancelled, b);
    }

    @Override
    public void OnStatusMessageEvent(String s)
    {
        OnFactoryEvents(FactoryEventEnum.OnDeviceStatusEvent, s);
    }

    private class PerformReversalsTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (_performReversalsTaskBusy) return;

            try
            {
                performReversalsTaskMethod();
                _performReversalsTaskBusy = false;
            }
            catch (Exception exception)
            {
                LogError(exception, "TransactionFactory", "PerformReversalsTask", false, "");
                _performReversalsTaskBusy = false;
            }
        }
    }
}
