/*
 * Asks for EMV card data, first setting the shared emvNumberOnly flag to false. It then hands off
 * to the POS controller or sends command 44, the same command GetEmvCardNumberRunnable sends.
 */
package com.bbpos.device;

class GetEmvCardDataRunnable implements Runnable {
    private final DeviceController controller;

    GetEmvCardDataRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        // Set before the branch, so the flag changes on both paths.
        DeviceController.emvNumberOnly = false;

        if (DeviceController.usePosController) {
            DeviceController.posController.getEmvCardData();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 44, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
