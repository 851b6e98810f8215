/*
 * Names four image MIME kinds; no values or conversions are attached.
 */
package com.dravator.paycorptransactlib;

public enum ImageMimeTypesEnum {
    Gif,
    Jpeg,
    Png,
    SvgXml,
}
