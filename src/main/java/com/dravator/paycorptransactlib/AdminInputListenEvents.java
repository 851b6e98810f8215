/*
 * Callback through which AdminInputListen delivers each PIN entry outcome.
 */
package com.dravator.paycorptransactlib;

public interface AdminInputListenEvents {
    public void OnAdminInputListenEvent(PinBlockResult pinBlockResult);

}
