/*
 * Returns the prepaid merchandise list with a success flag, a message and the last trace audit
 * number used.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class PrepaidMerchandiseResponse{

    public Boolean IsSuccessful;
    public String Message;
    public List<PrepaidMerchandise> PrepaidMerchandise;
    public String LastSystemsTraceAuditNumber;

}
