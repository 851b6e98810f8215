/*
 * Names the three gateway environments; their names are what ServiceConfiguration stores.
 */
package com.dravator.paycorptransactlib;

public enum ServiceConfigurationEnum {
    QA,
    UAT,
    PROD
}
