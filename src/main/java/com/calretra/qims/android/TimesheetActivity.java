/*
 * Shows every stored timesheet as one line of text when started with extra1 set to "ALL", and
 * otherwise sends the user back to MainMenuActivity. Each line gives ON or OFF duty, the creation
 * time, and whether the record is marked uploaded. The Clear button asks for confirmation, deletes
 * through DataManager, then restarts this screen with "ALL" so the list is read again. Cancel
 * returns to the main menu.
 */
package com.calretra.qims.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TimesheetActivity extends AppCompatActivity {

    private Button btnTimesheetCancel;
    private Button btnTimesheetClear;

    /**
     * Stays empty unless the launching intent carries extra1; any value other than "ALL" redirects
     * to the main menu.
     */
    String timesheetMode = "";

    ArrayList<TimesheetStructure> arrTimesheets = new ArrayList<TimesheetStructure>();

    DataManager objDataManager = new DataManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet);

        if (getIntent().hasExtra("extra1")) {
            timesheetMode = getIntent().getExtras().getString("extra1");
        }

        if (timesheetMode.equals("ALL")) {

            ((TextView)findViewById(R.id.timesheetTitleBar)).setText("Your Timesheets (ALL)");
            arrTimesheets = objDataManager.getWorkingTimesheets();

        } else {

            //return to mainmenu

            Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra1", "AppMenu");
            intent.putExtra("triggerThread", "N");
            startActivity(intent);
            // finish() does not leave onCreate, so the rest of this method still runs with the
            // empty arrTimesheets and builds an empty list.
            finish();
        }

        ArrayList<String> arrListerContent = new ArrayList<String>();

        for (TimesheetStructure objForm : arrTimesheets ) {

            String syncedMessage = "";

            // Only "Y" counts as uploaded; any other value, including empty, shows as not yet
            // uploaded.
            if (objForm.formSynced.equals("Y")) {

                syncedMessage = "Uploaded to server OK.";

            } else {

                syncedMessage = "Not yet uploaded to server.";
            }

            // A record whose formOnDuty is neither "N" nor "Y" gets no line, so list positions can
            // differ from indices in arrTimesheets.
            if (objForm.formOnDuty.equals("N")) {

                arrListerContent.add("OFF duty at " + objForm.formCreateDateTime + ". " + syncedMessage);

            } else if (objForm.formOnDuty.equals("Y")) {

                arrListerContent.add("ON duty at " + objForm.formCreateDateTime + ". " + syncedMessage);
            }
        }

        ArrayAdapter timesheetAdapter = new ArrayAdapter(this, R.layout.activity_timesheet_listview, arrListerContent);
        ListView listView = findViewById(R.id.timesheet_list);
        listView.setAdapter(timesheetAdapter);
        // Tapping a row does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        //Cancel button
        btnTimesheetCancel = findViewById(R.id.btnTimesheetCancel);
        btnTimesheetCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Returns with extra1 "MainMenu", while the redirect above sends "AppMenu"; both
                // set triggerThread to "N".
                intent.putExtra("extra1", "MainMenu");
                intent.putExtra("triggerThread", "N");
                startActivity(intent);
                finish();
            }
        });

        //Clear button
        btnTimesheetClear = findViewById(R.id.btnTimesheetClear);
        btnTimesheetClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(TimesheetActivity.this);
                builder.setTitle("Clear Uploaded Timesheets");
                builder.setMessage("Are you sure you want to clear uploaded timesheets?");

                // Set up the buttons
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton("OK, CLEAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes "Y", the same synced value that the list shows as "Uploaded to
                        // server OK."
                        objDataManager.deleteTimesheets("Y");

                        // Restarting this activity with "ALL" reads the timesheets again, so the
                        // list reflects the deletion.
                        Intent intent = new Intent(getApplicationContext(), TimesheetActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("extra1", "ALL");
                        startActivity(intent);
                        finish();
                    }
                });

                builder.show();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
