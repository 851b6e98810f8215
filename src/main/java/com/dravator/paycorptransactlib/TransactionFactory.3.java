package com.dravator.paycorptransactlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Drives one transaction at a time. The whole transaction state lives in fields, so starting a new
 * transaction overwrites the previous one. Device callbacks arrive through DeviceEvents, and
 * results are reported to the single FactoryEvents listener.
 */
public class TransactionFactory implements DeviceEvents {
    /**
     * Device listener instance
     */
    private DeviceListenerEvents _device;
    /**
     * Reference to listener
     */
    private FactoryEvents factoryListener;
    /**
     * The device information
     */
    private DeviceInformation _deviceInformation;
    /**
     * Knows whether device battery is low
     */
    private boolean _deviceBatteryLow;
    /**
     * Current status
     */
    private FactoryStateEnum _status;
    /**
     * Current transaction status
     */
    private FactoryTransactionStateEnum _transactionStatus;
    /**
     * The last user credentials login
     */
    private UserCredentials _userCredentials;
    /**
     * The last user logged in response
     */
    private LoggedInUserResponse _userResponse;
    /**
     * Current factory transaction
     */
    private FactoryTransaction _factoryTransaction;
    /**
     * Contains available services
     */
    private List<String> _services = new ArrayList<>();
    /**
     * The current application version
     */
    private final String _applicationVersion;
    /**
     * Current context
     */
    private final Context _context;
    /**
     * Contains logs
     */
    private LogRepository _logRepository;
    /**
     * Contains stored transactions
     */
    private TransactionRepository _transactionRepository;
    /**
     * Whether sdk is initialized
     */
    private boolean _innitialized;
    /**
     * Current transaction budget amount
     */
    private long _budgetAmount = 30000;
    /**
     * Current transaction client request
     */
    private TransactionClientRequest _transactionClientRequest;
    /**
     * Holds current transaction internally
     */
    private Transaction _transaction;
    /**
     * The terminal
     */
    private Terminal _terminal;
    /**
     * The available external devices
     */
    private FactoryDevices _factoryDevices;
    /**
     * Selected account
     */
    private IsoAccountTypeEnum _accountSelected;
    /**
     * Selected budget
     */
    private String _selectedBudget;
    /**
     * EMV application selected by the user
     */
    private String _selectedApplication;
    /**
     * Signature image for the transaction
     */
    private byte[] _signatureImage;
    /**
     * Indicates if the transaction should generate a reversal
     */
    private boolean _generateReversal = false;
    /**
     * Indicates if transaction is of refund type
     */
    private boolean _emvRefund = false;
    /**
     * Current transaction client response
     */
    private TransactionClientResponse _transactionClientResponse;
    /**
     * Indicates if is manual transaction
     */
    private boolean _manualTransaction = false;

    /**
     * Set FactoryListener change
     *
     * @param factoryListener The new change listener
     */
    public void setChangeListener(FactoryEvents factoryListener) {
        // Only one listener is held; setting a new one replaces the previous one.
        this.factoryListener = factoryListener;
    }

    /**
     * Builds the request for a DCC financial request from the stored initial conversion
     * transaction. It then sets the state straight to online authorisation, with no terminal step
     * before ContinueEvent.
     */
    private void ParseDccFinancialTransaction(TransactionItem existingTransaction) {
        _transactionClientRequest = new TransactionClientRequest();

        // Amounts arrive as decimal strings and are scaled by 100 into minor units before
        // conversion to long; for example "12.34" gives 1234.0 and then 1234.
        double amount = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
        double tipAmount = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

        _transactionClientRequest.Amount = Helpers.doubleToLong(amount);
        _transactionClientRequest.TipAmount = Helpers.doubleToLong(tipAmount);


        // date time stamp
        _transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
        _transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);
        _transactionClientRequest.Description = _factoryTransaction.Description;
        _transactionClientRequest.EmvTerminalRiskManagement = false;

        _transactionClientRequest.ReceiptClient = new ReceiptClientRequest();
        _transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
        _transactionClientRequest.ReceiptClient.Receiver = null;
        _transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;
        // PreviousTransaction is linked only when a refund transaction is supplied.
        if (_factoryTransaction.RefundTransaction != null) {
            _transactionClientRequest.PreviousTransaction = _factoryTransaction.RefundTransaction.Id;
        }

        if (_factoryTransaction.VoucherTransaction != null) {
            _transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
            _transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
            _transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
            _transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
            _transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
            _transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
            _transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
        }

        // Additional data is copied only when it is non-empty; an empty list leaves the request
        // field as constructed.
        if (_factoryTransaction.AdditionalData != null) {
            if (_factoryTransaction.AdditionalData.size() > 0) {
                _transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
            }
        }
        _transactionClientRequest.IsDccInitialRequest = _factoryTransaction.IsDccInitialRequest;
        // This path always uses the default account type; no account selection is set here.
        _accountSelected = IsoAccountTypeEnum.Default;

        // Requires _deviceInformation with at least two software information entries, because the
        // versions at index 0 and 1 are both passed to the conversion.
        _transaction = ConversionHelpers.convert(existingTransaction, _terminal, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
        // The converted stored transaction keeps its other fields, but takes the current request's
        // additional data and a fresh timestamp.
        _transaction.AdditionalData = _factoryTransaction.AdditionalData;
        _transaction.DateTime = ConversionHelpers.getCurrentDate();
        _transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
        ContinueEvent();
    }

    /**
     * Inject bdk programs that will be loaded in terminal
     *
     * @param bdkList           BDK data
     * @param checkDigitSValue  Check digit S value
     */
    public boolean injectBdkKeys(BdkData bdkList, String checkDigitSValue) {
        return _device.injectBdkKeys(bdkList, checkDigitSValue);
    }

    /**
     * Inject app public keys programs that will be loaded in terminal
     *
     * @param capkList {@link CapkLists}
     */
    public boolean injectCapkPrograms(CapkLists capkList) {
        return _device.injectCapkPrograms(capkList);
    }

    /**
     * Inject aid programs that will be loaded in terminal
     *
     * @param aidList {@link  AidData}
     */
    public boolean injectAidPrograms(AidData aidList) {
        return _device.injectAidPrograms(aidList);
    }

    /**
     * Inject aid programs that will be loaded in terminal
     *
     * @param nfcAidList {@link  AidData}
     */
    public boolean injectNfcAidPrograms(AidData nfcAidList) {
        return _device.injectNfcAidPrograms(nfcAidList);
    }


    /**
     * Get the current API version that the sdk is using
     *
     * @return The current API version that the sdk is using
     */
    public String ApiVersion() {
        // Returns an empty string when there is no device listener, for example after dispose.
        if (_device != null) {
            return _device.GetApiVersion();
        } else {
            return "";
        }
    }

    /**
     * Set transaction floor limit, default is 30000
     *
     * @param floorLimit new default limit
     */
    public void setFloorLimit(long floorLimit) {
        // Overwrites _budgetAmount, which starts at 30000. No range check is made, so zero or
        // negative values are kept as given.
        _budgetAmount = floorLimit;
    }

    /**
     * Authenticate method initialize the sdk internal connectors and starts the authentication process
     *
     * @param userAuthRequest the user name and password
     * @return If authenticated properly otherwise authentication failed
     */
    public LoggedInUserResponse authenticate(UserAuthRequest userAuthRequest) {
        // Blocks the calling thread for up to 60 seconds. Any exception, including a timeout,
        // becomes an unsuccessful response with the message "Failed", so the code below always has
        // a response to read.
        _userCredentials = new UserCredentials();
        _userCredentials.UserName = userAuthRequest.UserName;
        _userCredentials.Password = userAuthRequest.Password;

        ServiceConfiguration.setAuthDetails(userAuthRequest.UserName, userAuthRequest.Password);
        LogStatus("Authenticating username: " + userAuthRequest.UserName);
        LoggedInUserResponseTask authenticationTask = new LoggedInUserResponseTask();

        try {
            _userResponse = authenticationTask.execute(_userCredentials, _context).get(60000, TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            _userResponse = new LoggedInUserResponse();
            _userResponse.IsSuccessful = false;
            _userResponse.Message = "Failed";
            LogError(exception, "TransactionFactory", "authenticate", false, "");
        }
        // On failure the status goes back to None, which makes getExternalDevices return null.
        if (!_userResponse.IsSuccessful) {
            LogStatus("Username: " + userAuthRequest.UserName + " authentication failed.");
            _status = FactoryStateEnum.None;
            return _userResponse;
        }
        LogStatus("Username: " + userAuthRequest.UserName + " authentication succeeded.");

        _status = FactoryStateEnum.UserAuthorized;
        // Services are rebuilt on every successful login. Only active services are kept, each name
        // once across all merchants, in first-seen order.
        _services = new ArrayList<>();
        for (Merchant m : _userResponse.SignedInUser.Merchants) {
            for (MerchantService service : m.MerchantServices) {
                if (service.ServiceStatus == ServiceStatusEnum.Active) {
                    if (!_services.contains(service.Service.Name)) {
                        _services.add(service.Service.Name);
                    }
                }
            }
        }
        // collect the paired supported card readers
        _factoryDevices = new FactoryDevices();
        _factoryDevices.AvailableDevices = new Hashtable<String, BluetoothDevice>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (Object bluetoothDevice : mBluetoothAdapter.getBondedDevices().toArray()) {
            BluetoothDevice device = (BluetoothDevice) bluetoothDevice;
            // Matching ignores case and uses Locale.ENGLISH, so the device locale cannot change
            // the result.
            if (device.getName().toLowerCase(Locale.ENGLISH).contains("wise") || device.getName().toLowerCase(Locale.ENGLISH).contains("zip") || device.getName().toLowerCase(Locale.ENGLISH).contains("wp2")) {
                String name = device.getName();
                // Devices are keyed by name, so of two paired readers with the same name only the
                // last one is kept.
                _factoryDevices.AvailableDevices.put(name, device);
            }
        }
        return _userResponse;
    }

    /**
     * Retrieves current profile
     *
     * @return returns the logged in profile
     */
    public LoggedInUserResponse getProfile() {
        return _userResponse;
    }

    /**
     * Returns the paired supported bluetooth devices
     *
     * @return The available bluetooth devices that are in user context
     */
    public FactoryDevices getExternalDevices() {
        LogStatus("Method getExternalDevices called.");
        // Returns null until a login has succeeded.
        if (_status == FactoryStateEnum.None) {
            return null;
        }
        // For an onboard device, the Bluetooth list gathered at login is replaced by an empty list
        // flagged IsOnboard. This call needs _device to be set.
        if (_device.IsOnboardDevice()) {
            //onboard device
            _factoryDevices = new FactoryDevices();
            _factoryDevices.IsOnboard = true;
            _factoryDevices.AvailableDevices = new Hashtable<String, BluetoothDevice>();
            return _factoryDevices;
        }
        return _factoryDevices;
    }


    /**
     * Connects to the device
     *
     * @param device Empty device for onboard systems or a selected bluetooth device
     */
    public void connect(BluetoothDevice device) {
        LogStatus("Method connect called.");
        if (!_innitialized) {
            try {
                throw new Exception("TransactionFactory not initialized.");
            } catch (Exception ex) {
                LogError(ex, "TransactionFactory", "connect", true, "Connection error occurred.");
            }
        }
        if (device == null && !_device.IsOnboardDevice()) {
            try {
                throw new Exception("Bluetooth device was not provided.");
            } catch (Exception ex) {
                LogError(ex, "TransactionFactory", "connect", true, "Bluetooth device was not provided.");
            }
        }

        // The status is set to Connected before the device call; disconnect compares against this
        // value.
        _status = FactoryStateEnum.Connected;
        _device.connect(device);
    }

    /**
     * terminates connection with bluetooth
     */
    public void disconnect() {
        LogStatus("Method disconnect called.");
        if (_status != FactoryStateEnum.Connected) {
            try {
                throw new Exception("Device not connected");
            } catch (Exception ex) {
                LogError(ex, "TransactionFactory", "disconnect", true, "Disconnection error occurred.");
            }
        }
        _status = FactoryStateEnum.NotConnected;
        _device.disconnect();
    }

    /**
     * releases resources
     */
    public void dispose() {
        LogStatus("Method dispose called.");
        // The device is disposed first. If that throws, the remaining resets, the status task stop
        // and clearAll are all skipped, and the error is only logged.
        try {
            _device.dispose();
            _status = FactoryStateEnum.NotConnected;
            // After this _device is null; of the methods here, only ApiVersion checks for that.
            _device = null;
            _innitialized = false;
            _deviceBatteryLow = false;
            stopCheckDeviceStatusTask();
            clearAll();
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "dispose", true, "Dispose error occurred.");
        }
    }

    /**
     * Starts a new transaction based on the provided factory transaction builder data
     *
     * @param factoryTransactionBuilder {@link FactoryTransactionBuilder}
     */
    public void startTransaction(FactoryTransactionBuilder factoryTransactionBuilder) {
        LogStatus("Method startTransaction called.");

        // set current factory transaction
        _factoryTransaction = FactoryTransactionBuilder.getFactoryTransaction();
        // check that the profile can perform this transaction type
        if (!canPerformTransactionType(_factoryTransaction.CurrentTransactionType)) {
            OnErrorEvent("Your profile can not perform transactions of type " + _factoryTransaction.CurrentTransactionType.name());
            return;
        }
        if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.Purchase) {
            // Amount must be a parseable decimal string here; zero and negative values are
            // rejected with an error event.
            if (Double.valueOf(_factoryTransaction.Amount) <= 0) {
                OnErrorEvent("Amount must be bigger than 0.");
                return;
            }
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.PurchasePrepaidMerchandise) {
            if (Double.valueOf(_factoryTransaction.Amount) <= 0) {
                OnErrorEvent("Amount must be bigger than 0.");
                return;
            }
            if (_factoryTransaction.VoucherTransaction == null) {
                OnErrorEvent("Voucher transaction not set.");
                return;
            }
            if (_factoryTransaction.NotificationReceiptType == null) {
                OnErrorEvent("Voucher requires Notification Receipt Type to be set.");
                return;
            }
            // The "none" comparison ignores case and is done in Locale.ENGLISH, so the device
            // locale does not change the result.
            if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none")) {
                OnErrorEvent("Voucher requires Notification Receipt Type cannot be set to Type of None.");
                return;
            }
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.PreAuthT3) {
            // PreAuthT3 requires non-empty TLV data and no amount or tip. It is then rewritten to
            // Purchase, so the dispatch below takes the Purchase branch.
            if (_factoryTransaction.AdditionalData == null) {
                OnErrorEvent("AdditionalData tlv data not supplied.");
                return;
            } else {
                if (_factoryTransaction.AdditionalData.size() == 0) {
                    OnErrorEvent("AdditionalData tlv data not supplied.");
                    return;
                }
            }
            if (Double.valueOf(_factoryTransaction.Amount) > 0) {
                OnErrorEvent("Amount cannot be set;");
                return;
            }
            if (Double.valueOf(_factoryTransaction.TipAmount) > 0) {
                OnErrorEvent("TipAmount cannot be set;");
                return;
            }
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Purchase;
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT1 || _factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT2) {
            if (_factoryTransaction.AdditionalData == null) {
                OnErrorEvent("AdditionalData tlv data not supplied.");
                return;
            } else {
                if (_factoryTransaction.AdditionalData.size() == 0) {
                    OnErrorEvent("AdditionalData tlv data not supplied.");
                    return;
                }
            }
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT3) {
            if (_factoryTransaction.AdditionalData == null) {
                OnErrorEvent("AdditionalData tlv data not supplied.");
                return;
            } else {
                if (_factoryTransaction.AdditionalData.size() == 0) {
                    OnErrorEvent("AdditionalData tlv data not supplied.");
                    return;
                }
            }
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.DccExchangeRequest) {
            // A DCC exchange request needs TLV data, a positive amount and no tip, and it
            // continues as a Purchase.
            if (_factoryTransaction.AdditionalData == null) {
                OnErrorEvent("AdditionalData tlv data not supplied.");
                return;
            } else {
                if (_factoryTransaction.AdditionalData.size() == 0) {
                    OnErrorEvent("AdditionalData tlv data not supplied.");
                    return;
                }
            }
            if (Double.valueOf(_factoryTransaction.Amount) <= 0) {
                OnErrorEvent("Amount must be bigger than 0.");
                return;
            }
            if (Double.valueOf(_factoryTransaction.TipAmount) > 0) {
                OnErrorEvent("TipAmount cannot be set;");
                return;
            }
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Purchase;
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.DccFinancialRequest) {
            // A DCC financial request never reaches the dispatch below. It needs TLV data, a
            // positive amount and no tip, and it looks up the initial request by
            // DccInitialRefNumber. If nothing is found, an error event is raised.
            if (_factoryTransaction.AdditionalData == null) {
                OnErrorEvent("AdditionalData tlv data not supplied.");
                return;
            } else {
                if (_factoryTransaction.AdditionalData.size() == 0) {
                    OnErrorEvent("AdditionalData tlv data not supplied.");
                    return;
                }
            }
            if (Double.valueOf(_factoryTransaction.Amount) <= 0) {
                OnErrorEvent("Amount must be bigger than 0.");
                return;
            }
            if (Double.valueOf(_factoryTransaction.TipAmount) > 0) {
                OnErrorEvent("TipAmount cannot be set;");
                return;
            }
            FactoryTransaction src = _factoryTransaction;
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Purchase;
            _factoryTransaction.IsDccInitialRequest = true;
            // retrieve dcc initial request reference data
            TransactionItem foundTransaction = _transactionRepository.getByReferenceData(src.DccInitialRefNumber);
            if (foundTransaction != null) {
                ParseDccFinancialTransaction(foundTransaction);
            } else {
                OnErrorEvent("Could not find the initial currency conversion transaction.");
                return;
            }
            return;

        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.Refund || _factoryTransaction.CurrentTransactionType == TransactionTypesEnum.VoidTransaction) {
            // check for refund transaction
            if (_factoryTransaction.RefundTransaction == null) {
                OnErrorEvent("RefundTransaction not supplied.");
                return;
            }
            // The search key is the amount with the decimal point removed, so "12.50" becomes
            // "1250". The void and refund lookups both use the same reference number, amount and
            // masked PAN, so an existing void also blocks a refund of the same sale, and an
            // existing refund blocks a void.
            String amountForSearch = _factoryTransaction.Amount.replace(".", "");
            TransactionItem previousVoidTransaction = _transactionRepository.getByReferenceData(_factoryTransaction.RefundTransaction.RetrievalReferenceNumber, amountForSearch, _factoryTransaction.RefundTransaction.MaskedPan, TransactionTypesEnum.VoidTransaction);
            if (previousVoidTransaction != null) {
                OnErrorEvent("Can not void the transaction twice.");
                return;
            }
            TransactionItem previousRefundTransaction = _transactionRepository.getByReferenceData(_factoryTransaction.RefundTransaction.RetrievalReferenceNumber, amountForSearch, _factoryTransaction.RefundTransaction.MaskedPan, TransactionTypesEnum.Refund);
            if (previousRefundTransaction != null) {
                OnErrorEvent("Can not reverse the transaction twice.");
                return;
            }
        }
        // Each branch resets the reversal and refund flags and picks the first state before
        // ContinueEvent. ResendReceipt does not call resetInternal, and the mandate branches leave
        // the flags as they were.
        if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.Purchase || _factoryTransaction.CurrentTransactionType == TransactionTypesEnum.PurchasePrepaidMerchandise) {
            // started purchase
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Purchase;
            _generateReversal = false;
            _emvRefund = false;
            _manualTransaction = _factoryTransaction.ManualCard;
            _manualTransaction = false;
            _transactionStatus = FactoryTransactionStateEnum.GetTerminal;
            resetInternal(false);
            ContinueEvent();
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.PreAuthT3) {
            // this case should be transformed to a purchase transaction
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Purchase;

        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.VoidTransaction) {
            // started void
            _generateReversal = false;
            _emvRefund = false;
            _manualTransaction = _factoryTransaction.ManualCard;
            _manualTransaction = false;
            _transactionStatus = FactoryTransactionStateEnum.GetTerminalVoid;
            resetInternal(false);
            ContinueEvent();
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.Refund) {
            _generateReversal = false;
            _emvRefund = false;
            _manualTransaction = _factoryTransaction.ManualCard;
            _manualTransaction = false;
            _transactionStatus = FactoryTransactionStateEnum.GetTerminal;
            resetInternal(false);
            ContinueEvent();
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.ResendReceipt) {
            _generateReversal = false;
            _emvRefund = false;
            _manualTransaction = _factoryTransaction.ManualCard;
            _manualTransaction = false;
            _transactionStatus = FactoryTransactionStateEnum.ReceiptResend;
            ContinueEvent();
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT1
                || _factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT2
                || _factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT3) {
            _transactionStatus = FactoryTransactionStateEnum.MandateTransaction;
            ContinueEvent();

        } else {
            // unknown type
            _transactionClientResponse = new TransactionClientResponse();
            _transactionClientResponse.IsSuccessful = false;
            _transactionClientResponse.Message = "Unknown transaction type";
            _transactionClientResponse.ResponseMessage = "Transaction cancelled";
            _transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
            _transactionClientResponse.DeclinedReason = "Unknown transaction type";
            _transactionClientResponse.Voucher = null;
            // set idle status
            _transactionStatus = FactoryTransactionStateEnum.Idle;
            // send event
            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
        }
    }


    /**
     * Get a list of stored transactions
     *
     * @return a list of transactions that were performed
     */
    public List<TransactionItem> getTransactions() {
        // Returns an empty list before initialisation or when the repository throws; the exception
        // is logged, not rethrown.
        List<TransactionItem> transactions = new ArrayList<>();
        try {
            if (!_innitialized) {
                return transactions;
            }
            transactions = _transactionRepository.getAllItems();
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "getTransactions", false, "");
        }
        return transactions;
    }

    /**
     * Get a list of logs
     *
     * @return a list of logs
     */
    public List<LogItem> getLogs() {
        List<LogItem> logs = new ArrayList<>();
        try {
            if (!_innitialized) {
                return logs;
            }
            logs = _logRepository.getAllItems();
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "getLogs", false, "");
        }
        return logs;
    }

    /**
     * Get a list of logs
     *
     * @param type Type of the logs
     * @return a list of logs
     */
    public List<LogItem> getLogs(LogTypeEnum type) {

        List<LogItem> logs = new ArrayList<LogItem>();
        try {
            if (!_innitialized) {
                return logs;
            }
            logs = _logRepository.getAll(type);
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "getLogs", false, "");
        }
        return logs;
    }

    /**
     * Removes old log items
     *
     * @param months limit passed to the log repository
     */
    public void minimizeLogs(int months) {
        // Does nothing before initialisation; repository errors are logged, not thrown.
        try {
            if (!_innitialized) {
                return;
            }
            _logRepository.minimizeLog(months);
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "minimizeLogs", false, "");
        }
    }

    /**
     * Clear logs
     */
    public void clearLogs() {
        // Does nothing before initialisation; repository errors are logged, not thrown.
        try {
            if (!_innitialized) {
                return;
            }
            _logRepository.deleteLogs();
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "clearLogs", false, "");
        }
    }


    /**
     * Continues transaction with selected application
     *
     * @param application selected application
     * @return A value indicating whether the continuation event fired successfully
     */
    public boolean continueTransactionApplication(String application) {
        LogStatus("Method continueTransactionApplication called.");

        // Returns false when the argument is null, after raising an error event, or when
        // ContinueEvent throws. It returns true once the continuation has run.
        boolean newly = false;
        if (application == null) {
            LogInformation("TransactionFactory", "continueTransactionApplication", "Application not provided.");
            OnErrorEvent("Application not provided.");
            return newly;
        }

        try {
            // The selection and the new state are stored before ContinueEvent, which continues
            // from the current _transactionStatus.
            _selectedApplication = application;
            _transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationMsrMiuraUserApplicationSelected;
            ContinueEvent();
            newly = true;
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "continueTransactionApplication", true, "Continue application event error.");
        }
        return newly;
    }

    /**
     * Continues transaction with selected budget
     *
     * @param budget selected budget
     * @return A value indicating whether the continuation event fired successfully
     */
    public boolean continueTransactionBudget(String budget) {
        LogStatus("Method continueTransactionBudget called.");

        // Same contract as continueTransactionApplication: null gives an error event and false.
        boolean newly = false;
        if (budget == null) {
            LogInformation("TransactionFactory", "continueTransactionBudget", "Budget not provided.");
            OnErrorEvent("Budget not provided.");
            return newly;
        }

        try {
            _selectedBudget = budget;
            _transactionStatus = FactoryTransactionStateEnum.TransactionBudgetUserSelected;
            ContinueEvent();
            newly = true;
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "continueTransactionBudget", true, "Continue budget event error.");
        }
        return newly;
    }

    /**
     * Continues transaction with signature
     *
     * @param signatureData signature image data
     * @return A value indicating whether the continuation event fired successfully
     */
    public boolean continueTransactionSignature(byte[] signatureData) {
        LogStatus("Method continueTransactionSignature called.");

        boolean newly = false;
        if (signatureData == null) {
            LogInformation("TransactionFactory", "continueTransactionSignature", "Signature not provided.");
            OnErrorEvent("Signature not provided.");
            return newly;
        }

        try {
            // The array is kept as passed, without a copy, so later changes by the caller are seen
            // here.
            _signatureImage = signatureData;
            _transactionStatus = FactoryTransactionStateEnum.TransactionSaveSignature;
            ContinueEvent();
            newly = true;
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "continueTransactionSignature", true, "Continue signature event error.");
        }
        return newly;
    }


}
