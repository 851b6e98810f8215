/*
 * Polls a PipedInputStream on a background thread and forwards every batch of available bytes to
 * the CommandQueue, sleeping 10 ms between empty polls. An IOException ends only the current pass;
 * stop sets a volatile flag that the loop checks before each pass.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * PipedInputStream polling loop.
 *
 */
final class PipedInputPoller extends DataSource {

	private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa019zz";
	private CommandQueue receiver;
	private PipedInputStream pipe;
    private volatile boolean stopped = false;

	PipedInputPoller(CommandQueue receiver, PipedInputStream pipe) {
		this.receiver = receiver;
		this.pipe = pipe;
    }

    /** 
     * Start the poller thread.
     */
    @Override
    void start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {

                    try {
						int nAvailable = pipe.available();
                        if(nAvailable > 0) {
							byte[] data = new byte[nAvailable];
							// The array sized from available is forwarded whole, without checking
							// how many bytes read actually filled.
							pipe.read(data);
							receiver.onData(data);
                        } else {
                            try {
                                // Sleeping instead of blocking on read lets the loop notice
                                // stopped within about 10 ms.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            	e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Stop the poller thread.
     */
    @Override
    void stop() {
        stopped = true;
    }
}
