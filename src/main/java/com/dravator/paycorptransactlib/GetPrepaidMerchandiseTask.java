/*
 * Fetches prepaid merchandise from the service on a background thread. It tries once and, if that
 * call throws, switches the active service URL and tries again with the same service and request
 * objects. params are read by position: 0 is the UserCredentials, 1 the PrepaidMerchandiseRequest
 * and 2 the Android Context. A successful call returns the service's response directly, while two
 * failures give a response flagged unsuccessful with a fixed message.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;

public class GetPrepaidMerchandiseTask extends AsyncTask<Object, Void, PrepaidMerchandiseResponse> {

    @Override
    protected PrepaidMerchandiseResponse doInBackground(Object... params) {
        ServiceConfiguration.getConfiguration();
        PrepaidMerchandiseResponse response = new PrepaidMerchandiseResponse();
        Context context = (Context) params[2];

        // Get and set credentials on service
        UserCredentials credentials = (UserCredentials) params[0];
        PrepaidMerchandiseRequest prepaidMerchandiseRequest = (PrepaidMerchandiseRequest) params[1];
        // The repository uses the same Context and records each failed attempt's message.
        LogRepository logRepository = new LogRepository(context);

        MobilePosService mobilePosService;
        mobilePosService = new MobilePosService(context);
        mobilePosService.setCredentials(credentials.UserName, credentials.Password);

        MobilePosService secondTryService;
        secondTryService = mobilePosService;
        PrepaidMerchandiseRequest secondTryRequest;
        secondTryRequest = prepaidMerchandiseRequest;

        try
        {
            response = mobilePosService.GetPrepaidMerchandise(prepaidMerchandiseRequest);
            return response;
        }
        catch(Exception e)
        {
            String exceptionMsg;
            // A null exception message is replaced so the logged text is never null.
            if(e.getMessage() == null) exceptionMsg = "No exception message received." ; else exceptionMsg = e.getMessage();
            logRepository.writeError("GetPrepaidMerchandiseTask", exceptionMsg);
            e.printStackTrace();
        }

        // Reached only after the first call threw, so the second attempt goes to the switched URL.
        ServiceConfiguration.switchActiveUrl();

        try
        {
            response = secondTryService.GetPrepaidMerchandise(secondTryRequest);
            return response;
        }
        catch(Exception e){
            // Only this path marks the result failed, on the object created at the start, since
            // neither call assigned it.
            response.IsSuccessful = false;
            response.Message = "Failed calling the service";
            String exceptionMsg;
            if(e.getMessage() == null) exceptionMsg = "No exception message received." ; else exceptionMsg = e.getMessage();
            logRepository.writeError("GetPrepaidMerchandiseTask", exceptionMsg);
            e.printStackTrace();
        }

        // Runs only when both attempts failed, switching the URL once more before returning.
        ServiceConfiguration.switchActiveUrl();
        return response;
    }
}
