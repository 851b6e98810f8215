/*
 * Builds a ValueValidation value in code from three fixed settings, so validation limits can be
 * created and passed around without annotating any element. The getters return the constructor's
 * arguments unchanged. annotationType reports ValueValidation, as the Annotation interface
 * requires of any class that implements an annotation type.
 */
package com.dravator.paycorptransactlib;

import java.lang.annotation.Annotation;

public class ValueValidationImpl implements ValueValidation {
    private final boolean isRequired;
    private final int minLength;
    private final int maxLength;

    public ValueValidationImpl(boolean isRequired, int minLength, int maxLength) {
        this.isRequired = isRequired;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public boolean isRequired() {
        return isRequired;
    }

    @Override
    public int minLength() {
        return minLength;
    }

    @Override
    public int maxLength() {
        return maxLength;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return ValueValidation.class;
    }
}
