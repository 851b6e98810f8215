/*
 * Requests the EMV report list, through the POS controller when that mode is on, or by clearing
 * the shared buffer and sending command 106 with the default parameter; a failed send becomes
 * DEVICE_BUSY.
 */
package com.bbpos.device;

class GetEmvReportListRunnable implements Runnable {
    private final DeviceController controller;

    GetEmvReportListRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.getEmvReportList();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 106, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
