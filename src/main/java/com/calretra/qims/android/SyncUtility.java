/*
 * Runs one automatic sync round against the server as a chain of nested callbacks, where each step
 * starts only after the one before it reports success. doSync restarts the server session and
 * saves the user and client names. It then uploads unsynced timesheets and then working forms with
 * status "P" in repeated batches, replaces all stored form templates with the downloaded published
 * forms, and applies downloaded form messages to working forms. A failed step ends the server
 * session and skips the rest. Progress lines go to arrSyncContent and the sync log, numbered by
 * the Total/Count fields that these callbacks share.
 */
package com.calretra.qims.android;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an activity so this instance can be passed as SyncUtility.this to every WSManager call;
 * DataManager also receives it when the fields are initialised.
 */
public class SyncUtility extends AppCompatActivity {

    /**
     * Human-readable progress lines: one per uploaded record, plus one per finished download step.
     * Nothing in this class clears it, so lines from repeated doSync calls on the same instance
     * build up.
     */
    ArrayList<String> arrSyncContent = new ArrayList<>();

    /**
     * Created with this activity during field initialisation, before onCreate runs; every local
     * read and write in the sync chain goes through this one instance.
     */
    DataManager objDataManager = new DataManager(this);
    WSManager objWSManager = new WSManager();

    /**
     * Each Total/Count pair builds "n of total" progress text. Totals are read once before the
     * first batch, and counts grow by one per record marked synced. Each round sets them again
     * when it reads its totals.
     */
    int syncPublishedFormsTotalTemp = 0;
    int syncPublishedFormsCountTemp = 0;

    int syncTimesheetTotalTemp = 0;
    int syncTimesheetCountTemp = 0;
    int syncWorkingFormTotalTemp = 0;
    int syncWorkingFormCountTemp = 0;

    /**
     * Starts the sync chain; each later step runs inside the success callback of the step before
     * it. When isLoggedIn() is false, nothing happens and no session is touched.
     */
    public void doSync() {
        if(objWSManager.isLoggedIn()) {

            // Any existing session is ended before a new one is started, so the chain below always
            // runs in a new session.
            objWSManager.endServerSession();

            objWSManager.startServerSession(SyncUtility.this, new Utility.FetchDataTask.JACallback() {
                @Override
                public void onCallback(JSONArray result, int responseCode, String message) {

                    // If the session fails to start, every step is skipped and the session is only
                    // ended.
                    if (Utility.isSuccess(responseCode)) {

                        objWSManager.getUserInfo(SyncUtility.this, new Utility.FetchDataTask.JACallback() {
                            @Override
                            public void onCallback(JSONArray result, int responseCode, String message) {
                                if (!Utility.isSuccess(responseCode)) {
                                    // Without user info the round stops here, before anything is
                                    // saved or uploaded.
                                    objWSManager.endServerSession();
                                    return;
                                }

                                ArrayList<String> strResponseUserFullNames = new ArrayList<>();
                                ArrayList<String> strResponseClientDescriptions = new ArrayList<>();

                                // Defaults kept when the server returns no rows, or a blank first
                                // username or clientname.
                                String strUserFullName = "user";
                                String strClientDescription = "client";

                                try {
                                    // A row missing "username" or "clientname" throws here, and
                                    // the outer catch ends the session before server details are
                                    // saved or any upload begins.
                                    for (int i = 0; i < result.length(); i++) {
                                        strResponseUserFullNames.add(result.getJSONObject(i).getString("username"));
                                        strResponseClientDescriptions.add(result.getJSONObject(i).getString("clientname"));
                                    }

                                    // Only the first row of the user info result is used; a blank
                                    // username or clientname, or no row, keeps the default above.
                                    if (!strResponseUserFullNames.isEmpty() && !strResponseUserFullNames.get(0).toString().equals("") && strResponseUserFullNames.get(0).toString() != null) {
                                        strUserFullName = strResponseUserFullNames.get(0).toString();
                                    }

                                    if (!strResponseClientDescriptions.isEmpty() && !strResponseClientDescriptions.get(0).toString().equals("") && strResponseClientDescriptions.get(0).toString() != null) {
                                        strClientDescription = strResponseClientDescriptions.get(0).toString();
                                    }

                                    // The client description is passed first and the user name
                                    // second.
                                    objDataManager.setServerDetails(strClientDescription, strUserFullName);

                                    // The total is read once before the first batch and the count
                                    // is reset to 0. A round with 5 unsynced timesheets therefore
                                    // logs 1 of 5 through 5 of 5, even if an earlier round on this
                                    // instance counted others.
                                    syncTimesheetTotalTemp = objDataManager.getWorkingTimesheetsNotSynchedCount();
                                    syncTimesheetCountTemp = 0;

                                    uploadTimesheetList(new Utility.FetchDataTask.JACallback() {
                                            @Override
                                            public void onCallback(JSONArray result, int responseCode, String message) {
                                                if (Utility.isSuccess(responseCode)) {

                                                    // Working forms are uploaded only after every
                                                    // timesheet batch has been accepted; the "P" filter
                                                    // is the one uploadWorkingFormList uses, so the
                                                    // total counts the same set it sends.
                                                    syncWorkingFormTotalTemp = objDataManager.getWorkingFormsNotSynchedCount("P");
                                                    syncWorkingFormCountTemp = 0;
                                                    uploadWorkingFormList(new Utility.FetchDataTask.JACallback() {
                                                        @Override
                                                        public void onCallback(JSONArray result, int responseCode, String message) {
                                                            if (Utility.isSuccess(responseCode)) {

                                                                // Templates are downloaded only after both upload
                                                                // loops finish successfully.
                                                                objWSManager.downloadPublishedFormList(SyncUtility.this, new Utility.FetchDataTask.JACallback() {
                                                                    @Override
                                                                    public void onCallback(JSONArray result, int responseCode, String message) {

                                                                        if (Utility.isSuccess(responseCode)) {

                                                                            try {

                                                                                // Existing templates and their components are
                                                                                // deleted before the loop, so the download replaces
                                                                                // stored templates instead of merging with them;
                                                                                // forms written before a JSONException stay, and
                                                                                // later ones are not written.
                                                                                objDataManager.deleteAllMasterForms();

                                                                                objDataManager.deleteAllMasterFormComponents();

                                                                                for (int x = 0; x < result.length(); x++) {

                                                                                    JSONObject publishedFormsJsonObject = result.getJSONObject(x);

                                                                                    //Obtain the form sections from jsondata
                                                                                    JSONArray formSections = publishedFormsJsonObject.getJSONArray("jsondata");

                                                                                    // Stays 0 when a form has no FORMHEADER section, and
                                                                                    // the second pass then still writes that form's
                                                                                    // components under ID 0.
                                                                                    long masterFormID = 0;
                                                                                    String sectionref = "";
                                                                                    String sectiontype = "";
                                                                                    String sectiontitle = "";
                                                                                    String sectionclass = "";
                                                                                    String sectioncode = "";
                                                                                    boolean blnFormHeaderFound = false;

                                                                                    //First pass: create the master form from the first FORMHEADER section
                                                                                    for (int y = 0; y < formSections.length(); y++) {

                                                                                        // Each section is turned into text and parsed again,
                                                                                        // giving a separate JSONObject for this section.
                                                                                        JSONObject publishedFormsJsonDataJsonObject = new JSONObject(formSections.get(y).toString());

                                                                                        sectiontype = publishedFormsJsonDataJsonObject.getString("sectiontype").toString();

                                                                                        // Only the first FORMHEADER creates a master form:
                                                                                        // for section types A, FORMHEADER, FORMHEADER the
                                                                                        // one at index 1 is used and index 2 is passed over
                                                                                        // here.
                                                                                        if (blnFormHeaderFound == false) {
                                                                                            if (sectiontype.equals("FORMHEADER")) {

                                                                                                JSONArray sectionFields = new JSONArray(publishedFormsJsonDataJsonObject.getString("fields").toString());

                                                                                                // If CODE or DESCRIPTION appears more than once, the
                                                                                                // last value wins; if one is absent, the empty
                                                                                                // default above is used.
                                                                                                for (int j = 0; j < sectionFields.length(); j++) {

                                                                                                    if (sectionFields.getJSONObject(j).getString("p_name").equals("CODE")) {
                                                                                                        sectionref = sectionFields.getJSONObject(j).getString("p_value");
                                                                                                    }

                                                                                                    if (sectionFields.getJSONObject(j).getString("p_name").equals("DESCRIPTION")) {
                                                                                                        sectiontitle = sectionFields.getJSONObject(j).getString("p_value");
                                                                                                    }
                                                                                                }

                                                                                                String sectionnotes = "";

                                                                                                blnFormHeaderFound = true;
                                                                                                // Uses the DESCRIPTION value as the title before the
                                                                                                // section's own sectiontitle replaces it just below;
                                                                                                // the returned ID is the parent for every component
                                                                                                // that the second pass writes.
                                                                                                masterFormID = objDataManager.setMasterForm(sectionref, sectiontitle, "O", sectionnotes);

                                                                                                //The FORMHEADER section itself is stored as a component in the second pass below
                                                                                                sectiontype = publishedFormsJsonDataJsonObject.getString("sectiontype").toString();
                                                                                                sectioncode = publishedFormsJsonDataJsonObject.getString("sectioncode").toString();
                                                                                                sectionclass = publishedFormsJsonDataJsonObject.getString("sectionclasses").toString();
                                                                                                sectiontitle = publishedFormsJsonDataJsonObject.getString("sectiontitle").toString();
                                                                                                JSONArray headerFields = new JSONArray(publishedFormsJsonDataJsonObject.getString("fields").toString());

                                                                                                ArrayList<FormComponentStructure> arrFormComponent = new ArrayList<FormComponentStructure>();
                                                                                                FormComponentStructure objFormComponent = new FormComponentStructure();

                                                                                                objFormComponent.formComponentType = sectiontype.toString();
                                                                                                objFormComponent.formComponentGUID = sectioncode.toString();
                                                                                                objFormComponent.formComponentCode = sectioncode.toString();
                                                                                                objFormComponent.formComponentClass = sectionclass.toString();
                                                                                                objFormComponent.formComponentTitle = sectiontitle.toString();
                                                                                                objFormComponent.formComponentIn = headerFields.toString();
                                                                                                objFormComponent.formComponentOut = headerFields.toString();
                                                                                                objFormComponent.formComponentDisplayorder = y + "";
                                                                                                objFormComponent.formComponentValid = "N";
                                                                                                objFormComponent.formComponentSynced = "N";

                                                                                                arrFormComponent.add(objFormComponent);
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    //Second pass: write every section as a master form component
                                                                                    for (int q = 0; q < formSections.length(); q++) {

                                                                                        // Section values are read again here because the
                                                                                        // first pass left the shared variables holding
                                                                                        // values from an earlier section.
                                                                                        JSONObject publishedFormsJsonDataJsonObject = new JSONObject(formSections.get(q).toString());

                                                                                        sectiontype = publishedFormsJsonDataJsonObject.getString("sectiontype").toString();
                                                                                        sectioncode = publishedFormsJsonDataJsonObject.getString("sectioncode").toString();
                                                                                        sectionclass = publishedFormsJsonDataJsonObject.getString("sectionclasses").toString();
                                                                                        sectiontitle = publishedFormsJsonDataJsonObject.getString("sectiontitle").toString();

                                                                                        // The fields value is read as text and parsed, so
                                                                                        // that text must be a JSON array or the whole
                                                                                        // template loop stops.
                                                                                        JSONArray sectionFields = new JSONArray(publishedFormsJsonDataJsonObject.getString("fields").toString());

                                                                                        ArrayList<FormComponentStructure> arrFormComponent = new ArrayList<FormComponentStructure>();
                                                                                        FormComponentStructure objFormComponent = new FormComponentStructure();

                                                                                        objFormComponent.formComponentType = sectiontype.toString();
                                                                                        objFormComponent.formComponentGUID = sectioncode.toString();
                                                                                        objFormComponent.formComponentCode = sectioncode.toString();
                                                                                        objFormComponent.formComponentClass = sectionclass.toString();
                                                                                        objFormComponent.formComponentTitle = sectiontitle.toString();
                                                                                        // In and Out get the same fields text, so a new
                                                                                        // component starts with its output equal to its
                                                                                        // template input.
                                                                                        objFormComponent.formComponentIn = sectionFields.toString();
                                                                                        objFormComponent.formComponentOut = sectionFields.toString();
                                                                                        // Display order is the section's index in jsondata,
                                                                                        // FORMHEADER included, so sections at positions 0, 1
                                                                                        // and 2 get "0", "1" and "2".
                                                                                        objFormComponent.formComponentDisplayorder = q + "";
                                                                                        // Every downloaded component starts as not valid and
                                                                                        // not synced.
                                                                                        objFormComponent.formComponentValid = "N";
                                                                                        objFormComponent.formComponentSynced = "N";

                                                                                        arrFormComponent.add(objFormComponent);

                                                                                        // Each section is saved in its own one-element list,
                                                                                        // so setNewMasterFormComponents runs once per
                                                                                        // section.
                                                                                        objDataManager.setNewMasterFormComponents(arrFormComponent, masterFormID);
                                                                                    }

                                                                                    // Sits inside the form loop, so downloading 3
                                                                                    // published forms writes 3 identical log entries.
                                                                                    objDataManager.setSyncLog("SERVER", "(AUTO) Sync Download Form Templates - OK", "FORMTEMPLATES", "D", "D");

                                                                                }
                                                                            } catch (JSONException e) {

                                                                            }

                                                                            // Added once per round after the try block; the
                                                                            // chain goes on to form messages even when parsing
                                                                            // the templates threw.
                                                                            arrSyncContent.add("(AUTO) Sync Download Form Templates - OK");

                                                                            objWSManager.downloadFormMessagesList(SyncUtility.this, new Utility.FetchDataTask.JACallback() {
                                                                                @Override
                                                                                public void onCallback(JSONArray result, int responseCode, String message) {

                                                                                    if (Utility.isSuccess(responseCode)) {

                                                                                        try {
                                                                                            // Each message row sets the reason text and status
                                                                                            // "O" on the working form whose GUID equals
                                                                                            // msg_guid. A row missing either key throws, which
                                                                                            // skips the remaining rows and the log entry.
                                                                                            for (int x = 0; x < result.length(); x++) {

                                                                                                JSONObject formMessagesJsonObject = result.getJSONObject(x);

                                                                                                String originalSubmittedFormGUID = formMessagesJsonObject.getString("msg_guid").toString();
                                                                                                String formMessage = formMessagesJsonObject.getString("message").toString();
                                                                                                objDataManager.setWorkingFormReasonMessageAndStatusByFormGUID(originalSubmittedFormGUID, formMessage, "O");
                                                                                            }

                                                                                            objDataManager.setSyncLog("SERVER", "(AUTO) Sync Download Form Messages - OK", "FORMMESSAGES", "D", "D");
                                                                                        } catch (JSONException e) {

                                                                                        }

                                                                                        arrSyncContent.add("(AUTO) Sync Download Form Messages - OK");

                                                                                        // The session is closed here after the last step
                                                                                        // succeeds, and in each failure branch.
                                                                                        objWSManager.endServerSession();
                                                                                    } else {
                                                                                        objWSManager.endServerSession();
                                                                                    }
                                                                                }
                                                                            });
                                                                        } else {
                                                                            objWSManager.endServerSession();
                                                                        }
                                                                    }
                                                                });
                                                            } else {
                                                                objWSManager.endServerSession();
                                                            }
                                                        }
                                                    });

                                                } else {
                                                    objWSManager.endServerSession();
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        objWSManager.endServerSession();
                                    }
                                }
                            });
                        } else {
                        objWSManager.endServerSession();
                    }
                }
            });
        }
    }

    /**
     * Sends the current batch of unsynced timesheets. On success it marks and logs them, then
     * calls itself for the next batch, passing the same callback along. The loop ends by calling
     * callback with the server's failure result, or with an empty success result once a fetch
     * returns no records. For fetched batches of 2, 2 and 1 out of a total of 5, three uploads log
     * 1–2, then 3–4, then 5 of 5, and the fourth call finds nothing and reports success.
     */
    public void uploadTimesheetList(Utility.FetchDataTask.JACallback callback) {

        // Held in a final local so the completion callback marks exactly the records in the batch
        // that was sent, not the result of a fresh query.
        final ArrayList<TimesheetStructure> arrTimesheets = objDataManager.getWorkingTimesheetsNotSynchedWithLimit();

        Utility.FetchDataTask.JACallback cbTimesheetListUploaded = new Utility.FetchDataTask.JACallback() {
            @Override
            public void onCallback(JSONArray result, int responseCode, String message) {

                //Keep uploading batches until the server call no longer succeeds
                if (Utility.isSuccess(responseCode)) {
                    // Every record in a batch the server took is marked synced "Y" and logged; a
                    // refused batch stays unsynced.
                    for (int i = 0; i < arrTimesheets.size(); i++) {
                        TimesheetStructure timesheetStructure = arrTimesheets.get(i);
                        // Marked by formID, while the upload identifies each record to the server
                        // by formGUID.
                        objDataManager.setWorkingTimesheetBySynchedAndTimesheetId("Y", timesheetStructure.formID);

                        syncTimesheetCountTemp++;

                        // The count keeps rising across batches, so each line shows the record's
                        // place in the whole round, not within its batch.
                        objDataManager.setSyncLog("SERVER", "(AUTO) Sync Timesheet " + syncTimesheetCountTemp + " of " + syncTimesheetTotalTemp + " - OK", "TIMESHEET", "U", "U");

                        arrSyncContent.add("(AUTO) Uploading Timesheet " + syncTimesheetCountTemp + " of " + syncTimesheetTotalTemp + " - OK");
                    }

                    uploadTimesheetList(callback);
                } else {
                    // Passes the server's result through unchanged. callback must not be null
                    // here, because only the empty-batch branch checks for null.
                    callback.onCallback(result, responseCode, message);
                }
            }
        };

        // Filled only when there are records; an empty batch sends no request at all.
        JSONArray timesheetlist = new JSONArray();

        if (arrTimesheets.size() > 0) {

            JSONObject timesheetJSON = new JSONObject();

            try {

                for (int j = 0; j < arrTimesheets.size(); j++) {

                    TimesheetStructure timesheetStructure = arrTimesheets.get(j);

                    timesheetJSON = new JSONObject();

                    timesheetJSON.put("guid", timesheetStructure.formGUID);
                    timesheetJSON.put("code", timesheetStructure.formCode);
                    timesheetJSON.put("title", timesheetStructure.formTitle);
                    timesheetJSON.put("onduty", timesheetStructure.formOnDuty);
                    timesheetJSON.put("notes", timesheetStructure.formNotes);
                    timesheetJSON.put("status", timesheetStructure.formStatus);
                    // The record's stored synced flag is sent as it is, together with its
                    // date-time strings.
                    timesheetJSON.put("synced", timesheetStructure.formSynced);
                    timesheetJSON.put("createdatetime", timesheetStructure.formCreateDateTime);
                    timesheetJSON.put("modifydatetime", timesheetStructure.formModifyDateTime);

                    timesheetlist.put(timesheetJSON);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            objWSManager.uploadTimesheets(SyncUtility.this, timesheetlist, cbTimesheetListUploaded);

        } else {

            // With nothing to send, success is reported at once with an empty result and no
            // message; a null callback is tolerated only on this path.
            if (callback != null) {
                callback.onCallback(new JSONArray(), Utility.RESPONSECODE_SUCCESSFUL_WITHOUT_MESSAGE, "");
            }
        }
    }

    /**
     * Same batching as uploadTimesheetList, for working forms with status "P". Each batch the server
     * takes has its forms marked synced "Y" with status "U".
     */
    public void uploadWorkingFormList(Utility.FetchDataTask.JACallback callback) {

        // Fetched again on each call; the final reference lets the callback mark exactly these
        // forms once the server accepts them.
        final ArrayList<FormStructure> arrWorkingForms = objDataManager.getWorkingFormsNotSynchedWithLimit("P");

        Utility.FetchDataTask.JACallback cbWorkingFormsListUploaded = new Utility.FetchDataTask.JACallback() {
            @Override
            public void onCallback(JSONArray result, int responseCode, String message) {

                //Keep uploading batches until the server call no longer succeeds
                if (Utility.isSuccess(responseCode)) {
                    for (int i = 0; i < arrWorkingForms.size(); i++) {

                        FormStructure formStructure = arrWorkingForms.get(i);

                        objDataManager.setWorkingFormBySynchedFormStatusAndFormId("Y", "U", formStructure.formID);

                        // Rises across batches like the timesheet count, so log lines number forms
                        // within the whole round.
                        syncWorkingFormCountTemp++;

                        objDataManager.setSyncLog("SERVER", "(AUTO) Sync Working Form " + syncWorkingFormCountTemp + " of " + syncWorkingFormTotalTemp + " - OK", "WORKINGFORM", "U", "U");

                        arrSyncContent.add("(AUTO) Uploading Form Data " + syncWorkingFormCountTemp + " of " + syncWorkingFormTotalTemp + " - OK");
                    }


                    // Stops on the same terms as uploadTimesheetList: an empty fetch reports
                    // success, and a refused batch passes the server's result to callback, which
                    // must then be non-null.
                    uploadWorkingFormList(callback);
                } else {
                    callback.onCallback(result, responseCode, message);
                }
            }
        };

        JSONArray workingformlist = new JSONArray();

        if (arrWorkingForms.size() > 0) {

            JSONObject workingformJSON = new JSONObject();

            try {

                for (int j = 0; j < arrWorkingForms.size(); j++) {

                    FormStructure formStructure = arrWorkingForms.get(j);

                    workingformJSON = new JSONObject();

                    // The GUID identifies the form to the server; formID is used only to look up
                    // its components and later to mark it synced.
                    String formInstanceGUID = formStructure.formGUID;

                    // Components are sent as sections in the order that DataManager returns them.
                    ArrayList<FormComponentStructure> arrFormComponentStructures = objDataManager.getWorkingFormComponentsByFormId(formStructure.formID, true);
                    JSONArray arrFormSectionsJSON = new JSONArray();
                    JSONArray arrFormAllSectionImagesJSON = new JSONArray();

                    FormComponentStructure objFormSection = new FormComponentStructure();

                    try {

                        for (int k = 0; k < arrFormComponentStructures.size(); k++) {

                            objFormSection = arrFormComponentStructures.get(k);

                            // formComponentOut must hold a JSON array. If it does not, the
                            // JSONException ends the inner try, and the form is still sent with
                            // the sections and images gathered so far.
                            JSONArray fieldsArray = new JSONArray(objFormSection.formComponentOut);
                            JSONObject objFormSectionJSON = new JSONObject();

                            objFormSectionJSON.put("sectiontype", objFormSection.formComponentType);
                            objFormSectionJSON.put("sectioncode", objFormSection.formComponentCode);
                            objFormSectionJSON.put("sectiontitle", objFormSection.formComponentTitle);
                            objFormSectionJSON.put("sectionclasses", objFormSection.formComponentClass);
                            // The component's GUID is sent as sectionref.
                            objFormSectionJSON.put("sectionref", objFormSection.formComponentGUID);
                            objFormSectionJSON.put("fields", fieldsArray);

                            arrFormSectionsJSON.put(objFormSectionJSON);

                            //Extract images
                            JSONArray arrFormSectionImagesJSON = Utility.getFormComponentImagesByFormComponentOut(objFormSection.formComponentOut);

                            // Images from all sections are gathered into one array per form, sent
                            // next to the sections and not inside them.
                            for (int m = 0; m < arrFormSectionImagesJSON.length(); m++) {

                                arrFormAllSectionImagesJSON.put(arrFormSectionImagesJSON.get(m));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    workingformJSON.put("guid", formInstanceGUID);
                    workingformJSON.put("sections", arrFormSectionsJSON);
                    workingformJSON.put("images", arrFormAllSectionImagesJSON);
                    workingformJSON.put("createdatetime", formStructure.formCreateDateTime);
                    workingformJSON.put("modifydatetime", formStructure.formModifyDateTime);

                    workingformlist.put(workingformJSON);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // All forms in the batch go in one request, handled by cbWorkingFormsListUploaded.
            objWSManager.uploadWorkingForms(SyncUtility.this, workingformlist, cbWorkingFormsListUploaded);

        } else {

            if (callback != null) {
                callback.onCallback(new JSONArray(), Utility.RESPONSECODE_SUCCESSFUL_WITHOUT_MESSAGE, "");
            }
        }
    }

}
