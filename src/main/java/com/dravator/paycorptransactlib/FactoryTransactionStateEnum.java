package com.dravator.paycorptransactlib;

/**
 * FactoryTransactionStateEnum represents transaction processing states
 */
public enum FactoryTransactionStateEnum {
    /**
    * Represents a started transaction.
     */
    StartTransaction,

    /**
     * Represents a remote key injection state
     */
    RemoteKeyInjection,

    /**
     * Represents an idle state.
     */
    Idle,

    /**
     * Represents an Emv processing state.
     */
    TransactionEmv,

    /**
     * Represents a fallback processing state.
     */
    TransactionFallback,

    /**
     * Represents a Magstripe processing state.
     */
    TransactionMsr,

    /**
     * Represents a processing state for cancelled transaction.
     */
    TransactionCancelled,

    /**
     * Represents a declined transaction.
     */
    TransactionDeclined,

    /**
     * Represents the state whereby key material is fetched from terminal.
     */
    GetTerminal,

    /**
     * Represents the state whereby online authorization is required and transaction is sent to server for processing.
     */
    TransactionOnlineAuth,

    /**
     * Represents state directly after card insert.
     */
    TransactionSelectApplicationEmv,

    /**
     * Represents state when information is stored to database.
     */
    TransactionSaveToDb,

    /**
     * Represents state when transaction is in process of settlement.
     */
    TransactionSettle,

    /**
     * Represents state when transaction is waiting for signature.
     */
    TransactionWaitSignature,

    /**
     * Represents state when transaction receipt is being sent.
     */
    TransactionSendReceipt,

    /**
     * Represents state when transaction has been approved.
     */
    TransactionApproved,

    /**
     * Represents state when for example VISA card has been swiped and it prompts customer to insert chip.
     */
    TransactionRequireChip,

    /**
     * Representing application selection when dealing with MASTERCARD (Miura).
     */
    TransactionSelectApplicationMsr,

    /**
     * Representing application selection when dealing with MASTERCARD (Miura).
     */
    ApplicationSelection,

    /**
     * Representing state when Miura user application also came back with a list to be selected from.
     */
    TransactionSelectApplicationMsrMiuraUserApplication,

    /**
     * Representing state when an entry of the Miura user application list has been selected.
     */
    TransactionSelectApplicationMsrMiuraUserApplicationSelected,

    /**
     * Representing state when manually entering information about needing to swipe card on device (e.g. when no card reader available or card no longer has magstripe).
     */
    TransactionManual,

    /**
     * Representing state when manually entering information about needing to void previous transaction done by card.
     */
    TransactionVoid,

    /**
     * Representing state of a budget transaction.
     */
    TransactionBudget,

    /**
     * Representing state when information has been entered, ready for processing.
     */
    TransactionBudgetUserInput,

    /**
     * Representing state when the budget option has been selected by the user.
     */
    TransactionBudgetUserSelected,

    /**
     * Representing state whereby terminal information is fetched for a void.
     */
    GetTerminalVoid,

    /**
     * Representing state where resending of a receipt needs to take place.
     */
    ReceiptResend,

    /**
     * Representing state used when retrieving device information.
     */
    ConnectDeviceInformation,

    /**
     * Representing state when saving signature for CNP and CP transactions.
     */
    TransactionSaveSignature,

    /**
     * Representing state when merchant id attached to credentials cannot be used with this terminal.
     */
    MerchantCannotUseTerminal,

    /**
     * Representing state when updated of OS file happened.
     */
    UpdatedOsFile,

    /**
     * Representing state when updated of MSI file happened.
     */
    UpdatedMsiFile,

    /**
     * Representing state when card has been swiped but for some reason failed to read.
     */
    FailedCardSwipe,
    /*
    Eco mandate
     */
    MandateTransaction,
    /**
     * Appending new states at the end keeps the ordinals of earlier states unchanged, which
     * matters wherever ordinals are stored or compared.
     */
    PreAuthMandateTransaction,
    NoActivity,
    GetPrepaids,
    /**
     * These are processing states. The builder tags DCC requests with TransactionTypesEnum values,
     * not with these.
     */
    DccRequest,
    DccFinancial
}
