/*
 * Service status with a lookup from numeric codes.
 */
package com.dravator.paycorptransactlib;

public enum ServiceStatusEnum {
    Pending,
    Active,
    Cancelled;

    /**
     * 1 gives Pending and 2 gives Active; every other value, including 0 or 3, gives Cancelled.
     */
    public static ServiceStatusEnum fromInt(int i) {
        switch (i){
            case 1:
                return ServiceStatusEnum.Pending;
            case 2:
                return ServiceStatusEnum.Active;
        }
        return ServiceStatusEnum.Cancelled;
    }
}
