/*
 * Pairs a mandate type with a list of request strings; it holds no logic.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class MandateRequest {
    public MandateTypeEnum MandateType;
    public List<String> Requests;
}
