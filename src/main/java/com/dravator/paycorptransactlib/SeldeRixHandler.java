/*
 * Handles Messages on the Looper given to its constructor, branching on msg.what against four
 * codes. Only ionProcessICC does work: it sends two terminal settings to
 * SeldeRixDevice._rovoDevice and then starts an EMV transaction with fixed parameters, while the
 * other codes only read msg.obj.
 */
package com.dravator.paycorptransactlib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selderix.i9000s.api.emv.ContantPara;

import java.util.Hashtable;

class SeldeRixHandler extends Handler {

    public static final int ionProcessICC = 5;
    public static final int ionShowMsg = 6;
    public static final int iOnReturnTransactionResult = 7;
    public static final int iOnReturnCheckCardResultMag = 8;

    public SeldeRixHandler(Looper loop) {
        super(loop);
    }

    @Override
    public void handleMessage(Message msg) {

        // Every branch casts msg.obj to String, so senders must put a String or null there, or a
        // ClassCastException is thrown on the handler's thread.
        if (msg.what == iOnReturnCheckCardResultMag) {
            String value = (String) msg.obj;
        } else if (msg.what == iOnReturnTransactionResult) {
            String value = (String) msg.obj;
        } else if (msg.what == ionShowMsg) {
            String message = (String) msg.obj;
        } else if (msg.what == ionProcessICC) {
            String cardNumber = (String) msg.obj;

            Hashtable<String, Object> startParams = new Hashtable<String, Object>();
            String terminalCountryCode = "9F1A020356";
            // Both settings are sent, as the hex strings stand, before startEmv is called.
            SeldeRixDevice._rovoDevice.updateTerminalSetting(terminalCountryCode);
            String terminalCapabilities = "9f3303E0E1C8";
            SeldeRixDevice._rovoDevice.updateTerminalSetting(terminalCapabilities);

            // The card may be swiped or inserted; amount, cashback, currency and the check-card
            // timeout of "30" are fixed strings.
            startParams.put("checkCardMode", ContantPara.CheckCardMode.SWIPE_OR_INSERT);
            startParams.put("currencyCode", "356");
            startParams.put("amount", "20.00");
            startParams.put("cashbackAmount", "0");
            startParams.put("checkCardTimeout", "30");

            SeldeRixDevice._rovoDevice.startEmv(startParams);
        } else {
            String value = (String) msg.obj;
        }
    }
}
