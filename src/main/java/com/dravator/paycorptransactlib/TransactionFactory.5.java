package com.dravator.paycorptransactlib;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Drives one card transaction as a state machine. The device raises the callbacks below, and
 * _transactionStatus decides how each one reacts, so every state change is also a choice of which
 * later callback will act.
 */
public class TransactionFactory implements DeviceEvents {

    private FactoryTransactionStateEnum _transactionStatus;

    private ArrayList<String> _cardApplications;
    private boolean _deviceRefresh;
    private DeviceListenerEvents _device;
    private CardStatus _cardStatus;
    private boolean _signatureRequired = false;
    @SuppressWarnings("FieldCanBeLocal")
    private OnlinePin _onlinePin;
    /**
     * Sequence number sent with setTransaction and consumed once per set-amount request.
     */
    private long _lastSequence;
    private TransactionClientResponse _transactionClientResponse;
    private TransactionClientRequest _transactionClientRequest;
    private DeviceInformation _deviceInformation;
    private FactoryTransaction _factoryTransaction;

    @Override
    public void OnReturnCheckCardResultEvent(CardStatus cardStatus) {
        // Every callback logs _transactionStatus.name(), so the status must be set before the
        // device raises any event. A null status throws here.
        LogStatus("OnReturnCheckCardResultEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // Save the reference for the current card status.
        _cardStatus = cardStatus;

        // A signature is required when the card does not ask for a PIN.
        if (_cardStatus.Track2Masked != null)
            _signatureRequired = !_cardStatus.Track2Masked.IsPinRequired;

        // Check what the current transaction status.
        switch (_transactionStatus) {

            case StartTransaction:
                // Check if it has an MSR Data.
                if (_cardStatus.MsrDataAvailable) {
                    // Check if this MSR card must use online transaction.

                    boolean useOnlineTransactionCondition = false;

                    // Without masked track 2 data the card cannot demand online processing, so the
                    // swipe takes the offline branch.
                    if (_cardStatus.Track2Masked != null)
                        useOnlineTransactionCondition = _cardStatus.Track2Masked.MustGoOnline;

                    if (useOnlineTransactionCondition) {

                        // The status is switched to TransactionMsr before the PIN is requested
                        // because OnReturnPinEntryResultEvent only calls ContinueEvent while the
                        // status is TransactionMsr. If the order is reversed, a fast PIN result
                        // would leave the transaction stalled.
                        try {
                            // Change the current transaction status.
                            _transactionStatus = FactoryTransactionStateEnum.TransactionMsr;

                            // Ask the device for the online PIN.
                            _device.getOnlinePin();

                        } catch (Exception ex) {
                            LogError(ex, "TransactionFactory", "OnReturnCheckCardResultEvent", true, "Device get online pin error occurred.");
                        }
                    } else {

                        // Change the current transaction status.
                        _transactionStatus = FactoryTransactionStateEnum.TransactionMsr;

                        ContinueEvent();
                    }

                    // Returning here keeps a swiped card out of the chip and tap checks below.
                    return;
                }

                // Validate if there's ICC Card Present.
                if (_cardStatus.CardPresent) {

                    // The chip path needs the pending transaction details. Without them the event
                    // is dropped, and the status stays StartTransaction.
                    if (_factoryTransaction == null)
                        return;

                    // Check if the current transaction is a void type.
                    if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.VoidTransaction) {

                        // Change the current transaction status.
                        _transactionStatus = FactoryTransactionStateEnum.TransactionVoid;

                        // Continue the event to change the card status.
                        ContinueEvent();
                        return;
                    }

                    // Validate that there's ICC card present.
                    if (_cardStatus.CardPresent) {

                        // Validate if this is an EMV card. Otherwise fall back.
                        if (_cardStatus.EmvCompatible) {

                            // Change the current transaction status.
                            _transactionStatus = FactoryTransactionStateEnum.TransactionEmv;

                        } else {

                            // Change the current transaction status.
                            _transactionStatus = FactoryTransactionStateEnum.TransactionFallback;

                        }

                        // In this block the status is either TransactionEmv or
                        // TransactionFallback. Only EMV builds a request here, and the fallback is
                        // handled by ContinueEvent below.
                        if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv) {

                            // Build the transaction request for the device.
                            _transactionClientRequest = new TransactionClientRequest();

                            //Calculate the Amount and tip
                            double amountData = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
                            double tipData = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

                            //Assign amount, tip, timestamp
                            _transactionClientRequest.Amount = Helpers.doubleToLong(amountData);
                            _transactionClientRequest.TipAmount = Helpers.doubleToLong(tipData);
                            _transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();

                            //Assign transactiontype
                            _transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);

                            //Assign desc, perform trm
                            _transactionClientRequest.Description = _factoryTransaction.Description;
                            // This value is passed on as PerformTrm in OnRequestSetAmountEvent.
                            _transactionClientRequest.EmvTerminalRiskManagement = false;

                            //Create receiptclientrequest object
                            _transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

                            //Get notification type
                            if (_factoryTransaction.NotificationReceiptType != null) {

                                // Lower-casing with a fixed locale keeps the match independent of
                                // the device locale. Name must not be null. Any name other than
                                // these three leaves ReceiptChannel as the ReceiptClientRequest
                                // constructor set it.
                                switch (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH)) {
                                    case "email":
                                        _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
                                        break;
                                    case "sms":
                                        _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
                                        break;
                                    case "none":
                                        _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
                                }
                            } else {
                                _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
                            }
                            _transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
                            _transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;

                            if (_factoryTransaction.RefundTransaction != null) {
                                _transactionClientRequest.PreviousTransaction = _factoryTransaction.RefundTransaction.Id;
                            }
                            if (_factoryTransaction.VoucherTransaction != null) {
                                _transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
                                _transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
                                _transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
                                _transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
                                _transactionClientRequest.PrepaidMerchandise.ProductType = _factoryTransaction.VoucherTransaction.ProductType;
                                _transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
                                _transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
                                _transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
                            }
                            // An empty AdditionalData collection is not copied, so the request
                            // keeps its own default.
                            if (_factoryTransaction.AdditionalData != null && _factoryTransaction.AdditionalData.size() > 0) {
                                _transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
                            }
                            // The request must be stored on the device before EMV starts.
                            // OnRequestSetAmountEvent later reads Amount, DateTimeStamp and
                            // EmvTransActionType from _transactionClientRequest, so the request
                            // has to be fully built at this point.
                            try {
                                // Set the current transaction values.
                                _device.setTransaction(_transactionClientRequest, _lastSequence);

                                // Send a message to the device for EMV to start processing.
                                _device.startEmv();

                            } catch (Exception ex) {
                                // On failure the status stays TransactionEmv and no client
                                // response is produced here.
                                LogError(ex, "TransactionFactory", "OnReturnCheckCardResultEvent", true, "Device start emv error occurred.");
                            }

                            // Exit the EMV request.
                            return;
                        } else if (_transactionStatus == FactoryTransactionStateEnum.TransactionMsr) {

                            if (_cardStatus.Track2Masked.IsChipCard) {
                                // Change the current transaction state.
                                _transactionStatus = FactoryTransactionStateEnum.TransactionRequireChip;
                            } else {
                                // Change the current transaction state.
                                _transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationMsr;
                            }
                        }


                        // Continue with the remaining states (Fallback, MSR, SelectApplicationMsr).
                        ContinueEvent();
                        return;
                    }

                    // Validate if the MSR data is available.
                    if (_cardStatus.MsrDataAvailable) {
                        // Change the status of the current transaction state to Transaction MSR data.
                        _transactionStatus = FactoryTransactionStateEnum.TransactionMsr;

                        // Continue processing to manage which output will be posted to the client.
                        ContinueEvent();
                        return;
                    }

                    // No usable card, so cancel the transaction.
                    _transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
                    ContinueEvent();
                    return;
                }

                // The contactless request is built exactly like the chip request above, so a
                // change to one should be made to both.
                if (_cardStatus.TapCardCompatible) {
                    // Build the transaction request for the device.
                    _transactionClientRequest = new TransactionClientRequest();

                    //Calculate the Amount and tip
                    double amountData = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
                    double tipData = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

                    //Assign amount, tip, timestamp
                    _transactionClientRequest.Amount = Helpers.doubleToLong(amountData);
                    _transactionClientRequest.TipAmount = Helpers.doubleToLong(tipData);
                    _transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();

                    //Assign transactiontype
                    _transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);

                    //Assign desc, perform trm
                    _transactionClientRequest.Description = _factoryTransaction.Description;
                    _transactionClientRequest.EmvTerminalRiskManagement = false;

                    //Create receiptclientrequest object
                    _transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

                    //Get notification type
                    if (_factoryTransaction.NotificationReceiptType != null) {

                        switch (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH)) {
                            case "email":
                                _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
                                break;
                            case "sms":
                                _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
                                break;
                            case "none":
                                _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
                        }
                    } else {
                        _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
                    }
                    _transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
                    _transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;

                    if (_factoryTransaction.RefundTransaction != null) {
                        _transactionClientRequest.PreviousTransaction = _factoryTransaction.RefundTransaction.Id;
                    }
                    if (_factoryTransaction.VoucherTransaction != null) {
                        _transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
                        _transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
                        _transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
                        _transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
                        _transactionClientRequest.PrepaidMerchandise.ProductType = _factoryTransaction.VoucherTransaction.ProductType;
                        _transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
                        _transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
                        _transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
                    }
                    if (_factoryTransaction.AdditionalData != null && _factoryTransaction.AdditionalData.size() > 0) {
                        _transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
                    }

                    try {
                        // Set the current transaction values.
                        _device.setTransaction(_transactionClientRequest, _lastSequence);
                        // Contactless is tracked as TransactionEmv so that OnRequestSetAmountEvent
                        // and OnRequestFinalConfirmEvent handle it like a chip card. If
                        // setTransaction throws, this line is skipped and the status stays
                        // StartTransaction.
                        _transactionStatus = FactoryTransactionStateEnum.TransactionEmv;
                        // Start the contactless routine on the device.
                        _device.startNfcRoutine(_transactionClientRequest);


                    } catch (Exception ex) {
                        LogError(ex, "TransactionFactory", "OnReturnCheckCardResultEvent", true, "Device start emv error occurred.");
                    }
                } else if (_cardStatus.MsrDataAvailable || _cardStatus.CardPresent) {

                    // Change the status of the current transaction.
                    _transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
                    ContinueEvent();

                } else if (_cardStatus.UseIccCard) {

                    // The prompts below only inform the client. The status stays StartTransaction,
                    // so the next card result is evaluated from the start.
                    OnStatusMessageEvent("Insert card. ICC card detected.");

                } else if (_cardStatus.NotIccCard) {
                    OnStatusMessageEvent("Swipe card. No ICC card.");

                } else if (_cardStatus.TimeOut) {
                    OnStatusMessageEvent("Card timeout occurred.");
                } else {
                    // Stop this request.
                    try {
                        // None of the card flags was set, so the device is told to abort.
                        _device.abortTransaction("Transaction declined.");
                    } catch (Exception ex) {
                        LogError(ex, "TransactionFactory", "OnReturnCheckCardResultEvent", true, "Device abort error occurred.");
                    }
                }
                break;


            // This is reached after a swiped chip card. The next card result decides between EMV
            // and fallback, and ContinueEvent then acts on the new status.
            case TransactionRequireChip:
                // Since we are falling back from the previous transaction, make sure that the current card is a chip card.
                if (_cardStatus.EmvCompatible) {
                    // Change the current transaction status.
                    _transactionStatus = FactoryTransactionStateEnum.TransactionEmv;
                } else {
                    // Change the current transaction status.
                    _transactionStatus = FactoryTransactionStateEnum.TransactionFallback;
                }

                ContinueEvent();
                break;
            // Card results that arrive in any other state are ignored.
            default:
                break;
        }
    }

    /**
     * Turns a cancelled card read into a completed client response, using the current state. All
     * cancellations report response code "06". StartTransaction and TransactionDeclined report a
     * failed swipe, and the other handled states report a plain cancellation. In any state not
     * listed, nothing is reported and the status is left unchanged.
     */
    @Override
    public void OnReturnCancelCheckCardEvent(boolean isCancelByUser) {
        LogStatus("OnReturnCancelCheckCardEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        if (_transactionStatus == FactoryTransactionStateEnum.TransactionCancelled) {

            // Reset flag.
            _deviceRefresh = false;

            // Build client response
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsCancelled = true;
            // The same "06" code is used for every cancellation path in this method, so clients
            // cannot tell them apart by code alone.
            _transactionClientResponse.ResponseCode = "06";
            _transactionClientResponse.ResponseMessage = "Transaction cancelled.";
            _transactionClientResponse.DeclinedReason = "Transaction cancelled.";

            // Reset to idle
            _transactionStatus = FactoryTransactionStateEnum.Idle;

            // Then notify the client.
            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

        } else if (_transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsrMiuraUserApplicationSelected) {

            // Reset flag.
            _deviceRefresh = false;

            // Build client response
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsCancelled = true;
            _transactionClientResponse.ResponseCode = "06";
            _transactionClientResponse.ResponseMessage = "Transaction cancelled.";
            _transactionClientResponse.DeclinedReason = "Transaction cancelled.";

            // Reset to idle
            _transactionStatus = FactoryTransactionStateEnum.Idle;

            // Then notify the client.
            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

        } else if (_transactionStatus == FactoryTransactionStateEnum.StartTransaction) {

            // Reset flag.
            _deviceRefresh = false;

            // Build client response
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsCancelled = true;
            _transactionClientResponse.ResponseCode = "06";
            _transactionClientResponse.ResponseMessage = "Failed card swipe detected.";
            _transactionClientResponse.DeclinedReason = "Failed card swipe detected.";

            // Reset to idle
            _transactionStatus = FactoryTransactionStateEnum.Idle;

            // Then notify the client.
            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

        } else if (_transactionStatus == FactoryTransactionStateEnum.TransactionDeclined) {

            // Reset flag.
            _deviceRefresh = false;

            // Build client response
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsCancelled = true;
            _transactionClientResponse.ResponseCode = "06";
            _transactionClientResponse.ResponseMessage = "Failed card swipe detected.";
            _transactionClientResponse.DeclinedReason = "Failed card swipe detected.";

            // Reset to idle
            _transactionStatus = FactoryTransactionStateEnum.Idle;

            // Then notify the client.
            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

        } else if (_transactionStatus == FactoryTransactionStateEnum.TransactionRequireChip) {

            // Reset flag.
            _deviceRefresh = false;

            // Build client response
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsCancelled = true;
            _transactionClientResponse.ResponseCode = "06";
            _transactionClientResponse.ResponseMessage = "Transaction cancelled.";
            _transactionClientResponse.DeclinedReason = "Transaction cancelled.";

            // Reset to idle
            _transactionStatus = FactoryTransactionStateEnum.Idle;

            // Then notify the client.
            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

        }
    }

    @Override
    public void OnRequestSetAmountEvent(boolean requestAmount) {

        LogStatus("OnRequestSetAmountEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // Check if the current transaction is an EMV transaction.
        if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv) {

            // Build a new object for EmvTransactionInfo
            EmvTransactionInfo emvTransactionInfo = new EmvTransactionInfo();
            // This relies on _transactionClientRequest having been built in
            // OnReturnCheckCardResultEvent before the device asks for the amount.
            emvTransactionInfo.Amount = _transactionClientRequest.Amount;
            emvTransactionInfo.DateTimeStamp = _transactionClientRequest.DateTimeStamp;
            emvTransactionInfo.PerformTrm = _transactionClientRequest.EmvTerminalRiskManagement;
            emvTransactionInfo.TranType = _transactionClientRequest.EmvTransActionType;
            // Post-increment sends the current number and then advances the field. For example, 5
            // is sent and _lastSequence becomes 6, so each set-amount request uses up one number.
            emvTransactionInfo.SequenceNumber = _lastSequence++;

            // TranType must not be null here. A value of "31" flags the request as an inquiry.
            if (emvTransactionInfo.TranType.equals("31")) {
                // This is an inquiry balance.
                emvTransactionInfo.IsInquiry = true;
            }

            // Send this command to the SDK to process
            try {
                _device.setAmount(emvTransactionInfo);

            } catch (Exception ex) {

                LogError(ex, "TransactionFactory", "OnRequestSetAmountEvent", true, "Device set amount error occurred.");
            }
        }
    }

    /**
     * This only logs. The confirmation result does not change the state.
     */
    @Override
    public void OnReturnAmountConfirmResultEvent(boolean confirmAmount) {
        LogStatus("OnReturnAmountConfirmResultEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
    }

    @Override
    public void OnReturnBatchDataEvent(Hashtable<String, String> batchData) {

    }

    @Override
    public void OnRequestSelectApplicationEvent(ArrayList<String> applicationLabels) {
        LogStatus("OnRequestSelectApplicationEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
        // The labels are kept so the client's later choice can be matched against the list the
        // device offered.
        _cardApplications = applicationLabels;
        OnFactoryEvents(FactoryEventEnum.OnUserApplicationSelectionRequired, applicationLabels);
    }

    @Override
    public void OnRequestCheckServerConnectivityEvent(boolean isOnline) {

    }

    @Override
    @SuppressWarnings("unused")
    public void OnRequestInsertCardEvent(boolean requireInsertCard) {

        // Output the status.
        LogStatus("OnRequestInsertCardEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // Ask the client to present a card.
        OnStatusMessageEvent(_deviceInformation != null ? _deviceInformation.IsSupportedNfc ? "Insert/swipe or tap card." : "Insert or swipe card." : "Insert or swipe card.");
    }

    @Override
    @SuppressWarnings("unused")
    public void OnWaitingForCardEvent(boolean requireInsertCard) {

        // Output the status.
        LogStatus("OnWaitingForCardEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // Build the message to be displayed to the screen.
        OnStatusMessageEvent(_deviceInformation != null ? _deviceInformation.IsSupportedNfc ? "Insert/swipe or tap card." : "Insert or swipe card." : "Insert or swipe card.");
    }

    @Override
    @SuppressWarnings("unused")
    public void OnRequestPinEntryEvent(Object sender) {

        // Log this status.
        LogStatus("OnRequestPinEntryEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // Inform to the client that the PIN must be entered.
        OnStatusMessageEvent("Enter pin.");
    }

    @Override
    @SuppressWarnings("unused")
    public void OnReturnPinEntryResultEvent(String pinEntry, String ksn, boolean cancelEntry) {

        LogStatus("OnReturnPinEntryResultEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // _onlinePin is always replaced. If the PIN or KSN is empty, or the entry was cancelled,
        // the default OnlinePin remains.
        _onlinePin = new OnlinePin();

        // Store the values of the pin entry when both are present and the entry was not cancelled.
        if (!Helpers.isEmpty(pinEntry) && !Helpers.isEmpty(ksn) && !cancelEntry) {
            _onlinePin = new OnlinePin();
            _onlinePin.Canceled = false;
            _onlinePin.OnlinePinData = Helpers.hexStringToByteArray2(pinEntry);
            _onlinePin.OnlinePinKsn = Helpers.hexStringToByteArray2(ksn);
            _onlinePin.UserCancelled = false;
        }

        // On cancel the status moves to TransactionCancelled before the abort, which also stops
        // the MSR continuation below from running.
        if (cancelEntry) {
            _transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
            OnAbortEvent(true);
        }

        // Based on the current state of the transaction continue it.
        if (_transactionStatus == FactoryTransactionStateEnum.TransactionMsr) {
            ContinueEvent();
        }
    }

    @Override
    @SuppressWarnings("unused")
    public void OnRequestFinalConfirmEvent(boolean cancelEntry) {

        LogStatus("OnRequestFinalConfirmEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // Confirm EMV transactions on the device.
        if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv) {
            try {
                _device.sendFinalConfirmResult();
            } catch (Exception ex) {
                LogError(ex, "TransactionFactory", "OnRequestFinalConfirmEvent", true, "Device send final confirmation error occurred.");
            }
        }
    }

}
