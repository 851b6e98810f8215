/*
 * Receives the results and requests of the EMV kernel and its contactless flow. The onRequest
 * methods ask the app to supply something (terminal time, amount, application choice, PIN,
 * confirmation, online processing). The onReturn methods carry the outcome of an earlier API call.
 * The onNFC methods serve the contactless side. Data crosses as hex TLV text, Hashtables keyed by
 * name, ContantPara enums and CAPK records.
 */
package com.selderix.i9000s.api.emv;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Callbacks of EmvApi and PayPassApi. They run on the thread that made the API call (or the
 * kernel's thread), so an answer the kernel waits for (confirm card number, amount) must be given
 * inside the callback.
 */
public interface EmvListener {
    void onRequestTerminalTime();

    void onRequestSetAmount();

    void onReturnAmountConfirmResult(boolean isOk);

    void onWaitingForCard(ContantPara.CheckCardMode checkCardMode);

    void onReturnCancelCheckCardResult(boolean isSuccess);

    /**
     * decodeData goes with the result and holds the read card's fields as name-to-text pairs.
     */
    void onReturnCheckCardResult(ContantPara.CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

    void onRequestSelectApplication(ArrayList<String> appList);

    void onError(ContantPara.Error errorType, String message);

    void onRequestPinEntry(ContantPara.PinEntrySource pinEntrySource);

    void onRequestConfirmCardno();

    void onRequestFinalConfirm();

    void onRequestOnlineProcess(String tlv, String pan);

    void onReturnBatchData(String tlv);

    void onReturnReversalData(String tlv);

    void onReturnTransactionResult(ContantPara.TransactionResult transactionResult);

    void onRequestDisplayText(ContantPara.DisplayText displayText);

    void onRequestClearDisplay();

    void onReturnEnableInputAmountResult(boolean isSuccess);

    void onReturnDisableInputAmountResult(boolean isSuccess);

    void onReturnAmount(Hashtable<String, String> result);

    void onReturnEnableAccountSelectionResult(boolean isSuccess);

    void onReturnAccountSelectionResult(ContantPara.AccountSelectionResult accountSelectionResult, int accountType);

    void onReturnEmvCardDataResult(boolean isSuccess, String cardData);

    void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

    void onReturnPowerOnIccResult(boolean isSuccess, String atr, String atrLen, int iccCardType);

    void onReturnPowerOffIccResult(boolean isSuccess);

    void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data);

    void onReturnReadTerminalSettingResult(ContantPara.TerminalSettingStatus status, String tlv);

    void onReturnUpdateTerminalSettingResult(ContantPara.TerminalSettingStatus status);

    /**
     * Each CAPK in the list carries its fields as hex text.
     */
    void onReturnCAPKList(List<CAPK> capkList);

    void onReturnCAPKDetail(CAPK capk);

    void onReturnCAPKLocation(String location);

    void onReturnUpdateCAPKResult(boolean isSuccess);

    void onReturnEmvReportList(Hashtable<String, String> reportList);

    void onReturnEmvReport(String report);

    void onReturnReadAIDResult(Hashtable<String, String> data);

    void onReturnUpdateAIDResult(Hashtable<String, String> data);

    void onNFCErrorInfor(int errorId, String message);

    /**
     * The contactless outcome arrives as one raw byte, not as a ContantPara.TransactionResult, so
     * it is not mapped onto the contact results.
     */
    void onNFCTransResult(byte result);

    void onNFCrequestImportPin(int pinType, int offlineTimes, String message);

    void onNFCrequestOnline();

    void onReturnNfcCardData(Hashtable<String, String> data);

    void onNFCrequestTipsConfirm(String message);
}
