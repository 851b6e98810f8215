package com.bbpos.bbdevice;

/**
 * One merchant entry of a value added service (VAS) request, passed in the "vasMerchantConfigs"
 * list of the transaction data.
 */
public class VASMerchantConfig {
	public BBDeviceController.VASProtocolMode protocolMode;
	public String merchantID;
	public String url;
	public String filter;

	public VASMerchantConfig() {
	}
}
