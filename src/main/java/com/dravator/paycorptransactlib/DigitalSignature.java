/*
 * Holds signature bytes along with the image MIME type needed to interpret them.
 */
package com.dravator.paycorptransactlib;

public class DigitalSignature
{
    public byte[] Signature;

    public ImageMimeTypesEnum SignatureMimeType;
}
