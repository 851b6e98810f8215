package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream sink to send data to the BBDevice.
 *
 */
final class OutputStreamSink extends PacketSink {

	private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa024zz";
	private OutputStream output;

	OutputStreamSink(OutputStream output) {
		this.output = output;
	}

    /**
     * Send a packet to the BBDevice.
     * See PacketSink.
     */
    @Override
    void write(byte[] data) {
        // Failures are only printed; the caller is not told.
        try {
			output.write(data, 0, data.length);
			// Flushing sends each packet out at once instead of leaving it buffered.
			output.flush();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Stop.
     * See PacketSink.
     */
    @Override
    void stop() {}
}
