/*
 * Callback contract for PED events, taking an optional value argument.
 */
package com.dravator.paycorptransactlib;

public interface PedListenerEvents {
	void OnDeviceListenerEvent(PedEventEnum event, Object value);
	void OnDeviceListenerEvent(PedEventEnum event);
}
