/*
 * Four log levels, which LogDBHandler stores as their constant names.
 */
package com.dravator.paycorptransactlib;

public enum LogTypeEnum {
    Verbose,
    Info,
    Warning,
    Error
}
