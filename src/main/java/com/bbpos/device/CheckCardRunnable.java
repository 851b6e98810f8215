/*
 * Starts a card check using a mode and timeout fixed at construction from an optional table. The
 * POS controller path maps the mode to that controller's enum by name; the direct path clears the
 * shared buffer and sends command 122.
 */
package com.bbpos.device;

import com.bbpos.bbdevice001.PosController;

import java.util.Hashtable;

class CheckCardRunnable implements Runnable {
    private final DeviceController controller;
    private final AudioEnumMapper.AudioCheckCardMode checkCardMode;
    private final int checkCardTimeout;

    CheckCardRunnable(DeviceController deviceController, Hashtable<String, Object> data) {
        this.controller = deviceController;
        Object mode = data == null ? null : data.get("checkCardMode");
        Object timeout = data == null ? null : data.get("checkCardTimeout");
        // A null table or a missing key gives SWIPE_OR_INSERT and a 30 second timeout; a mode
        // value of another type throws ClassCastException here.
        this.checkCardMode = mode == null ? AudioEnumMapper.AudioCheckCardMode.SWIPE_OR_INSERT : (AudioEnumMapper.AudioCheckCardMode) mode;
        this.checkCardTimeout = timeout == null ? 30 : Integer.parseInt("" + timeout);
    }

    @Override
    public void run() {
        if (!this.controller.isReady()) return;

        // Both paths carry the caller's mode; the direct command sends it and the timeout (seconds)
        // after the default parameter.
        if (DeviceController.usePosController) {
            Hashtable<String, Object> hashtable = new Hashtable<>();
            hashtable.put("checkCardMode", PosController.CheckCardMode.valueOf(checkCardMode.name()));
            DeviceController.posController.checkCard(hashtable);
            return;
        }

        DeviceController.buffer.clear();
        // The timeout is cast to one byte, so only its low eight bits are sent: 300 goes out as
        // 44.
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 122, new byte[]{DeviceConstants.DEFAULT_PARAM, AudioEnumMapper.toByte(checkCardMode), (byte) checkCardTimeout}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
