/*
 * Defers sending the driver's pending command by ten seconds through the controller's shared
 * handler. schedule sets the scheduled flag and posts this task, cancel removes it, and
 * runImmediately fires it early only while it is still scheduled. All four methods hold the same
 * lock, so the flag and the handler queue change together. When the task fires and the receiver is
 * busy, it reschedules itself; otherwise it sends the pending command, if there is one.
 */
package com.bbpos.bbdevice;

class CommandTimeoutTask implements Runnable {
    BBDeviceController controller;
    boolean scheduled;
    final Object lock = new Object();

    private static final String LOG_TAG = CommandTimeoutTask.class.getName();

    CommandTimeoutTask(BBDeviceController controller) {
        this.controller = controller;
        this.scheduled = false;
    }

    boolean schedule() {
        synchronized (lock) {
            scheduled = true;
            // The flag is set before posting. The call returns whether the handler accepted the
            // post, but the flag stays true either way.
            return BBDeviceController.handler.postDelayed(this, 10000L);
        }
    }

    void cancel() {
        synchronized (lock) {
            BBDeviceController.handler.removeCallbacks(this);
            scheduled = false;
        }
    }

    void runImmediately() {
        synchronized (lock) {
            if (scheduled) {
                BBDeviceController.handler.removeCallbacks(this);
                // Calling run while holding the lock works because Java monitors are reentrant, so
                // run's own synchronized block enters again on the same thread.
                this.run();
            }
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            if (scheduled) {
                // Clearing the flag first means a second run, or a runImmediately after this one,
                // does nothing until schedule is called again.
                scheduled = false;

                if (controller.bluetoothReceiver.isBusy()) {
                    // Still busy with another command; try again later.
                    schedule();
                } else {
                    String command = controller.usbDriver.getPendingCommand();
                    if (command != null) {
                        // The command type is set on the receiver before the raw command goes out.
                        controller.bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.SEND_COMMAND_SPOC_DIRECTLY);
                        BBDeviceController.delegateController.sendRawCommand(command);
                    }
                }
            }
        }
    }
}
