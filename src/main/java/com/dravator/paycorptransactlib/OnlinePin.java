/*
 * Carries online PIN data and its KSN. The constructor starts Canceled as true and UserCancelled
 * as false until a caller changes them.
 */
package com.dravator.paycorptransactlib;

public class OnlinePin {
    public byte[] OnlinePinData;
    public byte[] OnlinePinKsn;
    public boolean Canceled;
	public boolean UserCancelled;

	public OnlinePin(){
		this.UserCancelled = false;
		this.Canceled = true;
	}
}
