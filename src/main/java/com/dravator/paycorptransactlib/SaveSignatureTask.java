/*
 * Sends a signature save request to the mobile POS service on a background thread. args must be,
 * in order, UserCredentials, SaveSignatureRequest and an Android Context, otherwise a cast fails.
 * A failed call is logged and the active service URL is switched before one retry. If the retry
 * also fails, the URL is switched again and a response with IsSuccessful false and a fixed message
 * is returned, so callers always get a SaveSignatureResponse instead of an exception.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;

public class SaveSignatureTask extends AsyncTask<Object, Void, SaveSignatureResponse> {

	protected SaveSignatureResponse doInBackground(Object... args) {
		//Get our configuration
		ServiceConfiguration.getConfiguration();
		SaveSignatureResponse errReponse = new SaveSignatureResponse();
		Context appCtx = (Context)args[2];
		LogRepository repo = new LogRepository(appCtx);
		// Credentials must be set on the client before the call, because each task builds its own
		// MobilePosService.
		MobilePosService mps = new MobilePosService(appCtx);
		UserCredentials uc =  (UserCredentials)args[0];
		mps.setCredentials(uc.UserName, uc.Password);
		SaveSignatureRequest signReq =  (SaveSignatureRequest)args[1];
		SaveSignatureResponse response;
		//Now make the call, retrying once on the other URL
		try{
			response = mps.SaveSignature(signReq);
		}catch (Exception e) {
			String msg = (e.getMessage()==null)?"No exception message received.":e.getMessage();
			repo.writeError("SaveSignatureTask", msg);
			e.printStackTrace();
			// The switch changes shared ServiceConfiguration state, so the retry and every later
			// service call use the new URL.
			ServiceConfiguration.switchActiveUrl();
			try{
				response = mps.SaveSignature(signReq);
			}catch (Exception ex) {
				String msgEx = (ex.getMessage()==null)?"No exception message received.":ex.getMessage();
				errReponse.IsSuccessful = false;
				errReponse.Message = "Failed calling the service";
				repo.writeError("SaveSignatureTask", msgEx);
				ex.printStackTrace();
				ServiceConfiguration.switchActiveUrl();
				return errReponse;
			}
		}
		return response;
	}
}
