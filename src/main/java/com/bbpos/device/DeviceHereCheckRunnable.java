package com.bbpos.device;

class DeviceHereCheckRunnable implements Runnable {
    private final DeviceController controller;

    DeviceHereCheckRunnable(DeviceController deviceController) {
        this.controller = deviceController;
    }

    /**
     * Runs without the readiness or pos controller checks that the other runnables make.
     */
    @Override
    public void run() {
        DeviceController.buffer.clear();
        DeviceController.detectedDevice = null;
        boolean cmdSent = this.controller.sendCommand(new Command((byte) 80, new byte[]{DeviceConstants.DEFAULT_PARAM, (byte) 0, (byte) 0xFA}));
        if (!cmdSent) {
            this.controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
        } else {
            // A refused send reports busy and never waits or calls onDeviceHere.
            AudioJackConnection connection = DeviceController.connection;
            connection.prepare();
            // Block until the reader's answer, prepare's timeout or a stop of the jack notifies the
            // lock, then report whether a device was detected
            synchronized (DeviceController.lock) {
                try {
                    // An interrupt ends the wait, and detectedDevice is read anyway. A jack stopped
                    // before the wait has notified already.
                    if (connection.isStarted()) {
                        DeviceController.lock.wait();
                    }
                } catch (InterruptedException e) {
                }
            }

            if (DeviceController.detectedDevice == null) {
                this.controller.onDeviceHere(false);
            } else {
                this.controller.onDeviceHere(true);
            }
        }
    }
}
