package com.dravator.paycorptransactlib;

import android.content.Context;
import android.device.SEManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContantPara;
import com.selderix.i9000s.api.emv.EmvApi;
import com.selderix.i9000s.api.emv.PayPassApi;
import com.selderix.i9000s.api.emv.PayPassTransData;
import com.selderix.i9000s.api.emv.TermParaData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the onboard terminal through its EMV API: EmvApi for the chip, the stripe and card
 * detection, PayPassApi for contactless cards, and the terminal's PIN pad (SEManager). The API's
 * callbacks arrive from SeldeRixDeviceListener, the PIN pad's from SeldeRixDevicePedInputListener,
 * both through OnDeviceListenerEvent; they are handled in HandleDeviceListernerEvents and
 * forwarded to the DeviceEvents listener by OnDeviceEvents, as MSwipeDevice does.
 *
 * EmvApi's card check, EMV start and application selection block until the card answers, so they
 * run on one worker thread, and so do the callbacks they raise. The kernel waits for some answers
 * inside its callbacks (the amount, the card number confirmation), so those are given there.
 */
class SeldeRixDevice implements DeviceListenerEvents, PedListenerEvents {
    /**
     * The terminal's EMV API. Static, because SeldeRixHandler reaches it without an instance.
     */
    static EmvApi _rovoDevice;
    //Contactless kernel, created with the EMV API
    private PayPassApi _payPassApi;
    //Country (South Africa) and currency (Rand) of the terminal
    private static final String COUNTRY_CODE = "0710";
    private static final String CURRENCY_CODE = "710";
    //How long a card check waits for a card (ms)
    private static final String CHECK_CARD_TIMEOUT = "60000";
    private boolean IsInnitialized = false;
    //Version info
    public String ApiVersion = null;
    //The terminal is the onboard device
    public final Boolean IsOnboardDevice = true;
    private DeviceInformation _deviceInformation;
    private CardStatus _cardStatus;
    //Storing the transaction info
    private EmvTransactionInfo _transactionInfo;
    private EmvAuthorisationResponse _emvAuthResponse;
    private TransactionClientRequest _transactionClientRequest;
    /**
     * Set only by setTransaction.
     */
    private long _lastSequence;
    private enum PinRequest { Emv, Swipe, Contactless }

    /**
     * True while the last card was tapped, so the contactless kernel holds the transaction.
     */
    private boolean _contactless;
    /**
     * Which request the PIN pad is answering: an EMV online PIN, a swiped card's PIN or a
     * contactless PIN.
     */
    private PinRequest _pinRequest;
    private PinBlockResult _pinBlock;
    private MSwipeDeviceStatusEnum _status = MSwipeDeviceStatusEnum.NotInnitialized;
    private AppCompatActivity _activity;
    private Context _context;
    private SeldeRixDeviceListener _deviceListener;
    private SeldeRixDevicePedInputListener _pedInputListener;
    private LogRepository _logRepository;
    private ExecutorService _worker;
    private DeviceEvents deviceListener;

    private void OnDeviceEvents(SynchronizedEventEnum event, Object args) {
        // Events are dropped silently until setChangeListener has been called. Each case casts
        // args to the type its callback takes.
        if (deviceListener != null) {
            switch (event) {
                case OnRequestSetAmount:
                    deviceListener.OnRequestSetAmountEvent((Boolean) args);
                    break;
                case OnRequestOnlineProcess:
                    deviceListener.OnRequestOnlineProcessEvent((EmvAuthorisationResponse) args);
                    break;
                case OnRequestFinalConfirm:
                    deviceListener.OnRequestFinalConfirmEvent((Boolean) args);
                    break;
                case OnRequestPinEntry:
                    deviceListener.OnRequestPinEntryEvent(args);
                    break;
                case OnReturnTransactionResult:
                    deviceListener.OnReturnTransactionResultEvent((TransactionResult) args);
                    break;
                case OnRequestSelectApplication:
                    deviceListener.OnRequestSelectApplicationEvent((ArrayList<String>) args);
                    break;
                case OnWaitingForCard:
                    deviceListener.OnWaitingForCardEvent((Boolean) args);
                    break;
                case OnError:
                    deviceListener.OnErrorEvent((String) args);
                    break;
                case OnAbort:
                    deviceListener.OnAbortEvent((Boolean) args);
                    break;
                case OnResetCommand:
                    deviceListener.OnResetEvent((DeviceInformation) args);
                    break;
                case OnP2PeStatus:
                    deviceListener.OnP2PeStatusEvent((P2PeStatus) args);
                    break;
                case OnReturnDeviceInfo:
                    _deviceInformation = (DeviceInformation) args;
                    deviceListener.OnReturnDeviceInfoEvent(_deviceInformation);
                    break;
                case OnBTv2Connected:
                    deviceListener.OnConnectEvent((Boolean) args);
                    break;
                case OnBTv2Disconnected:
                    deviceListener.OnDisconnectEvent((Boolean) args);
                    break;
                case OnReturnReversalData:
                    deviceListener.OnReturnReversalDataEvent((Boolean) args);
                    break;
                case OnReturnAmountConfirmResult:
                    deviceListener.OnReturnAmountConfirmResultEvent((Boolean) args);
                    break;
                case OnReturnPinEntryResult:
                    PinEntery pinData = (PinEntery) args;
                    deviceListener.OnReturnPinEntryResultEvent(pinData.PinBlock, pinData.PinKsn, pinData.IsUserCancelled);
                    break;
                case OnReturnCheckCardResult:
                    deviceListener.OnReturnCheckCardResultEvent((CardStatus) args);
                    break;
                case OnReturnCancelCheckCard:
                    deviceListener.OnReturnCancelCheckCardEvent((Boolean) args);
                    break;
                case OnReturnBatchData:
                    deviceListener.OnReturnBatchDataEvent((Hashtable<String, String>) args);
                    break;
                case ReadTerminalSettings:
                    deviceListener.OnReadTerminalSettingsEvent(args);
                    break;
                case UpdateTerminalSettings:
                    deviceListener.OnUpdateTerminalSettingsEvent(args);
                    break;
                case DeviceStatusMessage:
                    deviceListener.OnStatusMessageEvent((String) args);
                    break;
            }
        }
    }

    /**
     * Translates the EMV API's and the PIN pad's events into listener events and answers the ones
     * the kernel waits for. Event types without a case are ignored.
     */
    private void HandleDeviceListernerEvents(SynchronizedEventEnum event, Object args) {
        try {
            switch (event) {
                case OnRequestSetAmount:
                    // The factory answers with setAmount inside this call, and the kernel reads
                    // the amount as soon as it returns.
                    OnDeviceEvents(event, true);
                    break;
                case OnRequestConfirmCardno:
                    // The kernel cancels the card unless the number is confirmed inside this call.
                    _rovoDevice.sendConfirmCardnoResult(true);
                    break;
                case OnRequestFinalConfirm:
                    OnDeviceEvents(event, true);
                    break;
                case OnRequestSelectApplication:
                    _status = MSwipeDeviceStatusEnum.ReceivedApplication;
                    OnDeviceEvents(event, args);
                    break;
                case OnRequestPinEntry:
                    // Online PIN of the chip card: the PIN pad takes it, then the kernel continues.
                    OnDeviceEvents(event, null);
                    startPinPad(PinRequest.Emv, Helpers.byteArrayToHexString(tag(0x5A)));
                    break;
                case NFCrequestImportPin:
                    OnDeviceEvents(SynchronizedEventEnum.OnRequestPinEntry, args);
                    startPinPad(PinRequest.Contactless, Helpers.byteArrayToHexString(tag(0x5A)));
                    break;
                case OnRequestOnlineProcess:
                case NFCrequestOnline:
                    _status = MSwipeDeviceStatusEnum.SendOnlineProcess;
                    OnDeviceEvents(SynchronizedEventEnum.OnRequestOnlineProcess, buildAuthorisationResponse());
                    break;
                case ReturnNfcCardData:
                    // Card data comes before the online request: the encrypted track and its KSN.
                    Hashtable<String, String> nfcData = (Hashtable<String, String>) args;
                    _emvAuthResponse = new EmvAuthorisationResponse();
                    _emvAuthResponse.SredData = Helpers.hexStringToByteArray2(nfcData.get("TRACKDATA"));
                    _emvAuthResponse.SredKsn = Helpers.hexStringToByteArray2(nfcData.get("KSN"));
                    break;
                case NFCTransResult:
                    // 1 approved online, 4 approved offline, 2 declined; anything else ends it.
                    byte result = (Byte) args;
                    TransactionResult nfcResult = new TransactionResult();
                    nfcResult.Approved = result == 1 || result == 4;
                    nfcResult.Cancelled = !nfcResult.Approved && result != 2;
                    _status = MSwipeDeviceStatusEnum.Connected;
                    OnDeviceEvents(SynchronizedEventEnum.OnReturnTransactionResult, nfcResult);
                    break;
                case NFCErrorInfor:
                    OnDeviceEvents(SynchronizedEventEnum.OnError, args);
                    break;
                case NFCrequestTipsConfirm:
                    _payPassApi.importMsgConfirmRes(true);
                    break;
                case OnReturnTransactionResult:
                    _status = MSwipeDeviceStatusEnum.Connected;
                    OnDeviceEvents(event, args);
                    break;
                case OnReturnCheckCardResult:
                    _cardStatus = (CardStatus) args;
                    _contactless = _cardStatus.TapCardCompatible;
                    OnDeviceEvents(event, _cardStatus);
                    break;
                case OnWaitingForCard:
                case OnReturnCancelCheckCard:
                    OnDeviceEvents(event, true);
                    break;
                case OnReturnReversalData:
                    OnDeviceEvents(event, true);
                    break;
                case OnError:
                case OnReturnAmountConfirmResult:
                case ReadTerminalSettings:
                case UpdateTerminalSettings:
                    OnDeviceEvents(event, args);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogError(e, "SeldeRixDevice", "HandleDeviceListernerEvents");
            OnDeviceEvents(SynchronizedEventEnum.OnError, e.getMessage() == null ? "No exception message received." : e.getMessage());
        }
    }

    /**
     * The PIN pad's answer goes to whichever request is waiting: the chip kernel, the contactless
     * kernel, or the factory for a swiped card.
     */
    private void HandlePedEvents(PinBlockResult pinBlockResult) {
        _pinBlock = pinBlockResult;
        final PinRequest request = _pinRequest;
        _pinRequest = null;
        if (request == PinRequest.Swipe) {
            PinEntery pinEntry = new PinEntery();
            pinEntry.PinRequired = true;
            pinEntry.PinEntered = pinBlockResult.Succeeded;
            pinEntry.IsUserCancelled = pinBlockResult.Cancelled;
            pinEntry.PinBlock = pinBlockResult.Succeeded ? Helpers.byteArrayToHexString(pinBlockResult.PinData) : null;
            pinEntry.PinKsn = pinBlockResult.Succeeded ? Helpers.byteArrayToHexString(pinBlockResult.Ksn) : null;
            _status = MSwipeDeviceStatusEnum.PinReceived;
            OnDeviceEvents(SynchronizedEventEnum.OnReturnPinEntryResult, pinEntry);
        } else if (request == PinRequest.Emv) {
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    if (_pinBlock.Succeeded) {
                        _rovoDevice.sendPinEntryResult(Helpers.byteArrayToHexString(_pinBlock.PinData));
                    } else {
                        _rovoDevice.cancelPinEntry();
                    }
                }
            });
        } else if (request == PinRequest.Contactless) {
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    if (_pinBlock.Succeeded) {
                        _payPassApi.importPin(Helpers.byteArrayToHexString(_pinBlock.PinData));
                    } else {
                        _payPassApi.abortPayPass();
                        TransactionResult cancelled = new TransactionResult();
                        cancelled.Cancelled = true;
                        OnDeviceEvents(SynchronizedEventEnum.OnReturnTransactionResult, cancelled);
                    }
                }
            });
        }
    }

    /**
     * Opens the terminal's PIN pad for an online PIN of the given card. It runs on the UI thread,
     * as the EMV API runs it for offline PINs.
     */
    private void startPinPad(PinRequest request, String pan) {
        _pinRequest = request;
        final Bundle param = new Bundle();
        param.putInt("KeyUsage", 3);
        param.putInt("PINKeyNo", 1);
        param.putInt("pinAlgMode", 1);
        param.putString("cardNo", pan.replace("F", "").replace("f", ""));
        param.putBoolean("sound", true);
        param.putBoolean("onlinePin", true);
        param.putBoolean("FullScreen", true);
        param.putLong("timeOutMS", 60000);
        param.putString("supportPinLen", "0,4,5,6,7,8,9,10,11,12");
        param.putString("title", "Security Keyboard");
        param.putString("message", "Please Enter PIN");
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SEManager().getPinBlockEx(param, _pedInputListener);
            }
        });
    }

    /**
     * A tag of the running transaction as the kernel holds it: the contactless kernel after a tap,
     * the chip kernel otherwise. Null when the kernel has no value.
     */
    private byte[] tag(int tag) {
        String value = _contactless ? _payPassApi.GetEmvCLTagValue(tag) : _rovoDevice.getValByTag(tag);
        return value == null || value.isEmpty() ? null : Helpers.hexStringToByteArray2(value);
    }

    /**
     * The data the gateway needs to authorise the card, read from the kernel: cryptogram and its
     * inputs, application, card and the PIN block from the PIN pad. The cryptogram amount and
     * time come from the transaction info set by setAmount, or the request when none was set.
     */
    private EmvAuthorisationResponse buildAuthorisationResponse() {
        if (_emvAuthResponse == null || !_contactless) {
            _emvAuthResponse = new EmvAuthorisationResponse();
        }
        EmvBasicTransaction basic = new EmvBasicTransaction();
        _emvAuthResponse.BasicTransaction = basic;
        basic.ApplicationCryptogram = tag(0x9F26);
        basic.CryptogramInformationData = tag(0x9F27);
        basic.IssuerApplicationData = tag(0x9F10);
        basic.UnpredictableNumber = tag(0x9F37);
        basic.ApplicationTransactionCounter = tag(0x9F36);
        basic.TerminalVerificationResult = tag(0x95);
        basic.ApplicationInterchangeProfile = tag(0x82);
        basic.CvmResults = tag(0x9F34);
        basic.TerminalCapabilities = tag(0x9F33);
        basic.CountryCode = tag(0x9F1A);
        basic.TerminalApplicationVersionNumber = tag(0x9F09);
        basic.ApplicationIdentifier = tag(0x4F) != null ? tag(0x4F) : tag(0x84);
        basic.TransactionStatusInformation = tag(0x9B);
        basic.ApplicationUsageControl = tag(0x9F07);
        basic.IssuerActionCodeOnline = tag(0x9F0F);
        basic.CurrencyCode = CURRENCY_CODE;
        byte[] sequence = tag(0x5F34);
        basic.CardSequenceNumber = sequence != null ? Helpers.byteArrayToHexString(sequence) : null;
        byte[] label = tag(0x50);
        basic.ApplicationLabel = label != null ? Helpers.convertByteArrayToAsciiString(label, "US-ASCII") : null;
        byte[] pan = tag(0x5A);
        if (pan != null) {
            basic.MaskedPan = ConversionHelpers.createMaskedPan(Helpers.byteArrayToHexString(pan).toUpperCase(Locale.ENGLISH).replace("F", ""));
        }
        if (_transactionInfo != null) {
            basic.CryptogramAmount = _transactionInfo.Amount;
            basic.CryptogramDateTime = _transactionInfo.DateTimeStamp;
        } else if (_transactionClientRequest != null) {
            basic.CryptogramAmount = _transactionClientRequest.Amount;
            basic.CryptogramDateTime = _transactionClientRequest.DateTimeStamp;
        }
        // Cheque, CHQ and Maestro map to 20 and SAV to 10, as on the reader.
        basic.AccountType = 0;
        if (basic.ApplicationLabel != null) {
            String upper = basic.ApplicationLabel.toUpperCase(Locale.ENGLISH);
            if (upper.contains("CHEQUE") || upper.contains("CHQ") || upper.contains("MAESTRO")) {
                basic.AccountType = 20;
            } else if (upper.contains("SAV")) {
                basic.AccountType = 10;
            }
        }
        if (_pinBlock != null && _pinBlock.Succeeded) {
            _emvAuthResponse.PinBlock = _pinBlock.PinData;
            _emvAuthResponse.PinKsn = _pinBlock.Ksn;
        }
        return _emvAuthResponse;
    }

    private void runOnWorker(Runnable task) {
        if (_worker == null) {
            _worker = Executors.newSingleThreadExecutor();
        }
        _worker.execute(task);
    }

    /**
     * Always writes to logcat, and to the log repository while one exists.
     */
    private void LogError(Exception ex, String tag, String method) {
        Log.d(tag, "METHOD ERROR : " + method);
        String errorMessage = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
        Log.d(tag, errorMessage);
        ex.printStackTrace();
        if (_logRepository != null) {
            _logRepository.writeError("Tag : " + tag + " Method: " + method, errorMessage);
        }
    }

    /**
     * Guard at the start of each device command.
     */
    private void innitialized() throws Exception {
        if (IsInnitialized) return;
        Exception exception = new Exception("Device is not innitialized.");
        LogError(exception, "SeldeRixDevice", "innitialized");
        throw exception;
    }

    public SeldeRixDevice() {
    }

    @Override
    public void setChangeListener(DeviceEvents deviceListener) {
        this.deviceListener = deviceListener;
    }

    @Override
    public void OnDeviceListenerEvent(SynchronizedEventEnum see) {
        HandleDeviceListernerEvents(see, null);
    }

    @Override
    public void OnDeviceListenerEvent(SynchronizedEventEnum event, Object object) {
        HandleDeviceListernerEvents(event, object);
    }

    @Override
    public void OnDeviceListenerEvent(PedEventEnum event) {
    }

    @Override
    public void OnDeviceListenerEvent(PedEventEnum event, Object value) {
        HandlePedEvents((PinBlockResult) value);
    }

    @Override
    public String GetApiVersion() {
        return ApiVersion;
    }

    @Override
    public Boolean IsOnboardDevice() {
        return IsOnboardDevice;
    }

    /**
     * Opens the terminal's EMV API with SeldeRixDeviceListener as its callback, sets the
     * terminal's country, capabilities and contactless parameters, and connects the PIN pad.
     */
    @Override
    public void innitialize(AppCompatActivity activity, boolean isLoggingEnabled) {
        try {
            _activity = activity;
            _context = _activity.getBaseContext();
            _deviceListener = new SeldeRixDeviceListener();
            _deviceListener.configureLogRepository(_context);
            _deviceListener.SetDataLogging = isLoggingEnabled;
            _deviceListener.setChangeListener(this);
            _pedInputListener = new SeldeRixDevicePedInputListener();
            _pedInputListener.setChangeListener(this);
            _rovoDevice = new EmvApi(_deviceListener);
            _rovoDevice.emv_setContext(_activity);
            _rovoDevice.LogOutEnable(isLoggingEnabled ? 1 : 0);
            _rovoDevice.updateTerminalSetting("9F1A02" + COUNTRY_CODE);
            _rovoDevice.updateTerminalSetting("9f3303E0E1C8");
            _payPassApi = new PayPassApi(0, _context.getFilesDir().getAbsolutePath());
            TermParaData termParaData = new TermParaData();
            termParaData.setTermCode_9F1A(COUNTRY_CODE);
            _payPassApi.setTermPara(termParaData);
            ApiVersion = _rovoDevice.getEMVjarVers();
            _logRepository = new LogRepository(_context);
            _status = MSwipeDeviceStatusEnum.Innitialized;
            IsInnitialized = true;
        } catch (Exception e) {
            LogError(e, "SeldeRixDevice", "innitialize");
            _status = MSwipeDeviceStatusEnum.NotInnitialized;
            throw e;
        }
    }

    /**
     * The terminal is built in, so connecting only reports the connection.
     */
    @Override
    public void connect(Object o) {
        if (!IsInnitialized) {
            innitialize(_activity, false);
        }
        _status = MSwipeDeviceStatusEnum.Connected;
        OnDeviceEvents(SynchronizedEventEnum.OnBTv2Connected, true);
    }

    @Override
    public void disconnect() {
        if (_rovoDevice != null) {
            _rovoDevice.cancelCheckCard();
        }
        _status = MSwipeDeviceStatusEnum.DisConnected;
        OnDeviceEvents(SynchronizedEventEnum.OnBTv2Disconnected, true);
    }

    @Override
    public void dispose() {
        if (_rovoDevice != null) {
            _rovoDevice.cancelCheckCard();
        }
        if (_worker != null) {
            _worker.shutdown();
            _worker = null;
        }
        _deviceListener = null;
        _logRepository = null;
        _deviceInformation = null;
        IsInnitialized = false;
        _status = MSwipeDeviceStatusEnum.Disposed;
    }

    /**
     * Answered at once: the terminal's serial number, firmware and EMV kernel versions, battery
     * level, contactless reader present and no printer driven through this class.
     */
    @Override
    public void getDeviceInfo() throws Exception {
        innitialized();
        DeviceInformation deviceInformation = new DeviceInformation();
        deviceInformation.SerialNumber = Build.getSerial();
        deviceInformation.SofwareInformation[0] = new SoftwareInformationClass("TrmFWVer", Build.DISPLAY);
        deviceInformation.SofwareInformation[1] = new SoftwareInformationClass("EMVL2Ver", _rovoDevice.getEMVLibVers());
        BatteryManager batteryManager = (BatteryManager) _context.getSystemService(Context.BATTERY_SERVICE);
        deviceInformation.BatteryPercentage = batteryManager != null ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 0;
        deviceInformation.IsSupportedNfc = true;
        deviceInformation.IsSupportedPrinter = false;
        OnDeviceEvents(SynchronizedEventEnum.OnReturnDeviceInfo, deviceInformation);
    }

    /**
     * Waits on the worker for a card to be inserted, swiped or tapped. A check that is still
     * running (after a fallback reset) is left to go on.
     */
    @Override
    public void startCardEntry() throws Exception {
        innitialized();
        _pinBlock = null;
        _emvAuthResponse = null;
        _contactless = false;
        _status = MSwipeDeviceStatusEnum.CheckCard;
        OnDeviceEvents(SynchronizedEventEnum.OnWaitingForCard, true);
        final Hashtable<String, Object> checkCardConfig = new Hashtable<String, Object>();
        checkCardConfig.put("checkCardTimeout", CHECK_CARD_TIMEOUT);
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                _rovoDevice.checkCard(checkCardConfig);
            }
        });
    }

    @Override
    public void setTransaction(TransactionClientRequest transactionClientRequest, long sequence) {
        _pinBlock = null;
        _transactionInfo = null;
        _transactionClientRequest = transactionClientRequest;
        _lastSequence = sequence;
    }

    /**
     * Starts EMV on the inserted card. The kernel asks for the amount (OnRequestSetAmount), then
     * for the application.
     */
    @Override
    public void startEmv() throws Exception {
        innitialized();
        final Hashtable<String, Object> emvOptions = new Hashtable<String, Object>();
        emvOptions.put("emvOption", ContantPara.EmvOption.START);
        emvOptions.put("currencyCode", CURRENCY_CODE);
        emvOptions.put("cashbackAmount", "0");
        emvOptions.put("checkCardMode", ContantPara.CheckCardMode.SWIPE_OR_INSERT);
        emvOptions.put("checkCardTimeout", "30");
        _status = MSwipeDeviceStatusEnum.StartEmv;
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                _rovoDevice.startEmv(emvOptions);
            }
        });
    }

    @Override
    public void startSwipe() throws Exception {
        startCardEntry();
    }

    /**
     * Runs the contactless kernel on the tapped card for the request's amount.
     */
    @Override
    public void startNfcRoutine(Object o) throws Exception {
        innitialized();
        TransactionClientRequest request = (TransactionClientRequest) o;
        final PayPassTransData payPassTransData = new PayPassTransData();
        payPassTransData.setiAmount(request.Amount.intValue());
        payPassTransData.setTransCurrCode(Integer.parseInt(CURRENCY_CODE));
        if (request.EmvTransActionType != null) {
            payPassTransData.setbTranstype(Integer.parseInt(request.EmvTransActionType, 16));
        }
        _contactless = true;
        _status = MSwipeDeviceStatusEnum.StartEmv;
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                _payPassApi.processPayPassKernel(payPassTransData, _deviceListener);
            }
        });
    }

    /**
     * Called by the factory inside OnRequestSetAmount: hands the amount (cents) to the kernel,
     * which goes on as soon as this returns.
     */
    @Override
    public void setAmount(EmvTransactionInfo transactionInfo) throws Exception {
        innitialized();
        _transactionInfo = transactionInfo;
        ContantPara.CurrencyCharacter[] cc = new ContantPara.CurrencyCharacter[]{ContantPara.CurrencyCharacter.R};
        ContantPara.TransactionType type = transactionInfo.IsInquiry ? ContantPara.TransactionType.INQUIRY : ContantPara.TransactionType.GOODS;
        _status = MSwipeDeviceStatusEnum.SetAmount;
        _rovoDevice.setAmount(String.valueOf(transactionInfo.Amount), "0", CURRENCY_CODE, type, cc);
    }

    @Override
    public void setApplication(final int applicationId) throws Exception {
        innitialized();
        _status = MSwipeDeviceStatusEnum.SetApplication;
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                _rovoDevice.selectApplication(applicationId);
            }
        });
    }

    /**
     * The PIN of a swiped card, from the terminal's PIN pad; it comes back as
     * OnReturnPinEntryResult.
     */
    @Override
    public void getOnlinePin() throws Exception {
        innitialized();
        _status = MSwipeDeviceStatusEnum.OnLinePin;
        OnDeviceEvents(SynchronizedEventEnum.OnRequestPinEntry, null);
        String pan = (_cardStatus != null && _cardStatus.Track2Masked != null && _cardStatus.Track2Masked.Pan != null) ? _cardStatus.Track2Masked.Pan : "";
        startPinPad(PinRequest.Swipe, pan);
    }

    @Override
    public void sendFinalConfirmResult() throws Exception {
        innitialized();
        _status = MSwipeDeviceStatusEnum.FinalConfirmation;
        _rovoDevice.sendFinalConfirmResult(true);
    }

    /**
     * Hands the issuer's answer to the kernel that holds the transaction: for a chip card as TLV
     * (8A response code, 91, 71, 72), for a tap as response code and script. A null answer aborts.
     */
    @Override
    public void sendOnlineProcess(EmvAuthorisationInfo authorisationInfo) throws Exception {
        innitialized();
        if (authorisationInfo == null) {
            abortTransaction("Abort");
            return;
        }
        if (authorisationInfo.AuthResponseCode.length() > 2) {
            throw new Exception("Reponse code is too long, limited to 2 characters");
        }
        _status = MSwipeDeviceStatusEnum.SendOnlineProcess;
        if (_contactless) {
            String script = authorisationInfo.ScriptTemplate1 != null ? Helpers.byteArrayToHexString(authorisationInfo.ScriptTemplate1) : null;
            _payPassApi.importOnlineResp(0, script, authorisationInfo.AuthResponseCode);
            return;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("8A", Helpers.convertStringToAsciiByteArray(authorisationInfo.AuthResponseCode));
        if (authorisationInfo.AuthenticationData != null)
            map.put("91", authorisationInfo.AuthenticationData);
        if (authorisationInfo.ScriptTemplate1 != null)
            map.put("71", authorisationInfo.ScriptTemplate1);
        if (authorisationInfo.ScriptTemplate2 != null)
            map.put("72", authorisationInfo.ScriptTemplate2);
        _rovoDevice.sendOnlineProcessResult(Helpers.encodeTlv(map));
    }

    /**
     * Stops whatever step runs (card check, application choice, PIN, contactless kernel) and
     * reports OnAbort, since the EMV API reports no cancel of its own.
     */
    @Override
    public void abortTransaction(String response) throws Exception {
        if (_rovoDevice != null) {
            if (_status == MSwipeDeviceStatusEnum.CheckCard) {
                _rovoDevice.cancelCheckCard();
            } else if (_status == MSwipeDeviceStatusEnum.ReceivedApplication || _status == MSwipeDeviceStatusEnum.SetApplication) {
                _rovoDevice.cancelSelectApplication();
            }
        }
        if (_contactless && _payPassApi != null) {
            _payPassApi.abortPayPass();
        }
        _pinRequest = null;
        _status = MSwipeDeviceStatusEnum.Connected;
        OnDeviceEvents(SynchronizedEventEnum.OnAbort, true);
    }

    @Override
    public void sendResetCommand(boolean isPowerReset) throws Exception {
        innitialized();
        //Device doesn't support this command. So we send a mock response to the client
        OnDeviceEvents(SynchronizedEventEnum.OnResetCommand, new DeviceInformation());
    }

    @Override
    public P2PeStatus sendP2PeStatusCommand() {
        //Device doesn't support this command. So we send a mock response back to the client
        P2PeStatus response = new P2PeStatus();
        response.Error = P2PeErrorEnum.NoError;
        response.P2peReady = true;
        response.PinReady = true;
        response.SredReady = true;
        OnDeviceEvents(SynchronizedEventEnum.OnP2PeStatus, response);
        return response;
    }

    @Override
    public void updateDisplayText(boolean shouldDisplay, String message) {
    }

    @Override
    public void cancelCheckCard() throws Exception {
        innitialized();
        _rovoDevice.cancelCheckCard();
    }

    @Override
    public void cancelSelectApplication() throws Exception {
        innitialized();
        _rovoDevice.cancelSelectApplication();
    }

    @Override
    public void readTerminalSetting(String terminalSetting) throws Exception {
        innitialized();
        _rovoDevice.readTerminalSetting(terminalSetting);
    }

    @Override
    public void updateTerminalSetting(String terminalSetting) throws Exception {
        innitialized();
        _rovoDevice.updateTerminalSetting(terminalSetting);
    }

    @Override
    public void readWiFiSettings() throws Exception {
        //The terminal keeps its own network settings
    }

    @Override
    public void updateWiFiSettings(Map<String, String> hashMap) throws Exception {
    }

    @Override
    public void readGprsSettings() throws Exception {
    }

    @Override
    public void updateGprsSettings(Map<String, String> hashMap) throws Exception {
    }

    @Override
    public EncryptedData encryptData(String underlyingData) {
        //We don't support this event
        return null;
    }

    @Override
    public void startPrinting(int numOfReceipt, int reprintOrPrintNextTimeout) throws Exception {
        throw new Exception("Onboard printer not available.");
    }

    @Override
    public void sendPrinterData(PrinterReceiptData printReceiptData, int intPrintMode) throws Exception {
        throw new Exception("Onboard printer not available.");
    }

    @Override
    public void sendPrinterData(PrintRequest printRequest) throws Exception {
        throw new Exception("Onboard printer not available.");
    }

    /**
     * Loads each key into both kernels, chip and contactless. With UseDefaults the kernels keep
     * the keys they hold.
     */
    @Override
    public boolean injectCapkPrograms(CapkLists capkLists) {
        if (capkLists == null || capkLists.UseDefaults || capkLists.Data == null) {
            return true;
        }
        boolean result = true;
        for (CapkData capkData : capkLists.Data) {
            CAPK capk = new CAPK();
            capk.rid = capkData.Rid;
            capk.index = capkData.Index;
            capk.exponent = capkData.Exponent;
            capk.modulus = capkData.Modulus;
            capk.checksum = capkData.Checksum;
            EmvApi.updateCAPK(capk);
            result &= EmvApi.updateCAPK_nfc(capk) == 0;
        }
        return result;
    }

    /**
     * Loads one chip AID: aid, appVersion, contactTACDefault, contactTACDenial, contactTACOnline,
     * defaultDDOL and terminalFloorLimit; ClearAids first empties the list.
     */
    @Override
    public boolean injectAidPrograms(AidData aidData) {
        if (aidData == null || _rovoDevice == null) {
            return false;
        }
        if (aidData.ClearAids) {
            _rovoDevice.clearAID();
        }
        if (aidData.UseDefaults || aidData.AidData == null) {
            return true;
        }
        _rovoDevice.updateAID((Hashtable<String, String>) aidData.AidData);
        return true;
    }

    /**
     * Loads one contactless AID, chosen by nfcCardType (MasterCard, VisaCard, AmexCard).
     */
    @Override
    public boolean injectNfcAidPrograms(AidData aidData) {
        if (aidData == null || _rovoDevice == null) {
            return false;
        }
        if (aidData.ClearAids) {
            _rovoDevice.updateAID(3, "");
        }
        if (aidData.UseDefaults || aidData.AidData == null) {
            return true;
        }
        return _rovoDevice.updateAID_NFC((Hashtable<String, Object>) aidData.AidData);
    }

    @Override
    public boolean injectBdkKeys(BdkData bdkData, String bdkRefNumber) {
        //The terminal's keys are loaded in its secure element, not through this API
        return true;
    }
}
