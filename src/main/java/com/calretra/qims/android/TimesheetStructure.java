/*
 * Plain holder for one timesheet record; every field is a public String that starts empty.
 */
package com.calretra.qims.android;

public class TimesheetStructure {

    public String
        formID = "",
        formGUID = "",
        formCode = "",
        formTitle = "",
        formOnDuty = "",
        formNotes = "",
        formStatus = "",
        formSynced = "",
        formCreateDateTime = "",
        formModifyDateTime = ""
    ;
}
