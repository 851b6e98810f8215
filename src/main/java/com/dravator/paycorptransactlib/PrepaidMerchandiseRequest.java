/*
 * Requests the prepaid merchandise list for a terminal, starting from a given trace audit number.
 */
package com.dravator.paycorptransactlib;

public class PrepaidMerchandiseRequest {
    public String InitialSystemsTraceAuditNumber;
    public Terminal Terminal;
}
