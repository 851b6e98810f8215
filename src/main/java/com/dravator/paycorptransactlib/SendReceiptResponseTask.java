/*
 * Sends a receipt request to the mobile POS gateway on a background thread, taking credentials,
 * the receipt request and an Android Context as arguments 0, 1 and 2. A failed call is logged, the
 * shared gateway URL is flipped through ServiceConfiguration, and the call is retried once. If the
 * retry fails too, the response is marked unsuccessful and the URL is flipped again.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;

public class SendReceiptResponseTask extends AsyncTask<Object, Void, SendReceiptResponse> {
    @Override
    protected SendReceiptResponse doInBackground(Object... args) {

        ServiceConfiguration.getConfiguration();
        SendReceiptResponse response = new SendReceiptResponse();
        // The casts run before the try, so a missing or wrongly typed argument throws here and is
        // not retried.
        Context ctx=(Context) args[2];
        LogRepository logRepo=new LogRepository(ctx);
        MobilePosService mobilePosService = new MobilePosService(ctx);
        UserCredentials userCredentials = (UserCredentials)args[0];
        mobilePosService.setCredentials(userCredentials.UserName, userCredentials.Password);
        SendReceiptRequest requestData = (SendReceiptRequest)args[1];
        try{
            response = mobilePosService.SendReceipt(requestData);
        }
        catch (Exception ex) {
            String Message="No exception message received.";
            if(ex.getMessage()!=null){
                Message=ex.getMessage();
            }
            logRepo.writeError("SendReceiptResponseTask",Message);
            ex.printStackTrace();
            // Retry once against the other gateway url
            ServiceConfiguration.switchActiveUrl();
            try {
                response = mobilePosService.SendReceipt(requestData);
            }
            catch (Exception ex2) {
                String Message2="No exception message received.";
                if(ex2.getMessage()!=null){
                    Message2=ex2.getMessage();
                }
                // Neither call returned, so these flags go on the empty response created above.
                response.IsSuccessful = false;
                response.Message = "Failed calling the service";
                logRepo.writeError("SendReceiptResponseTask",Message2);
                ex2.printStackTrace();
                // This second flip returns the primary/secondary flag to its value before the
                // first attempt.
                ServiceConfiguration.switchActiveUrl();
            }
        }

        return response;
    }

}
