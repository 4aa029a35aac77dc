/*
 * Lets the user save a polling frequency and run a full sync with the server by hand, or leave for
 * the main menu, the sync log or the settings screen. onCreate reads the stored servers to choose
 * between the logged-in and logged-out layouts, then wires four buttons. Sync Now runs a fixed
 * chain of web calls, each started from the previous call's success callback: open a session,
 * fetch user info, upload timesheets in batches, upload pending forms in batches, replace the
 * master form templates, then apply form messages. The chain and the two upload helpers share the
 * activity's progress dialog, the list of step lines shown at the end, and the count and total
 * fields used in their progress text. A failed server call or an unreadable reply closes the
 * dialog and the session and shows an error, and no later step of that run starts.
 */
package com.calretra.qims.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync screen. The views are looked up in onCreate. The lists and counters below are filled while
 * a sync runs, and they are read by its nested callbacks and by the two upload helpers.
 */
public class SyncActivity extends AppCompatActivity {

    private Button btnSyncCancel;
    private Button btnSyncLog;
    private Button btnSyncLogin;
    private Button btnSyncNow;
    private EditText syncPollingFrequencyField;
    private TextView syncLoggedInAsTxt;
    private TextView syncPollingFrequencyLabel;
    /**
     * Set to "LOGGEDOUT" in onCreate, then to "LOGGEDIN" if any stored server has a non-empty
     * cookie.
     */
    String loggedIn = "";
    /**
     * Stored servers, loaded once in onCreate. Each entry's cookie decides whether the logged-in
     * layout is shown.
     */
    ArrayList<ServerStructure> arrServers = new ArrayList<ServerStructure>();
    ArrayList<SyncStructure> arrSync = new ArrayList<SyncStructure>();
    /**
     * Filled from getLatestSyncLog in onCreate. Only the create time of the last entry in the list
     * reaches the status text.
     */
    ArrayList<SyncStructure> arrSyncLog = new ArrayList<SyncStructure>();
    /**
     * Lines shown in the sync list when a run finishes, in the order the steps add them. Sync Now
     * replaces it with an empty list at the start of each run, so lines from an earlier press do
     * not carry over.
     */
    ArrayList<String> arrSyncContent = new ArrayList<String>();
    DataManager objDataManager = new DataManager(this);
    WSManager objWSManager = new WSManager();
    /**
     * One progress dialog, created in onCreate and reused by every run. showProgressDialog returns
     * this same instance rather than a new one.
     */
    ProgressDialog mDialog;
    int syncPublishedFormsTotalTemp = 0;
    int syncPublishedFormsCountTemp = 0;
    /**
     * Total and running count for timesheet uploads. The total is read before the first batch, and
     * the count rises by one for each timesheet the server takes, giving texts such as "Uploading
     * Timesheet 2 of 5 - OK".
     */
    int syncTimesheetTotalTemp = 0;
    int syncTimesheetCountTemp = 0;
    /**
     * Total and running count for working form uploads. They work like the timesheet pair but
     * cover only forms with status "P".
     */
    int syncWorkingFormTotalTemp = 0;
    int syncWorkingFormCountTemp = 0;

    /**
     * Builds the screen state from the stored servers and registers the button listeners. No
     * server call is made until Sync Now is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        /*-------------- PROGRESS DIALOG --------------*/
        mDialog = new ProgressDialog(SyncActivity.this);

        btnSyncCancel = findViewById(R.id.btnSyncCancel);
        btnSyncLog = findViewById(R.id.btnSyncLog);
        btnSyncNow = findViewById(R.id.btnSyncNow);
        btnSyncLogin = findViewById(R.id.btnSyncLogin);
        syncLoggedInAsTxt = findViewById(R.id.syncLoggedInAsTxt);
        syncPollingFrequencyLabel = findViewById(R.id.syncPollingFrequencyLabel);
        syncPollingFrequencyField = findViewById(R.id.syncPollingFrequencyField);

        String strUserFullName;
        String strClientDescription;
        
        // The servers are read before any view state is set, because the loop below decides the
        // layout from them.
        arrServers = objDataManager.getServers();

        // The logged-out layout is set first as the default. Only the Login button and the status
        // text stay visible, and Sync Now, Sync Log and the frequency views are hidden.
        loggedIn="LOGGEDOUT";
        btnSyncNow.setVisibility(View.GONE);
        btnSyncLog.setVisibility(View.GONE);
        syncLoggedInAsTxt.setText("You are not logged in.");
        syncPollingFrequencyLabel.setVisibility(View.GONE);
        syncPollingFrequencyField.setVisibility(View.GONE);

        // A server counts as logged in when its cookie is neither null nor empty. If several
        // servers qualify, each one rewrites the frequency field and the status text, so the last
        // such server in the list decides what is shown.
        for (ServerStructure objForm : arrServers) {
            if ((objForm.formCookie != null) && (!objForm.formCookie.equals("")) ) {
                loggedIn="LOGGEDIN";
                btnSyncNow.setVisibility(View.VISIBLE);
                btnSyncLogin.setVisibility(View.GONE);
                btnSyncLog.setVisibility(View.VISIBLE);
                syncPollingFrequencyLabel.setVisibility(View.VISIBLE);
                syncPollingFrequencyField.setVisibility(View.VISIBLE);

                // The frequency field starts from the value stored for this server. The buttons
                // below save it back when pressed.
                syncPollingFrequencyField.setText(objForm.formPollingFrequency);

                // These defaults are kept when the stored name or client is null or empty. For
                // example, a blank client gives "You are logged in as Ann for client client.".
                strUserFullName="user";
                strClientDescription="client";

                if ((objForm.formUserFullName != null) && (!objForm.formUserFullName.equals(""))){
                    strUserFullName=objForm.formUserFullName;
                }
                if ((objForm.formClientDescription != null) && (!objForm.formClientDescription.equals(""))) {
                    strClientDescription = objForm.formClientDescription;
                }

                // The loop keeps the create time of the last entry returned. When there are no
                // entries, the sentence about the last sync is left out and the text ends right
                // after "client.".
                arrSyncLog=objDataManager.getLatestSyncLog();
                String strLatestSyncLogDateTime="";
                for (SyncStructure objSyncForm : arrSyncLog) {
                    strLatestSyncLogDateTime=" Last sync date was on "+objSyncForm.formCreateDateTime.toString()+".";
                }

                syncLoggedInAsTxt.setText("You are logged in as "+strUserFullName+" for "+strClientDescription+" client."+strLatestSyncLogDateTime);
            }
        }

        btnSyncCancel = findViewById(R.id.btnSyncCancel);
        // Cancel saves the polling frequency and goes to the main menu. It passes "MainMenu" under
        // "extra1" and "Y" under "triggerThread" in the intent.
        btnSyncCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text is parsed only when the field is not empty, otherwise pollingInt stays 0. A
                // parsed value is rounded up with Math.ceil, so "0.2" is stored as "1".
                int pollingInt=0;

                if ((!syncPollingFrequencyField.getText().toString().equals("")) || (syncPollingFrequencyField.getText().toString() == null)) {
                    pollingInt = (int) Math.ceil(Double.parseDouble(syncPollingFrequencyField.getText().toString()));
                }
                // Saved as text through string concatenation, so 4 becomes "4".
                objDataManager.setServerPollingFrequency(""+pollingInt);

                Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP together with finish() takes this screen off the back
                // stack. Because the back button is disabled below, the buttons are how the user
                // leaves this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra1", "MainMenu");
                intent.putExtra("triggerThread", "Y");
                startActivity(intent);
                finish();
            }
        });
        
        btnSyncLog = findViewById(R.id.btnSyncLog);
        // Sync Log saves the frequency the same way as Cancel and then opens the sync log screen.
        btnSyncLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The value is rounded up before saving, e.g. "2.5" is stored as "3"; an empty field
                // stores 0, as Cancel does.
                int pollingInt = syncPollingFrequencyField.getText().toString().equals("") ? 0 : (int) Math.ceil(Double.parseDouble(syncPollingFrequencyField.getText().toString()));
                objDataManager.setServerPollingFrequency(""+pollingInt);

                Intent intent = new Intent(getApplicationContext(), SyncLogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        btnSyncLogin = findViewById(R.id.btnSyncLogin);
        // Login opens the settings screen without saving the frequency field. That field is hidden
        // in the logged-out layout, and this button is hidden in the logged-in one.
        btnSyncLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();            
            }
        });

        btnSyncNow = findViewById(R.id.btnSyncNow);
        // Sync Now does nothing unless objWSManager reports a login. Otherwise it stops the
        // background SyncService, saves the frequency and runs the call chain below. Each later
        // step is started only from the success branch of the step before it.
        btnSyncNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (objWSManager.isLoggedIn()) {
                    // The background service is stopped before the manual run and started again at
                    // the end of this handler.
                    stopService(new Intent(SyncActivity.this, SyncService.class));

                    // Uses the same rounding as Sync Log. It runs before any server call, so the
                    // frequency is saved even when the run later fails.
                    int pollingInt = syncPollingFrequencyField.getText().toString().equals("") ? 0 : (int) Math.ceil(Double.parseDouble(syncPollingFrequencyField.getText().toString()));
                    objDataManager.setServerPollingFrequency(""+pollingInt);

                    // Each press lists only its own steps.
                    arrSyncContent = new ArrayList<String>();

                    // Any dialog left from an earlier run is dismissed, and any session ended,
                    // before a new session is opened. This way each press starts from a closed
                    // dialog and no open session.
                    hideProgressDialog(mDialog);
                    objWSManager.endServerSession();
                    // The dialog cannot be cancelled by the user. Only the end of the chain or one
                    // of the error paths dismisses it.
                    mDialog = showProgressDialog("Syncing - please wait...");
                    // First step: open a server session. On success the user info is fetched next.
                    // On failure the outer else branch closes the dialog and the session and shows
                    // the server's message.
                    objWSManager.startServerSession(SyncActivity.this, new Utility.FetchDataTask.JACallback() {
                        @Override
                        public void onCallback(JSONArray result, int responseCode, String message) {
                            // The dialog text changes at each step so the user can see which stage
                            // is running.
                            if (Utility.isSuccess(responseCode)) {
                                mDialog.setMessage("Syncing - " + "authenticating...");
                                // Second step: fetch the user info and store the name and client
                                // shown in the status text, then start the uploads.
                                objWSManager.getUserInfo(SyncActivity.this, new Utility.FetchDataTask.JACallback() {
                                    @Override
                                    public void onCallback(JSONArray result, int responseCode, String message) {
                                        // A failed user info call ends the run through
                                        // showSyncError. The return stops the uploads from
                                        // starting.
                                        if (!Utility.isSuccess(responseCode)) {
                                            showSyncError("Sync Error", message);
                                            return;
                                        }

                                        ArrayList<String> strResponseUserFullNames = new ArrayList<String>();
                                        ArrayList<String> strResponseClientDescriptions = new ArrayList<String>();
                                
                                        String strUserFullName="user";
                                        String strClientDescription="client";

                                        try {
                                            // Each record must carry "username" and "clientname".
                                            // A missing key throws JSONException, which the catch
                                            // at the end of this callback turns into a sync error.
                                            for (int i = 0; i < result.length(); i++) {
                                                strResponseUserFullNames.add(result.getJSONObject(i).getString("username"));
                                                strResponseClientDescriptions.add(result.getJSONObject(i).getString("clientname"));
                                            }
                                            
                                            // Only the first record returned by getUserInfo is
                                            // used. A blank name or client, or no record, keeps
                                            // the "user" and "client" defaults.
                                            if (!strResponseUserFullNames.isEmpty() && (!strResponseUserFullNames.get(0).toString().equals("")) && (strResponseUserFullNames.get(0).toString() != null)){
                                                strUserFullName=strResponseUserFullNames.get(0).toString();
                                            }
                                            if (!strResponseClientDescriptions.isEmpty() && (!strResponseClientDescriptions.get(0).toString().equals("")) && (strResponseClientDescriptions.get(0).toString() != null)) {
                                                strClientDescription = strResponseClientDescriptions.get(0).toString();
                                            }
                                            
                                            // The arguments go in this order: client description
                                            // first, then user name.
                                            objDataManager.setServerDetails(strClientDescription, strUserFullName);

                                            // The total is read before the first batch so progress
                                            // can read "n of total". The count is reset to 0 for
                                            // every run.
                                            syncTimesheetTotalTemp=objDataManager.getWorkingTimesheetsNotSynchedCount();
                                            syncTimesheetCountTemp=0;
                                            mDialog.setMessage("Syncing - " + "uploading timesheets...");
                                            // Third step: upload timesheets batch by batch. This
                                            // callback runs once, either after the final empty
                                            // fetch or on the first failed upload.
                                            uploadTimesheetList(new Utility.FetchDataTask.JACallback() {
                                                @Override
                                                public void onCallback(JSONArray result, int responseCode, String message) {
                                                    if (Utility.isSuccess(responseCode)) {
                                                        // Only forms with status "P" are counted here. The
                                                        // same status is used by the batch fetch in
                                                        // uploadWorkingFormList, so the total and the
                                                        // uploads match.
                                                        syncWorkingFormTotalTemp=objDataManager.getWorkingFormsNotSynchedCount("P");
                                                        syncWorkingFormCountTemp=0;
                                                        mDialog.setMessage("Syncing - " + "uploading form data and images...");
                                                        // Fourth step: upload pending forms batch by batch.
                                                        // When that succeeds, the form templates are
                                                        // downloaded.
                                                        uploadWorkingFormList(new Utility.FetchDataTask.JACallback() {
                                                            @Override
                                                            public void onCallback(JSONArray result, int responseCode, String message) {
                                                                if (Utility.isSuccess(responseCode)) {
                                                                    mDialog.setMessage("Syncing - " + "downloading form templates...");
                                                                    // Fifth step: download the published form templates
                                                                    // and rebuild the master form tables from them.
                                                                    objWSManager.downloadPublishedFormList(SyncActivity.this, new Utility.FetchDataTask.JACallback() {
                                                                        @Override
                                                                        public void onCallback(JSONArray result, int responseCode, String message) {
                                                                        if (Utility.isSuccess(responseCode)) {
                                                                            try {
                                                                                // The master form and master component tables are
                                                                                // emptied first and then rebuilt from the reply.
                                                                                // After a full pass they hold only the templates
                                                                                // from this download. Each item of result is one
                                                                                // published form, and its "jsondata" array lists the
                                                                                // form's sections.
                                                                                JSONObject publishedFormsJsonObject = null;
                                                                                JSONObject publishedFormsJsonDataJsonObject = null;
                                                                                JSONArray formSections = null;

                                                                                // DELETE ALL ITEMS IN MASTER FORM TABLES BEFORE SAVING
                                                                                objDataManager.deleteAllMasterForms();
                                                                                objDataManager.deleteAllMasterFormComponents();

                                                                                // Add all items at one go
                                                                                for (int x = 0; x < result.length(); x++) {
                                                                                    publishedFormsJsonObject = result.getJSONObject(x);
                                                                                    
                                                                                    // The sections of this published form, which both
                                                                                    // passes below walk in order.
                                                                                    formSections = publishedFormsJsonObject.getJSONArray("jsondata");

                                                                                    // SAVE MASTER FORM
                                                                                    long masterFormID=0L;
                                                                                    // These are reset for each form. If no section is a
                                                                                    // FORMHEADER, masterFormID stays 0 and the
                                                                                    // components of the second pass are saved under 0.
                                                                                    String sectionref="";
                                                                                    String sectiontype="";
                                                                                    String sectiontitle="";
                                                                                    String sectionnotes="";
                                                                                    boolean blnFormHeaderFound=false;

                                                                                    // First pass: find the first FORMHEADER section and
                                                                                    // create the master form from it. Any later
                                                                                    // FORMHEADER is skipped here because of the found
                                                                                    // flag, but it is still saved as a component in the
                                                                                    // second pass.
                                                                                    for (int y = 0; y < formSections.length(); y++) {
                                                                                        // Each section is turned back into text and parsed
                                                                                        // again as a new JSONObject before its keys are
                                                                                        // read.
                                                                                        publishedFormsJsonDataJsonObject = new JSONObject(formSections.get(y).toString());
                                                                                        sectiontype = publishedFormsJsonDataJsonObject.getString("sectiontype").toString();

                                                                                        if ( (blnFormHeaderFound==false) && (sectiontype.equals("FORMHEADER")) ) {
                                                                                             // GET FORMHEADER FIELDS
                                                                                            JSONArray sectionFields = new JSONArray(publishedFormsJsonDataJsonObject.getString("fields").toString());
                                                                                            // The header's field list is searched by p_name. The
                                                                                            // p_value of "CODE" becomes the form's reference and
                                                                                            // the p_value of "DESCRIPTION" becomes its title. If
                                                                                            // a name appears twice the last one wins, and if
                                                                                            // neither appears the value stays empty.
                                                                                            for (int j = 0; j < sectionFields.length(); j++) {
                                                                                                if (sectionFields.getJSONObject(j).getString("p_name").equals("CODE")) {
                                                                                                    sectionref = sectionFields.getJSONObject(j).getString("p_value");
                                                                                                }
                                                                                                if (sectionFields.getJSONObject(j).getString("p_name").equals("DESCRIPTION")) {
                                                                                                    sectiontitle = sectionFields.getJSONObject(j).getString("p_value");
                                                                                                }
                                                                                            }
                                                                                            blnFormHeaderFound=true;
                                                                                            sectionnotes = "";

                                                                                            // The master form is saved with status "O" and empty
                                                                                            // notes. The returned id links every component saved
                                                                                            // in the second pass.
                                                                                            masterFormID = objDataManager.setMasterForm(sectionref, sectiontitle, "O", sectionnotes);

                                                                                            // FORMHEADER IS ALSO READ AS A COMPONENT HERE, BUT NOT SAVED
                                                                                            sectiontype = publishedFormsJsonDataJsonObject.getString("sectiontype").toString();
                                                                                            // The header still becomes a master component,
                                                                                            // because the second pass below saves every section,
                                                                                            // this one included.
                                                                                            String sectioncode = publishedFormsJsonDataJsonObject.getString("sectioncode").toString();
                                                                                            String sectionclass = publishedFormsJsonDataJsonObject.getString("sectionclasses").toString();
                                                                                            sectiontitle = publishedFormsJsonDataJsonObject.getString("sectiontitle").toString();

                                                                                            JSONArray headerFields = new JSONArray(publishedFormsJsonDataJsonObject.getString("fields").toString());

                                                                                            ArrayList<FormComponentStructure> arrFormComponent = new ArrayList<FormComponentStructure>();
                                                                                            FormComponentStructure objFormComponent = new FormComponentStructure();
                                                                                            objFormComponent.formComponentType=sectiontype.toString();
                                                                                            objFormComponent.formComponentGUID=sectioncode.toString();
                                                                                            objFormComponent.formComponentCode=sectioncode.toString();
                                                                                            objFormComponent.formComponentClass=sectionclass.toString();
                                                                                            objFormComponent.formComponentTitle=sectiontitle.toString();
                                                                                            objFormComponent.formComponentIn=headerFields.toString();
                                                                                            objFormComponent.formComponentOut=headerFields.toString();
                                                                                            // The display order is the section's position in
                                                                                            // jsondata, stored as text. For example, the third
                                                                                            // section gets "2".
                                                                                            objFormComponent.formComponentDisplayorder=""+(y);
                                                                                            objFormComponent.formComponentValid="N";
                                                                                            objFormComponent.formComponentSynced="N";

                                                                                            arrFormComponent.add(objFormComponent);
                                                                                        }
                                                                                    }

                                                                                    // SAVE MASTER FORM COMPONENTS
                                                                                    for (int y = 0; y < formSections.length(); y++) {
                                                                                        // Second pass: every section, the header included,
                                                                                        // becomes one master component of masterFormID. The
                                                                                        // component's code and GUID are both set to the
                                                                                        // sectioncode, and its in and out values both start
                                                                                        // as the section's fields array in text form.
                                                                                        publishedFormsJsonDataJsonObject = new JSONObject(formSections.get(y).toString());

                                                                                        // SAVING TO *MASTER FORM COMPONENTS*
                                                                                        sectiontype = publishedFormsJsonDataJsonObject.getString("sectiontype").toString();
                                                                                        String sectioncode = publishedFormsJsonDataJsonObject.getString("sectioncode").toString();
                                                                                        String sectionclass = publishedFormsJsonDataJsonObject.getString("sectionclasses").toString();
                                                                                        sectiontitle = publishedFormsJsonDataJsonObject.getString("sectiontitle").toString();

                                                                                        JSONArray sectionFields = new JSONArray(publishedFormsJsonDataJsonObject.getString("fields").toString());
                                                                                        
                                                                                        ArrayList<FormComponentStructure> arrFormComponent = new ArrayList<FormComponentStructure>();
                                                                                        FormComponentStructure objFormComponent = new FormComponentStructure();
                                                                                        objFormComponent.formComponentType=sectiontype.toString();
                                                                                        objFormComponent.formComponentGUID=sectioncode.toString();
                                                                                        objFormComponent.formComponentCode=sectioncode.toString();
                                                                                        objFormComponent.formComponentClass=sectionclass.toString();
                                                                                        objFormComponent.formComponentTitle=sectiontitle.toString();
                                                                                        objFormComponent.formComponentIn=sectionFields.toString();
                                                                                        objFormComponent.formComponentOut=sectionFields.toString();
                                                                                        objFormComponent.formComponentDisplayorder=""+(y);
                                                                                        objFormComponent.formComponentValid="N";
                                                                                        objFormComponent.formComponentSynced="N";

                                                                                        arrFormComponent.add(objFormComponent);
                                                                                        // Called once per section with a one-item list. The
                                                                                        // sync log below then gets one entry for each form
                                                                                        // template.
                                                                                        objDataManager.setNewMasterFormComponents(arrFormComponent, masterFormID);
                                                                                    }
                                                                                    
                                                                                    // ADD SYNCLOG ENTRY FOR SUCCESSFUL DOWNLOAD
                                                                                    objDataManager.setSyncLog("SERVER", "Sync Download Form Templates - OK" , "FORMTEMPLATES", "D", "D");
                                                                                }

                                                                            } catch (JSONException e) {
                                                                                // An unreadable form stops the download at that
                                                                                // form. The tables keep the forms saved before it,
                                                                                // and no later step runs.
                                                                                showSyncError("Sync Error - Downloading Form Templates", e.getMessage());
                                                                                return;
                                                                            }
                                                                            
                                                                            // Only one list line is added for the whole template
                                                                            // download, however many forms were saved.
                                                                            arrSyncContent.add("Sync Download Form Templates - OK");
                                                                            
                                                                            mDialog.setMessage("Syncing - " + "downloading form messages...");
                                                                            // Sixth and last step: download the form messages
                                                                            // and apply them to the matching working forms.
                                                                            objWSManager.downloadFormMessagesList(SyncActivity.this, new Utility.FetchDataTask.JACallback() {
                                                                                @Override
                                                                                public void onCallback(JSONArray result, int responseCode, String message) {
                                                                                if (Utility.isSuccess(responseCode)) {
                                                                                    /*-------------- LOOP TO LOAD THROUGH JSONARRAY RESULTS --------------*/
                                                                                    try {
                                                                                        // Each message names a submitted working form by
                                                                                        // "msg_guid". Its text becomes that form's reason
                                                                                        // message, and the form's status is set to "O". One
                                                                                        // sync log entry is written after all messages are
                                                                                        // applied.
                                                                                        JSONObject formMessagesJsonObject = null;
                                                                                        String originalSubmittedFormGUID="";
                                                                                        String formMessage="";

                                                                                        for (int x = 0; x < result.length(); x++) {
                                                                                            formMessagesJsonObject = result.getJSONObject(x);

                                                                                            originalSubmittedFormGUID = formMessagesJsonObject.getString("msg_guid").toString();
                                                                                            formMessage = formMessagesJsonObject.getString("message").toString();
                             
                                                                                            objDataManager.setWorkingFormReasonMessageAndStatusByFormGUID(originalSubmittedFormGUID, formMessage, "O");
                                                                                        }

                                                                                        // ADD SYNCLOG ENTRY FOR SUCCESSFUL DOWNLOAD
                                                                                        objDataManager.setSyncLog("SERVER", "Sync Download Form Messages - OK" , "FORMTEMPLATES", "D", "D");
                                                                                                    
                                                                                    } catch (JSONException e) {
                                                                                        // An unreadable message stops the loop. Messages
                                                                                        // applied before it stay saved, and the list is not
                                                                                        // shown.
                                                                                        showSyncError("Sync Error - Downloading Form Messages", e.getMessage());
                                                                                        return;
                                                                                    }

                                                                                    // This is the end of the success path. The dialog
                                                                                    // and the session close, and the list shows every
                                                                                    // line collected: timesheet lines, then form data
                                                                                    // lines, then the two download lines.
                                                                                    arrSyncContent.add("Sync Download Form Messages - OK");

                                                                                    hideProgressDialog(mDialog);
                                                                                    objWSManager.endServerSession();

                                                                                    // put the String to display into the adapter
                                                                                    ArrayAdapter<String> syncAdapter = new ArrayAdapter<String>(SyncActivity.this, R.layout.activity_sync_listview, arrSyncContent);

                                                                                    // configure the list view
                                                                                    ListView listView = findViewById(R.id.sync_list);
                                                                                    // The list is filled only after the whole chain
                                                                                    // succeeds, so a failed run leaves the list as it
                                                                                    // was.
                                                                                    listView.setAdapter(syncAdapter);

                                                                                    // click item listener (no action)
                                                                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                                        // Items in the list take no action when clicked.
                                                                                        @Override
                                                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                                                        }
                                                                                    });
                                                                                
                                                                                } else {
                                                                                    // A failed message download, reported by its
                                                                                    // response code, closes the dialog and the session
                                                                                    // and shows the server's message.
                                                                                    hideProgressDialog(mDialog);
                                                                                    objWSManager.endServerSession();
                                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
                                                                                    builder.setTitle("Sync Error - Downloading Form Templates");
                                                                                    builder.setMessage(message);
                                                                                    builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                        }
                                                                                    });
                                                                                    builder.show();
                                                                                }
                                                                                }
                                                                            });
                                                                        } else {
                                                                            // A failed template download is reported here before
                                                                            // any master table is cleared, because the deletes
                                                                            // run only in the success branch.
                                                                            hideProgressDialog(mDialog);
                                                                            objWSManager.endServerSession();
                                                                            AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
                                                                            builder.setTitle("Sync Error - Upload Forms");
                                                                            builder.setMessage(message);
                                                                            builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            });
                                                                            builder.show();
                                                                        }
                                                                        }
                                                                    });
                                                                } else {
                                                                    // A failed form upload ends the run. Forms from
                                                                    // batches the server already took stay marked as
                                                                    // synced.
                                                                    hideProgressDialog(mDialog);
                                                                    objWSManager.endServerSession();
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
                                                                    builder.setTitle("Sync Error - Upload Forms");
                                                                    builder.setMessage(message);
                                                                    builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    });
                                                                    builder.show();
                                                                }
                                                            }
                                                        });
                                                     } else {
                                                        // A failed timesheet upload ends the run. Timesheets
                                                        // from earlier successful batches stay marked "Y".
                                                        hideProgressDialog(mDialog);
                                                        objWSManager.endServerSession();
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
                                                        builder.setTitle("Sync Error - Upload Timesheets");
                                                        builder.setMessage(message);
                                                        builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                        builder.show();
                                                    }
                                                }
                                            });
                                                
                                        } catch (JSONException e) {
                                            // This catch receives the JSONException from reading
                                            // the user info records above.
                                            e.printStackTrace();
                                            showSyncError("Sync Error", e.getMessage());
                                        }
                                    }
                                });
                            } else {
                                // A failed session start ends the run before any other server call
                                // is made.
                                hideProgressDialog(mDialog);
                                objWSManager.endServerSession();
                                AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
                                builder.setTitle("Sync Error");
                                builder.setMessage(message);
                                builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.show();
                            }
                            }
                        });

                        // Called as soon as startServerSession returns, not from inside any of the
                        // callbacks.
                        startService(new Intent(SyncActivity.this, SyncService.class));
                    }
                }
            });
    }
    
    /**
     * Uploads unsynched timesheets one batch at a time and calls callback once. Each call fetches
     * a batch. An empty batch reports success at once; otherwise the batch is sent, and on success
     * each timesheet in it is marked and logged before the method calls itself for the next batch.
     * The first failure is passed to callback unchanged. For example, with a total of 3 and
     * batches of 2 and then 1, the texts run 1 of 3, 2 of 3, 3 of 3, and the next empty fetch ends
     * the run.
     */
    public void uploadTimesheetList(final Utility.FetchDataTask.JACallback callback) {
        // Captured by the upload callback below, which marks the same timesheets that were sent.
        final ArrayList<TimesheetStructure> arrTimesheets = objDataManager.getWorkingTimesheetsNotSynchedWithLimit();
        Utility.FetchDataTask.JACallback cbTimesheetListUploaded = new Utility.FetchDataTask.JACallback() {
            @Override
            public void onCallback(JSONArray result, int responseCode, String message) {
                if (Utility.isSuccess(responseCode)) {
                    // Every timesheet in the batch the server took is marked "Y", counted, logged
                    // and added to the on-screen list. A refused batch stays unsynched.
                    for (int i = 0; i<arrTimesheets.size(); i++) {
                        TimesheetStructure timesheetStructure = arrTimesheets.get(i);
                        objDataManager.setWorkingTimesheetBySynchedAndTimesheetId("Y", timesheetStructure.formID);
                        syncTimesheetCountTemp+=1;
                        objDataManager.setSyncLog("SERVER", "Sync Timesheet "+syncTimesheetCountTemp+" of "+syncTimesheetTotalTemp+" - OK", "TIMESHEET", "U", "U");
                        arrSyncContent.add("Uploading Timesheet "+syncTimesheetCountTemp+" of "+syncTimesheetTotalTemp+" - OK");
                        mDialog.setMessage("Uploading Timesheet "+syncTimesheetCountTemp+" of "+syncTimesheetTotalTemp+" - OK");

                    }

                    // Recurse for the next batch. The recursion ends when a fetch returns an empty
                    // list or an upload fails.
                    uploadTimesheetList(callback);
                } else {
                    callback.onCallback(result, responseCode, message);
                }
            }
        };

        // Each timesheet becomes one JSON object with these nine keys, and the whole batch is sent
        // as one array.
        JSONArray timesheetlist = new JSONArray();
        if (arrTimesheets.size()>0) {
            JSONObject timesheetJSON = new JSONObject();
            try {
                for (int j=0; j<arrTimesheets.size(); j++) {
                    TimesheetStructure timesheetStructure = arrTimesheets.get(j);

                    timesheetJSON = new JSONObject();

                    timesheetJSON.put("guid", timesheetStructure.formGUID);
                    timesheetJSON.put("code", timesheetStructure.formCode);
                    timesheetJSON.put("title", timesheetStructure.formTitle);
                    timesheetJSON.put("onduty", timesheetStructure.formOnDuty);
                    timesheetJSON.put("notes", timesheetStructure.formNotes);
                    timesheetJSON.put("status", timesheetStructure.formStatus);
                    timesheetJSON.put("synced", timesheetStructure.formSynced);
                    timesheetJSON.put("createdatetime", timesheetStructure.formCreateDateTime);
                    timesheetJSON.put("modifydatetime", timesheetStructure.formModifyDateTime);

                    timesheetlist.put(timesheetJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The activity is passed as the context for the upload call.
            objWSManager.uploadTimesheets(this, timesheetlist, cbTimesheetListUploaded);
        } else {
            // With no timesheets left, callback gets an empty array and
            // Utility.RESPONSECODE_SUCCESSFUL_WITHOUT_MESSAGE. The chain moves on to forms when
            // Utility.isSuccess accepts that code.
            if (callback != null) {
                callback.onCallback(new JSONArray(), Utility.RESPONSECODE_SUCCESSFUL_WITHOUT_MESSAGE, "");
            }
        }
    }
    
    /**
     * Uploads working forms with status "P" one batch at a time, in the same batch-and-recurse way
     * as uploadTimesheetList. Each form is assembled from its stored components before sending. On
     * success every form in the batch is marked, counted and logged, and then the next batch is
     * fetched. An empty fetch, or the first failure, is passed to callback.
     */
    public void uploadWorkingFormList(final Utility.FetchDataTask.JACallback callback) {
        final ArrayList<FormStructure> arrWorkingForms = objDataManager.getWorkingFormsNotSynchedWithLimit("P");
        Utility.FetchDataTask.JACallback cbWorkingFormsListUploaded = new Utility.FetchDataTask.JACallback() {
            @Override
            public void onCallback(JSONArray result, int responseCode, String message) {
                if (Utility.isSuccess(responseCode)) {
                    for (int i = 0; i<arrWorkingForms.size(); i++) {
                        FormStructure formStructure = arrWorkingForms.get(i);
                        // Each form the server took is marked synced "Y" and given status "U".
                        objDataManager.setWorkingFormBySynchedFormStatusAndFormId("Y", "U", formStructure.formID);
                        // The progress text uses this run's form total. For example, the third of
                        // four forms reads "Uploading Form Data 3 of 4 - OK".
                        syncWorkingFormCountTemp+=1;
                        objDataManager.setSyncLog("SERVER", "Sync Working Form "+syncWorkingFormCountTemp+" of "+syncWorkingFormTotalTemp+" - OK", "WORKINGFORM", "U", "U");
                        arrSyncContent.add("Uploading Form Data "+syncWorkingFormCountTemp+" of "+syncWorkingFormTotalTemp+" - OK");
                        mDialog.setMessage("Uploading Form Data "+syncWorkingFormCountTemp+" of "+syncWorkingFormTotalTemp+" - OK");
                    }

                    // Recurse for the next batch. The recursion ends when a fetch returns an empty
                    // list or an upload fails.
                    uploadWorkingFormList(callback);
                } else {
                    callback.onCallback(result, responseCode, message);
                }
            }
        };

        // Each form is sent as its guid, its sections, one flat list of all its images and its two
        // date-times.
        JSONArray workingformlist = new JSONArray();
        if (arrWorkingForms.size()>0) {
            JSONObject workingformJSON = new JSONObject();
            try {
                for (int j=0; j<arrWorkingForms.size(); j++) {
                    FormStructure formStructure = arrWorkingForms.get(j);

                    workingformJSON = new JSONObject();

                    String formInstanceGUID=formStructure.formGUID;
                    // Components are read with the flag set to true. Each one becomes one section
                    // whose "fields" value is its stored output parsed as a JSON array.
                    ArrayList<FormComponentStructure> arrFormComponentStructures = objDataManager.getWorkingFormComponentsByFormId(formStructure.formID, true);
                    FormComponentStructure objFormSection = null;
                    JSONArray arrFormSectionsJSON = new JSONArray();
                    JSONArray arrFormSectionImagesJSON = null;
                    JSONArray arrFormAllSectionImagesJSON = new JSONArray();
                    JSONObject objFormSectionJSON = null;
                    JSONArray fieldsArray = null;

                    try {
                        for (int k=0; k<arrFormComponentStructures.size(); k++) {
                            objFormSection = arrFormComponentStructures.get(k);
                            fieldsArray = new JSONArray(objFormSection.formComponentOut);
                            objFormSectionJSON = new JSONObject();

                            objFormSectionJSON.put("sectiontype", objFormSection.formComponentType);
                            objFormSectionJSON.put("sectioncode", objFormSection.formComponentCode);
                            objFormSectionJSON.put("sectiontitle", objFormSection.formComponentTitle);
                            objFormSectionJSON.put("sectionclasses", objFormSection.formComponentClass);
                            // The section reference sent to the server is the component's GUID.
                            objFormSectionJSON.put("sectionref", objFormSection.formComponentGUID);
                            objFormSectionJSON.put("fields", fieldsArray);

                            arrFormSectionsJSON.put(objFormSectionJSON);

                            // The images found in each component's output are appended to the
                            // form-wide list. A form with two sections holding 1 and 2 images
                            // therefore sends 3 in "images".
                            arrFormSectionImagesJSON = Utility.getFormComponentImagesByFormComponentOut(objFormSection.formComponentOut);
                            for (int m=0; m<arrFormSectionImagesJSON.length(); m++) {
                                arrFormAllSectionImagesJSON.put(arrFormSectionImagesJSON.get(m));
                            }
                        }
                    } catch (JSONException e) {
                        // If a component's output cannot be parsed, the sections and images
                        // gathered before it are kept and the form is still added to the list.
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

            // The whole batch is sent in one call, and its callback marks the forms that were
            // fetched for this batch.
            objWSManager.uploadWorkingForms(this, workingformlist, cbWorkingFormsListUploaded);
        } else {
            // With no forms left, callback gets an empty array and the same success code that
            // uploadTimesheetList uses.
            if (callback != null){
                callback.onCallback(new JSONArray(), Utility.RESPONSECODE_SUCCESSFUL_WITHOUT_MESSAGE, "");
            }
        }
    }

    /**
     * The back press is consumed with no action, so the user leaves this screen through its
     * buttons.
     */
    @Override
    public void onBackPressed() {
        // ****** Use to disable/suspend clicking of physical back button *****/
    }

    /**
     * Restarts this screen by starting a new instance with FLAG_ACTIVITY_CLEAR_TOP and finishing
     * this one.
     */
    private void reloadView() {
        Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /*-------------- OPEN PROGRESS DIALOG --------------*/
    private ProgressDialog showProgressDialog(String message) {
        // The message, the non-cancelable setting and show() all apply to the shared mDialog
        // field. It is returned so the caller can assign it back to the same field.
        mDialog.setMessage(message.toString());
        mDialog.setCancelable(false);
        mDialog.show();
        return mDialog;
    }

    /*-------------- CLOSE PROGRESS DIALOG --------------*/
    private void hideProgressDialog(ProgressDialog mDialog) {
        // The parameter shadows the field. Every call here passes the field itself.
        mDialog.dismiss();
    }

    /**
     * Ends a sync that failed part-way: the progress dialog goes, the server session is closed and
     * the error is shown.
     */
    private void showSyncError(String title, String message) {
        // Used by the user info step and the JSON error paths. The other failure branches build
        // the same kind of dialog inline.
        hideProgressDialog(mDialog);
        objWSManager.endServerSession();
        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK, UNDERSTOOD", null);
        builder.show();
    }

}
