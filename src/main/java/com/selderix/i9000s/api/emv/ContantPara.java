package com.selderix.i9000s.api.emv;

/**
 * Constants of the EMV API: the modes, results and prompts that EmvApi, PayPassApi and their
 * listeners exchange.
 */
public class ContantPara {

    /** Which card interfaces a card check waits on. */
    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        INSERT,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
    }

    /** Outcome of a card check. */
    public enum CheckCardResult {
        NO_CARD,
        INSERTED_CARD,
        NOT_ICC,
        BAD_SWIPE,
        MSR,
        TAP_CARD_DETECTED,
        USE_ICC_CARD,
        NEED_FALLBACK,
        TIMEOUT,
        MANUAL_PAN_ENTRY,
    }

    /** Final result of an EMV transaction. */
    public enum TransactionResult {
        APPROVED,
        DECLINED,
        TERMINATED,
        CANCELED,
        CANCELED_OR_TIMEOUT,
        DEVICE_ERROR,
        INVALID_ICC_DATA,
        NO_EMV_APPS,
        SELECT_APP_FAIL,
        APPLICATION_BLOCKED_APP_FAIL,
        CARD_BLOCKED_APP_FAIL,
    }

    public enum Error {
        DEVICE_BUSY,
    }

    /** Prompts the listener is asked to show. */
    public enum DisplayText {
        USE_MAG_STRIPE,
        APPROVED_PLEASE_SIGN,
    }

    /** Value of startEmv's "emvOption". */
    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE,
    }

    public enum PinEntryResult {
        ENTERED,
        CANCEL,
        BYPASS,
    }

    public enum PinEntrySource {
        KEYPAD,
    }

    public enum TerminalSettingStatus {
        SUCCESS,
    }

    public enum AccountSelectionResult {
        SUCCESS,
        CANCEL,
        TIMEOUT,
        INVALID_SELECTION,
    }

    /** Transaction type given to setAmount. */
    public enum TransactionType {
        GOODS,
        INQUIRY,
    }

    /** Currency symbols given to setAmount. */
    public enum CurrencyCharacter {
        R,
    }
}
