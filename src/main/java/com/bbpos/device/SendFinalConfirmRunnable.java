/*
 * Reports the final confirmation choice to the reader, through the POS controller's
 * sendFinalConfirmResult when that mode is on, or as command 36 with one parameter byte.
 */
package com.bbpos.device;

class SendFinalConfirmRunnable implements Runnable {
    private final DeviceController controller;
    private final boolean confirmed;

    SendFinalConfirmRunnable(DeviceController deviceController, boolean isConfirmed) {
        this.controller = deviceController;
        this.confirmed = isConfirmed;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.sendFinalConfirmResult(confirmed);
            return;
        }

        boolean cmdSent;
        // The byte is inverted from the boolean: true sends 0 and false sends 1.
        if (confirmed)
            cmdSent = this.controller.sendCommand(new Command((byte) 36, new byte[]{(byte) 0}));
        else
            cmdSent = this.controller.sendCommand(new Command((byte) 36, new byte[]{(byte) 1}));

        // Only a failed send triggers an error callback; a successful one reports nothing here.
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
