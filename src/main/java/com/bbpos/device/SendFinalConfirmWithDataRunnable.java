/*
 * Like SendFinalConfirmRunnable, reports the final confirmation choice, and also holds a string
 * set at construction. The POS controller receives both the choice and the string; the direct
 * command 36 carries one byte for the choice.
 */
package com.bbpos.device;

class SendFinalConfirmWithDataRunnable implements Runnable {
    private final DeviceController controller;
    private final boolean confirmed;
    private final String data;

    SendFinalConfirmWithDataRunnable(DeviceController deviceController, boolean isConfirmed, String confirmData) {
        this.controller = deviceController;
        this.confirmed = isConfirmed;
        this.data = confirmData;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.sendFinalConfirmResult(confirmed, data);
            return;
        }

        boolean cmdSent;
        // True sends 0 and false sends 1.
        if (confirmed)
            cmdSent = this.controller.sendCommand(new Command((byte) 36, new byte[]{(byte) 0}));
        else
            cmdSent = this.controller.sendCommand(new Command((byte) 36, new byte[]{(byte) 1}));

        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
