/*
 * Builds the app's two-level menu and its on-duty toggle. onCreate reads the extras, optionally
 * restarts SyncService, and loads the latest sync log, timesheet and server rows through
 * DataManager to fill the status texts. It then writes a menu as a JSON string and parses it into
 * parallel lists, whose item names fill a ListView. With extra1 "AppMenu" that menu is the forms
 * submenu, with per-status counts read straight from WorkingForms; otherwise it is the top menu. A
 * row click resolves its menuaction to an activity class by name.
 */
package com.calretra.qims.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends AppCompatActivity {

    // Presenters
    private TextView txtLoggedInDescription;
    /**
     * Back is ignored because super is not called, so this screen is left only through a menu row.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    private TextView txtTimesheetStatusDescription;

    // String
    String menu = "";
    String menuJSON = "";
    /**
     * Holds formOnDuty from the last timesheet row loaded. At startup "Y" shows the on-duty state,
     * and the confirm dialog flips it between "Y" and "N".
     */
    String onDuty = "";

    // Int
    int openFormsCount = 0;
    /**
     * These counts start at 0 for each new instance and are filled only when the forms submenu is
     * built.
     */
    int closedFormsCount = 0;
    int uploadedFormsCount = 0;
    int pendingUploadFormsCount = 0;

    // Buttons
    private Button btnTimesheet;
    private Button btnDeveloperInitialiseData;
    private Button btnDeveloperGetGPSData;

    /**
     * "Y" from the intent restarts SyncService. A missing extra becomes "N".
     */
    String triggerThread = "";

    ArrayList<TimesheetStructure> arrWorkingTimesheets = new ArrayList<TimesheetStructure>();
    ArrayList<ServerStructure> arrServers = new ArrayList<ServerStructure>();
    /**
     * strItemNames through strExtras are parallel lists: index i in each holds one field of menu
     * item i, so a ListView position indexes all of them.
     */
    ArrayList<String> strItemNames = new ArrayList<String>();
    ArrayList<String> strMenuDescriptions = new ArrayList<String>();
    ArrayList<String> strMenuActions = new ArrayList<String>();
    ArrayList<String> strTooltips = new ArrayList<String>();
    ArrayList<String> strPlaceholders = new ArrayList<String>();
    ArrayList<String> strRequireds = new ArrayList<String>();
    ArrayList<String> strExtras = new ArrayList<String>();
    /**
     * Holds the creation time of the last timesheet row, or the time of the latest toggle. It
     * stays null when no timesheet row exists, and the status text is then cleared.
     */
    String onDutyTime;
    ArrayList<SyncStructure> arrSyncLog = new ArrayList<SyncStructure>();

    // DataManager
    DataManager objDataManager = new DataManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        // When the sync thread needs to be started
        if (getIntent().hasExtra("triggerThread")) {
            triggerThread = getIntent().getExtras().getString("triggerThread");
        }
        else
        {
            triggerThread = "N";
        }

        // Stopping first means a SyncService that is already running is shut down and started
        // again, instead of only receiving another start request.
        if (triggerThread.equals("Y"))
        {
            // Stop SyncService
            stopService(new Intent(this, SyncService.class));
            // Start SyncService
            startService(new Intent(this, SyncService.class));
        }

        // For the btnDeveloperInitialiseData button
        btnDeveloperInitialiseData = findViewById(R.id.btnDeveloperInitialiseData);
        // For the btnDeveloperGetGPSData button
        btnDeveloperGetGPSData = findViewById(R.id.btnDeveloperGetGPSData);
        // Both developer buttons are hidden, so the click handlers set near the end of onCreate
        // run only if the buttons are made visible again.
        btnDeveloperInitialiseData.setVisibility(View.GONE);
        btnDeveloperGetGPSData.setVisibility(View.GONE);

        // Get last sync to show server sync log data in main menu
        arrSyncLog = objDataManager.getLatestSyncLog();
        String strLatestSyncLogDateTime = "";
        // Only the last row survives the loop. With no rows the suffix stays "" and the logged-in
        // text gets no sync sentence; a row with time T gives " Last sync date was on T.".
        for(SyncStructure objForm : arrSyncLog)
        {
            strLatestSyncLogDateTime =  " Last sync date was on " + objForm.formCreateDateTime.toString() + ".";
        }

        // Logged in description
        txtLoggedInDescription = findViewById(R.id.txtLoggedInDescription);

        // For the btnTimesheet button
        btnTimesheet = findViewById(R.id.btnTimesheet);

        // onDuty check
        arrWorkingTimesheets = objDataManager.getLatestWorkingTimesheet();
        // The same last-row-wins rule applies: onDuty and onDutyTime come from the final element.
        // An empty list leaves onDuty as "" and onDutyTime as null.
        for(TimesheetStructure objForm : arrWorkingTimesheets)
        {
            onDuty = objForm.formOnDuty;
            onDutyTime = objForm.formCreateDateTime;
        }

        // Get server data
        arrServers = objDataManager.getServers();
        for(ServerStructure objForm : arrServers)
        {
            // A non-empty cookie counts as logged in. If several servers have one, each overwrites
            // the text and the last wins; if none has one, the TextView keeps its layout text.
            if (objForm.formCookie != null && !objForm.formCookie.equals("") ) // If user is logged in
            {
                // These fallbacks apply when the name or description is null or empty. With both
                // missing the text reads "You are logged in as user for client client.".
                String strUserFullName = "user";
                String strClientDescription = "client";
                if (objForm.formUserFullName != null && !objForm.formUserFullName.equals("")) // If user fullname exists
                {
                    strUserFullName = objForm.formUserFullName;
                }
                if (objForm.formClientDescription != null && !objForm.formClientDescription.equals("")) // If client description exists
                {
                    strClientDescription = objForm.formClientDescription;
                }

                // Set data
                txtLoggedInDescription.setText("You are logged in as " + strUserFullName + " for " + strClientDescription + " client." + strLatestSyncLogDateTime );
            }
        }

        // If user clicks btnTimesheet, handle it accordingly
        btnTimesheet.setOnClickListener(new View.OnClickListener()
        {
            // This body runs only on a click, after onCreate has finished. By then
            // txtTimesheetStatusDescription, which is looked up further down, is already assigned.
            @Override
            public void onClick(View v)
            {
                // Handle onDuty in one central place regardless which button sets it
                AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                // "N" or "" asks to go ON duty; any other value asks to go OFF duty.
                if (onDuty.equals("N") || onDuty == null || onDuty.equals("")) // if off duty or onDuty is null or empty
                {
                    builder.setTitle("About to go ON DUTY");
                    builder.setMessage("Are you sure you want to go ON DUTY?");
                }
                else
                {
                    builder.setTitle("About to go OFF DUTY");
                    builder.setMessage("Are you sure you want to go OFF DUTY?");
                }
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing but close the dialog
                    }
                });
                builder.setPositiveButton("OK, PROCEED", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The timestamp pattern is year-month-day then 24-hour time, and the same
                        // string is shown in the status text.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();
                        // The row written below is now the latest timesheet.
                        onDutyTime = dateFormat.format(date);

                        // This repeats the dialog's test, so the branch taken matches the question
                        // the user confirmed. onDuty is flipped before setWorkingTimesheet, so the
                        // new value is the one written.
                        if (onDuty.equals("N") || onDuty == null || onDuty.equals(""))
                        {
                            // Update Working Timesheet
                            onDuty = "Y";
                            // Both branches make the same call with fixed arguments; only the
                            // onDuty value differs.
                            objDataManager.setWorkingTimesheet("TS", "", onDuty, "", "P", "N");

                            // Show
                            btnTimesheet.setText("Go OFF duty");
                            btnTimesheet.setBackgroundResource(R.drawable.roundedbuttonsred);
                            txtTimesheetStatusDescription.setVisibility(View.VISIBLE);
                            txtTimesheetStatusDescription.setText("You went ON duty at " + dateFormat.format(date));
                        }
                        else
                        {
                            // Update Working Timesheet
                            onDuty = "N";
                            objDataManager.setWorkingTimesheet("TS", "", onDuty, "", "P", "N");

                            // Show
                            btnTimesheet.setText("Go ON duty");
                            btnTimesheet.setBackgroundResource(R.drawable.roundedbuttonsgreen);
                            txtTimesheetStatusDescription.setVisibility(View.VISIBLE);
                            txtTimesheetStatusDescription.setText("You went OFF duty at " + dateFormat.format(date));
                        }

                        // If there are no data, clear status description
                        if (onDutyTime == null || onDutyTime.equals(""))
                        {
                            // Clear
                            txtTimesheetStatusDescription.setText("");
                        }
                    }
                });
                // Show the alertbox
                builder.show();
            }
        });

        // It is looked up only here, after the listener is attached. Nothing earlier in onCreate
        // touches it directly.
        txtTimesheetStatusDescription = findViewById(R.id.formTimesheetStatus);
        // Startup state comes from the loaded row. "Y" gives the red "Go OFF duty" button;
        // anything else, including "", gives the green "Go ON duty" button.
        if (onDuty.equals("Y"))
        {
            btnTimesheet.setText("Go OFF duty");
            btnTimesheet.setBackgroundResource(R.drawable.roundedbuttonsred);
            txtTimesheetStatusDescription.setVisibility(View.VISIBLE);
            txtTimesheetStatusDescription.setText("You went ON duty at " + onDutyTime);
        }
        else
        {
            btnTimesheet.setText("Go ON duty");
            btnTimesheet.setBackgroundResource(R.drawable.roundedbuttonsgreen);
            txtTimesheetStatusDescription.setVisibility(View.VISIBLE);
            txtTimesheetStatusDescription.setText("You went OFF duty at " + onDutyTime);
        }

        // If there are no data, clear status description
        if (onDutyTime == null || onDutyTime.equals(""))
        {
            // Clear
            txtTimesheetStatusDescription.setText("");
        }

        // Reset the menu JSON
        menuJSON = "";

        // Get parameter and assign to appropriate variables
        if (getIntent().hasExtra("extra1")) {
            // Without extra1, menu stays "" and the top menu is built.
            menu = getIntent().getExtras().getString("extra1");
        }

        // Prepare the strMenuJSON to be used for menu generation
        if (menu.equals("AppMenu"))
        {
            // Open the database
            SQLiteDatabase db = openOrCreateDatabase("quickimsdb", MODE_PRIVATE, null);

            // To count the total WorkingForms that are available
            Cursor c = db.rawQuery("SELECT " + "id," + "title," + "status," + "reason" + " FROM WorkingForms WHERE status = 'O' ORDER BY id ASC", null);
            if (c.moveToFirst()) {
                do {
                    openFormsCount+=1;
                } while (c.moveToNext());
            }
            // Each cursor is closed before the next query, and the database is closed once all
            // four counts are done.
            c.close();

            Cursor c1 = db.rawQuery("SELECT " + "id," + "title," + "status," + "reason" + " FROM WorkingForms WHERE status = 'C' ORDER BY id ASC", null);
            if (c1.moveToFirst()) {
                do {
                    closedFormsCount+=1;
                } while (c1.moveToNext());
            }
            c1.close();

            Cursor c2 = db.rawQuery("SELECT " + "id," + "title," + "status," + "reason" + " FROM WorkingForms WHERE status = 'P' ORDER BY id ASC", null);
            if (c2.moveToFirst()) {
                do {
                    pendingUploadFormsCount+=1;
                } while (c2.moveToNext());
            }
            c2.close();

            Cursor c3 = db.rawQuery("SELECT " + "id," + "title," + "status," + "reason" + " FROM WorkingForms WHERE status = 'U' ORDER BY id ASC", null);
            if (c3.moveToFirst()) {
                do {
                    uploadedFormsCount+=1;
                } while (c3.moveToNext());
            }
            c3.close();

            db.close();

            // Define the new menuJSON
            btnTimesheet.setVisibility(View.GONE);
            txtTimesheetStatusDescription.setVisibility(View.GONE);
            // The JSON uses single quotes, which org.json's parser accepts. Values are
            // concatenated unescaped, so none may contain a single quote. Each extra1 is a
            // FormListerActivity mode matching one of its branches. The back item sends
            // "MainMenu", which is not "AppMenu", so the relaunched screen builds the top menu.
            menuJSON =
                    "{'menuitems':[" +
                            "{" +
                            "'itemname':'" + "Start New Form >" + "'," +
                            "'menudescription':'" + "" + "'," +
                            "'menuaction':'" + "FormActivity" + "'," +
                            "'tooltip':'" + "" + "'," +
                            "'placeholder':'" + "" + "'," +
                            "'p_required':'" + "" + "'," +
                            "'extra1':'" + "" + "'" +
                            "},"+
                            "{" +
                            "'itemname':'" + "Opened" + " (" + openFormsCount + ")" + " >" + "'," +
                            "'menudescription':'" + "" + "'," +
                            "'menuaction':'" + "FormListerActivity" + "'," +
                            "'tooltip':'" + "" + "'," +
                            "'placeholder':'" + "" + "'," +
                            "'p_required':'" + "" + "'," +
                            "'extra1':'" + "OPEN" + "'" +
                            "},"+
                            "{" +
                            "'itemname':'" + "Pending Upload" + " (" + pendingUploadFormsCount + ")" + " >" + "'," +
                            "'menudescription':'" + "" + "'," +
                            "'menuaction':'" + "FormListerActivity" + "'," +
                            "'tooltip':'" + "" + "'," +
                            "'placeholder':'" + "" + "'," +
                            "'p_required':'" + "" + "'," +
                            "'extra1':'" + "PENDINGUPLOAD" + "'" +
                            "},"+
                            "{" +
                            "'itemname':'" + "Uploaded" + " (" + uploadedFormsCount + ")" + " >" + "'," +
                            "'menudescription':'" + "" + "'," +
                            "'menuaction':'" + "FormListerActivity" + "'," +
                            "'tooltip':'" + "" + "'," +
                            "'placeholder':'" + "" + "'," +
                            "'p_required':'" + "" + "'," +
                            "'extra1':'" + "UPLOADED" + "'" +
                            "},"+
                            "{" +
                            "'itemname':'" + " < Back to Main Menu" + "'," +
                            "'menudescription':'" + "" + "'," +
                            "'menuaction':'" + "MainMenuActivity" + "'," +
                            "'tooltip':'" + "" + "'," +
                            "'placeholder':'" + "" + "'," +
                            "'p_required':'" + "" + "'," +
                            "'extra1':'" + "MainMenu" + "'" +
                            "}"+
                            "]}";
        }
        else
        {
            btnTimesheet.setVisibility(View.VISIBLE);
            // The first top-menu item reopens this activity with extra1 "AppMenu", which gives the
            // forms submenu. That click passes no triggerThread, so the new instance does not
            // restart SyncService.
            txtTimesheetStatusDescription.setVisibility(View.VISIBLE);
            // Each menuaction must be a simple class name in com.calretra.qims.android, because it
            // is resolved by reflection on click.
            menuJSON =
                "{'menuitems':[" +
                    "{" +
                    "'itemname':'" + "Quick IMS Forms >" + "'," +
                    "'menudescription':'" + "" + "'," +
                    "'menuaction':'" + "MainMenuActivity" + "'," +
                    "'tooltip':'" + "" + "'," +
                    "'placeholder':'" + "" + "'," +
                    "'p_required':'" + "" + "'," +
                    "'extra1':'" + "AppMenu" + "'" +
                    "},"+
                    "{" +
                    "'itemname':'" + "Timesheet >" + "'," +
                    "'menudescription':'" + "" + "'," +
                    "'menuaction':'" + "TimesheetActivity" + "'," +
                    "'tooltip':'" + "" + "'," +
                    "'placeholder':'" + "" + "'," +
                    "'p_required':'" + "" + "'," +
                    "'extra1':'" + "ALL" + "'" +
                    "},"+
                    "{" +
                    "'itemname':'" + "About >" + "'," +
                    "'menudescription':'" + "" + "'," +
                    "'menuaction':'" + "AboutActivity" + "'," +
                    "'tooltip':'" + "" + "'," +
                    "'placeholder':'" + "" + "'," +
                    "'p_required':'" + "" + "'," +
                    "'extra1':'" + "" + "'" +
                    "},"+
                    "{" +
                    "'itemname':'" + "Scan Barcode >" + "'," +
                    "'menudescription':'" + "" + "'," +
                    "'menuaction':'" + "BarcodeScanActivity" + "'," +
                    "'tooltip':'" + "" + "'," +
                    "'placeholder':'" + "" + "'," +
                    "'p_required':'" + "" + "'," +
                    "'extra1':'" + "" + "'" +
                    "},"+
                    "{" +
                    "'itemname':'" + "Log In / Log Out >" + "'," +
                    "'menudescription':'" + "" + "'," +
                    "'menuaction':'" + "SettingsActivity" + "'," +
                    "'tooltip':'" + "" + "'," +
                    "'placeholder':'" + "" + "'," +
                    "'p_required':'" + "" + "'," +
                    "'extra1':'" + "" + "'" +
                    "},"+
                    "{" +
                    "'itemname':'" + "Synchronise Now >" + "'," +
                    "'menudescription':'" + "" + "'," +
                    "'menuaction':'" + "SyncActivity" + "'," +
                    "'tooltip':'" + "" + "'," +
                    "'placeholder':'" + "" + "'," +
                    "'p_required':'" + "" + "'," +
                    "'extra1':'" + "" + "'" +
                    "}"+
                    "]}";
        }

        // Capture the strMenuJSON and transpose it to ArrayList for later use
        try {
            // A parse error jumps to the catch and skips the rest of this block, leaving the list
            // without items and without a click handler.
            final JSONObject mainJsonObject = new JSONObject(menuJSON);
            JSONArray menuItems = mainJsonObject.getJSONArray("menuitems");

            // Populate the string variables accordingly to be used to draw the listview
            for(int i=0;i<menuItems.length();i++){
                // Items are appended in JSON order, so every list gains its i-th entry from the
                // same item and the indices stay aligned.
                strItemNames.add(menuItems.getJSONObject(i).getString("itemname"));
                strMenuDescriptions.add(menuItems.getJSONObject(i).getString("menudescription"));
                strMenuActions.add(menuItems.getJSONObject(i).getString("menuaction"));
                strTooltips.add(menuItems.getJSONObject(i).getString("tooltip"));
                strPlaceholders.add(menuItems.getJSONObject(i).getString("placeholder"));
                strRequireds.add(menuItems.getJSONObject(i).getString("p_required"));
                strExtras.add(menuItems.getJSONObject(i).getString("extra1"));
            }

            // Prepare list adapter
            final ArrayAdapter adapter = new ArrayAdapter<String>(this,R.layout.activity_main_menu_listview, strItemNames);

            // Listview's list of menu items
            ListView listView = findViewById(R.id.mainmenu_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> listView, View itemView, int position, long id)
                {
                    // Invoke the appropriate target activity
                    try
                    {
                        // For example, "FormListerActivity" resolves to
                        // com.calretra.qims.android.FormListerActivity. An unknown name only
                        // prints a stack trace, and nothing opens.
                        Class<?> classType = Class.forName("com.calretra.qims.android." + strMenuActions.get(position));
                        // No CLEAR_TOP flag is set and finish() is not called, so this screen
                        // stays beneath the started activity.
                        Intent intent = new Intent(getApplicationContext(),classType);
                        // The row's extra1 becomes the target's mode, for example "OPEN" for the
                        // lister or "AppMenu" when this activity reopens itself.
                        intent.putExtra("extra1", strExtras.get(position));
                        startActivity(intent);
                    }
                    catch (ClassNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (final JSONException err) {
            // The menu JSON is built in code; parse errors are ignored
        }

        // This looks up the same view found earlier, only to attach a handler.
        btnDeveloperInitialiseData = findViewById(R.id.btnDeveloperInitialiseData);
        btnDeveloperInitialiseData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });

        btnDeveloperGetGPSData = findViewById(R.id.btnDeveloperGetGPSData);
        btnDeveloperGetGPSData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The listener passed to Utility.getLocation reacts only in onLocationChanged. The
                // status and provider callbacks are empty.
                Utility.getLocation(MainMenuActivity.this, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Latitude and longitude are shown on two lines, in that order, as Java's
                        // default double text.
                        String strLocation = String.valueOf(location.getLatitude()) + "\n" + String.valueOf(location.getLongitude());

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                        builder.setTitle("Info");
                        builder.setMessage(strLocation);
                        builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing but close the dialog
                            }
                        });
                        builder.show();
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                });
            }
        });
    }

}
