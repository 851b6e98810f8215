package com.bbpos.bbdevice001;

/**
 * A class for sending commands to the reader.
 *
 */
abstract class PacketSink {
	/**
	 * Send a packet to the reader.
	 */
	abstract void write(byte[] data);
	
	/**
	 * Immediately stop any write in progress.
	 */
	abstract void stop();
}
