package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * Listener forms beyond BBDeviceControllerListener. A listener that implements ExtendedListener
 * also receives the key exchange, master key injection and integrity check results.
 */
public class ListenerAdapter {
	public interface ExtendedListener extends BBDeviceController.BBDeviceControllerListener {
		void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnIntegrityCheckResult(boolean isSuccess);
	}
}
