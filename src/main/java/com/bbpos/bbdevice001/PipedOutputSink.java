/*
 * Writes each packet straight into a PipedOutputStream, from which the connected piped input side
 * can read it.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * PipedOutputStream sink.
 *
 */
final class PipedOutputSink extends PacketSink {
	
	private CommandQueue receiver;
	private PipedOutputStream pipe;
	private static final String LOG_TAG = TimedOutputSink.class.getName();

	PipedOutputSink(CommandQueue receiver, PipedOutputStream pipe) {
		this.receiver = receiver;
		this.pipe = pipe;
	}

    /**
     * Send data to the BBDevice.
     * See PacketSink.
     */
    @Override
    void write(byte[] data) {
			try {
				// An IOException is printed and the packet dropped; stop does nothing because a
				// write finishes before returning.
				pipe.write(data);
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
