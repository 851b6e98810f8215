/*
 * Sends the transaction result to the reader as command 28 with one parameter byte. In POS
 * controller mode it sends nothing and reports CMD_NOT_AVAILABLE.
 */
package com.bbpos.device;

class SetTransactionResultRunnable implements Runnable {
    private final DeviceController controller;
    private final AudioEnumMapper.TransactionResult transactionResult;

    SetTransactionResultRunnable(DeviceController deviceController, AudioEnumMapper.TransactionResult result) {
        this.controller = deviceController;
        this.transactionResult = result;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.CMD_NOT_AVAILABLE, "");
            return;
        }

        // Starts at 0, so any result that is neither APPROVED nor DECLINED, including null, is
        // sent as 0, the same byte as APPROVED.
        int transactionResultVal = 0;

        if (transactionResult == AudioEnumMapper.TransactionResult.APPROVED)
            transactionResultVal = 0;
        else if (transactionResult == AudioEnumMapper.TransactionResult.DECLINED)
            transactionResultVal = 1;

        // DECLINED is the only result sent as 1.
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 28, new byte[]{(byte) transactionResultVal}));

        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
