/*
 * Holds one working form's values as public string fields that start empty. The lister shows
 * formModifyDateTime, formTitle and formCode, and opens forms by formID.
 */
package com.calretra.qims.android;

public class FormStructure {

    public String formID = "";
    public String formGUID = "";
    public String formType = "";
    public String formCode = "";
    public String formTitle = "";
    public String formStatus = "";
    public String formReason = "";
    public String formSynced = "";
    public String formSections = "";
    public String formCreateDateTime = "";
    public String formModifyDateTime = "";

}
