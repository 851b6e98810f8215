/*
 * Four client type constants, with ordinals 0 to 3 in declaration order.
 */
package com.dravator.paycorptransactlib;

public enum ClientTypeEnum {

	Standard, 
	
	SVS, 
	
	VisaMerchant, 
	
	VisaKiosk;
}
