package com.bbpos.bbdevice;

import android.content.Context;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

/**
 * The USB devices attached to the host, by the names UsbManager gives them (startUsbWithDeviceName
 * takes one of these).
 */
class UsbChannel {
	private final Context context;

	UsbChannel(Context context) {
		this.context = context;
	}

	List<String> getDeviceNames() {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(manager.getDeviceList().keySet());
	}
}
