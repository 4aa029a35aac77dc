/*
 * Shows the stored sync log as a list of text rows built from DataManager.getSyncLogs, with a
 * fixed closing row at the end. The cancel button goes back to SyncActivity. The clear button asks
 * for confirmation, deletes the log through DataManager and restarts this activity so the list is
 * rebuilt. The back button is disabled.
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

import java.util.ArrayList;

public class SyncLogActivity extends AppCompatActivity {

    //Declare objects
    private Button btnSyncLogCancel, btnSyncLogClear;

    //Set up data layer references
    ArrayList<SyncStructure> arrSyncLog = new ArrayList<SyncStructure>();
    /**
     * Built at field initialisation with this activity as its context, and used both to load the
     * log and to clear it.
     */
    DataManager objDataManager = new DataManager(SyncLogActivity.this);

    /**
     * OnCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synclog);

        //Initialise the objects
        btnSyncLogCancel = this.findViewById(R.id.btnSyncCancel);
        btnSyncLogClear = this.findViewById(R.id.btnSyncLogClear);

        // Load up content - Get the sync logs using the data layer
        arrSyncLog = objDataManager.getSyncLogs();

        // Set the dynamic content to an array of strings
        ArrayList<String> arrSyncLogContent = new ArrayList<String>();
        // Each entry becomes "created - description (status)"; for example, created "T",
        // description "Upload" and status "OK" give "T - Upload (OK)".
        for (SyncStructure objForm : arrSyncLog) {
            arrSyncLogContent.add(objForm.formCreateDateTime + " - " + objForm.formDescription + " ("+ objForm.formStatus + ")" );
        }
        // This row is always appended as the last row, so the list shows it even when there are no
        // log entries.
        arrSyncLogContent.add("No more Sync History Entries.");

        // Populate the list view with the above dynamic content
        ArrayAdapter syncLogAdapter = new ArrayAdapter
                (this,R.layout.activity_synclog_listview,arrSyncLogContent);

        // Set up the list view
        final ListView listView = findViewById(R.id.synclog_list);
        // The adapter shows one row per string, using the activity_synclog_listview layout for
        // each.
        listView.setAdapter(syncLogAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });

        // Set up the button to cancel onclick
        btnSyncLogCancel = this.findViewById(R.id.btnSyncLogCancel);
        // Cancel returns to SyncActivity with CLEAR_TOP and finishes this screen, since the back
        // button does nothing here.
        btnSyncLogCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SyncActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        // Set up the button to clear onclick
        btnSyncLogClear = this.findViewById(R.id.btnSyncLogClear);
        // Clearing goes through a confirmation dialog; CANCEL does nothing, and only OK, CLEAR
        // deletes.
        btnSyncLogClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // Confirm clear
            AlertDialog.Builder builder = new AlertDialog.Builder(SyncLogActivity.this);
            builder.setTitle("Clear Sync History");
            builder.setMessage("Are you sure you want to clear the sync history?");
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            builder.setPositiveButton("OK, CLEAR", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clear
                    objDataManager.deleteSyncLog();
                    // After deletion, the activity restarts itself so onCreate reloads the log
                    // from DataManager and rebuilds the list.
                    Intent i = new Intent(getApplicationContext(), SyncLogActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            });
                builder.show();
            }
        });

    }

/**
 * onBackPressed is overridden to disable the back button
 */
@Override
public void onBackPressed() {

        }


}
