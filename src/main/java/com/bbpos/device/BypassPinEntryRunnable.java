/*
 * Requests that the reader bypass PIN entry, through the POS controller when that mode is active,
 * otherwise with a direct command.
 */
package com.bbpos.device;

class BypassPinEntryRunnable implements Runnable {
    private final DeviceController controller;

    BypassPinEntryRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            DeviceController.posController.bypassPinEntry();
            return;
        }

        // Shares the PIN entry command with the cancel request, which sends -2; here the single
        // parameter byte is -1.
        boolean cmdSent = this.controller.sendCommand(new Command(DeviceConstants.CMD_PIN_ENTRY, new byte[]{(byte) -1}));

        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
