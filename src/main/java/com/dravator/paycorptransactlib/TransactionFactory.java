package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TransactionFactory implements DeviceEvents {

    // sequence counter shared by the reversal voids sent from the timer task
    private static long _reversalvoids = 0L;

    private final String _applicationVersion = "1.2";
    private final AppCompatActivity _activity;

    private boolean _signatureRequired;
    private boolean _manualTransaction;
    private byte[] _signatureImage;
    private boolean _generateReversal;
    private boolean _emvRefund = false;

    private FactoryEvents factoryListener;

    private final Context _context;
    private DeviceListenerEvents _device;
    private FactoryStateEnum _status;

    private boolean _isreset = false;
    private FactoryTransactionStateEnum _transactionStatus;

    private FactoryTransaction _factoryTransaction;
    private LoggedInUserResponse _userResponse;

    private DeviceInformation _deviceInformation;
    private CardStatus _cardStatus;
    private OnlinePin _onlinePin;
    private boolean _deviceRefresh;
    private boolean _innitialized;
    private UserCredentials _userCredentials;
    private long _lastSequence;

    private TransactionClientResponse _transactionClientResponse;
    private TransactionClientRequest _transactionClientRequest;
    private List<String> _services = new ArrayList<>();
    private String _proxyUrl = "";

    private FactoryDevices _factoryDevices;
    private IsoAccountTypeEnum _accountSelected;
    private String _applicationLabel;
    private String _selectedApplication;
    private String _selectedBudget;
    private ArrayList<String> _cardApplications;
    private Hashtable<String, String> _batchResult;
    private boolean _transactionCompletedResult;
    private EmvTransactionResponse _emvTransactionResponse;
    private PrepaidMerchandiseResponse _prepaidMerchandiseResponse;

    private Terminal _terminal;

    private TransactionRepository _transactionRepository;
    private LogRepository _logRepository;
    private Transaction _transaction;
    private Transaction _tempTransaction;
    private Transaction _settlementTran;

    private void OnFactoryEvents(FactoryEventEnum factoryEvent, Object result) {
        // Events are dropped while no listener is set.
        if (factoryListener == null)
            return;

        switch (factoryEvent) {

            case OnDeviceInformation:
                factoryListener.OnDeviceInformationEvent((DeviceInformation) result);
                break;

            case OnDeviceStatusEvent:
                factoryListener.OnStatusMessageEvent((String) result);
                break;

            case OnError:
                // While the low-battery flag is set, the next error is replaced by the charging
                // message. The flag is then cleared, so only one error is replaced.
                if (_deviceBatteryLow) {
                    factoryListener.OnErrorEvent("Battery status is low. The device must be charged to proceed.");
                    _deviceBatteryLow = false;
                } else {
                    factoryListener.OnErrorEvent((String) result);
                }
                break;

            case OnBTv2Connected:
                factoryListener.OnConnectEvent((Boolean) result);
                break;

            case OnBTv2Disconnected:
                factoryListener.OnDisConnectEvent((Boolean) result);
                break;

            case OnUserApplicationSelectionRequired:
                // Each case casts result to the type its listener expects, and a different type
                // throws ClassCastException.
                factoryListener.OnUserApplicationSelectionRequiredEvent((ArrayList<String>) result);
                break;

            case OnUserBudgetSelectionRequired:
                // Budget and signature requests always pass true and ignore result.
                factoryListener.OnUserBudgetSelectionRequiredEvent(true);
                break;

            case OnUserSignatureRequired:
                factoryListener.OnUserSignatureRequiredEvent(true);
                break;

            case OnBatteryStatusLow:
                BatteryStatus batteryStatus = (BatteryStatus) result;
                factoryListener.OnBatteryStatusLowEvent(batteryStatus.Percentage);
                break;

            case OnReturnPrinterResult:
                factoryListener.OnReturnPrinterResultEvent((PrinterStatusEnum) result);
                break;

            case OnPrinterOperationEnd:
                factoryListener.OnPrinterOperationEndEvent((Boolean) result);
                break;

            case OnPrintDataCancelled:
                factoryListener.OnPrintDataCancelledEvent((Boolean) result);
                break;

            case OnTransactionCompleted:
                TransactionClientResponse response = (TransactionClientResponse) result;

                // A null response is still forwarded to the listener but is not logged.
                if (response != null)
                    LogInformation("TransactionFactory", "OnTransactionCompleted", "Transaction Succeeded: " + response.IsSuccessful + " ResponseCode: " + response.ResponseCode + " ResponseMessage: " + response.ResponseMessage + " ReferenceNumber: " + response.OurReferenceNumber);

                factoryListener.OnTransactionCompletedEvent(response);
                break;

            case OnAvailablePrepaids:
                factoryListener.OnAvailablePrepaidsReceivedEvent((PrepaidMerchandiseResponse) result);
                break;

        }
    }

    private boolean _deviceBatteryLow;

    private final Integer _maxReversalRetries = 3;
    private boolean _performReversalsTaskBusy = false;

    /**
     * Constructor
     *
     * @param activity   Activity
     * @param testMode   boolean- passed on to the device initialization
     * @param domain2Use ServiceConfigurationEnum- service domain to use
     */
    public TransactionFactory(AppCompatActivity activity, boolean testMode, ServiceConfigurationEnum domain2Use) {
        this._activity = activity;
        this._context = activity.getBaseContext();
        this._status = FactoryStateEnum.None;
        this._transactionStatus = FactoryTransactionStateEnum.Idle;
        this._innitialized = false;
        this._deviceBatteryLow = false;

        if (_context == null) {
            try {
                throw new Exception("Context not set");
            } catch (Exception exception) {

                // This runs before inniDevice creates the log repository, so the error goes only
                // to the console.
                LogError(exception, "TransactionFactory", "TransactionFactory", true, "Android context not set.");

            }
        }

        // The device is initialized before the service configuration is set.
        inniDevice(testMode);
        ServiceConfiguration.setContext(_context);
        ServiceConfiguration.setDomain(domain2Use);
        ServiceConfiguration.setTimeOut(60000);

        if (_transactionRepository == null)
            _transactionRepository = new TransactionRepository(_context);

        // The reversal timer is created from a separate thread rather than from the constructor
        // itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initializeCheckDeviceStatusTask();
            }
        }).start();
    }

    /**
     * Constructor
     *
     * @param activity             Activity
     * @param testMode             boolean- passed on to the device initialization
     * @param domain2Use           ServiceConfigurationEnum- service domain to use
     * @param serviceTimeoutMillis Timeout in milliseconds
     */
    public TransactionFactory(AppCompatActivity activity, boolean testMode, ServiceConfigurationEnum domain2Use, int serviceTimeoutMillis) {
        this._activity = activity;
        this._context = activity.getBaseContext();
        this._status = FactoryStateEnum.None;
        this._transactionStatus = FactoryTransactionStateEnum.Idle;
        this._innitialized = false;
        this._deviceBatteryLow = false;

        if (_context == null) {
            try {
                throw new Exception("Context not set");
            } catch (Exception exception) {

                LogError(exception, "TransactionFactory", "TransactionFactory", true, "Android context not set.");

            }
        }

        inniDevice(testMode);
        ServiceConfiguration.setContext(_context);
        ServiceConfiguration.setDomain(domain2Use);
        ServiceConfiguration.setTimeOut(serviceTimeoutMillis);

        if (_transactionRepository == null)
            _transactionRepository = new TransactionRepository(_context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                initializeCheckDeviceStatusTask();
            }
        }).start();
    }

    /**
     * @param activity             Activity
     * @param testMode             boolean- passed on to the device initialization
     * @param domain2Use           ServiceConfigurationEnum- service domain to use
     * @param proxyUrl             Proxy url
     * @param proxyUsername        Username
     * @param proxyPassword        Password
     * @param serviceTimeoutMillis Timeout in milliseconds
     */
    public TransactionFactory(AppCompatActivity activity, boolean testMode, ServiceConfigurationEnum domain2Use, String proxyUrl, String proxyUsername, String proxyPassword, int serviceTimeoutMillis) {
        this._activity = activity;
        this._context = activity.getBaseContext();
        this._status = FactoryStateEnum.None;
        this._transactionStatus = FactoryTransactionStateEnum.Idle;
        this._innitialized = false;
        this._deviceBatteryLow = false;
        this._proxyUrl = proxyUrl;

        if (_context == null) {
            try {
                throw new Exception("Context not set");
            } catch (Exception exception) {

                LogError(exception, "TransactionFactory", "TransactionFactory", true, "Android context not set.");

            }
        }

        inniDevice(testMode);
        ServiceConfiguration.setContext(_context);
        ServiceConfiguration.setDomain(domain2Use);
        ServiceConfiguration.setProxy(_proxyUrl);
        ServiceConfiguration.setProxyCredentials(proxyUsername, proxyPassword);
        ServiceConfiguration.setTimeOut(serviceTimeoutMillis);

        if (_transactionRepository == null)
            _transactionRepository = new TransactionRepository(_context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                initializeCheckDeviceStatusTask();
            }
        }).start();
    }

    Timer _reversalsTimer;
    private final long _reversalTimerDelay = 30000;
    private final long _reversalTimerPeriod = 60000;

    private void initializeCheckDeviceStatusTask() {
        if (_reversalsTimer == null) {
            _reversalsTimer = new Timer();
            PerformReversalsTask performReversalsTask = new PerformReversalsTask();
            // The first run is 30 seconds after construction, then one runs every 60 seconds. The
            // single Timer thread runs them one after another.
            _reversalsTimer.scheduleAtFixedRate(performReversalsTask, _reversalTimerDelay, _reversalTimerPeriod);
        }
    }

    /**
     * The timer field is not cleared, so initializeCheckDeviceStatusTask will not start a new
     * timer after this.
     */
    private void stopCheckDeviceStatusTask() {
        if (_reversalsTimer != null) {
            _reversalsTimer.cancel();
        }
    }

    /**
     * Exceptions are caught here because an uncaught exception in a TimerTask ends the Timer
     * thread and stops all later reversal runs.
     */
    private class PerformReversalsTask extends TimerTask {

        @Override
        public void run() {

            if (_performReversalsTaskBusy)
                return;

            try {

                performReversalsTaskMethod();

                _performReversalsTaskBusy = false;

            } catch (Exception exception) {

                LogError(exception, "TransactionFactory", "PerformReversalsTask", false, "");

                _performReversalsTaskBusy = false;

            }
        }
    }

    private void performReversalsTaskMethod() {

        TransactionItem transactionItem = null;

        try {

            // Reversals wait until a terminal and device information are known, because both feed
            // the conversion below.
            if (_terminal == null)
                return;

            if (_deviceInformation == null)
                return;

            // Each timer run handles at most one pending item.
            transactionItem = _transactionRepository.getPendingTransactions();

            if (transactionItem == null)
                return;

            // An item with PreviousTransaction -1 is left unchanged and stays pending.
            if (transactionItem.PreviousTransaction == -1)
                return;

            TransactionItem previousTransaction = _transactionRepository.getItemById(transactionItem.PreviousTransaction);

            if (previousTransaction == null) {

                LogError(new Exception("Transaction reversal failed. Could not obtain the transaction information : " + transactionItem.RetrievalReferenceNumber),
                        "TransactionFactory", "performReversalsTaskMethod", false, "");

                transactionItem.ProccessedOnline = "true";
                _transactionRepository.updateItem(transactionItem);
                return;
            }

            if (transactionItem.TransactionType == null) {
                transactionItem.ProccessedOnline = "true";
                _transactionRepository.updateItem(transactionItem);
                return;
            }

            // Only type "p" (any case) is reversed. Other types, and a null type above, are marked
            // processed so they stop being returned as pending.
            if (!transactionItem.TransactionType.toLowerCase(Locale.ENGLISH).equals("p")) {
                transactionItem.ProccessedOnline = "true";
                _transactionRepository.updateItem(transactionItem);
                return;
            }

            LogInformation("TransactionFactory", "performReversalsTaskMethod", "Sending reversal: " + transactionItem.RetrievalReferenceNumber);

            // Picks the sequence number for the reversal so it differs from the last one used for
            // a transaction. With _lastSequence 41 and _reversalvoids still 0, the reversal gets
            // 42. The modulo keeps the value within six digits, so 999999 wraps to 0.
            if (_reversalvoids == _lastSequence) {
                _reversalvoids = (_reversalvoids + 1) % 1000000;
            } else if (_reversalvoids == 0) {
                _reversalvoids = (_lastSequence + 1) % 1000000;
            } else {
                _reversalvoids = (_reversalvoids + 1) % 1000000;
            }

            TransactionItem previousFlowTransaction = _transactionRepository.getItemById(transactionItem.PreviousTransaction);
            // The original is built from a freshly fetched copy before that copy is retyped as "V"
            // below. Reordering these steps would give the original the void type and the current
            // date.
            Transaction originalTransaction = ConversionHelpers.convert(previousFlowTransaction, _terminal, null, transactionItem.SequenceNumber, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

            previousFlowTransaction.TransactionType = "V";
            previousFlowTransaction.TransactionDateTime = ConversionHelpers.dateTimeToDbString(ConversionHelpers.getCurrentDate());
            Transaction reversalTransaction = ConversionHelpers.convert(previousFlowTransaction, _terminal, originalTransaction, _reversalvoids, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

            // A reversal carrying additional data is marked processed without being sent.
            if (reversalTransaction.AdditionalData != null) {
                if (reversalTransaction.AdditionalData.size() > 0) {
                    transactionItem.ProccessedOnline = "true";
                    _transactionRepository.updateItem(transactionItem);
                    return;
                }
            }

            final TransactionRequest transactionRequest = new TransactionRequest();
            transactionRequest.Transaction = reversalTransaction;
            transactionRequest.AdditionalData = reversalTransaction.AdditionalData;
            transactionRequest.Receipt = null;

            TransactionResponse transactionResponse;

            try {

                LogInformation("TransactionFactory", "performReversalsTaskMethod", "Sending reversal Ref : " + transactionRequest.Transaction.RetrievalReferenceNumber);

                AsyncTask<Object, Void, TransactionResponse> asyncTrnx = new TransactionResponseTask().execute(_userCredentials, transactionRequest, _context);
                // Waits at most 60 seconds for the response. This blocks only the timer thread,
                // which delays the next scheduled run.
                transactionResponse = asyncTrnx.get(60000, TimeUnit.MILLISECONDS);

            } catch (Exception exc) {
                transactionResponse = new TransactionResponse();
                transactionResponse.IsSuccessful = false;
                transactionResponse.Transaction = new Transaction();
                // A timeout or error builds a failed response with code "06", so the check below
                // takes the retry branch instead of throwing.
                transactionResponse.Transaction.ResponseCode = "06";
                LogError(exc, "TransactionFactory", "performReversalsTaskMethod", false, "");
            }

            // The item is closed only when the call reports success and the code is "00" or "52".
            // Any other code leaves it pending for a later timer run.
            if (transactionResponse.IsSuccessful && (transactionResponse.Transaction.ResponseCode.equals("00") || transactionResponse.Transaction.ResponseCode.equals("52"))) {
                transactionItem.ProccessedOnline = "true";
                LogInformation("TransactionFactory", "performReversalsTaskMethod", "Transaction reversal succeeded : " + transactionItem.RetrievalReferenceNumber);
            } else {

                transactionItem.RetryAttempts = transactionItem.RetryAttempts + 1;

                // With the limit of 3, an item whose count goes from 3 to 4 is marked processed
                // and never picked up again.
                if (transactionItem.RetryAttempts > _maxReversalRetries)
                    transactionItem.ProccessedOnline = "true";

                LogInformation("TransactionFactory", "performReversalsTaskMethod", "Transaction reversal failed : " + transactionItem.RetrievalReferenceNumber);
            }

            _transactionRepository.updateItem(transactionItem);

            Boolean.parseBoolean(transactionItem.ProccessedOnline);

        } catch (Exception exception) {

            LogError(exception, "TransactionFactory", "performReversalsTaskMethod", false, "");

            if (transactionItem != null) {

                // Exceptions also use up a retry, so an item that keeps failing is eventually
                // marked processed instead of being retried forever.
                transactionItem.RetryAttempts = transactionItem.RetryAttempts + 1;

                if (transactionItem.RetryAttempts > _maxReversalRetries)
                    transactionItem.ProccessedOnline = "true";

                _transactionRepository.updateItem(transactionItem);
            }
        }
    }

    private FactoryDeviceTypeEnum _factoryDeviceType;

    /**
     * Initializes the MSwipe or SeldeRix device depending on the manufacturer and model
     *
     * @param testMode boolean- passed on to the device initialization
     */
    private void inniDevice(boolean testMode) {
        LogStatus("Method inniDevice called.");
        // Repeated calls do nothing once a device has been set up.
        if (_innitialized == true)
            return;

        // A missing context is only logged, and initialization continues.
        if (_context == null) {
            try {
                throw new Exception("Context not set");
            } catch (Exception exception) {
                LogError(exception, "TransactionFactory", "inniMswipe", true, "Initialization failed.");
            }
        }

        String manufacturerName = Build.MANUFACTURER;
        String modelName = Build.MODEL;

        // Device type comes from case-insensitive substring matches on manufacturer and model, and
        // the first match wins. Only a "bbpos" match passes true to MSwipeDevice. Any unmatched
        // device falls back to MSwipe with false.
        if(manufacturerName.toLowerCase().contains("ubx")  || modelName.toLowerCase().contains("9100")) {
            _factoryDeviceType = FactoryDeviceTypeEnum.SeldeRix;
            _device = new SeldeRixDevice();
        } else if(manufacturerName.toLowerCase().contains("ckt")  || modelName.toLowerCase().contains("9000")) {
            _factoryDeviceType = FactoryDeviceTypeEnum.SeldeRix;
            _device = new SeldeRixDevice();
        } else if(manufacturerName.toLowerCase().contains("bbpos") || modelName.toLowerCase().contains("bbpos")) {
            _factoryDeviceType = FactoryDeviceTypeEnum.MSwipe;
            _device = new MSwipeDevice(true);
        } else {
            _factoryDeviceType = FactoryDeviceTypeEnum.MSwipe;
            _device = new MSwipeDevice(false);
        }

        _device.setChangeListener(this);
        _device.innitialize(_activity, testMode);
        _status = FactoryStateEnum.Initialized;
        // The log repository is created only after the device is set up. Before this point,
        // LogError and LogInformation write to the console only.
        _logRepository = new LogRepository(_context);
        _innitialized = true;
    }

    private long _budgetAmount = 30000L;

    private P2PeStatus _p2PeStatus;
    private BatteryStatus _batteryStatus;

    /**
     * Clears all objects independent of the transaction flow
     */
    private void clearAll() {
        LogStatus("Method clearAll called.");
        _factoryTransaction = null;
        _userResponse = null;
        _factoryDevices = null;
        // Resets the budget to 0, not the initial 30000.
        _budgetAmount = 0;
        _generateReversal = false;
        _emvRefund = false;
        _signatureRequired = false;
        _deviceInformation = null;
        _cardStatus = null;
        _p2PeStatus = null;
        _batteryStatus = null;
        _onlinePin = null;
        _terminal = null;
        _fallBack = false;
        _p2PStatusChecks = false;
        _isreset = false;
        _manualTransaction = false;
        _lastSequence = 0L;
        _deviceRefresh = false;
        _cardApplications = null;
        _transactionClientResponse = null;
        _transactionClientRequest = null;
        _transaction = null;
        _tempTransaction = null;
        _settlementTran = null;
        _accountSelected = IsoAccountTypeEnum.Default;
        _applicationLabel = null;
        _transactionCompletedResult = false;
        _batchResult = null;
        // Also drops the transaction and log repositories and the service list. After this call,
        // logging goes only to the console.
        _transactionRepository = null;
        _emvTransactionResponse = null;
        _isUnsuccessfullReversal = false;
        _selectedBudget = null;
        _signatureImage = null;
        _selectedApplication = null;
        _userCredentials = null;
        _prepaidMerchandiseResponse = null;
        _logRepository = null;
        _services = null;
    }

    private boolean _fallBack;
    private boolean _p2PStatusChecks;
    private boolean _isUnsuccessfullReversal;

    /**
     * clears some global objects
     *
     * @param resetDevice boolean
     */
    private void resetInternal(boolean resetDevice) {
        LogStatus("Method resetInternal called.");
        _accountSelected = null;
        _cardApplications = null;
        _batchResult = null;
        _cardStatus = null;
        _batteryStatus = null;
        _emvTransactionResponse = null;
        _onlinePin = null;
        _transactionClientRequest = null;
        _transactionClientResponse = null;
        _p2PeStatus = null;
        _signatureRequired = false;
        _deviceInformation = null;
        _fallBack = false;
        _p2PStatusChecks = false;
        _applicationLabel = null;
        _selectedApplication = null;
        _generateReversal = false;
        _isUnsuccessfullReversal = false;
        try {
            // The reset flag is set before the device command and cleared again if the command
            // throws.
            _isreset = true;
            _device.sendResetCommand(false);
        } catch (Exception exception) {
            _isreset = false;
            LogError(exception, "TransactionFactory", "resetInternal", true, "Reset error occurred.");
        }
    }

    /**
     * Checks if services exists
     *
     * @param transactionType TransactionTypesEnum
     * @return boolean
     */
    private boolean canPerformTransactionType(TransactionTypesEnum transactionType) {
        // An empty service list allows no transaction type. Names are matched exactly and
        // case-sensitively, which is why both "Dcc" and "DCC" are checked.
        if (_services.size() <= 0)
            return false;
        if (transactionType == TransactionTypesEnum.Purchase) {
            return _services.contains("Card Acceptance");
        } else if (transactionType == TransactionTypesEnum.MandateT1) {
            return _services.contains("Collection Mandate");
        } else if (transactionType == TransactionTypesEnum.MandateT2) {
            return _services.contains("Collection Mandate");
        } else if (transactionType == TransactionTypesEnum.MandateT3) {
            return _services.contains("Collection Mandate");
        } else if (transactionType == TransactionTypesEnum.PreAuthT3) {
            return _services.contains("Authenticate Collections");
        } else if (transactionType == TransactionTypesEnum.VoidTransaction) {
            // A void is allowed if either "Refunds" or "Voids" is present.
            if (_services.contains("Refunds"))
                return true;
            if (_services.contains("Voids"))
                return true;
            return false;
        } else if (transactionType == TransactionTypesEnum.Refund) {
            return _services.contains("Refunds");
        } else if (transactionType == TransactionTypesEnum.PurchasePrepaidMerchandise) {
            if (_services.contains("VAS"))
                return true;
            if (_services.contains("BluMobi VAS"))
                return true;
            return false;
        } else if (transactionType == TransactionTypesEnum.DccExchangeRequest || transactionType == TransactionTypesEnum.DccFinancialRequest) {
            if (_services.contains("Dcc"))
                return true;
            if (_services.contains("DCC"))
                return true;
            return false;
        }
        // Any type not listed above is refused.
        return false;
    }

    /**
     * Logs error messages to the application database and console. Issues diagnosis alerts to the application UI when showMessage is set.
     *
     * @param exception   Exception
     * @param tag         String
     * @param method      String
     * @param showMessage boolean
     */
    private void LogError(final Exception exception, final String tag, final String method, boolean showMessage, final String customMessage) {
        Log.d(tag, "METHOD ERROR : " + method);

        String errorMessage;

        // A null exception message is replaced with a fixed text, so the log and the UI message
        // are never null.
        if (exception.getMessage() == null)
            errorMessage = "No exception message received.";
        else
            errorMessage = exception.getMessage();

        Log.d(tag, errorMessage);
        exception.printStackTrace();

        if (_logRepository != null)
            _logRepository.writeError("Tag : " + tag + " Method: " + method, errorMessage);

        if (showMessage) {
            // if a custom diagnosis message was provided, use that instead of the exception message
            if (customMessage != null)
                errorMessage = customMessage;

            OnErrorEvent(errorMessage);
        }

    }

    private void LogInformation(String tag, String method, String message) {
        Log.d(tag, "Method: " + method + " Message: " + message);

        if (_logRepository != null)
            _logRepository.writeInformation("Tag : " + tag + " Method: " + method, message);

    }

    private void LogStatus(String diagnosis) {
        String tag = "TransactionFactory";

        Log.d(tag, diagnosis);

        if (_logRepository != null)
            _logRepository.writeInformation(tag, diagnosis);

    }

    /**
     * Converts long to string
     *
     * @param amount Long
     * @return String
     */
    private static String convertAmountToString(Long amount) {
        // For 1500L this gives "1500", and a null amount gives "null".
        return String.valueOf(amount).replace(",", "").replace(".", "");
    }


    private void saveToDb() {

        try {

            Transaction transactionFlow = _transaction;

            TransactionItem transactionItem = ConversionHelpers.convert(transactionFlow, _terminal, true, -1L);
            // Uses reference number, amount and masked PAN as the key to decide whether to update
            // or insert, so saving the same transaction twice keeps one row.
            TransactionItem existItem = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);

            if (existItem != null) {
                transactionItem.Id = existItem.Id;
                _transactionRepository.updateItem(transactionItem);
            } else {
                _transactionRepository.addItem(transactionItem);
            }

            if (_settlementTran != null) {

                // Re-reads the row just saved to get its Id, so the settlement item is linked to
                // the stored transaction.
                TransactionItem existSettleItem = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);
                TransactionItem settlementItem = ConversionHelpers.convert(_settlementTran, _terminal, false, existSettleItem.Id);

                _transactionRepository.addItem(settlementItem);
            }

            if (_generateReversal) {

                TransactionItem existReversalItem = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);

                // Changes _transaction in place, so afterwards it holds the reversal type, a new
                // sequence number and the current date instead of the original values.
                _transaction.TransactionType = TransactionTypesEnum.TimeoutReversal;

                // Advances the shared sequence with the same six-digit wrap as the reversal
                // counter.
                _lastSequence = (_lastSequence + 1) % 1000000;
                _transaction.SequenceNumber = _lastSequence;
                _transaction.DateTime = ConversionHelpers.getCurrentDate();

                TransactionItem reversalItem = ConversionHelpers.convert(_transaction, _terminal, false, existReversalItem.Id);

                _transactionRepository.addItem(reversalItem);

            }

        } catch (Exception exception) {
            // Errors are logged without a UI message and are not rethrown, so a failed save goes
            // unnoticed by the caller.
            LogError(exception, "TransactionFactory", "ContinueEvent", false, "Error occurred on method SaveToDb with transactionstatus of " + _transactionStatus);

        }

    }

}
