/*
 * Pairs a software identifier with its version; the constructor stores name as Identifier.
 */
package com.dravator.paycorptransactlib;

public class SoftwareInformationClass {

    public String Identifier;
    public String Version;

    public SoftwareInformationClass(String name, String version)
    {
        this.Identifier = name;
        this.Version = version;
    }

}
