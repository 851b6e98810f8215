/*
 * Success flag, message and list of response strings, with no logic.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class MandateResponse {
    public boolean IsSuccessful;
    public String Message;
    public List<String> Responses;
}
