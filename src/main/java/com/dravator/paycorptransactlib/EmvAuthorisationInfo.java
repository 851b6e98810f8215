/*
 * Carries an authorisation outcome for sendOnlineProcess: the approval flag, the response code,
 * authentication data and two script templates.
 */
package com.dravator.paycorptransactlib;

public class EmvAuthorisationInfo
{
    public boolean Authorised;
    public String AuthResponseCode;
    public byte[] AuthenticationData;
    public byte[] ScriptTemplate1;
    public byte[] ScriptTemplate2;
}
