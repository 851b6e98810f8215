/*
 * Lists the channels a receipt can be sent by, with None meaning no receipt.
 */
package com.dravator.paycorptransactlib;

public enum ReceiptChannelEnum {
    Email,
    Sms,
    None
}
