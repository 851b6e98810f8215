/*
 * Card payment controller for an Android app. The public calls (authenticate, connect,
 * startTransaction and the continueTransaction answers) and the reader's DeviceEvents callbacks
 * all read and write the same fields, then hand over to ContinueEvent, which acts on
 * _transactionStatus. Calls must come in the order construct, setChangeListener, authenticate,
 * connect, then startTransaction: terminal matching needs the login profile, and card flows need
 * the matched terminal and the device information. Service calls run as AsyncTasks whose results
 * the calling thread waits for, up to 60 seconds each. Finished transactions go into
 * TransactionRepository, and a Timer started by every constructor later sends voids for stored
 * rows left pending.
 */
package com.dravator.paycorptransactlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

/**
 * Drives one transaction at a time. The whole transaction state lives in fields, so starting a new
 * transaction overwrites the previous one. Device callbacks arrive through DeviceEvents, and
 * results are reported to the single FactoryEvents listener.
 *
 * Drives one transaction through the states in FactoryTransactionStateEnum. Each step either moves
 * on in the same call, waits for a device reply, or raises a factory event and returns to Idle.
 *
 * Drives the terminal flow as a state machine. Each device callback reads _transactionStatus to
 * choose the next device command, so a status must be set before the command whose callback
 * depends on it.
 *
 * Drives one card transaction as a state machine. The device raises the callbacks below, and
 * _transactionStatus decides how each one reacts, so every state change is also a choice of which
 * later callback will act.
 */
public class TransactionFactory implements DeviceEvents {

    // sequence counter shared by the reversal voids sent from the timer task
    private static long _reversalvoids = 0L;

    /**
     * The current application version
     */
    private final String _applicationVersion = "1.2";
    /**
     * Kept only so inniDevice can hand it to the device's innitialize call. The constructors read
     * the base context from it once, and the class uses that context everywhere else.
     */
    private final AppCompatActivity _activity;

    /**
     * In TransactionSaveToDb this flag decides whether an authorised transaction stops at
     * TransactionWaitSignature. It is set from the card's PIN flag when track data arrives,
     * overwritten from the CVM results when the card answers online processing, and cleared by
     * resetInternal and by the settlement of non-purchase types.
     */
    private boolean _signatureRequired;
    /**
     * Indicates if is manual transaction
     */
    private boolean _manualTransaction;
    /**
     * Signature image for the transaction
     */
    private byte[] _signatureImage;
    /**
     * Indicates if the transaction should generate a reversal
     */
    private boolean _generateReversal;
    /**
     * Indicates if transaction is of refund type
     */
    private boolean _emvRefund = false;

    /**
     * Reference to listener
     */
    private FactoryEvents factoryListener;

    /**
     * Current context
     */
    private final Context _context;
    /**
     * Device listener instance
     */
    private DeviceListenerEvents _device;
    /**
     * Current status
     */
    private FactoryStateEnum _status;

    /**
     * resetInternal sets this just before it sends the reset command, and connect clears it. While
     * it is true, OnReturnDeviceInfoEvent still matches the terminal and advances the state, but
     * it does not raise OnDeviceInformation. The app therefore sees device information from the
     * connect-time read and not from each transaction's reset.
     */
    private boolean _isreset = false;
    /**
     * Current transaction status
     */
    private FactoryTransactionStateEnum _transactionStatus;

    /**
     * Current factory transaction
     */
    private FactoryTransaction _factoryTransaction;
    /**
     * The last user logged in response
     */
    private LoggedInUserResponse _userResponse;

    /**
     * The device information
     */
    private DeviceInformation _deviceInformation;
    /**
     * Holds the last card read reported by OnReturnCheckCardResultEvent. Most later states read
     * its Track2Masked or EmvCompatible fields without a null check, so they rely on a card result
     * having arrived earlier in the same transaction. resetInternal clears it.
     */
    private CardStatus _cardStatus;
    /**
     * Replaced on every PIN result. It keeps default fields when the entry was cancelled or either
     * hex value was empty, and it is passed as is into the magnetic stripe conversion.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private OnlinePin _onlinePin;
    /**
     * Set once a non-EMV card has been used, so that the next cancel or decline resets the device
     * before reporting. Each reset, cancel or decline handler that acts on it clears it again.
     */
    private boolean _deviceRefresh;
    /**
     * Whether sdk is initialized
     */
    private boolean _innitialized;
    /**
     * The last user credentials login
     */
    private UserCredentials _userCredentials;
    /**
     * Always within 0..999999 once updated, because every update is taken modulo 1000000.
     *
     * Sequence number sent with setTransaction and consumed once per set-amount request.
     */
    private long _lastSequence;

    /**
     * Current transaction client response
     */
    private TransactionClientResponse _transactionClientResponse;
    /**
     * Current transaction client request
     */
    private TransactionClientRequest _transactionClientRequest;
    /**
     * Contains available services
     */
    private List<String> _services = new ArrayList<>();
    /**
     * Only the proxy constructor sets this field. The other two constructors leave it empty and
     * never give ServiceConfiguration a proxy.
     */
    private String _proxyUrl = "";

    /**
     * The available external devices
     */
    private FactoryDevices _factoryDevices;
    /**
     * Selected account
     */
    private IsoAccountTypeEnum _accountSelected;
    /**
     * The card application or account label that ConversionHelpers adds to the receipt for the
     * online request and for receipt sending. It comes from the EMV response, from the stored
     * account of a voided transaction, or from the account of a stripe read.
     */
    private String _applicationLabel;
    /**
     * EMV application selected by the user
     */
    private String _selectedApplication;
    /**
     * Selected budget
     */
    private String _selectedBudget;
    /**
     * The application labels offered to the user. Order matters: for a chip card, the chosen
     * label's position in this list is the index setApplication sends to the device. The list must
     * therefore stay as the device reported it between the offer and the choice.
     */
    private ArrayList<String> _cardApplications;
    /**
     * Filled by OnReturnBatchDataEvent. When an EMV result is not approved, a null or empty map
     * sends the flow to fallback, while a map with entries reports a plain decline.
     */
    private Hashtable<String, String> _batchResult;
    /**
     * The card's own verdict from OnReturnTransactionResultEvent or, for types that skip card
     * settlement, the service's. TransactionApproved compares it with the service's Authorised
     * flag to spot a card that declined after the online approval, and sets it back to false
     * before reporting.
     */
    private boolean _transactionCompletedResult;
    /**
     * Built by OnRequestOnlineProcessEvent from the device's authorisation data. The
     * TransactionEmv block of ContinueEvent returns without acting while this is null.
     */
    private EmvTransactionResponse _emvTransactionResponse;
    /**
     * The cached prepaid list. getPrepaids returns it directly while both it and _terminal are
     * set. resetInternal leaves it in place, so the cache lasts across transactions until dispose
     * calls clearAll.
     */
    private PrepaidMerchandiseResponse _prepaidMerchandiseResponse;

    /**
     * The terminal
     */
    private Terminal _terminal;

    /**
     * Contains stored transactions
     */
    private TransactionRepository _transactionRepository;
    /**
     * Contains logs
     */
    private LogRepository _logRepository;
    /**
     * Holds current transaction internally
     */
    private Transaction _transaction;
    private Transaction _tempTransaction;
    /**
     * A second record built from the card's answer once an approved purchase reaches
     * TransactionSettle. TransactionSaveToDb stores it as a child row linked to the main row's Id.
     * A card decline after approval sets it to null so that no settlement row is written.
     */
    private Transaction _settlementTran;

    /**
     * The only way results reach the app. It turns a FactoryEventEnum into the matching listener
     * call and casts result to the type that event carries, so each caller must pass that type: a
     * String for OnError and status messages, a Boolean for connection and printer events, and so
     * on. With no listener set, every event is dropped, and enum values without a case are
     * ignored.
     */
    private void OnFactoryEvents(FactoryEventEnum factoryEvent, Object result) {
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
                // OnBatteryLowEvent sets _deviceBatteryLow before it disconnects. The first error
                // after that is replaced by the charge message and the flag is cleared, so later
                // errors pass through unchanged.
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
                factoryListener.OnUserApplicationSelectionRequiredEvent((ArrayList<String>) result);
                break;

            // The payload is ignored: the budget and signature prompts always receive true. The
            // app answers them through continueTransactionBudget or continueTransactionSignature,
            // which set the next status and resume ContinueEvent.
            case OnUserBudgetSelectionRequired:
                factoryListener.OnUserBudgetSelectionRequiredEvent(true);
                break;

            case OnUserSignatureRequired:
                factoryListener.OnUserSignatureRequiredEvent(true);
                break;

            case OnBatteryStatusLow:
                // Only the percentage reaches the listener, and the caller must pass a
                // BatteryStatus object as the result.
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

                // A null response is still forwarded to the listener; only the log line is
                // skipped.
                if (response != null)
                    LogInformation("TransactionFactory", "OnTransactionCompleted", "Transaction Succeeded: " + response.IsSuccessful + " ResponseCode: " + response.ResponseCode + " ResponseMessage: " + response.ResponseMessage + " ReferenceNumber: " + response.OurReferenceNumber);

                factoryListener.OnTransactionCompletedEvent(response);
                break;

            case OnAvailablePrepaids:
                factoryListener.OnAvailablePrepaidsReceivedEvent((PrepaidMerchandiseResponse) result);
                break;

        }
    }

    /**
     * Knows whether device battery is low
     */
    private boolean _deviceBatteryLow;

    /**
     * A failed reversal keeps its row pending until RetryAttempts is greater than this. Starting
     * from 0, a row is therefore tried at most four times: after the fourth failure RetryAttempts
     * is 4, which is over 3, so the row is marked processed.
     */
    private final Integer _maxReversalRetries = 3;
    /**
     * Checked at the start of each timer pass. The pass sets it back to false on both its normal
     * and its exception exit.
     */
    private boolean _performReversalsTaskBusy = false;

    /**
     * Constructor
     *
     * @param activity   Activity
     * @param testMode   boolean- passed on to the device initialization
     * @param domain2Use ServiceConfigurationEnum- service domain to use
     */
    public TransactionFactory(AppCompatActivity activity, boolean testMode, ServiceConfigurationEnum domain2Use) {
        // All three constructors repeat this sequence: start with FactoryStateEnum.None and an
        // Idle transaction, choose and initialise the device, configure the service layer, open
        // the transaction store, and start the reversal timer.
        this._activity = activity;
        this._context = activity.getBaseContext();
        this._status = FactoryStateEnum.None;
        this._transactionStatus = FactoryTransactionStateEnum.Idle;
        this._innitialized = false;
        this._deviceBatteryLow = false;

        // A missing context is only logged, and construction continues. No log repository exists
        // yet and no listener can be set at this point, so the message reaches only the Android
        // log.
        if (_context == null) {
            try {
                throw new Exception("Context not set");
            } catch (Exception exception) {

                LogError(exception, "TransactionFactory", "TransactionFactory", true, "Android context not set.");

            }
        }

        // inniDevice runs here, so the log repository exists from this point on and later failures
        // are also written to the database.
        inniDevice(testMode);
        ServiceConfiguration.setContext(_context);
        ServiceConfiguration.setDomain(domain2Use);
        // Service calls get a 60000 ms timeout here. The other constructors take the timeout from
        // the caller instead.
        ServiceConfiguration.setTimeOut(60000);

        if (_transactionRepository == null)
            _transactionRepository = new TransactionRepository(_context);

        // A short-lived thread only creates the timer. java.util.Timer then runs every reversal
        // pass on its own background thread, apart from the UI and the callers.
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
        // Same sequence as the first constructor, but with the caller's service timeout in place
        // of 60000 ms.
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
        // Same sequence again, with the proxy URL and proxy credentials handed to
        // ServiceConfiguration before the timeout is set.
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

    /**
     * Created once by initializeCheckDeviceStatusTask and cancelled by dispose. The field stays
     * non-null after cancel, so the null check in the initialiser never schedules a second timer.
     */
    Timer _reversalsTimer;
    /**
     * The first reversal pass runs 30 seconds after construction, then one pass every 60 seconds
     * at a fixed rate.
     */
    private final long _reversalTimerDelay = 30000;
    private final long _reversalTimerPeriod = 60000;

    /**
     * The null check keeps a second call from starting another timer. scheduleAtFixedRate holds
     * runs to the 60-second grid, so a pass that waits long on the service (up to 60 s per call)
     * can be followed at once by the next pass, to catch up.
     */
    private void initializeCheckDeviceStatusTask() {
        if (_reversalsTimer == null) {
            _reversalsTimer = new Timer();
            PerformReversalsTask performReversalsTask = new PerformReversalsTask();
            _reversalsTimer.scheduleAtFixedRate(performReversalsTask, _reversalTimerDelay, _reversalTimerPeriod);
        }
    }

    /**
     * Cancels the timer and drops every scheduled pass. A pass that is already running finishes
     * first.
     */
    private void stopCheckDeviceStatusTask() {
        if (_reversalsTimer != null) {
            _reversalsTimer.cancel();
        }
    }

    /**
     * One reversal pass on the timer thread. Exceptions are caught here because an exception
     * escaping a TimerTask ends the Timer's thread, which would stop all later passes.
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

    /**
     * Handles at most one stored row per pass. It fetches the next pending row, builds a void
     * against the original row that it links to, sends the void, and records either success or one
     * more retry. Rows that cannot or should not be reversed are marked ProccessedOnline "true" so
     * they stop counting as pending.
     */
    private void performReversalsTaskMethod() {

        TransactionItem transactionItem = null;

        try {

            // Both fields are set once OnReturnDeviceInfoEvent has matched a connected reader.
            // Until then a pass does nothing and leaves the row for a later pass.
            if (_terminal == null)
                return;

            if (_deviceInformation == null)
                return;

            transactionItem = _transactionRepository.getPendingTransactions();

            if (transactionItem == null)
                return;

            // -1 is the no-original value, so such a row is left untouched and not updated.
            if (transactionItem.PreviousTransaction == -1)
                return;

            TransactionItem previousTransaction = _transactionRepository.getItemById(transactionItem.PreviousTransaction);

            // A link to a row that no longer exists can never succeed, so the pending row is
            // closed instead of retried.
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

            // Only types "p" and "tr" (any case) are reversed. Other types, and a null type above, are
            // marked processed so they stop being returned as pending.
            if (!transactionItem.TransactionType.toLowerCase(Locale.ENGLISH).equals("p") && !transactionItem.TransactionType.toLowerCase(Locale.ENGLISH).equals("tr")) {
                transactionItem.ProccessedOnline = "true";
                _transactionRepository.updateItem(transactionItem);
                return;
            }

            LogInformation("TransactionFactory", "performReversalsTaskMethod", "Sending reversal: " + transactionItem.RetrievalReferenceNumber);

            // Chooses the void's sequence number, six digits that wrap at 1000000. With
            // _lastSequence 42 and _reversalvoids 0, the void uses 43. If _reversalvoids already
            // equals 42, it also uses 43. Otherwise it steps on, so 57 becomes 58 and 999999
            // becomes 0. The counter is static, so every factory instance shares it.
            if (_reversalvoids == _lastSequence) {
                _reversalvoids = (_reversalvoids + 1) % 1000000;
            } else if (_reversalvoids == 0) {
                _reversalvoids = (_lastSequence + 1) % 1000000;
            } else {
                _reversalvoids = (_reversalvoids + 1) % 1000000;
            }

            // A second fetch of the same row as previousTransaction above. The retyping below
            // changes only this copy in memory, and nothing in this method writes that copy back
            // to the store.
            TransactionItem previousFlowTransaction = _transactionRepository.getItemById(transactionItem.PreviousTransaction);
            // The original is built from a freshly fetched copy before that copy is retyped as "V"
            // below. Reordering these steps would give the original the void type and the current
            // date. It keeps the sequence the original went out with: a "tr" row has its own.
            Transaction originalTransaction = ConversionHelpers.convert(previousFlowTransaction, _terminal, null, previousFlowTransaction.SequenceNumber, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

            previousFlowTransaction.TransactionType = "V";
            previousFlowTransaction.TransactionDateTime = ConversionHelpers.dateTimeToDbString(ConversionHelpers.getCurrentDate());
            // The void carries the original as its reference, plus the sequence chosen above. Both
            // conversions need SofwareInformation to hold at least two entries.
            Transaction reversalTransaction = ConversionHelpers.convert(previousFlowTransaction, _terminal, originalTransaction, _reversalvoids, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

            // A void that would carry additional data is never sent; its pending row is closed at
            // once.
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

                // Runs the request as an AsyncTask and blocks this timer thread for up to 60000
                // ms. A timeout or a task failure throws into the catch below.
                AsyncTask<Object, Void, TransactionResponse> asyncTrnx = new TransactionResponseTask().execute(_userCredentials, transactionRequest, _context);
                transactionResponse = asyncTrnx.get(60000, TimeUnit.MILLISECONDS);

            } catch (Exception exc) {
                // A made-up failure with code "06", so that the retry counting below treats an
                // unreachable service the same as a refused reversal.
                transactionResponse = new TransactionResponse();
                transactionResponse.IsSuccessful = false;
                transactionResponse.Transaction = new Transaction();
                transactionResponse.Transaction.ResponseCode = "06";
                LogError(exc, "TransactionFactory", "performReversalsTaskMethod", false, "");
            }

            // Only a successful call answered with "00" or "52" closes the row. A successful call
            // with any other code counts as a failed attempt, and a null Transaction or
            // ResponseCode throws into the outer catch, which also counts an attempt.
            if (transactionResponse.IsSuccessful && (transactionResponse.Transaction.ResponseCode.equals("00") || transactionResponse.Transaction.ResponseCode.equals("52"))) {
                transactionItem.ProccessedOnline = "true";
                LogInformation("TransactionFactory", "performReversalsTaskMethod", "Transaction reversal succeeded : " + transactionItem.RetrievalReferenceNumber);
            } else {

                transactionItem.RetryAttempts = transactionItem.RetryAttempts + 1;

                if (transactionItem.RetryAttempts > _maxReversalRetries)
                    transactionItem.ProccessedOnline = "true";

                LogInformation("TransactionFactory", "performReversalsTaskMethod", "Transaction reversal failed : " + transactionItem.RetrievalReferenceNumber);
            }

            // Written back on both outcomes, so the retry count carries over between passes.
            _transactionRepository.updateItem(transactionItem);

            Boolean.parseBoolean(transactionItem.ProccessedOnline);

        } catch (Exception exception) {

            LogError(exception, "TransactionFactory", "performReversalsTaskMethod", false, "");

            // Any failure after a row was fetched still costs it one attempt. A row that keeps
            // throwing is therefore closed once it passes the retry limit, rather than being tried
            // forever.
            if (transactionItem != null) {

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
        // Runs once per factory: the _innitialized guard returns on later calls. The device class
        // is chosen by matching lower-cased Build.MANUFACTURER and Build.MODEL as substrings, and
        // the first matching branch wins. A model containing "9100" picks the first branch
        // whatever its manufacturer.
        LogStatus("Method inniDevice called.");
        if (_innitialized == true)
            return;

        // A missing context is logged, but initialisation still goes ahead.
        if (_context == null) {
            try {
                throw new Exception("Context not set");
            } catch (Exception exception) {
                LogError(exception, "TransactionFactory", "inniMswipe", true, "Initialization failed.");
            }
        }

        String manufacturerName = Build.MANUFACTURER;
        String modelName = Build.MODEL;

        // The first two branches create the same device class and differ only in the strings they
        // match. The last two both create MSwipeDevice and differ only in the constructor flag,
        // which is true when the third match string is found.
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

        // The listener is attached before innitialize, so any callback raised during
        // initialisation already reaches this factory.
        _device.setChangeListener(this);
        _device.innitialize(_activity, testMode);
        _status = FactoryStateEnum.Initialized;
        // The log repository is created last. Every log call before this line goes only to the
        // Android log.
        _logRepository = new LogRepository(_context);
        _innitialized = true;
    }

    /**
     * Current transaction budget amount
     *
     * This is in the same scaled units as the request Amount (major units times 100), so 30000
     * stands for 300.00. Amounts above it on a Credit or Default account go to TransactionBudget.
     */
    private long _budgetAmount = 30000L;

    private P2PeStatus _p2PeStatus;
    private BatteryStatus _batteryStatus;

    /**
     * Clears all objects independent of the transaction flow
     */
    private void clearAll() {
        // Resets every session field, including both repositories, the service list and the floor
        // limit. The floor limit becomes 0, not the 30000 default. Only a constructor creates the
        // device or the repositories again, and dispose is the only caller of this method.
        LogStatus("Method clearAll called.");
        _factoryTransaction = null;
        _userResponse = null;
        _factoryDevices = null;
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
        // _accountSelected returns to Default here, while resetInternal sets it to null.
        _accountSelected = IsoAccountTypeEnum.Default;
        _applicationLabel = null;
        _transactionCompletedResult = false;
        _batchResult = null;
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
        // Clears the per-card state of the previous transaction, then resets the device. The reset
        // drives the next step, because OnResetEvent reads _transactionStatus: callers set
        // GetTerminal, GetTerminalVoid or GetPrepaids first and call this afterwards.
        // Transaction-wide fields such as _terminal, _lastSequence and _transaction are kept.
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
            // _isreset is raised before the command so that the device information read after the
            // reset does not raise OnDeviceInformation again. It is lowered only if sending the
            // reset throws.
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
        // Service names come from the active merchant services that authenticate collects. Before
        // a login the list is empty and every type is refused. Names are compared exactly, so the
        // two spellings checked for the DCC service are separate entries, as are the two
        // value-added service names.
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
        // Any transaction type without a branch above is refused.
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
        // Writes the method and message to the Android log and, once inniDevice has created it, to
        // the log repository. With showMessage set, it also raises the error to the app through
        // OnErrorEvent. OnErrorEvent logs again with showMessage false, so the recursion stops
        // after one level. A null exception message becomes a fixed text.
        Log.d(tag, "METHOD ERROR : " + method);

        String errorMessage;

        if (exception.getMessage() == null)
            errorMessage = "No exception message received.";
        else
            errorMessage = exception.getMessage();

        Log.d(tag, errorMessage);
        exception.printStackTrace();

        if (_logRepository != null)
            _logRepository.writeError("Tag : " + tag + " Method: " + method, errorMessage);

        // A non-null customMessage is shown to the user in place of the exception text, while the
        // database entry keeps the exception text.
        if (showMessage) {
            // if a custom diagnosis message was provided, use that instead of the exception message
            if (customMessage != null)
                errorMessage = customMessage;

            OnErrorEvent(errorMessage);
        }

    }

    /**
     * Information entries go to the Android log and, once it exists, the log repository, under a
     * tag that joins the class tag and the method name.
     */
    private void LogInformation(String tag, String method, String message) {
        Log.d(tag, "Method: " + method + " Message: " + message);

        if (_logRepository != null)
            _logRepository.writeInformation("Tag : " + tag + " Method: " + method, message);

    }

    /**
     * Status entries use the fixed tag TransactionFactory in both logs.
     */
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
        // Gives the decimal digits of a scaled amount, for example "1234" for 12.34.
        // TransactionApproved passes this string as the amount key to getByReferenceData.
        return String.valueOf(amount).replace(",", "").replace(".", "");
    }


    /**
     * Stores the current transaction, updating the row that matches by reference number, amount
     * and masked PAN, or adding a new row if none matches. It then adds a settlement row and, with
     * _generateReversal set, a timeout reversal row, each linked to the Id from that same lookup.
     * Building the reversal changes the type, sequence and date of _transaction in place.
     */
    private void saveToDb() {

        try {

            Transaction transactionFlow = _transaction;

            TransactionItem transactionItem = ConversionHelpers.convert(transactionFlow, _terminal, true, -1L);
            TransactionItem existItem = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);

            if (existItem != null) {
                transactionItem.Id = existItem.Id;
                _transactionRepository.updateItem(transactionItem);
            } else {
                _transactionRepository.addItem(transactionItem);
            }

            if (_settlementTran != null) {

                // The lookup runs after the main row is written, so the stored row's Id can become
                // the settlement row's parent.
                TransactionItem existSettleItem = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);
                TransactionItem settlementItem = ConversionHelpers.convert(_settlementTran, _terminal, false, existSettleItem.Id);

                _transactionRepository.addItem(settlementItem);
            }

            if (_generateReversal) {

                TransactionItem existReversalItem = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);

                _transaction.TransactionType = TransactionTypesEnum.TimeoutReversal;

                // Each reversal row gets a fresh sequence number: 41 becomes 42, and 999999 wraps
                // to 0.
                _lastSequence = (_lastSequence + 1) % 1000000;
                _transaction.SequenceNumber = _lastSequence;
                _transaction.DateTime = ConversionHelpers.getCurrentDate();

                TransactionItem reversalItem = ConversionHelpers.convert(_transaction, _terminal, false, existReversalItem.Id);

                _transactionRepository.addItem(reversalItem);

            }

        } catch (Exception exception) {
            LogError(exception, "TransactionFactory", "ContinueEvent", false, "Error occurred on method SaveToDb with transactionstatus of " + _transactionStatus);

        }

    }


	/**
	 * Invoked by the factory to continue working until the end of the transaction process.
	 */
	private void ContinueEvent()
	{
		// Dispatcher for the state machine. Each if block handles one status and ends in one of
		// three ways: it sets a new status and calls itself again, it sends a device command or
		// raises a listener event and returns to wait, or it reports a result and sets Idle.
		// Statuses without a block here, such as GetTerminal or StartTransaction, do nothing,
		// because device callbacks move them on.
		LogStatus("ContinueEvent. " + "FactoryTransactionStateEnum" + " : " + _transactionStatus.name());

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionFallback)
		{
			// With this flag set, the next swiped chip card takes the stripe path instead of being
			// asked for the chip again. The device's answer to this reset is OnResetEvent in
			// TransactionFallback, which restarts card entry.
			_fallBack = true;

			try
			{
				_device.sendResetCommand(false);
			}
			catch (Exception ex)
			{
				LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device reset error occurred.");
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.GetPrepaids)
		{
			PrepaidMerchandiseRequest prepaidMerchandiseRequest = new PrepaidMerchandiseRequest();
			prepaidMerchandiseRequest.Terminal = _terminal;
			// The trace audit number is the current sequence padded with leading zeros to six
			// digits, so 42 becomes "000042".
			prepaidMerchandiseRequest.InitialSystemsTraceAuditNumber = KSoapHelper.padLeft(String.valueOf(_lastSequence), "0", 6);

			try
			{
				GetPrepaidMerchandiseTask getPrepaidMerchandiseTask = new GetPrepaidMerchandiseTask();
				// Blocks the calling thread for up to 60000 ms. Whether the call succeeds or
				// fails, the listener gets a prepaid response and the status returns to Idle; on
				// failure the response has IsSuccessful false and a fixed message.
				_prepaidMerchandiseResponse = getPrepaidMerchandiseTask
						.execute(_userCredentials, prepaidMerchandiseRequest, _context).get(60000, TimeUnit.MILLISECONDS);

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				OnFactoryEvents(FactoryEventEnum.OnAvailablePrepaids, _prepaidMerchandiseResponse);
				return;
			}
			catch (Exception ex)
			{
				_prepaidMerchandiseResponse = new PrepaidMerchandiseResponse();
				LogError(ex, "TransactionFactory", "ContinueEvent", false, "");
				_prepaidMerchandiseResponse.IsSuccessful = false;
				_prepaidMerchandiseResponse.Message = "Failed calling the service.";

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				OnFactoryEvents(FactoryEventEnum.OnAvailablePrepaids, _prepaidMerchandiseResponse);
				return;
			}
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionDeclined)
		{
			// Builds the decline report from _transaction when there is one, and from fixed
			// defaults when there is not: response code "91" and the message "Declined 91", with
			// the current date as the transaction date.
			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = false;
			_transactionClientResponse.Message = "Transaction declined";
			_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
			_transactionClientResponse.DeclinedReason = "None";

			_transactionClientResponse.Voucher = (_transaction != null ? ConversionHelpers.convert(_transaction.Voucher) : null);

			_transactionClientResponse.ApplicationIdentifier = (_transaction != null ? _transaction.ApplicationIdentifier : null);

			_transactionClientResponse.AuthorizationCode = (_transaction != null ? _transaction.DataAuthenticationCode : null);

			_transactionClientResponse.MerchantName = (_transaction != null ? _transaction.Terminal.Merchant.Name : null);

			_transactionClientResponse.TransactionAmount = (_transaction != null ? _transaction.Amount : 0);

			_transactionClientResponse.ResponseMessage = (_transaction != null ? _transaction.ResponseMessage : "Declined 91");

			_transactionClientResponse.TransactionDate = (_transaction != null ? _transaction.DateTime : ConversionHelpers.getCurrentDate());

			_transactionClientResponse.CardSequenceNumber = (_transaction != null ? _transaction.CardSequenceNumber : null);

			_transactionClientResponse.CardDataInputMode = (_transaction != null ? _transaction.CardDataInputMode.toString() : null);

			_transactionClientResponse.CardVerificationMethod = (_transaction != null ? _transaction.CardholderVerificationMethodResults : null);

			_transactionClientResponse.ResponseCode = (_transaction != null ? _transaction.ResponseCode : "91");

			_transactionClientResponse.OurReferenceNumber = (_transaction != null ? _transaction.RetrievalReferenceNumber : null);

			_transactionClientResponse.TerminalId = (_transaction != null ? _transaction.Terminal.TerminalId : null);

			_transactionClientResponse.MerchantId = (_transaction != null ? _transaction.Terminal.CardAcceptorId : null);

			// The listener is told before the device is aborted. With _generateReversal set the
			// abort follows, and because the status is already Idle, the OnAbortEvent that answers
			// it only repeats a low-battery warning.
			_transactionStatus = FactoryTransactionStateEnum.Idle;
			OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

			if (_generateReversal)
			{
				try
				{
					_device.abortTransaction("Transaction Failed");
				}
				catch (Exception ex)
				{
					LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device abort error occurred.");
				}
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionCancelled)
		{
			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = false;
			_transactionClientResponse.Message = "Transaction cancelled";
			_transactionClientResponse.ResponseMessage = "Transaction cancelled";
			_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
			_transactionClientResponse.DeclinedReason = "Transaction cancelled";
			_transactionClientResponse.Voucher = null;

			_transactionStatus = FactoryTransactionStateEnum.Idle;

			// After a non-EMV card the device is reset instead, and no event is raised here;
			// OnResetEvent in Idle then only clears _deviceRefresh.
			if (_deviceRefresh)
			{
				try
				{
					_device.sendResetCommand(false);
				}
				catch (Exception ex)
				{
					LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device reset error occurred.");
				}
			}
			else
			{
				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionOnlineAuth)
		{
			// Cleared first so that a transaction without an original carries no reference left
			// over from before.
			_transaction.PreviousTransaction = null;

			// A PreviousTransaction other than -1 marks a refund or void of a stored row. The card
			// used now must have the stored masked PAN, and the amount must be equal. Otherwise
			// the result is a local decline with code "58", stored without any call to the
			// service.
			if (_transactionClientRequest.PreviousTransaction != -1)
			{
				TransactionItem previousTransaction = _transactionRepository.getItemById(_transactionClientRequest.PreviousTransaction);

				_transaction.PreviousTransaction = ConversionHelpers.convert(previousTransaction, _terminal, null, previousTransaction.SequenceNumber,
						_applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

				if (!previousTransaction.MaskedPan.equals(_transaction.MaskedPan))
				{
					_transaction.ResponseCode = "58";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "The same card must be used for a refund.";
					_generateReversal = false;

					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}

				if (!Helpers.stringToLong(previousTransaction.Amount).equals(_transaction.Amount))
				{
					_transaction.ResponseCode = "58";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "The same amount must be used for a refund.";
					_generateReversal = false;

					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}

				// Only an original that was authorised, marked processed online and answered "00"
				// may be refunded. A null flag counts as false. Anything else ends as a local
				// decline with "06".
				boolean authorised = previousTransaction.Authorised != null ? Boolean.valueOf(previousTransaction.Authorised) : false;
				boolean proccessedOnline = previousTransaction.ProccessedOnline != null ? Boolean.valueOf(previousTransaction.ProccessedOnline) : false;

				if (authorised && proccessedOnline && previousTransaction.ResponseCode.equals("00"))
				{
					TransactionResponse transactionResponse = null;

					try
					{
						OnStatusMessageEvent("Sending request online.");

						TransactionRequest transactionRequest = new TransactionRequest();
						transactionRequest.Transaction = _transaction;
						transactionRequest.Receipt = ConversionHelpers.convert(_transactionClientRequest.ReceiptClient, _applicationLabel);
						transactionRequest.AdditionalData = _transactionClientRequest.AdditionalData;

						TransactionResponseTask transactionTask = new TransactionResponseTask();
						// Blocks for up to 60000 ms. A reply without a Transaction is turned into
						// an exception so that it takes the same path as a timeout.
						transactionResponse =
								transactionTask.execute(_userCredentials, transactionRequest, _context).get(60000, TimeUnit.MILLISECONDS);

						if (transactionResponse.Transaction == null)
							throw new Exception("Response was not obtained.");

					}
					catch (Exception ex)
					{
						// An unreachable service leaves the outcome unknown. The transaction is
						// stored as declined with "91" and _generateReversal set, which makes
						// TransactionSaveToDb add a timeout reversal row.
						LogError(ex, "TransactionFactory", "ContinueEvent", true, "Could not connect to the provider service.");

						_transaction.ResponseCode = "91";
						_transaction.Authorised = false;
						_transaction.ResponseMessage = "Unable to contact the service provider";
						_generateReversal = true;

						_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
						ContinueEvent();
						return;
					}

					// From here on, _transaction is the service's returned copy, not the object
					// that was sent.
					_transaction = transactionResponse.Transaction;

					if (transactionResponse.AdditionalData != null)
						_transaction.AdditionalData = transactionResponse.AdditionalData;

					_tempTransaction = _transaction;
					if (_transaction.ResponseMessage == null)
						_transaction.ResponseMessage = transactionResponse.Message;

					// && binds tighter than ||, so this reads as (chip read and not a void and a
					// response code present) or _emvRefund. A chip purchase, or any EMV refund,
					// goes to TransactionSettle so the card sees the issuer's answer; stripe reads
					// and voids go straight to storage.
					if (_transaction.CardDataInputMode == IsoCardDataInputModeEnum.IntegratedCircuitCard
							&& _transaction.TransactionType != TransactionTypesEnum.VoidTransaction && _transaction.ResponseCode != null || _emvRefund)
						_transactionStatus = FactoryTransactionStateEnum.TransactionSettle;
					else
						_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;

					ContinueEvent();
					return;
				}
				else
				{
					_transaction.ResponseCode = "06";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "Only succeeded transactions can be reversed.";
					_generateReversal = false;

					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}
			}
			else
			{
				// A plain sale with no original: the same service call and the same outcome
				// handling as the refund path above, without the card and amount checks.
				TransactionResponse transactionResponse = null;

				try
				{
					OnStatusMessageEvent("Sending request online.");

					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.Transaction = _transaction;
					transactionRequest.Receipt = ConversionHelpers.convert(_transactionClientRequest.ReceiptClient, _applicationLabel);
					transactionRequest.AdditionalData = _transactionClientRequest.AdditionalData;

					TransactionResponseTask transactionTask = new TransactionResponseTask();
					transactionResponse = transactionTask.execute(_userCredentials, transactionRequest, _context).get(60000, TimeUnit.MILLISECONDS);

					if (transactionResponse.Transaction == null)
						throw new Exception("Response was not obtained.");

				}
				catch (Exception ex)
				{
					LogError(ex, "TransactionFactory", "ContinueEvent", true, "Could not connect to the provider service.");

					_transaction.ResponseCode = "91";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "Unable to contact the service provider";
					_generateReversal = true;

					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}

				_transaction = transactionResponse.Transaction;

				if (transactionResponse.AdditionalData != null)
					_transaction.AdditionalData = transactionResponse.AdditionalData;

				_tempTransaction = _transaction;
				if (_transaction.ResponseMessage == null)
					_transaction.ResponseMessage = transactionResponse.Message;

				if (_transaction.CardDataInputMode == IsoCardDataInputModeEnum.IntegratedCircuitCard
						&& _transaction.TransactionType != TransactionTypesEnum.VoidTransaction && _transaction.ResponseCode != null || _emvRefund)
					_transactionStatus = FactoryTransactionStateEnum.TransactionSettle;
				else
					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;

				ContinueEvent();
				return;
			}

		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionBudget)
		{
			// The budget prompt goes to the listener and the flow waits here.
			// continueTransactionBudget sets TransactionBudgetUserSelected and resumes. The
			// response built here stays in the field; the listener receives only true.
			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = true;
			_transactionClientResponse.Message = "Select Budget";
			_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.SelectBudget;
			_transactionClientResponse.DeclinedReason = "None";
			_transactionClientResponse.CardApplications = null;
			OnFactoryEvents(FactoryEventEnum.OnUserBudgetSelectionRequired, null);
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSaveToDb)
		{
			// Unlike saveToDb, this block always adds a new row. Child rows look the new row up
			// again by reference number, amount and masked PAN to get the parent Id.
			TransactionItem transactionItem = ConversionHelpers.convert(_transaction, _terminal, _transaction.Authorised, -1L);
			_transactionRepository.addItem(transactionItem);

			if (_settlementTran != null)
			{
				TransactionItem transaction = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);

				_transactionRepository.addItem(ConversionHelpers.convert(_settlementTran, _terminal, false, transaction.Id));
			}

			if (_generateReversal)
			{
				TransactionItem transaction = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);

				// The reversal reuses _transaction: its type, sequence and date are overwritten
				// after the main row is stored. The main row keeps the original values, while
				// _transaction now describes the reversal.
				_transaction.TransactionType = TransactionTypesEnum.TimeoutReversal;
				_lastSequence = (_lastSequence + 1) % 1000000;
				_transaction.SequenceNumber = _lastSequence;
				_transaction.DateTime = ConversionHelpers.getCurrentDate();

				_transactionRepository.addItem(ConversionHelpers.convert(_transaction, _terminal, false, transaction.Id));
			}

			// A declined transaction is reported through TransactionDeclined. An authorised one
			// first waits for a signature if one is needed, then sends a receipt only for the SMS
			// and email channels.
			if (!_transaction.Authorised)
			{
				_transactionStatus = FactoryTransactionStateEnum.TransactionDeclined;
				ContinueEvent();
				return;
			}
			else
			{
				if (_signatureRequired)
					_transactionStatus = FactoryTransactionStateEnum.TransactionWaitSignature;
				else
				{
					switch (_transactionClientRequest.ReceiptClient.ReceiptChannel)
					{
						case Sms:
						case Email:
							_transactionStatus = FactoryTransactionStateEnum.TransactionSendReceipt;
							break;

						case None:
							_transactionStatus = FactoryTransactionStateEnum.TransactionApproved;
							break;
					}
				}

				ContinueEvent();
				return;
			}
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSettle)
		{
			// && binds tighter than ||, so refunds, voids and any DCC financial request skip card
			// settlement. Purchases and prepaid purchases that are not DCC go on to send the
			// issuer data to the card below.
			if (_transaction.TransactionType != TransactionTypesEnum.Purchase
					&& _transaction.TransactionType != TransactionTypesEnum.PurchasePrepaidMerchandise
					|| _transactionClientRequest.IsDccInitialRequest)
			{
				_signatureRequired = false;
				// The card is not asked, so the service's answer stands as the transaction's result.
				_transactionCompletedResult = _transaction.Authorised;

				if (!_transaction.Authorised || !_transactionClientRequest.IsDccInitialRequest)
				{
					// Declined results, and approved ones whose card waits in its kernel (all but the
					// DCC financial request, which reads no card), set SaveToDb, then abort the device
					// ("Completing refund", as OnRequestOnlineProcessEvent does) and return. The
					// device's reply is what resumes the flow.
					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;

					try
					{
						_device.abortTransaction("Completing refund");
					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device abort error occurred.");
					}

					return;
				}
				else
				{
					// Only an authorised DCC financial request arrives here. It is stored at once,
					// because no card is waiting for an answer.
					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}
			}

			// The issuer's data goes back to the card, with the response code converted before
			// sending. The card's answer comes back through OnRequestOnlineProcessEvent or
			// OnReturnTransactionResultEvent, and both act in TransactionSettle and move on to
			// storage.
			EmvAuthorisationInfo emvAuthorisationInfo = new EmvAuthorisationInfo();
			emvAuthorisationInfo.AuthenticationData = _transaction.IssuerAuthenticationData;
			emvAuthorisationInfo.Authorised = _transaction.Authorised;
			emvAuthorisationInfo.AuthResponseCode = ConversionHelpers.convertIso1987To1993(_transaction.ResponseCode);
			emvAuthorisationInfo.ScriptTemplate1 = _transaction.IssuerScriptTemplate1;
			emvAuthorisationInfo.ScriptTemplate2 = _transaction.IssuerScriptTemplate2;

			try
			{
				_device.sendOnlineProcess(emvAuthorisationInfo);
			}
			catch (Exception ex)
			{
				LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device send online error occurred.");
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionWaitSignature)
		{
			// The status stays TransactionWaitSignature while the app collects the signature.
			// continueTransactionSignature stores the image and moves on to
			// TransactionSaveSignature.
			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = true;
			_transactionClientResponse.Message = "Signature required";
			_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.SignatureRequired;
			_transactionClientResponse.DeclinedReason = "None";
			_transactionClientResponse.Voucher = ConversionHelpers.convert(_transaction.Voucher);

			OnFactoryEvents(FactoryEventEnum.OnUserSignatureRequired, null);
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSendReceipt)
		{
			// The status becomes Approved and the recursive call reports the result before the
			// receipt thread starts, so the app never waits for the receipt service. The thread
			// reads _transaction and _transactionClientRequest when it runs, and a failure there
			// is only logged.
			_transactionStatus = FactoryTransactionStateEnum.TransactionApproved;

			ContinueEvent();

			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						LogInformation("TransactionFactory", "ContinueEvent", "Sending receipt message.");

						SendReceiptRequest sendReceiptRequest = new SendReceiptRequest();
						sendReceiptRequest.Transaction = _transaction;
						sendReceiptRequest.Receipt = ConversionHelpers.convert(_transactionClientRequest.ReceiptClient, _applicationLabel);

						SendReceiptResponseTask sendReceiptResponseTask = new SendReceiptResponseTask();
						SendReceiptResponse sendReceiptResponse =
								sendReceiptResponseTask.execute(_userCredentials, sendReceiptRequest, _context)
										.get(60000, TimeUnit.MILLISECONDS);

						if (sendReceiptResponse.IsSuccessful)
							LogInformation("TransactionFactory", "ContinueEvent", "Sending receipt message succeeded.");
						else
							LogInformation("TransactionFactory", "ContinueEvent", "Sending receipt message failed. Reason: + " + sendReceiptResponse.Message);

					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", false, "Failed to send the receipt.");
					}
				}
			});

			thread.start();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionApproved)
		{
			// True only when the request's additional data exists, is not empty and has a non-null
			// first entry. Such transactions skip the card-decline check below.
			boolean errorOnline =
					_transactionClientRequest.AdditionalData != null ?
					_transactionClientRequest.AdditionalData.size() > 0 ?
					_transactionClientRequest.AdditionalData.get(0) != null : false : false;

			// The service approved but the card did not (_transactionCompletedResult is false) on
			// an EMV card. The stored row becomes pending again and points at its own Id, which
			// gives performReversalsTaskMethod the link it needs to send a void. The app is told
			// the transaction failed.
			if (_cardStatus != null && !_transactionCompletedResult && _transaction.Authorised && !_isUnsuccessfullReversal && !errorOnline
					&& _cardStatus.EmvCompatible)
			{
				LogInformation("TransactionFactory", "ContinueEvent",
						"Device declined transaction after online response received Ref : " + _transaction.RetrievalReferenceNumber);

				_isUnsuccessfullReversal = true;

				TransactionItem transactionItemNew;

				TransactionItem transactionItem = _transactionRepository.getByReferenceData(_transaction.RetrievalReferenceNumber,
						convertAmountToString(_transaction.Amount), _transaction.MaskedPan);

				transactionItemNew = transactionItem;
				transactionItemNew.ProccessedOnline = "false";
				transactionItemNew.PreviousTransaction = transactionItem.Id;

				_transactionRepository.updateItem(transactionItemNew);

				String message = "Settlement failed. Transaction will be reversed.";

				_transactionClientResponse = new TransactionClientResponse();
				// _isUnsuccessfullReversal was just set to true, so IsSuccessful is false here.
				// Both flags are reset before the event so the next transaction starts clear.
				_transactionClientResponse.IsSuccessful = !_isUnsuccessfullReversal;
				_transactionClientResponse.Message = message;
				_transactionClientResponse.ResponseCode = _transaction != null ? _transaction.ResponseCode : "NA";
				_transactionClientResponse.ResponseMessage = message;
				_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
				_transactionClientResponse.Voucher = null;
				_transactionClientResponse.OurReferenceNumber = (_transaction != null ? _transaction.RetrievalReferenceNumber : "NA");

				if (_cardStatus != null && !_cardStatus.EmvCompatible)
					_deviceRefresh = true;

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				_isUnsuccessfullReversal = false;
				_transactionCompletedResult = false;

				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
			}
			else
			{
				// Copies the voucher, codes and terminal details from the service's transaction
				// into the report. The message reads "Transaction reversed." only if
				// _isUnsuccessfullReversal is still set, which the branch above clears before it
				// reports.
				_transactionClientResponse = new TransactionClientResponse();
				_transactionClientResponse.IsSuccessful = !_isUnsuccessfullReversal;
				_transactionClientResponse.Message = !_isUnsuccessfullReversal ? "Transaction approved." : "Transaction reversed.";
				_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionSuccessfull;
				_transactionClientResponse.DeclinedReason = "None";
				_transactionClientResponse.Voucher = ConversionHelpers.convert(_transaction.Voucher);

				_transactionClientResponse.ApplicationIdentifier = _transaction.ApplicationIdentifier;

				_transactionClientResponse.AuthorizationCode = _transaction.DataAuthenticationCode;

				_transactionClientResponse.MerchantName = _transaction.Terminal.Merchant.Name;

				_transactionClientResponse.TransactionAmount = _transaction.Amount;

				_transactionClientResponse.ResponseMessage = _transaction.ResponseMessage;

				_transactionClientResponse.TransactionDate = _transaction.DateTime;

				_transactionClientResponse.CardSequenceNumber = _transaction.CardSequenceNumber;

				_transactionClientResponse.CardDataInputMode = ConversionHelpers.cardDataInputModeToString(_transaction.CardDataInputMode);

				_transactionClientResponse.CardVerificationMethod = _transaction.CardholderVerificationMethodResults;

				_transactionClientResponse.ResponseCode = _transaction.ResponseCode;

				_transactionClientResponse.OurReferenceNumber = _transaction.RetrievalReferenceNumber;

				_transactionClientResponse.TerminalId = _transaction.Terminal.TerminalId;

				_transactionClientResponse.MerchantId = _transaction.Terminal.CardAcceptorId;

				_transactionClientResponse.AdditionalData = _transaction.AdditionalData;

				// A non-EMV card leaves _deviceRefresh set, so the next cancel or decline resets
				// the device before it reports.
				if (_cardStatus != null && !_cardStatus.EmvCompatible)
					_deviceRefresh = true;

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				_isUnsuccessfullReversal = false;
				_transactionCompletedResult = false;

				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionRequireChip)
		{
			try
			{
				// Asks for the chip to be inserted. The read comes back through
				// OnReturnCheckCardResultEvent in TransactionRequireChip.
				_device.startCardEntry();
			}
			catch (Exception ex)
			{
				LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device start card entry error occurred.");
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv)
		{
			// Nothing to act on until OnRequestOnlineProcessEvent has stored a device response.
			if (_emvTransactionResponse == null)
				return;

			// The overall Response is checked first: an approved response goes to fallback, and a
			// decline or a cancel ends the transaction. Only other responses look at the finer
			// State, where an online authorisation or a refund decision builds _transaction from
			// the card data, and a card with several applications asks the user to choose.
			switch (_emvTransactionResponse.Response)
			{
				case Approved:
					_transactionStatus = FactoryTransactionStateEnum.TransactionFallback;
					break;

				case Declined:
					_transactionStatus = FactoryTransactionStateEnum.TransactionDeclined;
					break;

				case UserCancelled:
					_transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
					break;

				default:
					switch (_emvTransactionResponse.State)
					{
						case DescisionRequiredTrm:
							// The account comes from the chosen label, tested case-insensitively
							// in the order credit, cheque, save, universal, investment. "Gold
							// Credit Savings" gives Credit because credit is tested first. A null
							// or unmatched label gives Default. The same mapping is repeated
							// wherever a label picks an account.
							if (_selectedApplication == null)
								_accountSelected = IsoAccountTypeEnum.Default;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
								_accountSelected = IsoAccountTypeEnum.Credit;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
								_accountSelected = IsoAccountTypeEnum.Cheque;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
								_accountSelected = IsoAccountTypeEnum.Savings;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
								_accountSelected = IsoAccountTypeEnum.Universal;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
								_accountSelected = IsoAccountTypeEnum.Investment;
							else
								_accountSelected = IsoAccountTypeEnum.Default;

							_transaction =
									ConversionHelpers.convertForRefund(_emvTransactionResponse.AuthorisationResponse, _accountSelected, _transactionClientRequest,
											_terminal, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion,
											_deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
							// Marks an EMV refund, so TransactionOnlineAuth sends it to
							// TransactionSettle whatever its input mode.
							_emvRefund = true;
							_applicationLabel = _emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationLabel;

							_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
							break;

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
								_accountSelected = IsoAccountTypeEnum.Default;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
								_accountSelected = IsoAccountTypeEnum.Credit;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
								_accountSelected = IsoAccountTypeEnum.Cheque;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
								_accountSelected = IsoAccountTypeEnum.Savings;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
								_accountSelected = IsoAccountTypeEnum.Universal;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
								_accountSelected = IsoAccountTypeEnum.Investment;
							else
								_accountSelected = IsoAccountTypeEnum.Default;

							_transaction =
									ConversionHelpers.convertForRefund(_emvTransactionResponse.AuthorisationResponse, _accountSelected, _transactionClientRequest,
											_terminal, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion,
											_deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
							_applicationLabel = _emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationLabel;

							// Amounts are scaled by 100. With the default floor of 30000, a 450.00
							// credit sale (45000) asks for a budget period first, while exactly
							// 300.00 (30000) does not, because the test is strictly greater.
							if (_transaction.Account == IsoAccountTypeEnum.Credit || _transaction.Account == IsoAccountTypeEnum.Default)
								if (_transactionClientRequest.Amount > _budgetAmount)
								{
									_transactionStatus = FactoryTransactionStateEnum.TransactionBudget;
									break;
								}

							_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
							break;

						// The labels are copied so the later index lookup in
						// TransactionSelectApplicationMsrMiuraUserApplicationSelected works on
						// this list.
						case DescisionRequiredApplication:
							_cardApplications = new ArrayList<String>();
							_cardApplications.addAll(_emvTransactionResponse.Applications);
							_transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationEmv;
							break;

						default:
							break;
					}
					break;
			}

			ContinueEvent();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsr)
		{
			// A stripe card that asks for a PIN needs an account choice from the user first, so
			// the flow goes to ApplicationSelection.
			if (_cardStatus.Track2Masked.IsPinRequired)
			{
				_transactionStatus = FactoryTransactionStateEnum.ApplicationSelection;
				ContinueEvent();
				return;
			}

			_transactionClientRequest = new TransactionClientRequest();

			// The builder holds decimal strings. Multiplying by 100 gives the scaled amount:
			// "12.34" becomes 1234.0 before Helpers.doubleToLong turns it into a long. Every
			// request built in this class uses the same conversion.
			double amountPips = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
			double amountTip = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

			_transactionClientRequest.Amount = Helpers.doubleToLong(amountPips);
			_transactionClientRequest.TipAmount = Helpers.doubleToLong(amountTip);
			_transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
			_transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);
			_transactionClientRequest.Description = _factoryTransaction.Description;
			_transactionClientRequest.EmvTerminalRiskManagement = false;
			_transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

			// The receipt channel comes from the notification name, compared case-insensitively.
			// "sms" and "email" keep the receipt destination. An empty name, "none", any other
			// name or a missing type all mean no receipt.
			NotificationReceiptType notificationReceiptType = _factoryTransaction.NotificationReceiptType;

			if (notificationReceiptType != null)
			{
				if (Helpers.isEmpty(_factoryTransaction.NotificationReceiptType.Name))
					_factoryTransaction.NotificationReceiptType.Name = "None";

				if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}
				else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("sms"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
					_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
				}
				else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("email"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
					_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
				}
				else
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}
			}
			else
			{
				_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
				_transactionClientRequest.ReceiptClient.Receiver = null;
			}

			_transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;

			if (_factoryTransaction.RefundTransaction != null)
				_transactionClientRequest.PreviousTransaction = Integer.valueOf(_factoryTransaction.RefundTransaction.Id);

			if (_factoryTransaction.VoucherTransaction != null)
			{
				_transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
				_transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
				_transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
				_transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
				_transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
				_transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
				_transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
			}

			if (_factoryTransaction.AdditionalData != null)
			{
				if (_factoryTransaction.AdditionalData.size() > 0)
				{
					_transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
				}
			}

			// Stripe sales without a PIN always use the Default account.
			_accountSelected = IsoAccountTypeEnum.Default;

			_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;

			_transaction =
					ConversionHelpers
							.convertAsMagneticStripeRead(_cardStatus, _transactionClientRequest, _terminal, _onlinePin, _accountSelected, _lastSequence,
									_transactionClientRequest.TipAmount, _applicationVersion, _deviceInformation.SofwareInformation[0].Version,
									_deviceInformation.SofwareInformation[1].Version);

			ContinueEvent();

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionMsr)
		{
			// A swiped chip card must be inserted instead, unless fallback is already active for
			// this transaction; then the stripe data is used.
			if (_cardStatus.Track2Masked.IsChipCard)
			{
				if (!_fallBack)
					_transactionStatus = FactoryTransactionStateEnum.TransactionRequireChip;
				else
					_transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationMsr;
			}
			else
			{
				_transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationMsr;
			}

			ContinueEvent();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsrMiuraUserApplication)
		{
			// Without labels from the card, the user gets three fixed choices: Credit, Cheque and
			// Savings. An empty list is filled the same way.
			if (_cardApplications == null)
			{
				_cardApplications = new ArrayList<String>();
				_cardApplications.add("Credit");
				_cardApplications.add("Cheque");
				_cardApplications.add("Savings");
			}

			if (_cardApplications.size() == 0)
			{
				_cardApplications.add("Credit");
				_cardApplications.add("Cheque");
				_cardApplications.add("Savings");
			}

			OnFactoryEvents(FactoryEventEnum.OnUserApplicationSelectionRequired, _cardApplications);
			return;
		}

		// Same offer as the block above; continueTransactionApplication answers both.
		if (_transactionStatus == FactoryTransactionStateEnum.ApplicationSelection)
		{
			if (_cardApplications == null)
			{
				_cardApplications = new ArrayList<String>();
				_cardApplications.add("Credit");
				_cardApplications.add("Cheque");
				_cardApplications.add("Savings");
			}

			if (_cardApplications.size() == 0)
			{
				_cardApplications.add("Credit");
				_cardApplications.add("Cheque");
				_cardApplications.add("Savings");
			}

			OnFactoryEvents(FactoryEventEnum.OnUserApplicationSelectionRequired, _cardApplications);
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsrMiuraUserApplicationSelected)
		{
			// A null or "Cancel" choice aborts on the device. OnAbortEvent, finding
			// TransactionCancelled, then reports the cancel and sets Idle.
			if (_selectedApplication == null || _selectedApplication.equals("Cancel"))
			{
				_transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
				try
				{
					_device.abortTransaction("Cancelled");
				}
				catch (Exception ex)
				{
					LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device abort error occurred.");
				}

				return;
			}
			else
			{
				// The request is rebuilt from the builder here, in the same way as in
				// TransactionSelectApplicationMsr.
				_transactionClientRequest = new TransactionClientRequest();

				double amountPips = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
				double amountTip = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

				_transactionClientRequest.Amount = Helpers.doubleToLong(amountPips);
				_transactionClientRequest.TipAmount = Helpers.doubleToLong(amountTip);
				_transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
				_transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);
				_transactionClientRequest.Description = _factoryTransaction.Description;
				_transactionClientRequest.EmvTerminalRiskManagement = false;
				_transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

				NotificationReceiptType notificationReceiptType = _factoryTransaction.NotificationReceiptType;

				if (notificationReceiptType != null)
				{
					if (Helpers.isEmpty(_factoryTransaction.NotificationReceiptType.Name))
						_factoryTransaction.NotificationReceiptType.Name = "None";

					if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none"))
					{
						_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
						_transactionClientRequest.ReceiptClient.Receiver = null;
					}
					else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("sms"))
					{
						_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
						_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
					}
					else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("email"))
					{
						_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
						_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
					}
					else
					{
						_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
						_transactionClientRequest.ReceiptClient.Receiver = null;
					}
				}
				else
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}

				_transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;

				if (_factoryTransaction.RefundTransaction != null)
					_transactionClientRequest.PreviousTransaction = Integer.valueOf(_factoryTransaction.RefundTransaction.Id);

				if (_factoryTransaction.VoucherTransaction != null)
				{
					_transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
					_transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
					_transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
					_transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
					_transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
					_transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
					_transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
				}

				if (_factoryTransaction.AdditionalData != null)
				{
					if (_factoryTransaction.AdditionalData.size() > 0)
					{
						_transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
					}
				}

				if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
					_accountSelected = IsoAccountTypeEnum.Credit;
				else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
					_accountSelected = IsoAccountTypeEnum.Cheque;
				else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
					_accountSelected = IsoAccountTypeEnum.Savings;
				else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
					_accountSelected = IsoAccountTypeEnum.Universal;
				else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
					_accountSelected = IsoAccountTypeEnum.Investment;
				else
					_accountSelected = IsoAccountTypeEnum.Default;

				// No track data means a chip card. The chosen label's position in
				// _cardApplications is sent to the device, and a label not in the list (index -1)
				// cancels instead.
				if (_cardStatus.Track2Masked == null)
				{
					_transactionStatus = FactoryTransactionStateEnum.TransactionEmv;

					Integer applicationIndex = _cardApplications.indexOf(_selectedApplication);

					if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
						_accountSelected = IsoAccountTypeEnum.Credit;
					else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
						_accountSelected = IsoAccountTypeEnum.Cheque;
					else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
						_accountSelected = IsoAccountTypeEnum.Savings;
					else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
						_accountSelected = IsoAccountTypeEnum.Universal;
					else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
						_accountSelected = IsoAccountTypeEnum.Investment;
					else
						_accountSelected = IsoAccountTypeEnum.Default;

					if (applicationIndex == -1)
					{

						_transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
						try
						{
							_device.abortTransaction("Cancelled");
						}
						catch (Exception ex)
						{
							LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device abort error occurred.");
						}
					}
					else
					{
						_transactionStatus = FactoryTransactionStateEnum.TransactionEmv;

						try
						{
							_device.setApplication(applicationIndex);
						}
						catch (Exception ex)
						{
							LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device set application error occurred.");
						}
					}

					return;
				}
				else if (_cardStatus.Track2Masked.IsPinRequired)
				{
					// A stripe card with a PIN: the device is reset, and OnResetEvent in this
					// state builds the stripe transaction with the PIN already captured, applies
					// the budget check and continues.
					try
					{
						_device.sendResetCommand(false);
					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device reset error occurred.");
					}

					return;
				}
				else
				{
					// A stripe card without a PIN goes online directly with the chosen account;
					// this path makes no budget check.
					_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;

					_transaction =
							ConversionHelpers.convertAsMagneticStripeRead(_cardStatus, _transactionClientRequest, _terminal, _onlinePin, _accountSelected,
									_lastSequence, _transactionClientRequest.TipAmount, _applicationVersion, _deviceInformation.SofwareInformation[0].Version,
									_deviceInformation.SofwareInformation[1].Version);

					ContinueEvent();

					return;
				}
			}
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionBudgetUserSelected)
		{
			// No choice, meaning null, cancels the transaction.
			if (_selectedBudget == null)
			{
				_transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
				ContinueEvent();
				return;
			}
			else
			{
				// The labels are matched exactly and case-sensitively. Any other text, for example
				// "3 months", gives the Straight period.
				switch (_selectedBudget)
				{
					case "3 Months":
						_transaction.BudgetPeriod = BudgetPeriodEnum.ThreeMonths;
						break;

					case "6 Months":
						_transaction.BudgetPeriod = BudgetPeriodEnum.SixMonths;
						break;

					case "12 Months":
						_transaction.BudgetPeriod = BudgetPeriodEnum.TwelveMonths;
						break;

					case "24 Months":
						_transaction.BudgetPeriod = BudgetPeriodEnum.TwentyFourMonths;
						break;

					default:
						_transaction.BudgetPeriod = BudgetPeriodEnum.Straight;
						break;
				}

				_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
				ContinueEvent();
				return;
			}
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionVoid)
		{
			// Builds the request like the other paths, then turns the stored original into a void
			// in the same order as performReversalsTaskMethod. The difference is that the void's
			// sequence number here is the current _lastSequence.
			_transactionClientRequest = new TransactionClientRequest();

			double amountPips = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
			double amountTip = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

			_transactionClientRequest.Amount = Helpers.doubleToLong(amountPips);
			_transactionClientRequest.TipAmount = Helpers.doubleToLong(amountTip);
			_transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
			_transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);
			_transactionClientRequest.Description = _factoryTransaction.Description;
			_transactionClientRequest.EmvTerminalRiskManagement = false;
			_transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

			NotificationReceiptType notificationReceiptType = _factoryTransaction.NotificationReceiptType;

			if (notificationReceiptType != null)
			{
				if (Helpers.isEmpty(_factoryTransaction.NotificationReceiptType.Name))
					_factoryTransaction.NotificationReceiptType.Name = "None";

				if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}
				else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("sms"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
					_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
				}
				else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("email"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
					_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
				}
				else
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}
			}
			else
			{
				_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
				_transactionClientRequest.ReceiptClient.Receiver = null;
			}

			_transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;

			if (_factoryTransaction.RefundTransaction != null)
				_transactionClientRequest.PreviousTransaction = Integer.valueOf(_factoryTransaction.RefundTransaction.Id);

			if (_factoryTransaction.VoucherTransaction != null)
			{
				_transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
				_transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
				_transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
				_transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
				_transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
				_transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
				_transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
			}

			if (_factoryTransaction.AdditionalData != null)
			{
				if (_factoryTransaction.AdditionalData.size() > 0)
				{
					_transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
				}
			}

			// The original is found by the RefundTransaction Id that startTransaction requires for
			// voids. getItemById must find it, because its fields are read straight away.
			TransactionItem previousTransactionItem = _transactionRepository.getItemById(_transactionClientRequest.PreviousTransaction);
			Transaction previousTransaction =
					ConversionHelpers.convert(previousTransactionItem, _terminal, null, previousTransactionItem.SequenceNumber, _applicationVersion,
							_deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
			previousTransactionItem.TransactionType = "V";
			previousTransactionItem.TransactionDateTime = ConversionHelpers.dateTimeToDbString(ConversionHelpers.getCurrentDate());

			_transaction =
					ConversionHelpers.convert(previousTransactionItem, _terminal, previousTransaction, _lastSequence, _applicationVersion,
							_deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
			// The stored account becomes the receipt's application label.
			_applicationLabel = ConversionHelpers.convert(_transaction.Account);

			_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
			ContinueEvent();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.ReceiptResend)
		{
			// Sends the receipt of a stored transaction again, over the channel named in the
			// builder. A logged-in profile and device information are needed, because the terminal
			// is matched by serial number ignoring the first four characters, as in
			// OnReturnDeviceInfoEvent.
			ReceiptClientRequest receiptClientRequest = new ReceiptClientRequest();

			receiptClientRequest.ReceiptChannel = ConversionHelpers.convert(_factoryTransaction.NotificationReceiptType.Name);
			receiptClientRequest.Receiver = _factoryTransaction.ReceiptDestination;

			ResendReceipt resendReceipt = _factoryTransaction.ResendReceipt;
			TransactionItem lastTransaction =
					_transactionRepository.getByReferenceData(resendReceipt.RetrievalReferenceNumber, resendReceipt.Amount, resendReceipt.MaskedPan);

			for (Terminal terminals : _userResponse.SignedInUser.Terminals)
			{
				if (terminals.SerialNumber.toUpperCase(Locale.ENGLISH).substring(4)
						.equals(_deviceInformation.SerialNumber.toUpperCase(Locale.ENGLISH).substring(4)))
				{
					_terminal = terminals;
					break;
				}
			}

			// This check fails only when no terminal was matched earlier either, since _terminal
			// keeps any previous match.
			if (_terminal == null)
			{
				_device.disconnect();
				OnErrorEvent("The terminal number " + _deviceInformation.SerialNumber + " is not linked to your account.");
				return;
			}

			SendReceiptRequest sendReceiptRequest = new SendReceiptRequest();
			sendReceiptRequest.Receipt = ConversionHelpers.convert(receiptClientRequest, lastTransaction.Account);

			sendReceiptRequest.Transaction =
					ConversionHelpers.convert(lastTransaction, _terminal, null, lastTransaction.SequenceNumber, _applicationVersion,
							_deviceInformation == null ? "" : _deviceInformation.SofwareInformation[0].Version,
							_deviceInformation == null ? "" : _deviceInformation.SofwareInformation[1].Version);

			// Blocks for up to 60000 ms. A failure becomes an unsuccessful response, and in both
			// cases the listener gets a completion event with the outcome.
			SendReceiptResponse sendReceiptResponse = null;

			try
			{
				SendReceiptResponseTask sendReceiptResponseTask = new SendReceiptResponseTask();
				sendReceiptResponse =
						sendReceiptResponseTask.execute(_userCredentials, sendReceiptRequest, _context)
								.get(60000, TimeUnit.MILLISECONDS);
			}
			catch (Exception ex)
			{
				sendReceiptResponse = new SendReceiptResponse();
				sendReceiptResponse.IsSuccessful = false;
				sendReceiptResponse.Message = "Failed calling service.";
				LogError(ex, "TransactionFactory", "ContinueEvent", false, "");
			}

			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = sendReceiptResponse.IsSuccessful;
			_transactionClientResponse.Message = sendReceiptResponse.IsSuccessful ? "Receipt successfully sent." : "Resending receipt failed.";
			_transactionClientResponse.ResponseMessage = sendReceiptResponse.IsSuccessful ? "Receipt successfully sent." : "Resending receipt failed.";

			_transactionStatus = FactoryTransactionStateEnum.Idle;
			OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSaveSignature)
		{
			// Picks the receipt step and runs it first; that run reports the result and may start
			// the receipt thread. Only then does the signature upload start on its own thread, so
			// the app does not wait for the upload.
			switch (_transactionClientRequest.ReceiptClient.ReceiptChannel)
			{
				case Sms:
				case Email:
					_transactionStatus = FactoryTransactionStateEnum.TransactionSendReceipt;
					break;

				case None:
					_transactionStatus = FactoryTransactionStateEnum.TransactionApproved;
					break;
			}

			ContinueEvent();

			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						LogInformation("TransactionFactory", "ContinueEvent", "Sending signature message.");

						SaveSignatureRequest saveSignatureRequest = new SaveSignatureRequest();

						saveSignatureRequest.Signature = new DigitalSignature();
						// The image is sent labelled as JPEG, whatever bytes
						// continueTransactionSignature was given.
						saveSignatureRequest.Signature.Signature = _signatureImage;
						saveSignatureRequest.Signature.SignatureMimeType = ImageMimeTypesEnum.Jpeg;
						saveSignatureRequest.Transaction = _transaction;

						SaveSignatureTask saveSignatureResponseTask = new SaveSignatureTask();
						SaveSignatureResponse saveSignatureResponse =
								saveSignatureResponseTask.execute(_userCredentials, saveSignatureRequest, _context)
										.get(60000, TimeUnit.MILLISECONDS);

						if (saveSignatureResponse.IsSuccessful)
							LogInformation("TransactionFactory", "ContinueEvent", "Sending signature message succeeded.");
						else
							LogInformation("TransactionFactory", "ContinueEvent", "Sending signature message failed. Reason: + "
									+ saveSignatureResponse.Message);

					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", false, "");
					}
				}
			});

			thread.start();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.MandateTransaction)
		{
			try
			{
				// The mandate type comes from the builder, and the requests are its additional
				// data, which startTransaction requires to be non-empty.
				MandateRequest mandateRequest = new MandateRequest();
				mandateRequest.MandateType = ConversionHelpers.convert(_factoryTransaction);
				mandateRequest.Requests = _factoryTransaction.AdditionalData;

				ProcessMandateTask processMandateTask = new ProcessMandateTask();
				MandateResponse mandateResponse =
						processMandateTask.execute(_userCredentials, mandateRequest, _context).get(60000, TimeUnit.MILLISECONDS);

				// A null reply is thrown so that the catch below reports it as a failed call.
				if (mandateResponse == null)
				{
					throw new Exception();
				}

				_transactionClientResponse = new TransactionClientResponse();
				_transactionClientResponse.IsSuccessful = mandateResponse.IsSuccessful;
				_transactionClientResponse.Message =
						mandateResponse.IsSuccessful ? "Mandate submission succeeded." : "Mandate submission failed.";
				_transactionClientResponse.ResponseMessage =
						mandateResponse.IsSuccessful ? "Mandate submission succeeded." : "Mandate submission failed.";
				_transactionClientResponse.AdditionalData = mandateResponse.Responses;
				_transactionStatus = FactoryTransactionStateEnum.Idle;
				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
			}
			catch (Exception ex)
			{
				LogError(ex, "TransactionFactory", "ContinueEvent", true, "Could not connect to the provider service.");

				// A mandate has no card transaction; _transaction is changed only if one is left
				// over from earlier.
				if (_transaction != null)
				{
					_transaction.ResponseCode = "91";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "Unable to contact the service provider";
				}
				_generateReversal = true;

				_transactionClientResponse = new TransactionClientResponse();
				_transactionClientResponse.IsSuccessful = false;
				_transactionClientResponse.Message = "Failed calling the mandate processing authority service.";
				_transactionClientResponse.ResponseMessage = "Failed calling the mandate processing authority service.";

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
				return;
			}
		}

	}

    /**
     * Set FactoryListener change
     *
     * @param factoryListener The new change listener
     */
    public void setChangeListener(FactoryEvents factoryListener) {
        // Only one listener is kept: a new call replaces the old one, and null silences all
        // events.
        this.factoryListener = factoryListener;
    }

    private void ParseDccFinancialTransaction(TransactionItem existingTransaction) {
        // Builds a DCC financial request from the builder and the stored initial conversion row
        // that startTransaction found, then goes online without reading a card. No receipt is
        // sent, and the builder's additional data replaces the stored row's data.
        _transactionClientRequest = new TransactionClientRequest();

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
        if (_factoryTransaction.RefundTransaction != null) {
            _transactionClientRequest.PreviousTransaction = Integer.valueOf(_factoryTransaction.RefundTransaction.Id);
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

        if (_factoryTransaction.AdditionalData != null) {
            if (_factoryTransaction.AdditionalData.size() > 0) {
                _transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
            }
        }
        // startTransaction set IsDccInitialRequest to true before this call, which later makes
        // TransactionSettle skip the card.
        _transactionClientRequest.IsDccInitialRequest = _factoryTransaction.IsDccInitialRequest;
        _accountSelected = IsoAccountTypeEnum.Default;

        _transaction = ConversionHelpers.convert(existingTransaction, _terminal, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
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
        // Passes the key data straight to the device and returns its result; no field of this
        // class changes.
        return _device.injectBdkKeys(bdkList, checkDigitSValue);
    }

    /**
     * Inject app public keys programs that will be loaded in terminal
     *
     * @param capkList {@link CapkLists}
     */
    public boolean injectCapkPrograms(CapkLists capkList) {
        // Same pass-through for the public key lists.
        return _device.injectCapkPrograms(capkList);
    }

    /**
     * Inject aid programs that will be loaded in terminal
     *
     * @param aidList {@link  AidData}
     */
    public boolean injectAidPrograms(AidData aidList) {
        // Same pass-through for the contact application lists.
        return _device.injectAidPrograms(aidList);
    }

    /**
     * Inject aid programs that will be loaded in terminal
     *
     * @param nfcAidList {@link  AidData}
     */
    public boolean injectNfcAidPrograms(AidData nfcAidList) {
        // Same pass-through for the contactless application lists.
        return _device.injectNfcAidPrograms(nfcAidList);
    }


    /**
     * Get the current API version that the sdk is using
     *
     * @return The current API version that the sdk is using
     */
    public String ApiVersion() {
        // Returns an empty string once dispose has cleared the device.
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
        // Replaces the budget threshold used by both the EMV and the stripe paths. It is in scaled
        // units, so 50000 sets 500.00.
        _budgetAmount = floorLimit;
    }

    /**
     * Authenticate method initialize the sdk internal connectors and starts the authentication process
     *
     * @param userAuthRequest the user name and password
     * @return If authenticated properly otherwise authentication failed
     */
    public LoggedInUserResponse authenticate(UserAuthRequest userAuthRequest) {
        // Must run before any transaction: it fills _userResponse, which terminal matching uses,
        // and _services, which canPerformTransactionType uses. The call blocks for up to 60000 ms,
        // and a failure or timeout becomes an unsuccessful response that leaves the status at
        // None.
        _userCredentials = new UserCredentials();
        _userCredentials.UserName = userAuthRequest.UserName;
        _userCredentials.Password = userAuthRequest.Password;

        // The credentials go to ServiceConfiguration before the call, so they stay set even when
        // the login fails.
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
        if (!_userResponse.IsSuccessful) {
            LogStatus("Username: " + userAuthRequest.UserName + " authentication failed.");
            _status = FactoryStateEnum.None;
            return _userResponse;
        }
        LogStatus("Username: " + userAuthRequest.UserName + " authentication succeeded.");

        _status = FactoryStateEnum.UserAuthorized;
        _services = new ArrayList<>();
        // Collects each active service name once across all merchants; inactive services are
        // skipped.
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
        // Only already bonded devices are listed, and a device is kept when its name contains one
        // of three substrings. getDefaultAdapter returns null on hardware without Bluetooth.
        // Entries are keyed by name, so of two devices with the same name only the last is kept.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (Object bluetoothDevice : mBluetoothAdapter.getBondedDevices().toArray()) {
            BluetoothDevice device = (BluetoothDevice) bluetoothDevice;
            if (device.getName().toLowerCase(Locale.ENGLISH).contains("wise") || device.getName().toLowerCase(Locale.ENGLISH).contains("zip") || device.getName().toLowerCase(Locale.ENGLISH).contains("wp2")) {
                String name = device.getName();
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
        // Returns null before a successful login. An onboard reader gets an empty list flagged
        // IsOnboard; otherwise the list built by authenticate is returned unchanged.
        if (_status == FactoryStateEnum.None) {
            return null;
        }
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
        // The not-initialised and missing-device checks only raise an error event; the connection
        // is still attempted.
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

        _status = FactoryStateEnum.Connected;
        // OnConnectEvent then fetches the device information, which checks the terminal and raises
        // OnDeviceInformation.
        _isreset = false;
        // Set before connecting, because OnConnectEvent reads device information only in this
        // state; in any other state it just tells the app about the connection.
        _transactionStatus = FactoryTransactionStateEnum.ConnectDeviceInformation;
        _device.connect(device);
    }

    /**
     * terminates connection with bluetooth
     */
    public void disconnect() {
        LogStatus("Method disconnect called.");
        // Not being connected is reported as an error, but the disconnect command is still sent.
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
        // Releases the device, stops the reversal timer and clears all session state. If
        // _device.dispose throws, the later steps are skipped and only the error is reported.
        LogStatus("Method dispose called.");
        try {
            _device.dispose();
            _status = FactoryStateEnum.NotConnected;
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
        // Validates the request in a first if chain, which may rewrite the type (pre-authorisation
        // and both DCC types become Purchase), then starts the flow for the final type in a second
        // chain. The request itself comes from FactoryTransactionBuilder.getFactoryTransaction().
        LogStatus("Method startTransaction called.");

        // set current factory transaction
        _factoryTransaction = FactoryTransactionBuilder.getFactoryTransaction();
        // check that the profile can perform this transaction type
        if (!canPerformTransactionType(_factoryTransaction.CurrentTransactionType)) {
            OnErrorEvent("Your profile can not perform transactions of type " + _factoryTransaction.CurrentTransactionType.name());
            return;
        }
        if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.Purchase) {
            // Amounts are decimal strings. Double.valueOf throws on a non-numeric string, and
            // nothing in this method catches that.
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
            // A voucher needs a real receipt channel, so the name "none" in any case is refused.
            if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none")) {
                OnErrorEvent("Voucher requires Notification Receipt Type cannot be set to Type of None.");
                return;
            }
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.PreAuthT3) {
            if (_factoryTransaction.AdditionalData == null) {
                OnErrorEvent("AdditionalData tlv data not supplied.");
                return;
            } else {
                if (_factoryTransaction.AdditionalData.size() == 0) {
                    OnErrorEvent("AdditionalData tlv data not supplied.");
                    return;
                }
            }
            // Pre-authorisation carries its data in AdditionalData and must have a zero amount and
            // tip, such as "0.00".
            if (Double.valueOf(_factoryTransaction.Amount) > 0) {
                OnErrorEvent("Amount cannot be set;");
                return;
            }
            if (Double.valueOf(_factoryTransaction.TipAmount) > 0) {
                OnErrorEvent("TipAmount cannot be set;");
                return;
            }
            // Rewritten to Purchase here, so the second chain starts it as a purchase.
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
            // A DCC exchange request also runs as an ordinary card purchase.
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Purchase;
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.DccFinancialRequest) {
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
            // A DCC financial request reads no card. It reuses the stored initial conversion found
            // by DccInitialRefNumber and returns here without entering the second chain.
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Purchase;
            _factoryTransaction.IsDccInitialRequest = true;
            // retrieve dcc initial request reference data
            TransactionItem foundTransaction = _transactionRepository.getByReferenceData(_factoryTransaction.DccInitialRefNumber);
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
            // Stored amounts have no decimal point, so "12.34" is searched as "1234". The void and
            // refund lookups block a second void or refund of the same original.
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
        // Purchases and refunds start at GetTerminal, and resetInternal resets the device. The
        // callbacks then run in turn: OnResetEvent reads the device information,
        // OnReturnDeviceInfoEvent matches the terminal, steps the sequence and resets again into
        // StartTransaction, OnResetEvent asks for the P2PE status, and OnP2PeStatusEvent starts
        // card entry.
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
            // A void waits for device information in GetTerminalVoid. OnReturnDeviceInfoEvent then
            // moves to TransactionVoid, which builds the void from the stored row without reading
            // a card.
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
            // Resending a receipt uses no card and no reset; ContinueEvent handles it at once.
            _transactionStatus = FactoryTransactionStateEnum.ReceiptResend;
            ContinueEvent();
        } else if (_factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT1
                || _factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT2
                || _factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT3) {
            // Mandates go straight to the service, without the device.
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
        List<TransactionItem> transactions = new ArrayList<>();
        try {
            // Returns an empty list after dispose or before initialisation; errors are logged and
            // also give an empty list.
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
        try {
            if (!_innitialized) {
                return;
            }
            // The months value is passed on unchanged; sendFeedback passes 4000.
            _logRepository.minimizeLog(months);
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "minimizeLogs", false, "");
        }
    }

    /**
     * Clear logs
     */
    public void clearLogs() {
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

        // Answers an application prompt. The status is set and ContinueEvent runs synchronously on
        // the calling thread, whatever the status was before. True means the step ran without
        // throwing, not that the transaction succeeded.
        boolean newly = false;
        if (application == null) {
            LogInformation("TransactionFactory", "continueTransactionApplication", "Application not provided.");
            OnErrorEvent("Application not provided.");
            return newly;
        }

        try {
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
        // Same pattern for the budget prompt. The text must match one of the exact labels in
        // TransactionBudgetUserSelected to give a budget period.
        LogStatus("Method continueTransactionBudget called.");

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
        // Same pattern for the signature prompt. The array reference is kept as given until the
        // upload thread sends it.
        LogStatus("Method continueTransactionSignature called.");

        boolean newly = false;
        if (signatureData == null) {
            LogInformation("TransactionFactory", "continueTransactionSignature", "Signature not provided.");
            OnErrorEvent("Signature not provided.");
            return newly;
        }

        try {
            _signatureImage = signatureData;
            _transactionStatus = FactoryTransactionStateEnum.TransactionSaveSignature;
            ContinueEvent();
            newly = true;
        } catch (Exception ex) {
            LogError(ex, "TransactionFactory", "continueTransactionSignature", true, "Continue signature event error.");
        }
        return newly;
    }

    public void getPrepaids() {
        // Returns the cached list through OnAvailablePrepaids when a terminal is known. Otherwise
        // it sets GetPrepaids and resets the device, and the list arrives later through
        // OnResetEvent, OnReturnDeviceInfoEvent and ContinueEvent.
        LogStatus("Method getPrepaids called.");
        if (!this._innitialized) {
            LogError(new Exception("TransactionFactory not initialized."), "TransactionFactory", "getPrepaids", true, "TransactionFactory not initialized.");
            return;
        }
        if ((this._terminal != null) && (this._prepaidMerchandiseResponse != null)) {
            this._transactionStatus = FactoryTransactionStateEnum.Idle;
            OnFactoryEvents(FactoryEventEnum.OnAvailablePrepaids, this._prepaidMerchandiseResponse);
        } else {
            this._transactionStatus = FactoryTransactionStateEnum.GetPrepaids;
            resetInternal(false);
        }
    }

    public List<String> getSendReceiptTypes() {
        LogStatus("Method getSendReceiptTypes called.");
        // Blocks for up to 60000 ms; any failure gives an empty list.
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

    public FeedbackResponse sendFeedback(FeedbackRequest request) {
        LogStatus("Method sendFeedback called.");
        try {
            // Stored logs are attached only when the request brings none, whether null or empty,
            // and the log is trimmed after they are copied.
            boolean flag = false;
            if (request.Logs == null) {
                flag = true;
            }
            if (request.Logs != null) {
                flag = request.Logs.isEmpty();
            }
            if (flag) {
                request.Logs = new ArrayList();
                for (LogItem item : getLogs()) {
                    FeedbackLogs log = new FeedbackLogs();
                    log.Level = item.Level;
                    log.ProcessId = item.ProcessId;
                    // The log Id becomes the FeedbackId by way of its decimal string.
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
            // Blocks for up to 60000 ms. A failure or timeout becomes an unsuccessful response
            // instead of an exception.
            return (FeedbackResponse) task.execute(new Object[]{this._userCredentials, request, this._context}).get(60000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            FeedbackResponse response = new FeedbackResponse();
            response.IsSuccessful = false;
            response.Message = "Failed calling the service.";
            LogError(e, "TransactionFactory", "sendFeedback", false, "");
            return response;
        }
    }

    public boolean hasOnboardPrinter() {
        // False until device information has been read.
        if (this._deviceInformation == null) {
            return false;
        }
        return this._deviceInformation.IsSupportedPrinter;
    }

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
        // This callback only raises the fixed amount error to the app.
        OnErrorEvent("Amount must be bigger than 0.");
    }

    @Override
    public void OnReturnDccDataForCard(CardData cardData) {
        // Builds the DCC conversion request from a card read and sends it online. The status is
        // set to TransactionOnlineAuth first, so the ContinueEvent at the end runs the online step
        // with whichever transaction was built.
        LogStatus("OnReturnDccDataForCard. FactoryTransactionStateEnum : " + this._transactionStatus.name());
        try {
            this._transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
            // A non-EMV card with no card present takes the stripe path, with a request rebuilt
            // from the builder. Otherwise the device encrypts the track data and the request built
            // earlier is reused.
            if ((!this._cardStatus.EmvCompatible) && (!this._cardStatus.CardPresent)) {
                this._transactionClientRequest = new TransactionClientRequest();

                double amount = Helpers.stringToDouble(this._factoryTransaction.Amount) * 100.0D;
                double tipAmount = Helpers.stringToDouble(this._factoryTransaction.TipAmount) * 100.0D;

                this._transactionClientRequest.Amount = Helpers.doubleToLong(amount);
                this._transactionClientRequest.TipAmount = Helpers.doubleToLong(tipAmount);
                this._transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
                this._transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(this._factoryTransaction);
                this._transactionClientRequest.Description = this._factoryTransaction.Description;
                this._transactionClientRequest.EmvTerminalRiskManagement = false;

                this._transactionClientRequest.ReceiptClient = new ReceiptClientRequest();
                if (this._factoryTransaction.NotificationReceiptType == null) {
                    this._transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
                    this._transactionClientRequest.ReceiptClient.Receiver = null;
                } else {
                    if (Helpers.isEmpty(this._factoryTransaction.NotificationReceiptType.Name)) {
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
                if ((this._factoryTransaction.AdditionalData != null) && (this._factoryTransaction.AdditionalData.size() > 0)) {
                    this._transactionClientRequest.AdditionalData = this._factoryTransaction.AdditionalData;
                }
                this._accountSelected = IsoAccountTypeEnum.Default;

                this._transaction = ConversionHelpers.convertAsMagneticStripeRead(this._cardStatus, this._transactionClientRequest, this._terminal, this._onlinePin, this._accountSelected, this._lastSequence, this._transactionClientRequest.TipAmount, this._applicationVersion, this._deviceInformation.SofwareInformation[0].Version, this._deviceInformation.SofwareInformation[1].Version);
            } else {
                EncryptedData data = this._device.encryptData(cardData.TrackData);

                data.MaskedPan = cardData.MaskedPan;
                this._accountSelected = IsoAccountTypeEnum.Default;

                // The account comes from the first application label, upper-cased and tested in
                // order: the cheque markers first, then "SAV", then "CREDIT". "SAVINGS" gives
                // Savings. No labels, or no match, gives Default.
                int apps = cardData.Applications.size();
                if (apps > 0) {
                    String appLabel = cardData.Applications.get(0);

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
                this._transaction = ConversionHelpers.convertForDccConversionRequest(data, this._accountSelected, this._transactionClientRequest, this._terminal, this._lastSequence, this._transactionClientRequest.TipAmount, this._applicationVersion, this._deviceInformation.SofwareInformation[0].Version, this._deviceInformation.SofwareInformation[1].Version);
            }
            ContinueEvent();
        } catch (Exception e) {
            LogError(e, "TransactionFactory", "OnReturnDccDataForCard", true, "Dcc initial transaction cancelation error.");
        }
    }

    @Override
    public void OnConnectEvent(boolean extraInfo) {
        // Only a connection started by connect(), which leaves ConnectDeviceInformation, reads
        // device information. Any other connection is passed to the app as OnBTv2Connected.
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
        // The information is stored in every state, but in Idle nothing more happens.
        this._deviceInformation = response;
        if (this._transactionStatus == FactoryTransactionStateEnum.Idle) {
            return;
        }
        // The reader is matched to one of the logged-in user's terminals by serial number,
        // ignoring the first four characters, so "ABCD1234" matches "WXYZ1234". Both serials must
        // be at least four characters long for substring(4).
        for (Terminal terminal : this._userResponse.SignedInUser.Terminals) {
            if (terminal.SerialNumber.toUpperCase(Locale.ENGLISH).substring(4).equals(this._deviceInformation.SerialNumber.toUpperCase(Locale.ENGLISH).substring(4))) {
                this._terminal = terminal;
                break;
            }
        }
        // No match disconnects the device. MerchantCannotUseTerminal makes OnDisconnectEvent
        // return to Idle without a disconnect event.
        if (this._terminal == null) {
            this._transactionStatus = FactoryTransactionStateEnum.MerchantCannotUseTerminal;
            this._device.disconnect();
            OnErrorEvent("The terminal number " + this._deviceInformation.SerialNumber + " is not linked to your account.");
            return;
        }
        // Sequence numbers wrap around after six digits.
        if (this._terminal.SequenceNumber == this._lastSequence) {
            this._lastSequence = (this._lastSequence + 1L) % 1000000L;
        } else if (this._lastSequence == 0L) {
            this._lastSequence = (this._terminal.SequenceNumber + 1L) % 1000000L;
        } else {
            this._lastSequence = (this._lastSequence + 1L) % 1000000L;
        }
        if (!this._isreset) {
            OnFactoryEvents(FactoryEventEnum.OnDeviceInformation, response);
        }
        // The state that asked for the information decides what follows. A connect ends in Idle, a
        // void goes to TransactionVoid, a prepaid request fetches the list, and a sale resets the
        // device again into StartTransaction or TransactionManual.
        if (this._transactionStatus == FactoryTransactionStateEnum.ConnectDeviceInformation) {
            this._transactionStatus = FactoryTransactionStateEnum.Idle;
        } else if (this._transactionStatus == FactoryTransactionStateEnum.GetTerminalVoid) {
            this._transactionStatus = FactoryTransactionStateEnum.TransactionVoid;
            ContinueEvent();
        } else if (this._transactionStatus == FactoryTransactionStateEnum.GetPrepaids) {
            ContinueEvent();
        } else if (this._manualTransaction == false) {
            this._transactionStatus = FactoryTransactionStateEnum.StartTransaction;
            try {
                this._device.sendResetCommand(false);
            } catch (Exception e) {
                LogError(e, "TransactionFactory", "OnReturnDeviceInfoEvent", true, "Device reset error occurred.");
            }
        } else {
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
        // Reset answers are routed by status. The three fetch states read device information, and
        // StartTransaction checks the P2PE status before card entry. The closing states of a
        // decline or a failed swipe report to the app. Any status without a branch ignores the
        // reset.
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
            // Idle after a refresh reset: the flag is cleared and nothing is reported.
            this._deviceRefresh = false;
        } else if (this._transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsr) {
            // Prepares the default labels and, for a PIN card, asks the device for the online PIN.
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
            if (this._cardStatus.Track2Masked.IsPinRequired) {
                try {
                    this._device.getOnlinePin();
                } catch (Exception e) {
                    LogError(e, "TransactionFactory", "OnResetEvent", true, "Device get online pin error occurred.");
                }
            }
        } else if (this._transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsrMiuraUserApplicationSelected) {
            // A PIN prompt cancelled on the device ends the transaction with code "06". Otherwise
            // the stripe transaction is built with the chosen account and the captured PIN.
            if ((this._onlinePin != null) && (this._onlinePin.UserCancelled)) {
                this._transactionStatus = FactoryTransactionStateEnum.Idle;
                this._transactionClientResponse = new TransactionClientResponse();
                this._transactionClientResponse.IsCancelled = this._onlinePin.Canceled;
                this._transactionClientResponse.ResponseMessage = "Transaction cancelled";
                this._transactionClientResponse.ResponseCode = "06";
                this._transactionClientResponse.DeclinedReason = "User cancel on device.";
                this._transactionClientResponse.IsSuccessful = false;

                OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, this._transactionClientResponse);

                return;
            }
            this._transaction = ConversionHelpers.convertAsMagneticStripeRead(this._cardStatus, this._transactionClientRequest, this._terminal, this._onlinePin, this._accountSelected, this._lastSequence, this._transactionClientRequest.TipAmount, this._applicationVersion, this._deviceInformation.SofwareInformation[0].Version, this._deviceInformation.SofwareInformation[1].Version);

            // Stripe cards without a PIN need a signature.
            this._signatureRequired = !this._cardStatus.Track2Masked.IsPinRequired;
            this._applicationLabel = ConversionHelpers.toString(this._transaction.Account);
            // Example: a 450.00 Default-account sale (45000) above the 30000 floor asks for a
            // budget, while a Cheque sale never does.
            if ((this._transaction.Account != null) && ((this._transaction.Account == IsoAccountTypeEnum.Credit) || (this._transaction.Account == IsoAccountTypeEnum.Default)) && (this._transactionClientRequest.Amount > this._budgetAmount)) {
                this._transactionStatus = FactoryTransactionStateEnum.TransactionBudget;
            } else {
                this._transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
            }
            ContinueEvent();
        } else if (this._transactionStatus == FactoryTransactionStateEnum.TransactionDeclined) {
            this._deviceRefresh = false;
            this._transactionStatus = FactoryTransactionStateEnum.Idle;

            OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, this._transactionClientResponse);
        } else if (this._transactionStatus == FactoryTransactionStateEnum.FailedCardSwipe) {
            this._deviceRefresh = false;
            // A response built earlier is reused; the failed-swipe report is created only when
            // none exists.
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
            // Restarts card reading for fallback. On devices matching inniDevice's first two
            // string pairs the app is only told to insert the card, while other devices start card
            // entry.
            this._transactionStatus = FactoryTransactionStateEnum.StartTransaction;
            try {
                String lowerManufacturer = Build.MANUFACTURER.toLowerCase();
                String lowerModel = Build.MODEL.toLowerCase();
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
        // The status is stored in any state, but card entry starts only in StartTransaction.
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

    @Override
    public void OnReturnCheckCardResultEvent(CardStatus cardStatus) {
        // Routes a card read. In StartTransaction the checks run in order: stripe data, an
        // inserted card, contactless, then the prompt and timeout flags. In TransactionRequireChip
        // only an EMV chip continues, and anything else falls back. In other states the result is
        // stored but otherwise ignored.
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

                    if (_cardStatus.Track2Masked != null)
                        useOnlineTransactionCondition = _cardStatus.Track2Masked.MustGoOnline;

                    // Both outcomes move to TransactionMsr. A card that must go online collects
                    // the PIN first, and OnReturnPinEntryResultEvent then continues from
                    // TransactionMsr.
                    if (useOnlineTransactionCondition) {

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

                    return;
                }

                // Validate if there's ICC Card Present.
                if (_cardStatus.CardPresent) {

                    // Without a started transaction the inserted card is ignored.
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

                        // Only the EMV state builds the device request here; a fallback is left to
                        // the ContinueEvent call below.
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
                            _transactionClientRequest.EmvTerminalRiskManagement = false;

                            //Create receiptclientrequest object
                            _transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

                            //Get notification type
                            if (_factoryTransaction.NotificationReceiptType != null) {

                                // Unlike the stripe paths, an unknown notification name leaves the
                                // channel unset, and the receipt destination is copied whatever
                                // the channel.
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
                                _transactionClientRequest.PreviousTransaction = Integer.valueOf(_factoryTransaction.RefundTransaction.Id);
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
                            // The transaction is handed to the device before EMV starts. The
                            // set-amount request that follows sends its own copy of the sequence.
                            try {
                                // Set the current transaction values.
                                _device.setTransaction(_transactionClientRequest, _lastSequence);

                                // Send a message to the device for EMV to start processing.
                                _device.startEmv();

                            } catch (Exception ex) {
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

                // Contactless builds the same request as the chip path, then starts the NFC
                // routine. The status is set to TransactionEmv between the two calls, so the
                // routine's callbacks are handled as EMV.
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
                        _transactionClientRequest.PreviousTransaction = Integer.valueOf(_factoryTransaction.RefundTransaction.Id);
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

                    // Prompt and timeout flags only show a message; the transaction stays in
                    // StartTransaction.
                    OnStatusMessageEvent("Insert card. ICC card detected.");

                } else if (_cardStatus.NotIccCard) {
                    OnStatusMessageEvent("Swipe card. No ICC card.");

                } else if (_cardStatus.TimeOut) {
                    OnStatusMessageEvent("Card timeout occurred.");
                } else {
                    // Stop this request.
                    try {
                        // A result with none of these flags aborts the device. In StartTransaction
                        // the abort's answer only repeats a low-battery warning.
                        _device.abortTransaction("Transaction declined.");
                    } catch (Exception ex) {
                        LogError(ex, "TransactionFactory", "OnReturnCheckCardResultEvent", true, "Device abort error occurred.");
                    }
                }
                break;


            // This is reached after a swiped chip card. The next card result decides between EMV
            // and fallback: an EMV card takes the StartTransaction chip path, which builds the
            // request and starts EMV, and ContinueEvent acts on a fallback.
            case TransactionRequireChip:
                // Since we are falling back from the previous transaction, make sure that the current card is a chip card.
                if (_cardStatus.EmvCompatible) {
                    // Change the current transaction status.
                    _transactionStatus = FactoryTransactionStateEnum.StartTransaction;
                    OnReturnCheckCardResultEvent(cardStatus);
                    return;
                } else {
                    // Change the current transaction status.
                    _transactionStatus = FactoryTransactionStateEnum.TransactionFallback;
                }

                ContinueEvent();
                break;
            default:
                break;
        }
    }

    @Override
    public void OnReturnCancelCheckCardEvent(boolean isCancelByUser) {
        // A cancelled card check ends the transaction with code "06" in five states. The message
        // names a failed swipe for StartTransaction and TransactionDeclined, and a cancel for the
        // other three. Other states ignore this callback.
        LogStatus("OnReturnCancelCheckCardEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        if (_transactionStatus == FactoryTransactionStateEnum.TransactionCancelled) {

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

        // Answers only in TransactionEmv. The current sequence is sent and then stepped: 42 is
        // sent and _lastSequence becomes 43, so the next number taken from it is already new.
        LogStatus("OnRequestSetAmountEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // Check if the current transaction is an EMV transaction.
        if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv) {

            // Build a new object for EmvTransactionInfo
            EmvTransactionInfo emvTransactionInfo = new EmvTransactionInfo();
            emvTransactionInfo.Amount = _transactionClientRequest.Amount;
            emvTransactionInfo.DateTimeStamp = _transactionClientRequest.DateTimeStamp;
            emvTransactionInfo.PerformTrm = _transactionClientRequest.EmvTerminalRiskManagement;
            emvTransactionInfo.TranType = _transactionClientRequest.EmvTransActionType;
            emvTransactionInfo.SequenceNumber = _lastSequence;
            _lastSequence = (_lastSequence + 1) % 1000000;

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

    @Override
    public void OnReturnAmountConfirmResultEvent(boolean confirmAmount) {
        LogStatus("OnReturnAmountConfirmResultEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
    }

    @Override
    public void OnReturnBatchDataEvent(Hashtable<String, String> batchData) {
        _batchResult = batchData;
    }

    @Override
    public void OnRequestSelectApplicationEvent(ArrayList<String> applicationLabels) {
        LogStatus("OnRequestSelectApplicationEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());
        // Keeps the device's own labels, so the index sent back later matches the device's list,
        // then asks the app to choose.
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

        // A fresh OnlinePin replaces the previous one on every result, so an old PIN never carries
        // into this one.
        _onlinePin = new OnlinePin();

        // Store the values of the pin entry when both are present and the entry was not cancelled.
        if (!Helpers.isEmpty(pinEntry) && !Helpers.isEmpty(ksn) && !cancelEntry) {
            _onlinePin = new OnlinePin();
            _onlinePin.Canceled = false;
            _onlinePin.OnlinePinData = Helpers.hexStringToByteArray2(pinEntry);
            _onlinePin.OnlinePinKsn = Helpers.hexStringToByteArray2(ksn);
            _onlinePin.UserCancelled = false;
        }

        // A cancelled entry calls OnAbortEvent directly with TransactionCancelled, which reports
        // the cancel and sets Idle. The check below then finds Idle and does nothing.
        if (cancelEntry) {
            _transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
            OnAbortEvent(true);
        }

        // Based on the current state of the transaction continue it.
        if (_transactionStatus == FactoryTransactionStateEnum.TransactionMsr) {
            // Only the stripe flow continues on the PIN here; in other states the PIN is kept for
            // a later step.
            ContinueEvent();
        }
    }

    @Override
    @SuppressWarnings("unused")
    public void OnRequestFinalConfirmEvent(boolean cancelEntry) {

        LogStatus("OnRequestFinalConfirmEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // Confirm EMV transactions on the device.
        if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv) {
            // Only EMV transactions are confirmed; in other states the request gets no answer
            // here.
            try {
                _device.sendFinalConfirmResult();
            } catch (Exception ex) {
                LogError(ex, "TransactionFactory", "OnRequestFinalConfirmEvent", true, "Device send final confirmation error occurred.");
            }
        }
    }

    @Override
    public void OnReturnTransactionResultEvent(TransactionResult transactionResult)
    {
        LogStatus("OnReturnTransactionResultEvent. FactoryTransactionStateEnum : " + _transactionStatus.name());

        // The card's final verdict. It is stored first because TransactionApproved compares it
        // with the service's answer later on.
        _transactionCompletedResult = transactionResult.Approved;

        // Cancelled, or an EMV transaction that was not approved: abort the device
        if (transactionResult.Cancelled || (!_transactionCompletedResult && _transactionStatus == FactoryTransactionStateEnum.TransactionEmv))
        {
           // A cancel, or an EMV decline: on devices matching inniDevice's first two string pairs,
           // the cancel is reported directly through ContinueEvent. Elsewhere the device is
           // aborted, and OnAbortEvent reports it.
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
            // The card's answer to settlement. Storage follows, and a non-EMV card marks the
            // device for a refresh.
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
            // Any other state reports a decline but leaves the status unchanged.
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
        // Only LowWarning acts: the flow goes to Idle, the app is told, and the device
        // disconnects. _deviceBatteryLow is set after the event, so it changes only the next error
        // message.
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
        // The device either asks for online processing or, in TransactionSettle, answers the
        // issuer data. The device's authorisation data is always wrapped with State
        // OnlineAuthorisationRequired and Response Success.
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

        // The card's answer to the issuer data. The status is set to storage first, so the
        // ContinueEvent at the end stores the result.
        if (_transactionStatus == FactoryTransactionStateEnum.TransactionSettle)
        {
            _transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;

            if (_transaction.TransactionType == TransactionTypesEnum.Purchase)
            {
                // The settlement row gets its own sequence number: 42 becomes 43.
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
                    // Example: a first CVM byte of 0x1E gives 0x1E & 0x3F = 30, so a signature is
                    // needed; 0x42 gives 2, so no signature is needed.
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
                // For non-purchases no signature is asked, and the card is aborted after an
                // approval.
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
            // First call: the chosen account and the strict budget test decide between
            // TransactionBudget and TransactionOnlineAuth, as in the TransactionEmv block of
            // ContinueEvent.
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
                            _transactionClientRequest, _terminal, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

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
                            _transactionClientRequest, _terminal, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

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
        // A disconnect caused by an unknown terminal is silent and returns to Idle; any other
        // disconnect is passed to the app.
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
        // Logs without showing the message, then raises OnError. LogError with showMessage set
        // also ends up here, so the low-battery swap in OnFactoryEvents applies to those messages
        // too.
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
        // Abort answers: a decline is reported, or after a non-EMV card the device is reset first
        // and OnResetEvent in TransactionDeclined reports it. TransactionSaveToDb resumes storage,
        // a cancel is reported, and any other state only repeats a low-battery warning.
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
                OnFactoryEvents(FactoryEventEnum.OnBatteryStatusLow, _batteryStatus);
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
        // Any printer status other than Success is reported as an error that carries the status
        // name.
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
        // Device status texts go to the app unchanged, as OnDeviceStatusEvent.
        OnFactoryEvents(FactoryEventEnum.OnDeviceStatusEvent, s);
    }
}
