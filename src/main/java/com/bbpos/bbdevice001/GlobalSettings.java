package com.bbpos.bbdevice001;

/**
 * Process-wide audio settings and the state of the running audio session, shared by every
 * PosController. controller is the most recently constructed one.
 */
final class GlobalSettings {

	static PosController controller;

	/**
	 * When true, volume changes are applied 300 ms later instead of at once.
	 */
	static boolean delayedVolumeAdjustment = false;

	/**
	 * Steps below the music stream's maximum at which the modem plays; the same value the modem
	 * itself uses.
	 */
	static final int volumeOffset = AudioConstants.volumeOffset;

	/**
	 * Extra configuration handed to an audio device; "" leaves the device's own configuration.
	 */
	static String audioConfig = "";

	/**
	 * True while an audio session runs on the modem.
	 */
	static boolean running = false;

	private GlobalSettings() {
	}

	/**
	 * Ends the running audio session; the controller hears it as an interruption once the work
	 * now running on its handler thread is done (startEmvWithData creates its audio device there
	 * right after stopping the session).
	 */
	static void stop() {
		running = false;
		AudioConstants.deviceBusy = false;
		final PosController pc = controller;
		if (pc != null) {
			pc.handler.post(new Runnable() {
				public void run() {
					pc.onInterrupted(PosController.InterruptReason.INTERRUPTED);
				}
			});
		}
	}
}
