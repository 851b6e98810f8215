/*
 * Asks for only the EMV card number by setting the shared emvNumberOnly flag to true, then handing
 * off to the POS controller or sending command 44, identical on the wire to the full card data
 * request.
 */
package com.bbpos.device;

class GetEmvCardNumberRunnable implements Runnable {
    private final DeviceController controller;

    GetEmvCardNumberRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        // On the direct path this flag is the only difference from GetEmvCardDataRunnable.
        DeviceController.emvNumberOnly = true;

        if (DeviceController.usePosController) {
            DeviceController.posController.getEmvCardNumber();
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 44, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
