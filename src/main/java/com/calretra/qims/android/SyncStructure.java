package com.calretra.qims.android;

/**
 * This sub-class is used to manage all the Sync log related record structure
 */
public class SyncStructure {
    public String formID;
    public String formServerID;
    public String formDescription;
    public String formTypeCode;
    public String formCommunicationDirection;
    public String formStatus;
    public String formCreateDateTime;
    public String formModifyDateTime;

    /**
     * Every field starts as "" instead of null, so an unset field prints as empty text when
     * concatenated.
     */
    public SyncStructure() {
        formID = "";
        formServerID = "";
        formDescription = "";
        formTypeCode = "";
        formCommunicationDirection = "";
        formStatus = "";
        formCreateDateTime = "";
        formModifyDateTime = "";
    }
}
