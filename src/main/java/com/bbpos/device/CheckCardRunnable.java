package com.bbpos.device;

import com.bbpos.bbdevice001.PosController;

import java.util.Hashtable;

class CheckCardRunnable implements Runnable {
    private final DeviceController controller;

    CheckCardRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        // The pos controller path always asks for swipe or insert; the direct command carries only
        // the default parameter and no mode.
        if (DeviceController.usePosController) {
            Hashtable<String, Object> hashtable = new Hashtable<>();
            hashtable.put("checkCardMode", PosController.CheckCardMode.SWIPE_OR_INSERT);
            DeviceController.posController.checkCard(hashtable);
            return;
        }

        DeviceController.buffer.clear();
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 122, new byte[]{DeviceConstants.DEFAULT_PARAM}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
