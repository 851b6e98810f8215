/*
 * Turns the card reader's EmvListener callbacks into events for the single DeviceListenerEvents
 * listener set through setChangeListener, and traces every callback on the way. Most callbacks
 * forward a SynchronizedEventEnum value, either alone or with one payload: a raw argument, or an
 * object built here such as CardStatus, TransactionResult, AccountSelectionResultData or
 * NfcImportPin. Some callbacks only log, such as those for CAPK, AID, APDU, display text and ICC
 * power. Traces always go to Logcat, and also to a LogRepository once configureLogRepository has
 * run; SetDataLogging adds argument values to them. Magnetic-stripe results are parsed from the
 * hex StripInfo field through getTrackData.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.util.Log;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContantPara;
import com.selderix.i9000s.api.emv.EmvListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SeldeRixDeviceListener implements EmvListener {

    /**
     * Receives all forwarded events; while it is null, both OnDeviceListenerEvent overloads drop
     * events silently.
     */
    private DeviceListenerEvents listener;
    /**
     * Null until configureLogRepository runs, so until then LogTrace and LogError write only to
     * Logcat.
     */
    private LogRepository _logRepository;
    /**
     * When true, traces also include argument values such as the check-card result and the decoded
     * data keys; it is read at each callback, so it can be switched during a transaction.
     */
    public boolean SetDataLogging;

    private void OnDeviceListenerEvent(SynchronizedEventEnum eventType) {
        if (listener != null) {
            listener.OnDeviceListenerEvent(eventType);
        }
    }

    private void OnDeviceListenerEvent(SynchronizedEventEnum eventType, Object value) {
        if (listener != null) {
            listener.OnDeviceListenerEvent(eventType, value);
        }
    }

    /**
     * A null exception message is replaced by a fixed text, so neither Logcat nor the repository
     * entry ("Tag : ... Method: ...") receives null.
     */
    private void LogError(Exception ex, String tag, String methodName) {
        Log.d(tag, "METHOD ERROR : " + methodName);
        String errorMessage = ex.getMessage() != null ? ex.getMessage()
                : "No exception message received.";
        Log.d(tag, errorMessage);
        ex.printStackTrace();

        if (_logRepository != null) {
            _logRepository.writeError("Tag : " + tag + " Method: " + methodName, errorMessage);
        }
    }

    /**
     * Logcat gets "NA" for a null trace, but the repository receives the value exactly as passed.
     */
    private void LogTrace(String tag, String logTrace) {
        Log.d(tag, logTrace != null ? logTrace : "NA");
        if (_logRepository != null) {
            _logRepository.writeInformation(tag, logTrace);
        }
    }

    /**
     * Replaces any earlier repository; every later trace and error also goes to the new one.
     */
    public void configureLogRepository(Context appContext) {
        _logRepository = new LogRepository(appContext);
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and null detaches it.
     */
    public void setChangeListener(DeviceListenerEvents listener) {
        this.listener = listener;
    }

    // MARK: Device callbacks

    @Override
    public void onRequestTerminalTime() {
        LogTrace("SeldeRixListener", "onRequestTerminalTime");
    }

    @Override
    public void onRequestSetAmount() {
        LogTrace("SeldeRixListener", "onRequestSetAmount");
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestSetAmount);
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isOk) {
        LogTrace("SeldeRixListener", "onReturnAmountConfirmResult");
        if (SetDataLogging) {
            LogTrace("SeldeRixListener", "onReturnAmountConfirmResult" + ": " + isOk);
        }
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnAmountConfirmResult, isOk);
    }

    @Override
    public void onWaitingForCard(ContantPara.CheckCardMode checkCardMode) {
        // The detection mode is only logged; the event carries no value.
        LogTrace("SeldeRixListener", "onWaitingForCard");
        if (SetDataLogging) {
            LogTrace("SeldeRixListener", "onWaitingForCard" + ": " + checkCardMode);
        }
        OnDeviceListenerEvent(SynchronizedEventEnum.OnWaitingForCard);

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        // The success flag is only logged; the event carries no value.
        LogTrace("SeldeRixListener", "onReturnCancelCheckCardResult");
        if (SetDataLogging) {
            LogTrace("SeldeRixListener", "onReturnCancelCheckCardResult" + ": " + isSuccess);
        }
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnCancelCheckCard);
    }

    @Override
    public void onReturnCheckCardResult(ContantPara.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        LogTrace("SeldeRixListener", "onReturnCheckCardResult");

        // An exception before the event is sent, such as a short track or a non-digit service
        // code, is logged and reported as an OnError event with a fixed text, and no card data is
        // sent.
        try {
            if (SetDataLogging) {
                LogTrace("SeldeRixListener", "onReturnCheckCardResult" + ": " + checkCardResult.name());
                if (decodeData != null) {
                    // Only the keys are logged, never the decoded values.
                    for (Object key :
                            decodeData.keySet()) {
                        LogTrace("SeldeRixListener", "onReturnCheckCardResult" + ": " + key);
                    }
                }
            }

            // Each flag is a separate comparison against the one result, so INSERTED_CARD sets
            // CardPresent and EmvCompatible, NOT_ICC sets CardPresent and NotIccCard, and MSR sets
            // only MsrDataAvailable, leaving CardPresent false.
            CardStatus cardDetection = new CardStatus();
            cardDetection.CardPresent = checkCardResult == ContantPara.CheckCardResult.INSERTED_CARD ||
                    checkCardResult == ContantPara.CheckCardResult.NOT_ICC;
            cardDetection.EmvCompatible = checkCardResult == ContantPara.CheckCardResult.INSERTED_CARD;
            cardDetection.MsrDataAvailable = checkCardResult == ContantPara.CheckCardResult.MSR;
            cardDetection.TapCardCompatible = checkCardResult == ContantPara.CheckCardResult.TAP_CARD_DETECTED;
            cardDetection.ManualPanEntry = checkCardResult == ContantPara.CheckCardResult.MANUAL_PAN_ENTRY;
            cardDetection.UseIccCard = checkCardResult == ContantPara.CheckCardResult.USE_ICC_CARD;
            cardDetection.NotIccCard = checkCardResult == ContantPara.CheckCardResult.NOT_ICC;
            cardDetection.TimeOut = checkCardResult == ContantPara.CheckCardResult.TIMEOUT;

            // Track fields are filled only for a swipe with decoded data; for every other result
            // Track2Masked and Track2Encrypted are not assigned here.
            if (checkCardResult == ContantPara.CheckCardResult.MSR && decodeData != null) {
                // The "ksn" value is hex text converted to bytes; without that key KeySerialNumber
                // is not assigned.
                if (decodeData.containsKey("ksn")) {
                    cardDetection.KeySerialNumber = Helpers.hexStringToByteArray2(decodeData.get("ksn"));
                }

                cardDetection.Track2Masked = new Track2();

                if (decodeData.containsKey("CardNo")) {
                    cardDetection.Track2Masked.Pan = decodeData.get("CardNo");
                }

                // getTrackData returns an empty table when StripInfo is absent, and then none of
                // the four fields below is assigned.
                Hashtable<String, String> trackData = getTrackData(decodeData.get("StripInfo"));

                if (trackData.containsKey("expiryDate")) {
                    // The four characters are read as a two-digit year followed by a month, so
                    // "2512" gives year 25 and month 12.
                    cardDetection.Track2Masked.ExpiryDate = Helpers.parseStringToDate(trackData.get("expiryDate"), "yyMM");
                }

                if (trackData.containsKey("usage")) {
                    // Each service-code part is one character, so parseInt gives 0 to 9; a
                    // non-digit throws NumberFormatException, which the catch below turns into
                    // OnError.
                    cardDetection.Track2Masked.Usage = AllowedUsage.fromInteger(Integer.parseInt(trackData.get("usage")));
                }

                if (trackData.containsKey("processing")) {
                    cardDetection.Track2Masked.Processing = ProcessingRequirements.fromInteger(Integer.parseInt(trackData.get("processing")));
                }

                if (trackData.containsKey("servicesAndPin")) {
                    cardDetection.Track2Masked.ServicesAndPin = ServicesAllowedAndPinRequirements.fromInteger(Integer.parseInt(trackData.get("servicesAndPin")));
                }

                // A swiped card is always marked as not a chip card, and no raw track is kept.
                cardDetection.Track2Masked.IsChipCard = false;
                cardDetection.Track2Masked.RawTrack2 = null;


                // The whole StripInfo hex is converted to bytes again, separately from the parsing
                // in getTrackData.
                cardDetection.Track2Encrypted = Helpers.hexStringToByteArray2(decodeData.get("StripInfo"));


                // MustGoOnline is only ever set to true here, for two processing values; any other
                // value leaves it as Track2 initialises it.
                if (cardDetection.Track2Masked.Processing == ProcessingRequirements.OnlineAuthorizationRequired ||
                        cardDetection.Track2Masked.Processing == ProcessingRequirements.OnlineAuthorizationRequiredUnlessUnderSpecialConditions)
                    cardDetection.Track2Masked.MustGoOnline = true;

                // In the same way, IsPinRequired becomes true for five
                // ServicesAllowedAndPinRequirements values and is otherwise not assigned.
                if (cardDetection.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.NoRestrictionsPinRequired ||
                        cardDetection.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.AtmOnlyPinRequired ||
                        cardDetection.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.GoodsAndServicesAtPosCashAtAtmPinRequired ||
                        cardDetection.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.NoRestrictionsPinRequiredIfPinpadPresent ||
                        cardDetection.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.GoodsAndServicesAtPosCashAtAtmPinRequiredIfPinpadPresent)
                    cardDetection.Track2Masked.IsPinRequired = true;
            }

            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnCheckCardResult, cardDetection);
        } catch (Exception ex) {
            LogError(ex, "SeldeRixListener", "onReturnCheckCardResult");
            OnDeviceListenerEvent(SynchronizedEventEnum.OnError, "Card data could not be read.");
        }
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> applist) {
        LogTrace("SeldeRixListener", "onRequestSelectApplication");
        // The candidate application names are forwarded to the listener as received.
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestSelectApplication, applist);
    }

    @Override
    public void onError(ContantPara.Error errType, String message) {
        // errType and message must be non-null, since name() and length() are called on them; a
        // message of zero or one character is replaced, so "" gives "... Additional: No additional
        // information provided."
        String errorType = errType.name();
        String additionalInfo = message.length() > 1 ? message : "No additional information provided.";

        String errorMessage = " Errortype: " + errorType + " Additional: " + additionalInfo;

        LogTrace("MSwipeListener", "onError : " + errType.name() + " Result : " + errorMessage);
        OnDeviceListenerEvent(SynchronizedEventEnum.OnError, errorMessage);
    }

    @Override
    public void onRequestPinEntry(ContantPara.PinEntrySource pinEntrySource) {
        LogTrace("SeldeRixListener", "onRequestPinEntry");
        // The PIN entry source is not forwarded; the listener only learns that PIN entry is
        // requested.
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestPinEntry);
    }

    @Override
    public void onRequestConfirmCardno() {
        LogTrace("SeldeRixListener", "onRequestConfirmCardno");
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestConfirmCardno);
    }

    @Override
    public void onRequestFinalConfirm() {
        LogTrace("SeldeRixListener", "onRequestFinalConfirm");
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestFinalConfirm);
    }

    @Override
    public void onRequestOnlineProcess(String tlv, String pan) {
        LogTrace("SeldeRixListener", "onRequestOnlineProcess");
        // Only the TLV string is forwarded; the pan argument is not passed on.
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestOnlineProcess, tlv);
    }

    @Override
    public void onReturnBatchData(String tlv) {
        LogTrace("SeldeRixListener", "onReturnBatchData");
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnBatchData, tlv);
    }

    @Override
    public void onReturnReversalData(String tlv) {
        LogTrace("SeldeRixListener", "onReturnReversalData");
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnReversalData, tlv);
    }

    @Override
    public void onReturnTransactionResult(ContantPara.TransactionResult tranResult) {
        LogTrace("SeldeRixListener", "onReturnTransactionResult" + tranResult);
        TransactionResult transactionResult = new TransactionResult();

        // CANCELED and TERMINATED both set Cancelled and leave Approved as TransactionResult
        // initialises it; any other result sets Approved to whether it equals APPROVED and leaves
        // Cancelled untouched.
        if (tranResult == ContantPara.TransactionResult.CANCELED ||
                tranResult == ContantPara.TransactionResult.TERMINATED) {
            transactionResult.Cancelled = true;
        } else {
            transactionResult.Approved = tranResult == ContantPara.TransactionResult.APPROVED;
        }

        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnTransactionResult, transactionResult);
    }

    @Override
    public void onRequestDisplayText(ContantPara.DisplayText text) {
        LogTrace("SeldeRixListener", "onRequestDisplayText" + text);
    }

    @Override
    public void onRequestClearDisplay() {
        LogTrace("SeldeRixListener", "onRequestClearDisplay");
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
        LogTrace("SeldeRixListener", "onReturnEnableInputAmountResult" + isSuccess);
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnEnableInputAmount, isSuccess);
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
        // No event is raised for disabling amount input, unlike the enable result above.
        LogTrace("SeldeRixListener", "onReturnDisableInputAmountResult");
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> result) {
        LogTrace("SeldeRixListener", "onReturnAmount");
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnAmount, result);
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
        LogTrace("SeldeRixListener", "onReturnEnableAccountSelectionResult");
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnEnableAccountSelection, isSuccess);
    }

    @Override
    public void onReturnAccountSelectionResult(ContantPara.AccountSelectionResult accountSelectionResult, int accountType) {
        LogTrace("SeldeRixListener", "onReturnAccountSelectionResult" + accountSelectionResult + " " + accountType);

        AccountSelectionResultData data = new AccountSelectionResultData();
        // The account type number is passed on unchanged, whatever the selection outcome.
        data.AccountId = accountType;

        // Four separate checks map the reader's outcome, and any other value leaves
        // AccountSelectionType as AccountSelectionResultData initialises it; for example, TIMEOUT
        // with accountType 2 gives AccountId 2 and TimeOut.
        if (accountSelectionResult == ContantPara.AccountSelectionResult.CANCEL) {
            data.AccountSelectionType = AccountSelectionTypeEnum.Cancel;
        }

        if (accountSelectionResult == ContantPara.AccountSelectionResult.SUCCESS) {
            data.AccountSelectionType = AccountSelectionTypeEnum.Success;
        }

        if (accountSelectionResult == ContantPara.AccountSelectionResult.TIMEOUT) {
            data.AccountSelectionType = AccountSelectionTypeEnum.TimeOut;
        }

        if (accountSelectionResult == ContantPara.AccountSelectionResult.INVALID_SELECTION) {
            data.AccountSelectionType = AccountSelectionTypeEnum.InvalidSelection;
        }

        OnDeviceListenerEvent(SynchronizedEventEnum.onReturnAccountSelection, data);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        LogTrace("SeldeRixListener", "onReturnEmvCardDataResult" + isSuccess);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        LogTrace("SeldeRixListener", "onReturnEmvCardNumber" + isSuccess);
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String atrLen, int IccCardType) {
        LogTrace("SeldeRixListener", "onReturnPowerOnIccResult" + isSuccess + atr + IccCardType);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        LogTrace("SeldeRixListener", "onReturnPowerOffIccResult" + isSuccess);
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> outTLV) {
        LogTrace("SeldeRixListener", "onReturnApduResult");
    }

    @Override
    public void onReturnReadTerminalSettingResult(ContantPara.TerminalSettingStatus status, String tlv) {
        LogTrace("SeldeRixListener", "onReturnReadTerminalSettingResult" + status + tlv);
        // Only the status is forwarded; the TLV read from the terminal appears only in the trace.
        OnDeviceListenerEvent(SynchronizedEventEnum.ReadTerminalSettings, status);
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(ContantPara.TerminalSettingStatus status) {
        LogTrace("SeldeRixListener", "onReturnUpdateTerminalSettingResult" + status);
        OnDeviceListenerEvent(SynchronizedEventEnum.UpdateTerminalSettings, status);
    }

    @Override
    public void onReturnCAPKList(List<CAPK> CAPKList) {
        // The CAPK callbacks log only their names or flags and raise no event.
        LogTrace("SeldeRixListener", "onReturnCAPKList");
    }

    @Override
    public void onReturnCAPKDetail(CAPK CAPKDetail) {
        LogTrace("SeldeRixListener", "onReturnCAPKDetail");
    }

    @Override
    public void onReturnCAPKLocation(String s) {
        LogTrace("SeldeRixListener", "onReturnCAPKLocation" + s);
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        LogTrace("SeldeRixListener", "onReturnUpdateCAPKResult" + isSuccess);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> outTag) {
        LogTrace("SeldeRixListener", "onReturnEmvReportList");
    }

    @Override
    public void onReturnEmvReport(String s) {
        LogTrace("SeldeRixListener", "onReturnEmvReport");
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, String> outTLV) {
        LogTrace("SeldeRixListener", "onReturnReadAIDResult");
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, String> outTLV) {
        LogTrace("SeldeRixListener", "onReturnUpdateAIDResult");
    }

    @Override
    public void onNFCErrorInfor(int errorId, String message) {
        LogTrace("SeldeRixListener", "onNFCErrorInfor");
        // Only the message is forwarded; errorId is neither logged nor passed on.
        OnDeviceListenerEvent(SynchronizedEventEnum.NFCErrorInfor, message);
    }

    @Override
    public void onNFCTransResult(byte result) {
        LogTrace("SeldeRixListener", "onNFCTransResult");
        // The result byte is boxed to a Byte as the payload.
        OnDeviceListenerEvent(SynchronizedEventEnum.NFCTransResult, result);
    }

    @Override
    public void onNFCrequestImportPin(int pinType, int offlineTimes, String message) {
        LogTrace("SeldeRixListener", "onNFCrequestImportPin");

        // The three arguments are stored in order in P0, P1 and P2 and sent as one payload.
        NfcImportPin event = new NfcImportPin();
        event.P0 = pinType;
        event.P1 = offlineTimes;
        event.P2 = message;

        OnDeviceListenerEvent(SynchronizedEventEnum.NFCrequestImportPin, event);
    }

    @Override
    public void onNFCrequestOnline() {
        LogTrace("SeldeRixListener", "onNFCrequestOnline");
        OnDeviceListenerEvent(SynchronizedEventEnum.NFCrequestOnline);
    }

    @Override
    public void onReturnNfcCardData(Hashtable<String, String> outTLV) {
        LogTrace("SeldeRixListener", "OnReturnNfcCardData");
        OnDeviceListenerEvent(SynchronizedEventEnum.ReturnNfcCardData, outTLV);
    }

    @Override
    public void onNFCrequestTipsConfirm(String amount) {
        LogTrace("SeldeRixListener", "onNFCrequestTipsConfirm");
        OnDeviceListenerEvent(SynchronizedEventEnum.NFCrequestTipsConfirm, amount);
    }

    /**
     * Decodes the hex StripInfo to ASCII, takes the text after the first '=', and splits its first
     * seven characters into a four-character date and three one-character service-code fields; for
     * example, "...=2512201..." gives expiryDate "2512", usage "2", processing "0" and
     * servicesAndPin "1".
     */
    private Hashtable<String, String> getTrackData(String StripInfo) {
        Hashtable<String, String> table = new Hashtable<>();

        if(StripInfo == null)
            return table;
        byte[] hex_byte = Helpers.hexStringToByteArray2(StripInfo);
        String track2_ascii = Helpers.convertByteArrayToAsciiString(hex_byte,"US-ASCII");
        // With no '=', indexOf returns -1, so the whole string is kept.
        String track2 = track2_ascii.substring(track2_ascii.indexOf("=")+1);

        // Fewer than seven characters after the separator throws StringIndexOutOfBoundsException,
        // which the caller's catch turns into OnError.
        String Expiry_date = track2.substring(0,4);
        String serviceCode = track2.substring(4,7);

        table.put("expiryDate", Expiry_date);
        table.put("usage", serviceCode.substring(0,1));
        table.put("processing", serviceCode.substring(1,2));
        table.put("servicesAndPin", serviceCode.substring(2,3));

        return table;
    }
}
