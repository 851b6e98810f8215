/*
 * Runs one transaction call to MobilePosService on a background thread and returns the service's
 * response. The parameters are read by position: credentials, then request, then Android context.
 * If the first call fails, the task logs the error, switches the active service URL and retries
 * once. If the retry also fails, it returns a response marked unsuccessful and switches the URL
 * again.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;

public class TransactionResponseTask extends AsyncTask<Object, Void, TransactionResponse> {

    @Override
    protected TransactionResponse doInBackground(Object... params) {
        ServiceConfiguration.getConfiguration();
        UserCredentials user;
        TransactionRequest request;
        TransactionResponse response = new TransactionResponse();
        MobilePosService svc;
        Context context;
        LogRepository logs;

        context = (Context)params[2];
        logs = new LogRepository(context);

        svc = new MobilePosService(context);

        user = (UserCredentials)params[0];
        svc.setCredentials(user.UserName, user.Password);
        request = (TransactionRequest)params[1];

        try {
            response = svc.Transaction(request);
        } catch (Exception e) {
            logs.writeError("TransactionResponseTask", (e.getMessage() == null ? "No exception message received." : e.getMessage()));
            e.printStackTrace();
            ServiceConfiguration.switchActiveUrl();
            try {
                response = svc.Transaction(request);
            } catch (Exception ex){
                // If both calls threw, nothing was assigned to response, so it is still the empty
                // object created at the start and only these two fields are set.
                response.IsSuccessful = false;
                response.Message = "Failed calling the service";
                logs.writeError("TransactionResponseTask", (ex.getMessage() == null ? "No exception message received." : ex.getMessage()));
                ex.printStackTrace();
                ServiceConfiguration.switchActiveUrl();
            }
        }

        return response;
    }
}
