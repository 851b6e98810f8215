/*
 * Requests the CAPK list from the reader, via the POS controller's getCAPKList when that mode is
 * on, or by clearing the shared buffer and sending command 96 with the default parameter.
 */
package com.bbpos.device;

class GetCapkListRunnable implements Runnable {
    private final DeviceController controller;

    GetCapkListRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.getCAPKList();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 96, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
