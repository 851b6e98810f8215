/*
 * Each EmvListener callback becomes one event string: the method name, then each argument in its
 * toString form, joined by single spaces. The string goes through record, which appends it to
 * events and then passes it to reaction on the thread that made the callback. Tests read the log
 * back with last or last(prefix), and may replace reaction with code that answers the callback.
 * Only onReturnNfcCardData also keeps its argument, in nfcData.
 */
package com.selderix.i9000s.api.emv;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The app's side of EmvApi/PayPassApi in tests: records each callback and may answer it. */
class RecordingListener implements EmvListener {
    /**
     * A CopyOnWriteArrayList lets callbacks append while a test on another thread calls get, size
     * or iterates, without a ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Does nothing by default. A test replaces it to answer a callback, for example by calling
     * back into the API when "onRequestSetAmount" arrives. It runs after the event is logged, so
     * last() inside it already returns that event.
     */
    Consumer<String> reaction = e -> { };
    /**
     * Stays null until onReturnNfcCardData runs, then holds the most recent map. It is set before
     * that event is recorded, so a reaction to "onReturnNfcCardData" can already read it.
     */
    Hashtable<String, String> nfcData;

    void record(String event) {
        // The event is appended before reaction runs, so it stays logged even if reaction throws.
        // Such an exception reaches whoever made the callback.
        events.add(event);
        reaction.accept(event);
    }

    String last() {
        // Null when nothing has been recorded yet.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** The last event that starts with prefix, or null. */
    String last(String prefix) {
        // Scans from the newest event back. After "onError A x" and then "onError B y",
        // last("onError") gives "onError B y". The match is a plain startsWith, so the prefix
        // "onReturnAmount" also matches "onReturnAmountConfirmResult true".
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(prefix)) return events.get(i);
        }
        return null;
    }

    @Override
    public void onRequestTerminalTime() {
        record("onRequestTerminalTime");
    }

    @Override
    public void onRequestSetAmount() {
        record("onRequestSetAmount");
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isOk) {
        // A boolean prints as "true" or "false", so a confirmed amount logs as
        // "onReturnAmountConfirmResult true".
        record("onReturnAmountConfirmResult" + " " + isOk);
    }

    @Override
    public void onWaitingForCard(ContantPara.CheckCardMode checkCardMode) {
        record("onWaitingForCard" + " " + checkCardMode);
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        record("onReturnCancelCheckCardResult" + " " + isSuccess);
    }

    @Override
    public void onReturnCheckCardResult(ContantPara.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        // The Hashtable prints as {key=value, ...} in its own iteration order, which need not
        // match insertion order. A null map prints as "null".
        record("onReturnCheckCardResult" + " " + checkCardResult + " " + decodeData);
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        record("onRequestSelectApplication" + " " + appList);
    }

    @Override
    public void onError(ContantPara.Error errorType, String message) {
        // A null message appears as the text "null" at the end of the event.
        record("onError" + " " + errorType + " " + message);
    }

    @Override
    public void onRequestPinEntry(ContantPara.PinEntrySource pinEntrySource) {
        record("onRequestPinEntry" + " " + pinEntrySource);
    }

    @Override
    public void onRequestConfirmCardno() {
        record("onRequestConfirmCardno");
    }

    @Override
    public void onRequestFinalConfirm() {
        record("onRequestFinalConfirm");
    }

    @Override
    public void onRequestOnlineProcess(String tlv, String pan) {
        record("onRequestOnlineProcess" + " " + tlv + " " + pan);
    }

    @Override
    public void onReturnBatchData(String tlv) {
        record("onReturnBatchData" + " " + tlv);
    }

    @Override
    public void onReturnReversalData(String tlv) {
        record("onReturnReversalData" + " " + tlv);
    }

    @Override
    public void onReturnTransactionResult(ContantPara.TransactionResult transactionResult) {
        record("onReturnTransactionResult" + " " + transactionResult);
    }

    @Override
    public void onRequestDisplayText(ContantPara.DisplayText displayText) {
        record("onRequestDisplayText" + " " + displayText);
    }

    @Override
    public void onRequestClearDisplay() {
        record("onRequestClearDisplay");
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
        record("onReturnEnableInputAmountResult" + " " + isSuccess);
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
        record("onReturnDisableInputAmountResult" + " " + isSuccess);
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> result) {
        record("onReturnAmount" + " " + result);
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
        record("onReturnEnableAccountSelectionResult" + " " + isSuccess);
    }

    @Override
    public void onReturnAccountSelectionResult(ContantPara.AccountSelectionResult accountSelectionResult, int accountType) {
        record("onReturnAccountSelectionResult" + " " + accountSelectionResult + " " + accountType);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        record("onReturnEmvCardDataResult" + " " + isSuccess + " " + cardData);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        record("onReturnEmvCardNumber" + " " + isSuccess + " " + cardNumber);
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String atrLen, int iccCardType) {
        record("onReturnPowerOnIccResult" + " " + isSuccess + " " + atr + " " + atrLen + " " + iccCardType);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        record("onReturnPowerOffIccResult" + " " + isSuccess);
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {
        record("onReturnApduResult" + " " + isSuccess + " " + data);
    }

    @Override
    public void onReturnReadTerminalSettingResult(ContantPara.TerminalSettingStatus status, String tlv) {
        record("onReturnReadTerminalSettingResult" + " " + status + " " + tlv);
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(ContantPara.TerminalSettingStatus status) {
        record("onReturnUpdateTerminalSettingResult" + " " + status);
    }

    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {
        record("onReturnCAPKList" + " " + capkList);
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
        record("onReturnCAPKDetail" + " " + capk);
    }

    @Override
    public void onReturnCAPKLocation(String location) {
        record("onReturnCAPKLocation" + " " + location);
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        record("onReturnUpdateCAPKResult" + " " + isSuccess);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> reportList) {
        record("onReturnEmvReportList" + " " + reportList);
    }

    @Override
    public void onReturnEmvReport(String report) {
        record("onReturnEmvReport" + " " + report);
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, String> data) {
        record("onReturnReadAIDResult" + " " + data);
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, String> data) {
        record("onReturnUpdateAIDResult" + " " + data);
    }

    @Override
    public void onNFCErrorInfor(int errorId, String message) {
        record("onNFCErrorInfor" + " " + errorId + " " + message);
    }

    @Override
    public void onNFCTransResult(byte result) {
        // A byte prints as a signed decimal, so a result of 0x80 logs as "onNFCTransResult -128".
        record("onNFCTransResult" + " " + result);
    }

    @Override
    public void onNFCrequestImportPin(int pinType, int offlineTimes, String message) {
        record("onNFCrequestImportPin" + " " + pinType + " " + offlineTimes + " " + message);
    }

    @Override
    public void onNFCrequestOnline() {
        record("onNFCrequestOnline");
    }

    @Override
    public void onReturnNfcCardData(Hashtable<String, String> data) {
        // The field is set before record, so both the log entry and any reaction already see the
        // new data.
        nfcData = data;
        record("onReturnNfcCardData" + " " + data);
    }

    @Override
    public void onNFCrequestTipsConfirm(String message) {
        record("onNFCrequestTipsConfirm" + " " + message);
    }
}
