/*
 * Fetches the receipt type names from MobilePosService on a background thread and retries once if
 * that call fails. It expects params[0] to be UserCredentials and params[1] a Context, and it
 * builds the service and a log repository from them. After each failed attempt it logs the message
 * and calls ServiceConfiguration.switchActiveUrl(). If both attempts fail, it returns an empty
 * list instead of throwing.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class GetReceiptTypesTask extends AsyncTask<Object, Void, ArrayList<String>> {
    @Override
    protected ArrayList<String> doInBackground(Object... params) {
        ServiceConfiguration.getConfiguration();
        ArrayList<String> receiptTypes = new ArrayList<String>();

        // If params has fewer than two elements, or they are in the other order, this line or the
        // cast below throws outside the try block.
        Context context = (Context) params[1];
        LogRepository logRepository = new LogRepository(context);
        MobilePosService mobilePosService = new MobilePosService(context);
        UserCredentials userCredentials = (UserCredentials) params[0];
        mobilePosService.setCredentials(userCredentials.UserName, userCredentials.Password);
        String errormessage;

        try {
            //GetReceiptTypes
            receiptTypes = mobilePosService.GetReceiptTypes();
        } catch (Exception ex) {

            //log error
            if (ex.getMessage() == null) {
                errormessage = "No exception message received.";
            } else {
                errormessage = ex.getMessage();
            }
            logRepository.writeError("GetServicesTask", errormessage);

            ex.printStackTrace();

            ServiceConfiguration.switchActiveUrl();
            try {
                receiptTypes = mobilePosService.GetReceiptTypes();
            } catch (Exception ex1) {
                //log error
                if (ex1.getMessage() == null) {
                    errormessage = "No exception message received.";
                } else {
                    errormessage = ex1.getMessage();
                }
                logRepository.writeError("GetServicesTask", errormessage);

                ex1.printStackTrace();

                ServiceConfiguration.switchActiveUrl();

                // After a second failure the caller gets an empty list, so no exception leaves
                // doInBackground.
                receiptTypes = new ArrayList<>();
            }
        }
        return receiptTypes;
    }
}
