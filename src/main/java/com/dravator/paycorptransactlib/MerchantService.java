/*
 * Pairs a service with that service's status for one merchant.
 */
package com.dravator.paycorptransactlib;

public class MerchantService {
    public Service Service;
    public ServiceStatusEnum ServiceStatus;
}
