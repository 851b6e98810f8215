/*
 * Turns callbacks from a BBDeviceController card reader into events for a single
 * DeviceListenerEvents listener. Each event is tagged with a SynchronizedEventEnum value and, for
 * some events, carries a payload built from the callback's arguments. Card check, device info, PIN
 * entry, transaction, print, battery and NFC results become objects such as CardStatus,
 * DeviceInformation, PinEntery, TransactionResult, PrinterStatusEnum and BatteryStatus before they
 * are raised, while many other callbacks only write a trace. Callbacks log through LogTrace, and
 * when SetDataLogging is true several also log the raw values they received. Both the listener and
 * the log repository start as null: events are dropped until setChangeListener is called, and logs
 * go only to Android's Log until configureLogRepository is called.
 */
package com.dravator.paycorptransactlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the whole controller listener interface, so every callback needs a body even when it
 * has no mapping; those callbacks only write a trace entry.
 */
class MSwipeDeviceListener implements BBDeviceController.BBDeviceControllerListener
{
    /**
     * When true, callbacks also trace the values they received, such as result names, decoded key
     * names or key/value pairs, and TLV strings. When false, only the callback name is traced.
     */
    public boolean SetDataLogging;
    /**
     * The one receiver of raised events; it stays null until setChangeListener is called.
     */
    private DeviceListenerEvents listener;
    /**
     * Optional persistent log sink. While it is null, LogTrace and LogError write only to
     * Android's Log.
     */
    private LogRepository _logRepository;

    /**
     * Forwards an event with no payload. The null check lets callbacks arrive before any listener
     * is registered; those events are simply discarded.
     */
    private void OnDeviceListenerEvent(SynchronizedEventEnum eventType)
    {
        if (listener != null)
        {
            listener.OnDeviceListenerEvent(eventType);
        }
    }

    /**
     * Forwards an event with a payload passed as a plain Object, so its runtime type depends on
     * the event: a CardStatus for OnReturnCheckCardResult, a String for OnError, a List for
     * OnBtDevices, and so on.
     */
    private void OnDeviceListenerEvent(SynchronizedEventEnum eventType, Object val)
    {
        if (listener != null)
        {
            listener.OnDeviceListenerEvent(eventType, val);
        }
    }

    /**
     * Writes the method name and message to Android's Log, prints the stack trace, and records an
     * error entry in the repository when one is configured. The repository title combines tag and
     * method, for example "Tag : MSwipeListener Method: onReturnDeviceInfo".
     */
    private void LogError(Exception ex, String tag, String method)
    {
        Log.d(tag, "METHOD ERROR : " + method);
        String errorMessage;
        // A null exception message is swapped for fixed text, so the Log call and the repository
        // entry both get a non-null message.
        if (ex.getMessage() == null) {
            errorMessage = "No exception message received.";
        } else
            errorMessage = ex.getMessage();

        Log.d(tag, errorMessage);
        ex.printStackTrace();

        if (_logRepository != null)
            _logRepository.writeError("Tag : " + tag + " Method: " + method, errorMessage);
    }

    /**
     * Android's Log receives "NA" for a null message, but the repository is given the original
     * message, which may be null.
     */
    private void LogTrace(String tag, String message)
    {
        String m;
        if (message != null)
            m = message;
        else
            m = "NA";
        Log.d(tag, m);
        if (_logRepository != null)
            _logRepository.writeInformation(tag, message);
    }

    /**
     * Creates a new LogRepository on each call, replacing any earlier one; only entries logged
     * after this call reach it.
     */
    public void configureLogRepository(Context context) {
        _logRepository = new LogRepository(context);
    }

    /**
     * Only one listener is held: a second call replaces the first, and passing null stops event
     * delivery.
     */
    public void setChangeListener(DeviceListenerEvents eventListener) { listener = eventListener; }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {

        LogTrace("MSwipeListener","onWaitingForCard");

        // checkCardMode is dereferenced only when data logging is on, so a null mode fails only in
        // that case.
        if (SetDataLogging)
        {
            LogTrace("MSwipeListener","onRequestReferProcess: " + checkCardMode.name());
        }

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnWaitingForCard);
    }

    @Override
    public void onWaitingReprintOrPrintNext() {LogTrace("MSwipeListener","onWaitingReprintOrPrintNext");}

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> devices)
    {
        LogTrace("MSwipeListener","onBTReturnScanResults");

        // The scanned device list is handed to the listener as the OnBtDevices payload without
        // being copied here.
        OnDeviceListenerEvent(SynchronizedEventEnum.OnBtDevices, devices);
    }

    /**
     * Scan timeout and scan stop are only traced; a listener waiting for OnBtDevices gets no event
     * when a scan ends without results.
     */
    @Override
    public void onBTScanTimeout() {
        LogTrace("MSwipeListener","onBTScanTimeout");}

    @Override
    public void onBTScanStopped() {
        LogTrace("MSwipeListener","onBTScanStopped");}

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice)
    {
        LogTrace("MSwipeListener","onBTConnected");

        // Bluetooth, USB and serial connections all raise the same OnBTv2Connected event, so the
        // listener cannot tell the transport from the event alone.
        OnDeviceListenerEvent(SynchronizedEventEnum.OnBTv2Connected);
    }

    @Override
    public void onBTDisconnected()
    {
        LogTrace("MSwipeListener","onBTDisconnected");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnBTv2Disconnected);
    }

    @Override
    public void onBTRequestPairing() {
        LogTrace("MSwipeListener","onBTRequestPairing");}

    @Override
    public void onUsbConnected()
    {
        LogTrace("MSwipeListener","onUsbConnected");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnBTv2Connected);
    }

    @Override
    public void onUsbDisconnected()
    {
        // Like the Bluetooth and serial variants, a USB disconnect raises OnBTv2Disconnected with
        // no payload.
        LogTrace("MSwipeListener","onUsbDisconnected");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnBTv2Disconnected);
    }

    @Override
    public void onSerialConnected() {

        LogTrace("MSwipeListener","onSerialConnected");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnBTv2Connected);
    }

    @Override
    public void onSerialDisconnected()
    {
        LogTrace("MSwipeListener","onSerialDisconnected");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnBTv2Disconnected);
    }

    /**
     * Builds a CardStatus from the check result, adds track details from the decoded table for a
     * swiped card, then raises the status as the OnReturnCheckCardResult payload.
     */
    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData)
    {
        LogTrace("MSwipeListener","onReturnCheckCardResult");

        // Any exception while building the status is logged and reported as an error.
        try
        {
            if (SetDataLogging)
            {
                LogTrace("MSwipeListener","onReturnCheckCardResult: " + checkCardResult.name());
                // Only the decoded key names are traced here, not their values.
                if (decodeData != null) {
                    for (Object obj : decodeData.keySet()) {
                        LogTrace("MSwipeListener","onReturnCheckCardResult: " + obj);
                    }
                }
            }

            //Create status object
            CardStatus status = new CardStatus();
            // Each flag is an independent comparison against the result. CardPresent is true for
            // both INSERTED_CARD and NOT_ICC, so a NOT_ICC result sets CardPresent and NotIccCard
            // together. A result not compared here, such as BAD_SWIPE if the SDK sends it, leaves
            // every flag false.
            status.CardPresent = checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD || checkCardResult == BBDeviceController.CheckCardResult.NOT_ICC;
            status.EmvCompatible = checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD;
            status.MsrDataAvailable = checkCardResult == BBDeviceController.CheckCardResult.MSR;
            status.TapCardCompatible = checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
            status.ManualPanEntry= checkCardResult == BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
            status.UseIccCard= checkCardResult == BBDeviceController.CheckCardResult.USE_ICC_CARD;
            status.NotIccCard= checkCardResult == BBDeviceController.CheckCardResult.NOT_ICC;
            // A NO_CARD result is reported as a timeout.
            status.TimeOut = checkCardResult == BBDeviceController.CheckCardResult.NO_CARD;

            // Track details are filled only for an MSR result with a non-null table; for any other
            // result Track2Masked and Track2Encrypted keep whatever CardStatus's constructor gives
            // them.
            if (checkCardResult == BBDeviceController.CheckCardResult.MSR  && decodeData != null)
            {
                if (decodeData.containsKey("ksn"))
                {
                    // The KSN arrives as a hex string and is stored as bytes, for example "FFFF01"
                    // becomes three bytes.
                    status.KeySerialNumber = Helpers.hexStringToByteArray2(decodeData.get("ksn"));
                }

                // Track2Masked is created before any key is checked, so a swipe with none of the
                // keys below still yields a non-null Track2 whose fields keep their defaults.
                status.Track2Masked = new Track2();

                if (decodeData.containsKey("maskedPAN"))
                {
                    // Mask characters 'X' become '*', so "4111XXXXXXXX1111" is stored as
                    // "4111********1111".
                    status.Track2Masked.Pan = decodeData.get("maskedPAN").replace('X', '*');
                }

                if (decodeData.containsKey("expiryDate"))
                {
                    // The expiry is parsed with the pattern "yyMM": two digits of year followed by
                    // two digits of month.
                    status.Track2Masked.ExpiryDate = Helpers.parseStringToDate(decodeData.get("expiryDate"), "yyMM");
                }

                if (decodeData.containsKey("serviceCode"))
                {
                    // The service code is split into its three digits, one per enum. For example,
                    // "201" gives Usage from 2, Processing from 0 and ServicesAndPin from 1. A
                    // code shorter than three characters or holding a non-digit throws, and the
                    // catch below then reports an error.
                    status.Track2Masked.Usage = AllowedUsage.fromInteger(Integer.parseInt(decodeData.get("serviceCode").substring(0, 1)));
                    status.Track2Masked.Processing = ProcessingRequirements.fromInteger(Integer.parseInt(decodeData.get("serviceCode").substring(1, 2)));
                    status.Track2Masked.ServicesAndPin = ServicesAllowedAndPinRequirements.fromInteger(Integer.parseInt(decodeData.get("serviceCode").substring(2, 3)));
                }

                status.Track2Masked.IsChipCard = false; //will overwrite after
                status.Track2Masked.RawTrack2 = null;//don't have anything

                if (decodeData.containsKey("encTrack2"))
                {
                    // Converted from hex to bytes in the same way as the KSN. Without an
                    // "encTrack2" key, Track2Encrypted is left unset.
                    status.Track2Encrypted = Helpers.hexStringToByteArray2(decodeData.get("encTrack2"));
                }

                // Computed from whatever ServicesAndPin holds; five of its values mean a PIN is
                // required. Without a "serviceCode" key, these derived flags are worked out from
                // Track2's default field values.
                status.Track2Masked.IsPinRequired = status.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.NoRestrictionsPinRequired ||
                        status.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.AtmOnlyPinRequired ||
                        status.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.GoodsAndServicesAtPosCashAtAtmPinRequired ||
                        status.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.NoRestrictionsPinRequiredIfPinpadPresent ||
                        status.Track2Masked.ServicesAndPin == ServicesAllowedAndPinRequirements.GoodsAndServicesAtPosCashAtAtmPinRequiredIfPinpadPresent;
                // MustGoOnline is true for either of the two online-authorization processing
                // values.
                status.Track2Masked.MustGoOnline = status.Track2Masked.Processing == ProcessingRequirements.OnlineAuthorizationRequired ||
                        status.Track2Masked.Processing == ProcessingRequirements.OnlineAuthorizationRequiredUnlessUnderSpecialConditions;
                // IsChipCard is true only for the international or national chip usage values.
                status.Track2Masked.IsChipCard = status.Track2Masked.Usage == AllowedUsage.InternationalUseChip ||
                        status.Track2Masked.Usage == AllowedUsage.NationalUseChip;
            }

            //Raise event
            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnCheckCardResult, status);
        }
        catch (Exception ex)
        {
            LogError(ex, "MSwipeListener", "onReturnCheckCardResult");
            // The listener gets a fixed message rather than the exception text, and no
            // OnReturnCheckCardResult event is raised for this card read.
            OnDeviceListenerEvent(SynchronizedEventEnum.OnError, "Card data could not be read.");
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b) {

        LogTrace("MSwipeListener","onReturnCancelCheckCardResult");

        // The cancel outcome is only traced. The raised event has no payload, so the listener is
        // not told whether the cancel succeeded.
        if (SetDataLogging)
        {
            LogTrace("MSwipeListener","onReturnCancelCheckCardResult: " + b);
        }

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnCancelCheckCard);
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> decodeData)
    {
        LogTrace("MSwipeListener","onReturnDeviceInfo");

        try
        {
            // Keys and values are concatenated with no separator, so key "a" with value "1" is
            // traced as "a1".
            if (SetDataLogging && decodeData != null)
            {
                for (Object obj : decodeData.keySet())
                {
                    LogTrace("MSwipeListener","onReturnDeviceInfo: " + obj + decodeData.get(obj));
                }
            }

            //Get full device information
            DeviceInformation devInfo = new DeviceInformation();

            // With a null table, an empty DeviceInformation is still raised.
            if (decodeData != null) {

                // The serial number is the first 14 characters of trackKsn. A missing key, or a
                // value shorter than 14 characters, throws, and the catch below only logs it.
                devInfo.SerialNumber = decodeData.get("trackKsn").substring(0, 14);

                //Get Software Info
                devInfo.SofwareInformation = new SoftwareInformationClass[2];
                // Two fixed entries are always created: the firmware version under "TrmFWVer" and
                // the hardware version under "EMVL2Ver". Either value is null when its key is
                // absent.
                devInfo.SofwareInformation[0] = new SoftwareInformationClass("TrmFWVer", decodeData.get("firmwareVersion"));
                devInfo.SofwareInformation[1] = new SoftwareInformationClass("EMVL2Ver", decodeData.get("hardwareVersion"));

                // IsSupportedNfc is set only when the key exists. An empty string gives false;
                // otherwise Boolean.parseBoolean gives true only for "true", ignoring case.
                if (decodeData.containsKey("isSupportedNfc")) {
                    String isSupportedNfcString = decodeData.get("isSupportedNfc");
                    if (Helpers.isEmpty(isSupportedNfcString)) {
                        devInfo.IsSupportedNfc = false;
                    } else {
                        devInfo.IsSupportedNfc = Boolean.parseBoolean(isSupportedNfcString);
                    }
                }

                // An empty battery value gives 0. A non-numeric value such as "85%" throws
                // NumberFormatException, which is caught below, and then no device info event is
                // raised at all.
                if (decodeData.containsKey("batteryPercentage")) {
                    String batteryPercentageString = decodeData.get("batteryPercentage");
                    if (Helpers.isEmpty(batteryPercentageString)) {
                        devInfo.BatteryPercentage = 0;
                    } else {
                        devInfo.BatteryPercentage = Integer.parseInt(batteryPercentageString);
                    }
                }

                //A device info table of exactly 29 entries is taken as a printer-capable device
                if (decodeData.size() == 29) {
                    devInfo.IsSupportedPrinter = true;
                }
            }

            //Raise event
            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnDeviceInfo, devInfo);
        }
        catch (Exception ex)
        {
            // Failures are only logged: unlike the check-card handler, no OnError event is raised,
            // so a listener waiting for device info receives nothing.
            LogError(ex, "MSwipeListener", "onReturnDeviceInfo");
        }
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult)
    {
        LogTrace("MSwipeListener","onReturnTransactionResult");

        // There is no try/catch here, so a null result reaching transactionResult.name() with data
        // logging on throws out of the callback.
        if (SetDataLogging)
        {
            LogTrace("MSwipeListener","onReturnTransactionResult: " + transactionResult.name());
        }

        //Create a result object for transaction status
        TransactionResult result = new TransactionResult();

        //Map bbpos result to own app result
        if (transactionResult == BBDeviceController.TransactionResult.CANCELED || transactionResult == BBDeviceController.TransactionResult.TERMINATED)
        {
            // Both CANCELED and TERMINATED set Cancelled and leave Approved untouched.
            result.Cancelled = true;
        }
        else
        {
            // Any other result sets Approved only when it equals APPROVED; Cancelled then keeps
            // its constructed value.
            result.Approved = transactionResult == BBDeviceController.TransactionResult.APPROVED;
        }

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnTransactionResult, result);
    }

    @Override
    public void onReturnBatchData(String tlv)
    {
        LogTrace("MSwipeListener","onReturnBatchData");

        if (SetDataLogging)
        {
            // The batch TLV string is traced in full and then forwarded unchanged.
            LogTrace("MSwipeListener","onReturnBatchData: " + tlv);
        }

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnBatchData, tlv);
    }

    @Override
    public void onReturnReversalData(String tlv)
    {
        LogTrace("MSwipeListener","onReturnReversalData");

        if (SetDataLogging)
        {
            // The reversal TLV string is traced in full and then forwarded unchanged, as with
            // batch data.
            LogTrace("MSwipeListener","onReturnReversalData: " + tlv);
        }

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnReversalData, tlv);
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isConfirm)
    {
        LogTrace("MSwipeListener","onReturnAmountConfirmResult");

        if (SetDataLogging)
        {
            LogTrace("MSwipeListener","onReturnAmountConfirmResult: " + isConfirm);
        }

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnAmountConfirmResult, isConfirm);
    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData)
    {
        LogTrace("MSwipeListener","onReturnPinEntryResult");

        try

        {
            if (SetDataLogging)
            {
                LogTrace("MSwipeListener","onReturnPinEntryResult: " + pinEntryResult.name());
                if (decodeData != null) {
                    for (Object obj : decodeData.keySet()) {
                        LogTrace("MSwipeListener","onReturnPinEntryResult: " + obj + decodeData.get(obj));
                    }
                }
            }

            //Create result object for pin entry
            PinEntery pinData = new PinEntery();

            // ENTERED marks the PIN as required and entered. PinBlock comes from "epb" and PinKsn
            // from "ksn", both as the raw strings; either stays unset when its key or the whole
            // table is missing.
            if (pinEntryResult == BBDeviceController.PinEntryResult.ENTERED)
            {
                //Pin is entered
                pinData.IsUserCancelled = false;
                pinData.PinRequired = true;
                pinData.PinEntered = true;
                if (decodeData != null) {
                    //Set the encrypted pin block
                    if (decodeData.containsKey("epb")) {
                        pinData.PinBlock = decodeData.get("epb");
                    }

                    //Set ksn
                    if (decodeData.containsKey("ksn")) {
                        pinData.PinKsn = decodeData.get("ksn");
                    }
                }
            }
            else if (pinEntryResult == BBDeviceController.PinEntryResult.BYPASS)
            {
                //Pin is by passed
                pinData.IsUserCancelled = false;
                pinData.PinRequired = false;
                pinData.PinEntered = false;
            }
            else if (pinEntryResult == BBDeviceController.PinEntryResult.CANCEL)
            {
                //Pin process stopped
                pinData.IsUserCancelled = true;
                // CANCEL is the only outcome that sets IsUserCancelled.
                pinData.PinRequired = false;
                pinData.PinEntered = false;
            }
            else
            {
                //Pin required but not entered
                pinData.IsUserCancelled = false;
                // Any result other than ENTERED, BYPASS or CANCEL is reported as PIN required but
                // not entered.
                pinData.PinRequired = true;
                pinData.PinEntered = false;
            }

            //Raise event
            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnPinEntryResult, pinData);
        }
        catch (Exception ex)
        {
            // A failure is only logged; the listener gets no PIN entry event.
            LogError(ex, "MSwipeListener", "onReturnPinEntryResult");
        }
    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {

        LogTrace("MSwipeListener","onReturnPinEntryResult");

        // Five print results are mapped one to one onto PrinterStatusEnum, each in its own check.
        // A result not listed raises no event.
        if (printResult == BBDeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED)
        {
            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnPrinterResult, PrinterStatusEnum.NoPaper);
        }

        if (printResult == BBDeviceController.PrintResult.OVERHEAT)
        {
            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnPrinterResult, PrinterStatusEnum.Overheat);
        }

        if (printResult == BBDeviceController.PrintResult.SUCCESS)
        {
            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnPrinterResult, PrinterStatusEnum.Success);
        }

        if (printResult == BBDeviceController.PrintResult.PRINTER_ERROR)
        {
            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnPrinterResult, PrinterStatusEnum.Failed);
        }

        if (printResult == BBDeviceController.PrintResult.WRONG_PRINTER_COMMAND)
        {
            OnDeviceListenerEvent(SynchronizedEventEnum.OnReturnPrinterResult, PrinterStatusEnum.WrongCmd);
        }
    }

    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int i) {LogTrace("MSwipeListener","onReturnAccountSelectionResult");}

    @Override
    public void onReturnAmount(Hashtable<String, String> decodeData)
    {
        LogTrace("MSwipeListener","onReturnAmount");

        // Amount values are only traced; this callback raises no event.
        if (SetDataLogging && decodeData != null)
        {
            for (Object obj : decodeData.keySet())
            {
                LogTrace("MSwipeListener","onReturnAmount: " + obj + decodeData.get(obj));
            }
        }
    }

    /**
     * The update-result callbacks from here through onReturnUpdateWiFiSettingsResult, and
     * onReturnReadAIDResult, only write a trace.
     */
    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatus) {LogTrace("MSwipeListener","onReturnUpdateAIDResult");}

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatus) {LogTrace("MSwipeListener","onReturnUpdateGprsSettingsResult");}

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {LogTrace("MSwipeListener","onReturnUpdateTerminalSettingResult");}

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatus) {LogTrace("MSwipeListener","onReturnUpdateWiFiSettingsResult");}

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> tags) {LogTrace("MSwipeListener","onReturnReadAIDResult");}

    @Override
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> tags)
    {
        // Only the tags table is forwarded; the isSuccess flag is not passed on, so the listener
        // has to judge success from the table.
        LogTrace("MSwipeListener","onReturnReadGprsSettingsResult");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.ReadGprsSettings, tags);
    }

    @Override
    public void onReturnReadTerminalSettingResult(Hashtable<String, Object> tags)
    {
        LogTrace("MSwipeListener","onReturnReadTerminalSettingResult");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.ReadTerminalSettings, tags);
    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> tags)
    {
        // As with GPRS settings, the success flag is dropped and only the tags table is forwarded.
        LogTrace("MSwipeListener","onReturnReadWiFiSettingsResult");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.ReadWiFiSettings, tags);
    }

    /**
     * The account selection, amount input, CAPK, EMV report, phone number, card data and
     * encryption callbacks from here through onReturnInjectSessionKeyResult only write a trace.
     */
    @Override
    public void onReturnEnableAccountSelectionResult(boolean b) {LogTrace("MSwipeListener","onReturnEnableAccountSelectionResult");}

    @Override
    public void onReturnEnableInputAmountResult(boolean b) {LogTrace("MSwipeListener","onReturnEnableInputAmountResult");}

    @Override
    public void onReturnCAPKList(List<CAPK> capks) {LogTrace("MSwipeListener","onReturnCAPKList");}

    @Override
    public void onReturnCAPKDetail(CAPK capk) {LogTrace("MSwipeListener","onReturnCAPKDetail");}

    @Override
    public void onReturnCAPKLocation(String result) {LogTrace("MSwipeListener","onReturnCAPKLocation");}

    @Override
    public void onReturnUpdateCAPKResult(boolean b) {LogTrace("MSwipeListener","onReturnUpdateCAPKResult");}

    @Override
    public void onReturnRemoveCAPKResult(boolean b) {LogTrace("MSwipeListener","onReturnRemoveCAPKResult");}

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> result) {LogTrace("MSwipeListener","onReturnEmvReportList");}

    @Override
    public void onReturnEmvReport(String s) {LogTrace("MSwipeListener","onReturnEmvReport");}

    @Override
    public void onReturnDisableAccountSelectionResult(boolean b) {LogTrace("MSwipeListener","onReturnDisableAccountSelectionResult");}

    @Override
    public void onReturnDisableInputAmountResult(boolean b) {LogTrace("MSwipeListener","onReturnDisableInputAmountResult");}

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s) {LogTrace("MSwipeListener","onReturnPhoneNumber");}

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {LogTrace("MSwipeListener","onReturnEmvCardDataResult");}

    @Override
    public void onReturnEmvCardNumber(boolean b, String s) {LogTrace("MSwipeListener","onReturnEmvCardNumber");}

    @Override
    public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> result) {LogTrace("MSwipeListener","onReturnEncryptPinResult");}

    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> result) {LogTrace("MSwipeListener","onReturnEncryptDataResult");}

    @Override
    public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> result) {LogTrace("MSwipeListener","onReturnInjectSessionKeyResult");}

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength)
    {
        LogTrace("MSwipeListener","onReturnPowerOnIccResult");

        //Create power on ICC object
        PowerOnIccResult iccResult = new PowerOnIccResult();
        // The four callback arguments are copied one to one into the result object.
        iccResult.Succeeded = isSuccess;
        iccResult.Ksn = ksn;
        iccResult.Atr = atr;
        iccResult.AtrLength = atrLength;

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.ReturnPowerOnIccResult, iccResult);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {LogTrace("MSwipeListener","onReturnPowerOffIccResult");}

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {LogTrace("MSwipeListener","onReturnApduResult");}

    @Override
    public void onRequestSelectApplication(ArrayList<String> applicationLabelList)
    {
        LogTrace("MSwipeListener","onRequestSelectApplication");

        // The list may be null, which this guard allows for; the same reference, null or not, is
        // forwarded as the payload.
        if (SetDataLogging && applicationLabelList != null) {
            for (String app : applicationLabelList) {
                LogTrace("MSwipeListener","onRequestSelectApplication: " + app);
            }
        }

        //Raise the events which stores the application list
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestSelectApplication, applicationLabelList);
    }

    @Override
    public void onRequestSetAmount()
    {
        LogTrace("MSwipeListener","onRequestSetAmount");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestSetAmount);
    }

    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource)
    {
        LogTrace("MSwipeListener","onRequestPinEntry");

        // The PIN entry source is only traced; the raised event carries no payload.
        if (SetDataLogging)
        {
            LogTrace("MSwipeListener","onRequestPinEntry: " + pinEntrySource.name());
        }

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestPinEntry);
    }

    @Override
    public void onReturnSetPinPadButtonsResult(boolean isSuccess) {LogTrace("MSwipeListener","onReturnSetPinPadButtonsResult");}

    @Override
    public void onRequestOnlineProcess(String tlv)
    {
        LogTrace("MSwipeListener","onRequestOnlineProcess");

        if (SetDataLogging) {
            LogTrace("MSwipeListener","onRequestOnlineProcess: " + tlv);
        }

        // The TLV string is forwarded unchanged as the OnRequestOnlineProcess payload.
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestOnlineProcess, tlv);
    }

    /**
     * The display, LED and audio tone requests below only write a trace.
     */
    @Override
    public void onRequestTerminalTime() {LogTrace("MSwipeListener","onRequestTerminalTime");}

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {LogTrace("MSwipeListener","onRequestDisplayText");}

    @Override
    public void onRequestDisplayAsterisk(int i) {LogTrace("MSwipeListener","onRequestDisplayAsterisk");}

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {LogTrace("MSwipeListener","onRequestDisplayLEDIndicator");}

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {LogTrace("MSwipeListener","onRequestProduceAudioTone");}

    @Override
    public void onRequestClearDisplay() {LogTrace("MSwipeListener","onRequestClearDisplay");}

    @Override
    public void onRequestFinalConfirm()
    {
        LogTrace("MSwipeListener","onRequestFinalConfirm");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestFinalConfirm);
    }

    @Override
    public void onRequestPrintData(int i, boolean b)
    {
        LogTrace("MSwipeListener","onRequestPrintData");

        //Create print request object
        PrinterRequestData data = new PrinterRequestData();
        // The callback's int and boolean become Index and IsReprint on the print request.
        data.Index = i;
        data.IsReprint = b;

        OnDeviceListenerEvent(SynchronizedEventEnum.OnRequestPrinterData,data);
    }

    @Override
    public void onPrintDataCancelled()
    {
        LogTrace("MSwipeListener","onPrintDataCancelled");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnPrintDataCancelled);
    }

    @Override
    public void onPrintDataEnd()
    {
        LogTrace("MSwipeListener","onPrintDataEnd");

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnPrinterOperationEnd);
    }

    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus)
    {
        LogTrace("MSwipeListener","onBatteryLow");

        if (SetDataLogging)
        {
            LogTrace("MSwipeListener","onBatteryLow: " + batteryStatus.name());
        }

        try {

            BatteryStatus battery = new BatteryStatus();
            boolean lowBattery = false;

            //Get information about battery status
            if (batteryStatus == BBDeviceController.BatteryStatus.LOW) {
                battery.Percentage = 10; //low bettery percentage
                battery.Status = BatteryStatusEnum.LowWarning;
                lowBattery = true;
            } else if (batteryStatus == BBDeviceController.BatteryStatus.CRITICALLY_LOW) {
                battery.Percentage = 5; //most critically low bettery percentage
                battery.Status = BatteryStatusEnum.LowWarning;
                lowBattery = true;
            }

            // Any other status, including a null one, gives 20 with OnBattery, although the event
            // raised is still OnBatteryLow.
            if (!lowBattery) {
                battery.Percentage = 20; //normal bettery percentage
                battery.Status = BatteryStatusEnum.OnBattery;
            }

            //Raise event
            OnDeviceListenerEvent(SynchronizedEventEnum.OnBatteryLow, battery);
        }
        catch (Exception ex)
        {
            LogError(ex, "MSwipeListener", "onBatteryLow");
        }
    }

    @Override
    public void onAudioDevicePlugged()
    {
        LogTrace("MSwipeListener","onAudioDevicePlugged");
    }

    @Override
    public void onAudioDeviceUnplugged()
    {
        LogTrace("MSwipeListener","onAudioDeviceUnplugged");
    }

    @Override
    public void onError(BBDeviceController.Error error, String s) {

        String errorType = error.name();
        // s must be non-null here, since length() is called without a check. A value of 0 or 1
        // characters is replaced, so an empty s yields " Errortype: NAME Additional: No additional
        // information provided.", where NAME is the error's name.
        if (s.length() <= 1)
            s = "No additional information provided.";

        //Build error message
        String errorMessage = " Errortype: " + errorType + " Additional: " + s;

        LogTrace("MSwipeListener","onError : " + error.name() + " Result : " + errorMessage);

        //Raise error event
        OnDeviceListenerEvent(SynchronizedEventEnum.OnError,errorMessage);
    }

    /**
     * The session, audio and power callbacks from here through onEnterStandbyMode only write a
     * trace and raise no event.
     */
    @Override
    public void onSessionInitialized() {LogTrace("MSwipeListener","onSessionInitialized");}

    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String s) {LogTrace("MSwipeListener","onSessionError");}

    @Override
    public void onAudioAutoConfigProgressUpdate(double v) {LogTrace("MSwipeListener","onAudioAutoConfigProgressUpdate");}

    @Override
    public void onAudioAutoConfigCompleted(boolean b, String s) {LogTrace("MSwipeListener","onAudioAutoConfigCompleted");}

    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {LogTrace("MSwipeListener","onAudioAutoConfigError");}

    @Override
    public void onNoAudioDeviceDetected() {LogTrace("MSwipeListener","onNoAudioDeviceDetected");}

    @Override
    public void onDeviceHere(boolean b) {LogTrace("MSwipeListener","onDeviceHere");}

    @Override
    public void onPowerDown() {LogTrace("MSwipeListener","onPowerDown");}

    @Override
    public void onPowerButtonPressed() {LogTrace("MSwipeListener","onPowerButtonPressed");}

    @Override
    public void onDeviceReset() {LogTrace("MSwipeListener","onDeviceReset");}

    @Override
    public void onEnterStandbyMode() {LogTrace("MSwipeListener","onEnterStandbyMode");}

    @Override
    public void onReturnNfcDataExchangeResult(boolean success, Hashtable<String, String> returnData)
    {
        LogTrace("MSwipeListener","onReturnNfcDataExchangeResult");

        //Transform NFC data
        NfcDataExchangeResult nfcResult = new NfcDataExchangeResult();
        nfcResult.Succeeded = success;
        // The returned table is attached unchanged as NfcData, together with the success flag.
        nfcResult.NfcData = returnData;

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.ReturnNfcDataExchangeResult,nfcResult);
    }

    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> cardData)
    {
        LogTrace("MSwipeListener","onReturnNfcDetectCardResult");

        if (SetDataLogging)
        {
            LogTrace("MSwipeListener","onReturnNfcDetectCardResult: " + nfcDetectCardResult);
        }

        //Create nfc detect object
        NfcDetectCardResult result = new NfcDetectCardResult();

        //Process SDK items
        if (nfcDetectCardResult == BBDeviceController.NfcDetectCardResult.CARD_DETECTED)
        {
            result.NfcDetectCardResultEnum = NfcDetectCardResultEnum.CardDetected;
        }
        else if (nfcDetectCardResult == BBDeviceController.NfcDetectCardResult.TIMEOUT)
        {
            result.NfcDetectCardResultEnum = NfcDetectCardResultEnum.Timeout;
        }
        else if (nfcDetectCardResult == BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED)
        {
            result.NfcDetectCardResultEnum = NfcDetectCardResultEnum.CardNotSupported;
        }
        else if (nfcDetectCardResult == BBDeviceController.NfcDetectCardResult.CARD_REMOVED)
        {
            result.NfcDetectCardResultEnum = NfcDetectCardResultEnum.CardRemoved;
        }
        else if (nfcDetectCardResult == BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED)
        {
            result.NfcDetectCardResultEnum = NfcDetectCardResultEnum.MultipleCardDetected;
        }
        else if (nfcDetectCardResult == BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL)
        {
            result.NfcDetectCardResultEnum = NfcDetectCardResultEnum.WaitingforCardRemoval;
        }
        else if (nfcDetectCardResult == BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD)
        {
            result.NfcDetectCardResultEnum = NfcDetectCardResultEnum.WaitingForCard;
        }

        // The card data table is attached whatever the result, and may be null.
        result.CardData = cardData;

        //Raise event
        OnDeviceListenerEvent(SynchronizedEventEnum.ReturnNfcDetectCardResult, result);
    }

    /**
     * The LED, VAS, EMV start, prompt, keypad, function key and barcode callbacks through the end
     * of the class only write a trace.
     */
    @Override
    public void onReturnControlLEDResult(boolean b, String s) {LogTrace("MSwipeListener","onReturnControlLEDResult");}

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> hashtable) {LogTrace("MSwipeListener","onReturnVasResult");}

    @Override
    public void onRequestStartEmv() {LogTrace("MSwipeListener","onRequestStartEmv");}

    @Override
    public void onDeviceDisplayingPrompt() {LogTrace("MSwipeListener","onDeviceDisplayingPrompt");}

    @Override
    public void onRequestKeypadResponse() {LogTrace("MSwipeListener","onRequestKeypadResponse");}

    @Override
    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {LogTrace("MSwipeListener","onReturnDisplayPromptResult");}

    @Override
    public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {LogTrace("MSwipeListener","onReturnFunctionKey");}

    @Override
    public void onBarcodeReaderConnected() {LogTrace("MSwipeListener","onBarcodeReaderConnected");}

    @Override
    public void onBarcodeReaderDisconnected() {LogTrace("MSwipeListener","onBarcodeReaderDisconnected");}

    /**
     * The barcode value itself is neither traced nor forwarded; only a trace entry is written.
     */
    @Override
    public void onReturnBarcode(String s) {LogTrace("MSwipeListener","onBarcodeReaderDisconnected");}
}
