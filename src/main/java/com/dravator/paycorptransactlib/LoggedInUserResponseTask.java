/*
 * Fetches the logged-in user on a background thread. It tries the service once; after a failure it
 * switches the active URL and tries one more time. data[0] must be the UserCredentials and data[1]
 * the Context.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;

public class LoggedInUserResponseTask extends AsyncTask<Object, Void, LoggedInUserResponse> {
    @Override
    protected LoggedInUserResponse doInBackground(Object... data) {
        ServiceConfiguration.getConfiguration();
        LoggedInUserResponse response = new LoggedInUserResponse();
        Context context = (Context)data[1];
        LogRepository _log = new LogRepository(context);
        MobilePosService service = new MobilePosService(context);
        UserCredentials user = (UserCredentials)data[0];
        service.setCredentials(user.UserName, user.Password);
        try{
            response = service.GetLoggedInUserCall(user.UserName, user.Password);
        }
        catch (Exception ex){
            // Both failures go to the error log, with a fixed text when the exception carries no
            // message.
            String exceptionMessage = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
            _log.writeError("LoggedInUserResponseTask", exceptionMessage);
            ex.printStackTrace();
            ServiceConfiguration.switchActiveUrl();
            try{
                response = service.GetLoggedInUserCall(user.UserName, user.Password);
            }
            catch (Exception inex){
                // Neither call returned, so response is still the empty object made at the start;
                // it is marked failed with a fixed message.
                response.IsSuccessful = false;
                response.Message = "Failed calling the service";
                String inExceptionMessage = inex.getMessage() == null ? "No exception message received." : inex.getMessage();
                _log.writeError("LoggedInUserResponseTask", inExceptionMessage);
                inex.printStackTrace();
                ServiceConfiguration.switchActiveUrl();
            }
        }
        return response;
    }
}
