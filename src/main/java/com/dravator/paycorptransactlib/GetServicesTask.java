/*
 * Loads the available services from MobilePosService in the background and retries once if that
 * call fails. params[0] must be UserCredentials and params[1] a Context. Each failure is logged
 * with a non-null message and followed by ServiceConfiguration.switchActiveUrl(), so two failures
 * switch it twice. If the retry also fails, the result is an empty list and no exception is
 * thrown.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class GetServicesTask extends AsyncTask<Object, Void, ArrayList<Service>> {
    @Override
    protected ArrayList<Service> doInBackground(Object... params) {
        ServiceConfiguration.getConfiguration();
        ArrayList<Service> services = new ArrayList<Service>();

        // These casts sit outside the try block, so a missing or wrongly typed parameter throws
        // here.
        Context context = (Context) params[1];
        LogRepository logRepository = new LogRepository(context);
        MobilePosService mobilePosService = new MobilePosService(context);
        UserCredentials userCredentials = (UserCredentials) params[0];
        mobilePosService.setCredentials(userCredentials.UserName, userCredentials.Password);
        String errormessage;

        try {
            //GetServices
            services = mobilePosService.GetServices();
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
                services = mobilePosService.GetServices();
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

                // Ends the retry chain with an empty list, so callers check its size and not for
                // an exception.
                services = new ArrayList<>();
            }
        }
        return services;
    }
}
