/*
 * Powers off the ICC, via the POS controller's powerOffIcc when that mode is on, or by clearing
 * the shared buffer and sending command 40 with the default parameter; a failed send becomes
 * DEVICE_BUSY.
 */
package com.bbpos.device;

class PowerOffIccRunnable implements Runnable {
    private final DeviceController controller;

    PowerOffIccRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.powerOffIcc();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 40, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
