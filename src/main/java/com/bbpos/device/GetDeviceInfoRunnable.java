/*
 * Requests device information, via the POS controller when that mode is on, or by clearing the
 * shared buffer and sending command 8 with the default parameter; a failed send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.device;

class GetDeviceInfoRunnable implements Runnable {
    private final DeviceController controller;

    GetDeviceInfoRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.getDeviceInfo();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 8, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
