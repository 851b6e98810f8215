/*
 * Turns PIN pad results from SEManager into PinBlockResult events for one PedListenerEvents
 * listener set through setChangeListener. Result code 0 is reported as success and 1 as
 * cancellation; any other code raises no event.
 */
package com.dravator.paycorptransactlib;

import android.device.SEManager;

class SeldeRixDevicePedInputListener implements SEManager.PedInputListener {

    /**
     * While this is null, results are dropped.
     */
    private PedListenerEvents listener;

    private void OnDeviceListenerEvent(PedEventEnum eventType) {
        if (listener != null) {
            listener.OnDeviceListenerEvent(eventType);
        }
    }

    private void OnDeviceListenerEvent(PedEventEnum eventType, Object value) {
        if (listener != null) {
            listener.OnDeviceListenerEvent(eventType, value);
        }
    }

    public void setChangeListener(PedListenerEvents listener) {
        this.listener = listener;
    }

    @Override
    public void onChanged(int result, int keyPressedCount, byte[] resultBytes) {

        PinBlockResult pinBlockResult = new PinBlockResult();

        // On success the pad's bytes become PinData, and Ksn is a one-byte array holding zero.
        if (result == 0) {
            pinBlockResult.Cancelled = false;
            pinBlockResult.Succeeded = true;

            Helpers.byteArrayToHexString(resultBytes);
            pinBlockResult.PinData = resultBytes;
            pinBlockResult.Ksn = new byte[]{0};
            OnDeviceListenerEvent(PedEventEnum.OnChanged, pinBlockResult);
        }

        if (result == 1) {
            pinBlockResult.Cancelled = true;
            pinBlockResult.Succeeded = false;

            // A cancelled result still carries whatever bytes the pad returned.
            pinBlockResult.PinData = resultBytes;
            OnDeviceListenerEvent(PedEventEnum.OnChanged, pinBlockResult);
        }
    }
}
