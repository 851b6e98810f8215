/*
 * Polls an InputStream on a background thread and hands whatever bytes are available to the
 * CommandQueue through onData. stop only sets a flag, so the loop ends after its current pass.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * InputStream polling loop.
 *
 */
final class BufferedInputPoller extends DataSource {

	private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa020zz";
	private CommandQueue receiver;
	private InputStream input;
    private volatile boolean stopped = false;

	BufferedInputPoller(CommandQueue receiver, InputStream input) {
		this.receiver = receiver;
		this.input = input;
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
						int nAvailable = input.available();
                        // Nothing available means a 10 ms sleep instead of a blocking read, which
                        // keeps the loop able to see the stopped flag.
                        if(nAvailable > 0) {
							byte[] data = new byte[nAvailable];
							int nRead = input.read(data);
							if (nRead > 0) {
								// If read returns fewer bytes than available promised, only those
								// are copied out; an IOException skips the pass and polling
								// continues.
								receiver.onData(nRead == nAvailable ? data : Arrays.copyOf(data, nRead));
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
