package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Drives the terminal flow as a state machine. Each device callback reads _transactionStatus to
 * choose the next device command, so a status must be set before the command whose callback
 * depends on it.
 */
public class TransactionFactory
        implements DeviceEvents {
    private final Context _context;
    private final String _applicationVersion;
    private FactoryStateEnum _status;
    private FactoryTransactionStateEnum _transactionStatus;
    private TransactionClientRequest _transactionClientRequest;
    private TransactionClientResponse _transactionClientResponse;
    private DeviceInformation _deviceInformation;
    private DeviceListenerEvents _device;
    private Terminal _terminal;
    private boolean _p2PStatusChecks;
    private OnlinePin _onlinePin;
    private boolean _deviceRefresh;
    private CardStatus _cardStatus;
    private Transaction _transaction;
    private IsoAccountTypeEnum _accountSelected;
    private ArrayList<String> _cardApplications;
    private P2PeStatus _p2PeStatus;
    private UserCredentials _userCredentials;
    private LoggedInUserResponse _userResponse;
    private boolean _innitialized;
    private boolean _isreset = false;
    /**
     * Always within 0..999999 once updated, because every update is taken modulo 1000000.
     */
    private long _lastSequence;
    private String _applicationLabel;
    private FactoryTransaction _factoryTransaction;
    private boolean _signatureRequired = false;
    /**
     * This is in the same scaled units as the request Amount (major units times 100), so 30000
     * stands for 300.00. Amounts above it on a Credit or Default account go to TransactionBudget.
     */
    private long _budgetAmount = 30000L;
    private PrepaidMerchandiseResponse _prepaidMerchandiseResponse;
    private boolean _manualTransaction = false;

    /**
     * Serves the cached prepaid catalogue when there is both a terminal and a stored response.
     * Otherwise it goes through the reset, device info and ContinueEvent chain.
     */
    public void getPrepaids() {
        LogStatus("Method getPrepaids called.");
        ArrayList catalogs = new ArrayList();
        // Without initialization no event is raised, so the caller only gets the logged error.
        if (!this._innitialized) {
            LogError(new Exception("TransactionFactory not initialized."), "TransactionFactory", "getPrepaids", true, "TransactionFactory not initialized.");
            return;
        }
        if ((this._terminal != null) && (this._prepaidMerchandiseResponse != null)) {
            this._transactionStatus = FactoryTransactionStateEnum.Idle;
            OnFactoryEvents(FactoryEventEnum.OnAvailablePrepaids, this._prepaidMerchandiseResponse);
        } else {
            // The status must be set before the reset. OnResetEvent and OnReturnDeviceInfoEvent
            // read GetPrepaids to route to getDeviceInfo and then ContinueEvent.
            this._transactionStatus = FactoryTransactionStateEnum.GetPrepaids;
            resetInternal(false);
        }
    }

    /**
     * Blocks the calling thread for up to 60 seconds. A timeout or any other failure is logged and
     * yields an empty list, never null.
     */
    public List<String> getSendReceiptTypes() {
        LogStatus("Method getSendReceiptTypes called.");
        List types = new ArrayList();
        try {
            AsyncTask task = new GetReceiptTypesTask();
            types = (List) task.execute(new Object[]{this._userCredentials, this._context}).get(60000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LogError(e, "TransactionFactory", "getSendReceiptTypes", false, "");
            types = new ArrayList();
        }
        return types;
    }

    /**
     * Never throws. A null request, a task failure or a 60-second timeout all return a response
     * with IsSuccessful false.
     */
    public FeedbackResponse sendFeedback(FeedbackRequest request) {
        LogStatus("Method sendFeedback called.");
        try {
            boolean flag = false;
            if (request.Logs == null) {
                flag = true;
            }
            if (request.Logs != null) {
                flag = request.Logs.isEmpty();
            }
            // A null or empty Logs list is filled from the stored logs. A non-empty list from the
            // caller is sent as given.
            if (flag) {
                request.Logs = new ArrayList();
                for (LogItem item : getLogs()) {
                    FeedbackLogs log = new FeedbackLogs();
                    log.Level = item.Level;
                    log.ProcessId = item.ProcessId;
                    log.FeedbackId = Long.parseLong(String.valueOf(item.Id));
                    log.LogDate = (item.CreateDate != null ? DbHelpers.convertDateFromString(item.CreateDate) : DbHelpers.getCurrentDate());
                    log.Tag = item.Tag;
                    log.Text = item.Text;
                    log.ThreadId = item.ThreadId;
                    request.Logs.add(log);
                }
                minimizeLogs(4000);
            }
            AsyncTask task = new FeedbackResponseTask();
            return (FeedbackResponse) task.execute(new Object[]{this._userCredentials, request, this._context}).get(60000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            FeedbackResponse response = new FeedbackResponse();
            response.IsSuccessful = false;
            response.Message = "Failed calling the service.";
            LogError(e, "TransactionFactory", "sendFeedback", false, "");
            return response;
        }
    }

    /**
     * Returns false until device information has arrived.
     */
    public boolean hasOnboardPrinter() {
        if (this._deviceInformation == null) {
            return false;
        }
        return this._deviceInformation.IsSupportedPrinter;
    }

    /**
     * Printing errors are logged and reported, not thrown to the caller.
     */
    public void sendPrinterData(PrinterReceiptData receiptData, int timeout) {
        LogStatus("Method sendPrinterData called.");
        try {
            this._device.sendPrinterData(receiptData, timeout);
        } catch (Exception e) {
            LogError(e, "TransactionFactory", "sendPrinterData", true, "Printing error occurred.");
        }
    }

    public void sendPrinterData(PrintRequest printRequest) {
        LogStatus("Method sendPrinterData called.");
        try {
            this._device.sendPrinterData(printRequest);
        } catch (Exception e) {
            LogError(e, "TransactionFactory", "sendPrinterData", true, "Printing error occurred.");
        }
    }

    public FactoryTransactionStateEnum getTransactionStatus() {
        return this._transactionStatus;
    }

    @Override
    public void OnReturnCardDataEvent(Hashtable<String, String> arg0) {
        OnErrorEvent("Amount must be bigger than 0.");
    }

    @Override
    public void OnReturnDccDataForCard(CardData cardData) {
        LogStatus("OnReturnDccDataForCard. FactoryTransactionStateEnum : " + this._transactionStatus.name());
        try {
            // The status is set before branching, so it reads TransactionOnlineAuth even if a
            // later step throws and ContinueEvent is never reached.
            this._transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
            // A card that is neither EMV compatible nor present gets a fresh request built from
            // _factoryTransaction. The other branch reuses the existing _transactionClientRequest.
            if ((!this._cardStatus.EmvCompatible) && (!this._cardStatus.CardPresent)) {
                this._transactionClientRequest = new TransactionClientRequest();

                // Amounts arrive as decimal strings and are scaled by 100 before conversion. For
                // example, "5.50" becomes 550.0.
                double amount = Helpers.stringToDouble(this._factoryTransaction.Amount) * 100.0D;
                double tipAmount = Helpers.stringToDouble(this._factoryTransaction.TipAmount) * 100.0D;

                this._transactionClientRequest.Amount = Helpers.doubleToLong(amount);
                this._transactionClientRequest.TipAmount = Helpers.doubleToLong(tipAmount);
                this._transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
                this._transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(this._factoryTransaction);
                this._transactionClientRequest.Description = this._factoryTransaction.Description;
                this._transactionClientRequest.EmvTerminalRiskManagement = false;

                this._transactionClientRequest.ReceiptClient = new ReceiptClientRequest();
                // The receipt channel is matched case-insensitively. A missing type, an empty name
                // or an unrecognised name all end as None with no receiver.
                if (this._factoryTransaction.NotificationReceiptType == null) {
                    this._transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
                    this._transactionClientRequest.ReceiptClient.Receiver = null;
                } else {
                    if (Helpers.isEmpty(this._factoryTransaction.NotificationReceiptType.Name)) {
                        // This writes "None" back into the caller's NotificationReceiptType.
                        this._factoryTransaction.NotificationReceiptType.Name = "None";
                    }
                    if (this._factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none")) {
                        this._transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
                        this._transactionClientRequest.ReceiptClient.Receiver = null;
                    } else if (this._factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("sms")) {
                        this._transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
                        this._transactionClientRequest.ReceiptClient.Receiver = this._factoryTransaction.ReceiptDestination;
                    } else if (this._factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("email")) {
                        this._transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
                        this._transactionClientRequest.ReceiptClient.Receiver = this._factoryTransaction.ReceiptDestination;
                    } else {
                        this._transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
                        this._transactionClientRequest.ReceiptClient.Receiver = null;
                    }
                }
                this._transactionClientRequest.TranType = this._factoryTransaction.CurrentTransactionType;

                if (this._factoryTransaction.RefundTransaction != null) {
                    this._transactionClientRequest.PreviousTransaction = Integer.valueOf(this._factoryTransaction.RefundTransaction.Id);
                }
                if (this._factoryTransaction.VoucherTransaction != null) {
                    this._transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
                    this._transactionClientRequest.PrepaidMerchandise.Description = this._factoryTransaction.VoucherTransaction.Description;
                    this._transactionClientRequest.PrepaidMerchandise.NetworkId = this._factoryTransaction.VoucherTransaction.NetworkId;
                    this._transactionClientRequest.PrepaidMerchandise.ProductId = this._factoryTransaction.VoucherTransaction.ProductId;
                    this._transactionClientRequest.PrepaidMerchandise.ProductValue = this._factoryTransaction.VoucherTransaction.ProductValue;
                    this._transactionClientRequest.PrepaidMerchandise.ProviderId = this._factoryTransaction.VoucherTransaction.ProviderId;
                    this._transactionClientRequest.PrepaidMerchandise.ProviderName = this._factoryTransaction.VoucherTransaction.ProviderName;
                }
                // An empty AdditionalData map is not copied, so the request field keeps its
                // previous value.
                if ((this._factoryTransaction.AdditionalData != null) && (this._factoryTransaction.AdditionalData.size() > 0)) {
                    this._transactionClientRequest.AdditionalData = this._factoryTransaction.AdditionalData;
                }
                this._accountSelected = IsoAccountTypeEnum.Default;

                this._transaction = ConversionHelpers.convertAsMagneticStripeRead(this._cardStatus, this._transactionClientRequest, this._terminal, this._onlinePin, this._accountSelected, this._lastSequence, this._transactionClientRequest.TipAmount, this._applicationVersion, this._deviceInformation.SofwareInformation[0].Version, this._deviceInformation.SofwareInformation[1].Version);
            } else {
                EncryptedData data = this._device.encryptData(cardData.TrackData);

                data.MaskedPan = cardData.MaskedPan;
                this._accountSelected = IsoAccountTypeEnum.Default;

                // Only the first application label decides the account. With no applications, the
                // account stays Default.
                int apps = cardData.Applications.size();
                if (apps > 0) {
                    String appLabel = cardData.Applications.get(0);

                    // Cheque is tested first, so a label matching both a cheque and a savings or
                    // credit keyword is treated as Cheque.
                    if ((appLabel.toUpperCase(Locale.ENGLISH).contains("CHEQUE")) || (appLabel.toUpperCase(Locale.ENGLISH).contains("CHQ")) || (appLabel.toUpperCase(Locale.ENGLISH).contains("MAESTRO"))) {
                        this._accountSelected = IsoAccountTypeEnum.Cheque;
                    } else if (appLabel.toUpperCase(Locale.ENGLISH).contains("SAV")) {
                        this._accountSelected = IsoAccountTypeEnum.Savings;
                    } else if (appLabel.toUpperCase(Locale.ENGLISH).contains("CREDIT")) {
                        this._accountSelected = IsoAccountTypeEnum.Credit;
                    } else {
                        this._accountSelected = IsoAccountTypeEnum.Default;
                    }
                }
                this._transaction = ConversionHelpers.convertForDccConversionRequest(data, this._accountSelected, this._transactionClientRequest, this._terminal, this._lastSequence, this._transactionClientRequest.TipAmount, this._applicationVersion, this._deviceInformation.SofwareInformation[0].Version, this._deviceInformation.SofwareInformation[0].Version);
            }
            ContinueEvent();
        } catch (Exception e) {
            LogError(e, "TransactionFactory", "OnReturnDccDataForCard", true, "Dcc initial transaction cancelation error.");
        }
    }

    @Override
    public void OnConnectEvent(boolean extraInfo) {
        LogStatus("OnConnectEvent. FactoryTransactionStateEnum : " + this._transactionStatus.name());
        this._status = FactoryStateEnum.Connected;
        if (this._transactionStatus == FactoryTransactionStateEnum.ConnectDeviceInformation) {
            try {
                this._device.getDeviceInfo();
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnConnectEvent", true, "Device get information error occurred.");
            }
        } else {
            OnFactoryEvents(FactoryEventEnum.OnBTv2Connected, Boolean.valueOf(extraInfo));
        }
    }

    @Override
    public void OnReturnDeviceInfoEvent(DeviceInformation response) {
        LogStatus("OnReturnDeviceInfoEvent. FactoryTransactionStateEnum : " + this._transactionStatus.name());
        this._deviceInformation = response;
        // In Idle the device information is only stored. No terminal lookup, sequence change or
        // event follows.
        if (this._transactionStatus == FactoryTransactionStateEnum.Idle) {
            return;
        }
        for (Terminal terminal : this._userResponse.SignedInUser.Terminals) {
            // The serial numbers are compared case-insensitively from the fifth character on, so
            // the first four characters may differ.
            if (terminal.SerialNumber.toUpperCase(Locale.ENGLISH).substring(4).equals(this._deviceInformation.SerialNumber.toUpperCase(Locale.ENGLISH).substring(4))) {
                this._terminal = terminal;
                break;
            }
        }
        // The device is disconnected before the error is raised.
        if (this._terminal == null) {
            this._device.disconnect();
            OnErrorEvent("The terminal number " + this._deviceInformation.SerialNumber + " is not linked to your account.");
            return;
        }
        // Sequence numbers wrap around after six digits.
        if (this._terminal.SequenceNumber == this._lastSequence) {
            // If the stored sequence matches the terminal's, it moves one past it. For example, 41
            // becomes 42, and 999999 becomes 0.
            this._lastSequence = (this._lastSequence + 1L) % 1000000L;
        } else if (this._lastSequence == 0L) {
            // The first use after start continues from the terminal's own sequence. With a
            // terminal at 41 and a stored value of 0, the result is 42.
            this._lastSequence = (this._terminal.SequenceNumber + 1L) % 1000000L;
        } else {
            this._lastSequence = (this._lastSequence + 1L) % 1000000L;
        }
        // A reset run refreshes the sequence and terminal without raising OnDeviceInformation.
        if (!this._isreset) {
            OnFactoryEvents(FactoryEventEnum.OnDeviceInformation, response);
        }
        if (this._transactionStatus == FactoryTransactionStateEnum.ConnectDeviceInformation) {
            this._transactionStatus = FactoryTransactionStateEnum.Idle;
        } else if (this._transactionStatus == FactoryTransactionStateEnum.GetTerminalVoid) {
            this._transactionStatus = FactoryTransactionStateEnum.TransactionVoid;
            ContinueEvent();
        } else if (this._transactionStatus == FactoryTransactionStateEnum.GetPrepaids) {
            ContinueEvent();
        } else if (this._manualTransaction == false) {
            // The reset's OnResetEvent sees StartTransaction and asks for P2Pe status.
            // OnP2PeStatusEvent then starts card entry.
            this._transactionStatus = FactoryTransactionStateEnum.StartTransaction;
            try {
                this._device.sendResetCommand(false);
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnReturnDeviceInfoEvent", true, "Device reset error occurred.");
            }
        } else {
            // For manual entry, the reset's OnResetEvent sees TransactionManual and goes straight
            // to ContinueEvent without card entry.
            this._transactionStatus = FactoryTransactionStateEnum.TransactionManual;
            try {
                this._device.sendResetCommand(false);
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnReturnDeviceInfoEvent", true, "Device reset error occurred.");
            }
        }
    }

    @Override
    public void OnResetEvent(DeviceInformation info) {
        LogStatus("OnResetEvent. FactoryTransactionStateEnum : " + this._transactionStatus.name());
        if (this._transactionStatus == FactoryTransactionStateEnum.GetTerminal) {
            try {
                this._device.getDeviceInfo();
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnResetEvent", true, "Device get information error occurred.");
            }
        } else if (this._transactionStatus == FactoryTransactionStateEnum.GetPrepaids) {
            try {
                this._device.getDeviceInfo();
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnResetEvent", true, "Device get information error occurred.");
            }
        } else if (this._transactionStatus == FactoryTransactionStateEnum.GetTerminalVoid) {
            try {
                this._device.getDeviceInfo();
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnResetEvent", true, "Device get information error occurred.");
            }
        } else if (this._transactionStatus == FactoryTransactionStateEnum.TransactionManual) {
            ContinueEvent();
        } else if (this._transactionStatus == FactoryTransactionStateEnum.StartTransaction) {
            this._device.sendP2PeStatusCommand();
        } else if (this._transactionStatus == FactoryTransactionStateEnum.Idle) {
            this._deviceRefresh = false;
        } else if (this._transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsr) {
            // Without any known card applications, Credit, Cheque and Savings are offered.
            if (this._cardApplications == null) {
                this._cardApplications = new ArrayList();
                this._cardApplications.add("Credit");
                this._cardApplications.add("Cheque");
                this._cardApplications.add("Savings");
            }
            if (this._cardApplications.size() == 0) {
                this._cardApplications.add("Credit");
                this._cardApplications.add("Cheque");
                this._cardApplications.add("Savings");
            }
            // The online PIN is requested only when the stripe data demands it. Otherwise nothing
            // is sent from this state.
            if (this._cardStatus.Track2Masked.IsPinRequired) {
                try {
                    this._device.getOnlinePin();
                } catch (Exception e) {
                    LogError(e, "TransactionFactory", "OnResetEvent", true, "Device get online pin error occurred.");
                }
            }
        } else if (this._transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsrMiuraUserApplicationSelected) {
            // A user cancel during PIN entry ends the transaction as cancelled with code "06"
            // without building a transaction.
            if ((this._onlinePin != null) && (this._onlinePin.UserCancelled)) {
                this._transactionStatus = FactoryTransactionStateEnum.Idle;
                this._transactionClientResponse = new TransactionClientResponse();
                this._transactionClientResponse.IsCancelled = this._onlinePin.Canceled;
                this._transactionClientResponse.ResponseMessage = "Transaction cancelled";
                this._transactionClientResponse.ResponseCode = "06";
                this._transactionClientResponse.DeclinedReason = "User cancel on device.";
                this._transactionClientResponse.IsSuccessful = false;

                OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, this._transactionStatus);

                return;
            }
            this._transaction = ConversionHelpers.convertAsMagneticStripeRead(this._cardStatus, this._transactionClientRequest, this._terminal, this._onlinePin, this._accountSelected, this._lastSequence, this._transactionClientRequest.TipAmount, this._applicationVersion, this._deviceInformation.SofwareInformation[0].Version, this._deviceInformation.SofwareInformation[1].Version);

            // A signature is needed exactly when no PIN was required.
            this._signatureRequired = !this._cardStatus.Track2Masked.IsPinRequired;
            this._applicationLabel = ConversionHelpers.toString(this._transaction.Account);
            // Example: an amount of 35000 (350.00) on a Credit account exceeds 30000 and goes to
            // TransactionBudget.
            if ((this._transaction.Account != null) && ((this._transaction.Account == IsoAccountTypeEnum.Credit) || (this._transaction.Account == IsoAccountTypeEnum.Default)) && (this._transactionClientRequest.Amount > this._budgetAmount)) {
                this._transactionStatus = FactoryTransactionStateEnum.TransactionBudget;
            } else {
                this._transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
            }
            ContinueEvent();
        } else if (this._transactionStatus == FactoryTransactionStateEnum.TransactionDeclined) {
            this._deviceRefresh = false;
            // The status is set to Idle before the event, so handlers of OnTransactionCompleted
            // see the factory ready for a new transaction.
            this._transactionStatus = FactoryTransactionStateEnum.Idle;

            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, this._transactionClientResponse);
        } else if (this._transactionStatus == FactoryTransactionStateEnum.FailedCardSwipe) {
            this._deviceRefresh = false;
            // A response already built for this swipe is kept. A cancelled "06" response is made
            // only when none exists.
            if (this._transactionClientResponse == null) {
                this._transactionClientResponse = new TransactionClientResponse();
                this._transactionClientResponse.IsCancelled = true;
                this._transactionClientResponse.ResponseCode = "06";
                this._transactionClientResponse.ResponseMessage = "Failed card swipe detected.";
                this._transactionClientResponse.DeclinedReason = "Failed card swipe detected.";
            }
            this._transactionStatus = FactoryTransactionStateEnum.Idle;

            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, this._transactionClientResponse);
        } else if (this._transactionStatus == FactoryTransactionStateEnum.TransactionFallback) {
            // After a fallback reset, the flow starts over at StartTransaction.
            this._transactionStatus = FactoryTransactionStateEnum.StartTransaction;
            try {
                String lowerManufacturer = Build.MANUFACTURER.toLowerCase();
                String lowerModel = Build.MODEL.toLowerCase();
                // On devices whose manufacturer or model contains these substrings, only a prompt
                // is shown and card entry is not started here.
                if ((lowerManufacturer.contains("ubx")) || (lowerModel.contains("9100")) || (lowerManufacturer.contains("ckt")) || (lowerModel.contains("9000"))) {
                    OnStatusMessageEvent("Insert card.");
                } else {
                    this._device.startCardEntry();
                }
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnResetEvent", true, "Device start card entry error occurred.");
            }
        }
    }

    @Override
    public void OnP2PeStatusEvent(P2PeStatus status) {
        LogStatus("OnP2PeStatusEvent. FactoryTransactionStateEnum : " + this._transactionStatus.name());
        // The status is always stored, but card entry starts only while a transaction is starting.
        this._p2PeStatus = status;
        if (this._transactionStatus == FactoryTransactionStateEnum.StartTransaction) {
            this._p2PStatusChecks = false;
            try {
                this._device.startCardEntry();
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnP2PeStatusEvent", true, "Device start card entry error occurred.");
            }
        }
    }
}
