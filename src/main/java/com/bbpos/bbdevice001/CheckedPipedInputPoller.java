/*
 * Polls a PipedInputStream on a background thread, sleeping 10 ms when it is empty and passing
 * each batch of available bytes to the CommandQueue. Any exception inside a pass, checked or not,
 * is swallowed and the loop carries on until stop sets the flag.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * PipedInputStream polling loop that ignores every exception and keeps polling.
 *
 */
final class CheckedPipedInputPoller extends DataSource {

	private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa021zz";
	private CommandQueue receiver;
	private PipedInputStream pipe;
    /**
     * volatile so the flag set by stop on another thread is seen by the polling loop.
     */
    private volatile boolean stopped = false;

	CheckedPipedInputPoller(CommandQueue receiver, PipedInputStream pipe) {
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
                            // The whole array of the available length is forwarded, whatever count
                            // read returns.
                            pipe.read(data);
                            receiver.onData(data);
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (IOException e) {
                    } catch (Exception e) {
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
    protected void stop() {
        stopped = true;
    }
}
