/*
 * Sets the reader's enabled state with command 12 and one parameter byte. In POS controller mode
 * it only reports CMD_NOT_AVAILABLE and sends nothing.
 */
package com.bbpos.device;

class SetEnabledRunnable implements Runnable {
    private final DeviceController controller;
    private final boolean enabled;

    SetEnabledRunnable(DeviceController deviceController, boolean isEnabled) {
        this.controller = deviceController;
        this.enabled = isEnabled;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        if (DeviceController.usePosController) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.CMD_NOT_AVAILABLE, "");
            return;
        }

        // Inverted from the flag: enabled sends 0, disabled sends 1.
        int enabledValue = enabled ? 0 : 1;
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 12, new byte[]{(byte) enabledValue}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
