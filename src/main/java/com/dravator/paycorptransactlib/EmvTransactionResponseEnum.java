package com.dravator.paycorptransactlib;

public enum EmvTransactionResponseEnum
{
    Success,
    InvalidDataInCommandApdu,
    TerminalNotReady,
    NoSmartcardInSlot,
    InvalidCard,
    TransactionAlreadyInProgress,
    DataMissingFromCommandApdu,
    UnsupportedCard,
    MissingFile,
    IccReaderror,
    InvalidIssuerPublicKey,
    UserCancelled,
    Approved,
    Declined;

    /**
     * Maps a reader status byte to a value. Every listed code is at most 0x41, so each fits Java's
     * signed byte without a cast.
     */
    public static EmvTransactionResponseEnum fromByte(byte emvTransactionResponseEnum){
        switch(emvTransactionResponseEnum)
        {
            case 0x00  ://	Success.
                return Success;
            case 0x21  ://	Invalid Data in Command APDU.
                return InvalidDataInCommandApdu;
            case 0x22  ://	Terminal Not Ready.
                return TerminalNotReady;
            case 0x23  ://	No Smartcard in slot.
                return NoSmartcardInSlot;
            case 0x25  ://	Invalid card.
                return InvalidCard;
            case 0x26  ://	Transaction Already in Progress.
                return TransactionAlreadyInProgress;
            case 0x27  ://	Data missing from command APDU.
                return DataMissingFromCommandApdu;
            case 0x28  ://	Unsupported card.
                return UnsupportedCard;
            case 0x2A  ://	Missing File.
                return MissingFile;
            case 0x30  ://	ICC Reader Error.
                return IccReaderror;
            case 0x40  ://	Invalid Issuer Public Key.
                return InvalidIssuerPublicKey;
            case 0x41  ://	User Cancelled.
                return UserCancelled;
        }
        // Unlisted bytes, such as 0x24 or 0x29, yield null rather than a default value; callers
        // must check for null.
        return null;
    }
}
