/*
 * Starts a power-off, via the POS controller's powerDown when that mode is on, or by clearing the
 * shared buffer and sending command 38 with the default parameter; a failed send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.device;

class StartPowerOffRunnable implements Runnable {
    private final DeviceController controller;

    StartPowerOffRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.powerDown();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 38, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
