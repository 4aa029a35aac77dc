/*
 * Plain holder for one form section's stored values, all strings defaulting to empty; FormActivity
 * parses formComponentOut as a JSON array of fields and compares formComponentValid with "Y" or
 * "N".
 */
package com.calretra.qims.android;

public class FormComponentStructure
{
    // Structure Variables
    public String formComponentID = "";
    public String formComponentFormID = "";
    public String formComponentType = "";
    public String formComponentGUID = "";
    public String formComponentCode = "";
    public String formComponentClass = "";
    public String formComponentTitle = "";
    public String formComponentIn = "";
    public String formComponentOut = "";
    public String formComponentDisplayorder = "";
    public String formComponentValid = "";
    public String formComponentSynced = "";
    public String formComponentCreatedatetime = "";
    public String formComponentModifydatetime = "";
}
