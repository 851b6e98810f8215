/*
 * Cancels PIN entry on the reader, via the POS controller when that mode is on, otherwise by
 * sending the PIN entry command with parameter byte -2.
 */
package com.bbpos.device;

class CancelPinEntryRunnable implements Runnable {
    private final DeviceController controller;

    CancelPinEntryRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        // Returns silently, with no error callback, when the controller is not ready.
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.cancelPinEntry();
            return;
        }

        boolean cmdSent = this.controller.sendCommand(new Command(DeviceConstants.CMD_PIN_ENTRY, new byte[]{(byte) -2}));

        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
