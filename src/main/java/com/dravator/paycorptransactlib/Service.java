/*
 * Plain data holder for a service record: id, name, description and an active flag.
 */
package com.dravator.paycorptransactlib;

public class Service {

    public int Id;

    public String Name;

    public String Description;

    public boolean IsActive;

}
