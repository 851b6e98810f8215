/*
 * Queues a USB request after reflectively copying the buffer and length into UsbRequest's private
 * mBuffer and mLength fields, then defers to the platform queue call.
 */
package com.bbpos.bbdevice001;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

final class BufferedUsbRequest extends UsbRequest {
    @Override
    public boolean queue(ByteBuffer buffer,int length){
        try{
            Field bufferField = UsbRequest.class.getDeclaredField("mBuffer");
            Field lengthField = UsbRequest.class.getDeclaredField("mLength");
            bufferField.setAccessible(true);
            lengthField.setAccessible(true);
            bufferField.set(this,buffer);
            lengthField.set(this,length);
        }catch(Exception e){
            // A missing field or refused access becomes an unchecked exception, so the request is
            // never queued.
            throw new RuntimeException(e);
        }
        return super.queue(buffer,length);
    }
}
