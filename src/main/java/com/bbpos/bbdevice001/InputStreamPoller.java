/*
 * Polls an InputStream on a background thread, sleeping 10 ms when nothing is available and
 * otherwise forwarding what it read to the CommandQueue. The loop ends when stop sets the flag or
 * when read reports end of stream.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * InputStream polling loop to receive data from the BBDevice.
 *
 */
final class InputStreamPoller extends DataSource {

	private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa018zz";
	private CommandQueue receiver;
	private InputStream input;
    private volatile boolean stopped = false;

	InputStreamPoller(CommandQueue receiver, InputStream input) {
		this.receiver = receiver;
		this.input = input;
    }

    /** 
     * Start the poller thread
     */
    @Override
    void start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {
                    try {
						int nAvailable = input.available();
                        if(nAvailable > 0) {
							byte[] data = new byte[nAvailable];
							int nRead = input.read(data);
							// A negative count means end of stream, so the thread exits and no
							// further data is delivered.
							if (nRead < 0) {
								break;
							}
							if (nRead > 0) {
								// A short read is trimmed with Arrays.copyOf so onData never sees
								// unread trailing zeros; IOExceptions are ignored and polling goes
								// on.
								receiver.onData(nRead == data.length ? data : Arrays.copyOf(data, nRead));
							}
                        } else {
                            try {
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
