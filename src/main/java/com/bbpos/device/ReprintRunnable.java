/*
 * With a reprint pending and printing enabled, disconnects the shared connection and resets
 * DeviceConstants; with one pending otherwise, does nothing. With none pending, clears the buffer
 * and sends command 8.
 */
package com.bbpos.device;

class ReprintRunnable implements Runnable {
    private final DeviceController controller;

    ReprintRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        // Checked before any send, so a pending reprint never reaches the command below.
        if (DeviceController.reprintPending) {
            if (DeviceConstants.PRINT_ENABLED) {
                DeviceController.connection.disconnect();
                DeviceConstants.reset();
            }
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 8, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
