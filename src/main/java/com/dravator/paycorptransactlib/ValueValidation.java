/*
 * Annotation type carrying a required flag plus minimum and maximum lengths.
 */
package com.dravator.paycorptransactlib;

public @interface ValueValidation {
    boolean isRequired();
    int minLength();
    int maxLength();
}
