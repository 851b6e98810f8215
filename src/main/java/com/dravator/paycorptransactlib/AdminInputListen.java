/*
 * Receives input-state callbacks through an Android binder stub and turns them into PinBlockResult
 * events for the one listener set through setChangeListener.
 */
package com.dravator.paycorptransactlib;

import android.os.Bundle;
import android.os.IInputActionListener;
import android.os.RemoteException;

class AdminInputListen extends IInputActionListener.Stub {
    private LogRepository _logRepository;

    private AdminInputListenEvents listener;

    /**
     * Drops the event when no listener has been set.
     */
    private void OnAdminInputListenEvent(PinBlockResult pinBlockResult) {
        if (this.listener != null) {
            this.listener.OnAdminInputListenEvent(pinBlockResult);
        }
    }

    public void setChangeListener(
            AdminInputListenEvents listener) {
        this.listener = listener;
    }

    @Override
    public void onInputChanged(int iUserId, int newState, Bundle data)
            throws RemoteException {
        PinBlockResult pinBlockResult = new PinBlockResult();
        // State 0 is reported as success, with the pin block and KSN read from the Bundle keys
        // "pinBlock" and "ksn"; state 1 is reported as a cancel with no pin data; any other state
        // sends nothing.
        if (newState == 0) {
            pinBlockResult.Cancelled = false;
            pinBlockResult.Succeeded = true;
            pinBlockResult.PinData = data.getByteArray("pinBlock");
            pinBlockResult.Ksn = data.getByteArray("ksn");
            OnAdminInputListenEvent(pinBlockResult);
        }
        if (newState == 1) {
            pinBlockResult.Cancelled = true;
            pinBlockResult.Succeeded = false;
            OnAdminInputListenEvent(pinBlockResult);
        }
    }

}
