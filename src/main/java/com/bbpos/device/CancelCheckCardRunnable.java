/*
 * Cancels a running card check, handing off to the POS controller when that mode is on, or else
 * clearing the shared receive buffer and sending command 126 with the default parameter.
 */
package com.bbpos.device;

class CancelCheckCardRunnable implements Runnable {
    private final DeviceController controller;

    CancelCheckCardRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.cancelCheckCard();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 126, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            // A false return from sendCommand is reported as DEVICE_BUSY with an empty message.
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
