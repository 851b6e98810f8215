/*
 * Declares fifteen plain device status constants with no fields, methods or explicit values.
 */
package com.dravator.paycorptransactlib;

public enum MSwipeDeviceStatusEnum {
    Innitialized,
    NotInnitialized,
    Connected,
    DisConnected,
    Disposed,
    CheckCard,
    StartEmv,
    StartSwipe,
    SetAmount,
    SetApplication,
    OnLinePin,
    FinalConfirmation,
    SendOnlineProcess,
    PinReceived,
    ReceivedApplication
}
