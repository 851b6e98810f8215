/*
 * Issues the start-USB request, via the POS controller's startUsb when that mode is on, or by
 * clearing the shared buffer and sending command 42 with the default parameter; a failed send
 * becomes DEVICE_BUSY.
 */
package com.bbpos.device;

class StartUsbRunnable implements Runnable {
    private final DeviceController controller;

    StartUsbRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.startUsb();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 42, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
