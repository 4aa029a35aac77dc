/*
 * Holds one server record as public string fields that start empty. The main menu treats a
 * non-empty formCookie as logged in and shows formUserFullName and formClientDescription.
 */
package com.calretra.qims.android;

public class ServerStructure {

    public String formID = "";
    public String formServer = "";
    public String formClient = "";
    public String formClientDescription = "";
    public String formUserFullName = "";
    public String formCookie = "";
    public String formSecurityToken = "";
    public String formStatus = "";
    public String formPollingFrequency = "";
    public String formCreateDateTime = "";
    public String formModifyDateTime = "";

}
