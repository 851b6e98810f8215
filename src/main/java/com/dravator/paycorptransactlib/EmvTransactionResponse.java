/*
 * Bundles an EMV transaction outcome: candidate applications, authorisation and settlement data,
 * state and response code.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class EmvTransactionResponse
{
    public List<String> Applications;

    public EmvAuthorisationResponse AuthorisationResponse;

    public EmvSettlementResponse SettlementResponse;

    public EmvTransactionStateEnum State;

    /**
     * Defaults to UserCancelled, so a response that is never assigned reads as a cancellation.
     */
    public EmvTransactionResponseEnum Response = EmvTransactionResponseEnum.UserCancelled;
}
