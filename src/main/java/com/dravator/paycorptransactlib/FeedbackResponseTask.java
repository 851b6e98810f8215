/*
 * Sends a feedback request in the background and, if the first call throws, switches the active
 * service URL and retries once. params are read by position: 0 is the UserCredentials, 1 the
 * FeedbackRequest and 2 an Android Context. A wrong type or fewer than three entries fails with a
 * cast or index exception. Each failed attempt is logged under this task's tag.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;

/**
 * FeedbackResponseTask class.
 */
public class FeedbackResponseTask extends AsyncTask<Object, Void, FeedbackResponse> {

    @Override
    protected FeedbackResponse doInBackground(Object... params) {
        ServiceConfiguration.getConfiguration();
        FeedbackResponse response = new FeedbackResponse();
        Context context = (Context) params[2];
        MobilePosService mobilePosService;

        // Get and set credentials on service
        UserCredentials credentials = (UserCredentials) params[0];
        FeedbackRequest feedbackRequest = (FeedbackRequest) params[1];
        LogRepository logRepository = new LogRepository(context);

        mobilePosService = new MobilePosService(context);
        mobilePosService.setCredentials(credentials.UserName, credentials.Password);

        // These refer to the same service and request objects as the first attempt, so no new
        // service is built for the retry.
        MobilePosService secondTryService;
        secondTryService = mobilePosService;
        FeedbackRequest feedbackRequest2;
        feedbackRequest2 = feedbackRequest;

        try
        {
            response = mobilePosService.SendFeedback(feedbackRequest2);
            return response;
        }
        catch(Exception e)
        {
            String exceptionMsg;
            // A null exception message is replaced so the log entry always has text.
            if(e.getMessage() == null) exceptionMsg = "No exception message received." ; else exceptionMsg = e.getMessage();
            logRepository.writeError("FeedbackResponseTask", exceptionMsg);
            e.printStackTrace();
        }

        // Reached only when the first call threw, so the retry uses the switched URL.
        ServiceConfiguration.switchActiveUrl();

        try
        {
            response = secondTryService.SendFeedback(feedbackRequest2);
            return response;
        }
        catch(Exception e)
        {
            // response is still the empty object from the start because neither call assigned it,
            // so it is marked failed here.
            response.IsSuccessful = false;
            response.Message = "Failed calling the service";
            String exceptionMsg;
            if(e.getMessage() == null) exceptionMsg = "No exception message received." ; else exceptionMsg = e.getMessage();
            logRepository.writeError("FeedbackResponseTask", exceptionMsg);
            e.printStackTrace();
        }
        // Runs only after both attempts failed, switching the URL again before the failed response
        // is returned.
        ServiceConfiguration.switchActiveUrl();
        return response;

    }
}
