/*
 * Sends device commands as audio: each command's bytes are played through an `AudioTrack` on a
 * background thread, then a timer thread retransmits the last data command if no matching response
 * arrives. `send` starts a command, `dispatch` records and plays it, and the playback thread arms
 * a `TimeoutTask` when playback ends. `onResponseReceived` or `cancelPending` clears the
 * outstanding command and stops the timer. `lastDataCommand`, `retryCount`, `singleRetry` and
 * `pendingTimeout` are shared by the caller thread, playback threads and timer threads; only
 * playback itself is serialised by `lock`.
 */
package com.bbpos.bbdevice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

final class CommandSender {
    private BBDeviceController controller;
    private boolean trackReady;
    private Object lock = new Object();
    private AudioTrack audioTrack;
    static final byte[] tag = {100, 100, 105, 110, 103, 0};
    static final byte[] header = {-60, 75, -122, 110};

    private int retryCount;
    private boolean singleRetry;
    private CommandPacket lastDataCommand;
    private ArrayList<Command> commandHistory = new ArrayList<Command>();
    private TimeoutTask pendingTimeout;

    CommandSender(BBDeviceController controller) {
        this.controller = controller;
    }

    /**
     * Stops any running timer first, so an earlier timeout cannot retransmit while this command
     * goes out. History keeps the newest 20 entries: the 21st add removes index 0.
     */
    private void dispatch(Command cmd) {
        if (pendingTimeout != null) {
            pendingTimeout.clear();
            pendingTimeout = null;
        }

        if (cmd instanceof CommandPacket)
            lastDataCommand = (CommandPacket) cmd;

        byte[] data = cmd.getBytes();
        playAudio(data);
        commandHistory.add(cmd);
        int MAX = 20;
        if (commandHistory.size() > MAX) {
            commandHistory.remove(0);
        }
    }

    /**
     * Each call starts its own thread; holding `lock` for playback plus the wait means two
     * commands never play over each other.
     */
    private void playAudio(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!trackReady) {
                        if (audioTrack != null) {
                            try {
                                audioTrack.stop();
                                audioTrack.release();
                                audioTrack = null;
                            } catch (Exception e) {
                            }
                        }
                        int trackBuffer = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
                        // A `MODE_STATIC` track must hold the whole clip, so the buffer is at
                        // least `data.length` even when the platform minimum is smaller.
                        trackBuffer = Math.max(trackBuffer, data.length);
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, trackBuffer, AudioTrack.MODE_STATIC);
                        audioTrack.setStereoVolume(1.0f, 1.0f);
                        audioTrack.write(data, 0, data.length);
                        audioTrack.play();
                    }
                    else {
                        try {
                            audioTrack.write(data, 0, data.length);
                        } catch (Exception e) {}

                    }

                    // playback time of 8-bit stereo samples at 44100 Hz
                    int ms = (int) Math.ceil(data.length * 1000.0 / (44100.0 * 2.0));
                    // For example, 8820 bytes give 8820 * 1000 / 88200 = 100 ms of audio, followed
                    // by a further 300 ms pause before the lock is released.
                    try {
                        Thread.sleep(ms);
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The timer is armed only if a data command is still outstanding; a matching
                // response during playback has already cleared `lastDataCommand`, so no timer
                // starts.
                CommandPacket last = lastDataCommand;
                if (last != null && last instanceof CommandPacket) {
                    startPendingTimeout(last);
                }
            }
        }).start();
    }

    /**
     * A retransmission sends `cmd.copy()` with its flag set to 0x01, while `lastDataCommand` stays
     * the object that was sent.
     */
    private void startPendingTimeout(CommandPacket cmd) {
        if (pendingTimeout != null) {
            pendingTimeout.clear();
            pendingTimeout = null;
        }
        CommandPacket command = (CommandPacket) cmd.copy();
        command.setFlag((byte) 0x01);
        pendingTimeout = new TimeoutTask(command);
        pendingTimeout.start();
    }

    /**
     * Returns false and sends nothing when a `CommandPacket` is still awaiting its response; any
     * other `Command` type is always dispatched. Each accepted send resets `retryCount` to 0.
     */
    boolean send(Command cmd) {
        if (lastDataCommand != null && cmd instanceof CommandPacket) {
            return false;
        }

        if (cmd instanceof CommandPacket)
            singleRetry = false;
        retryCount = 0;

        dispatch(cmd);
        return true;
    }

    /**
     * In single-retry mode, at most one extra send is made and then it stops without reporting.
     * Otherwise calls with `retryCount` 0 to 3 resend, and the next call, at 4, reports
     * `CRC_ERROR`. `dispatch` records `cmd` again after `cancelPending` has cleared it.
     */
    void retryOrFail(Command cmd) {
        cancelPending();

        if (singleRetry) {
            if (retryCount < 1) {
                retryCount++;
                dispatch(cmd);
            }
            return;
        }

        if (retryCount >= 4) {

            controller.onError(BBDeviceController.Error.CRC_ERROR, "");
            return;
        }

        retryCount++;
        dispatch(cmd);
    }

    byte getLastCommandCode() {
        if (lastDataCommand != null) {
            return lastDataCommand.getCode();
        }
        return -1;
    }

    void cancelPending() {
        lastDataCommand = null;
        if (pendingTimeout != null) {
            pendingTimeout.clear();
            pendingTimeout = null;
        }
    }

    /**
     * A status of -15 clears the outstanding command even when the response code does not match
     * it.
     */
    void onResponseReceived(TransformedCommand resCmd) {
        if ((lastDataCommand != null && resCmd.getCode() == lastDataCommand.getCode())
                || resCmd.getStatus() == -15) {

            cancelPending();
        }
    }

    /**
     * Does nothing when no command is outstanding; otherwise the retransmission counts against the
     * same retry limit as `retryOrFail`.
     */
    void resend(byte respCmdCode) {
        if (lastDataCommand != null) {
            if (pendingTimeout != null) {
                pendingTimeout.clear();
                pendingTimeout = null;
            }
            retryOrFail(lastDataCommand);
        }
    }

    /**
     * Waits 1000 ms, or 1500 ms when the payload exceeds 200 bytes, then retransmits unless
     * `clear` was called. `clear` only sets the flag and does not interrupt the sleep, so the
     * thread still wakes and exits.
     */
    class TimeoutTask extends Thread {
        private volatile boolean cancelled = false;
        private CommandPacket command;

        TimeoutTask(CommandPacket cmd) {
            this.command = cmd;
        }

        private void clear() {
            cancelled = true;
        }

        @Override
        public void run() {

            int sleepTime = 1000;

            if (command.getData() != null && command.getData().length > 200) {
                sleepTime = 1500;
            }


            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!cancelled) {
                if (singleRetry) {
                    if (retryCount >= 1) {
                        cancelPending();
                        return;
                    }

                    retryCount++;
                    dispatch(command);
                    return;
                }

                // After four retries the report depends on the command code: 126 reports a failed
                // cancel-check-card, and 92 reports a failed enable or disable of amount input
                // according to the current flag. Other codes report `CRC_ERROR` if an ack was
                // received and `TIMEOUT` otherwise.
                if (retryCount >= 4) {
                    CommandPacket last = lastDataCommand;
                    if (last == null) {
                        return;
                    }
                    if (last.getCode() == 126) {
                        controller.onReturnCancelCheckCardResult(false);
                    } else if (last.getCode() == 92) {
                        if (BBDeviceController.amountInputEnabled) {
                            controller.onReturnEnableInputAmountResult(false);
                        } else {
                            controller.onReturnDisableInputAmountResult(false);
                        }

                    } else if (BBDeviceController.ackReceived) {
                        controller.onError(BBDeviceController.Error.CRC_ERROR, "");
                    } else {
                        controller.onError(BBDeviceController.Error.TIMEOUT, "");
                    }


                    // Clearing `lastDataCommand` here lets the next `send` of a `CommandPacket` be
                    // accepted.
                    cancelPending();

                    return;
                }

                retryCount++;
                dispatch(command);
            }

        }
    }
}
