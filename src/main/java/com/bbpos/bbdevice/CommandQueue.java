package com.bbpos.bbdevice;

/**
 * Hands the packets of the direct (legacy) link to the controller's sendCommand and remembers the
 * code of the last one, which queueCommand compares a new packet with.
 */
class CommandQueue {
	private final BBDeviceController controller;
	private byte lastCommand = -1;

	CommandQueue(BBDeviceController controller) {
		this.controller = controller;
	}

	/** Forgets the last command, before a direct command. */
	synchronized void clear() {
		lastCommand = -1;
	}

	void enqueue(CommandPacket packet) {
		synchronized (this) {
			lastCommand = packet.getCode();
		}
		controller.sendCommand(packet);
	}

	synchronized byte getLastCommand() {
		return lastCommand;
	}
}
