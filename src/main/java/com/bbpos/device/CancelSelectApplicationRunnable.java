/*
 * Cancels application selection, through the POS controller when that mode is active, or by
 * sending the select-application command with a single zero parameter byte; a failed send is
 * reported as DEVICE_BUSY.
 */
package com.bbpos.device;

class CancelSelectApplicationRunnable implements Runnable {
    private final DeviceController controller;

    CancelSelectApplicationRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.cancelSelectApplication();
            return;
        }

        boolean cmdSent = this.controller.sendCommand(new Command(DeviceConstants.CMD_SELECT_APPLICATION, new byte[]{(byte) 0}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
