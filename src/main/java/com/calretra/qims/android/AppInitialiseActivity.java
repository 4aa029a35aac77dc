/*
 * Runs at start-up to prepare local storage and then hands over to the main menu. It opens or
 * creates the private SQLite database quickimsdb, issues eight CREATE TABLE IF NOT EXISTS
 * statements for server, sync and form data, and closes the handle. Only after the tables exist
 * does it restart SyncService and launch MainMenuActivity with triggerThread set to "Y". It then
 * finishes itself so it does not stay on the back stack.
 */
package com.calretra.qims.android;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AppInitialiseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appinitialise);

        // create tables / databases
        SQLiteDatabase mainDB = this.openOrCreateDatabase("quickimsdb", this.MODE_PRIVATE, null);
        // IF NOT EXISTS makes each statement a no-op on later launches. An existing table is left
        // as is, so a column added to one of these definitions will not appear in a database
        // created earlier. Under SQLite affinity rules VARCHAR columns store TEXT, so the
        // date-time columns hold strings.
        String createTBL = "CREATE TABLE IF NOT EXISTS Servers(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server VARCHAR," +
                "client VARCHAR," +
                "clientdescription VARCHAR," +
                "userfullname VARCHAR," +
                "cookie VARCHAR," +
                "securitytoken VARCHAR," +
                "status VARCHAR," +
                "pollingfrequency VARCHAR," +
                "createdatetime VARCHAR," +
                "modifydatetime VARCHAR" +
                ");";
        mainDB.execSQL(createTBL);
        // SyncLog and Sync share the same column names but list status and communicationdirection
        // in opposite order, which matters to any code that reads or inserts columns by position.
        createTBL = "CREATE TABLE IF NOT EXISTS SyncLog(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "serverid VARCHAR," +
                "description VARCHAR," +
                "typecode VARCHAR," +
                "communicationdirection VARCHAR," +
                "status VARCHAR," +
                "createdatetime VARCHAR," +
                "modifydatetime VARCHAR" +
                ");";
        mainDB.execSQL(createTBL);
        createTBL = "CREATE TABLE IF NOT EXISTS Sync(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "serverid VARCHAR," +
                "description VARCHAR," +
                "typecode VARCHAR," +
                "status VARCHAR," +
                "communicationdirection VARCHAR," +
                "createdatetime VARCHAR," +
                "modifydatetime VARCHAR" +
                ");";
        mainDB.execSQL(createTBL);
        createTBL = "CREATE TABLE IF NOT EXISTS WorkingTimesheets(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "guid VARCHAR," +
                "code VARCHAR," +
                "title VARCHAR," +
                "onduty VARCHAR," +
                "notes VARCHAR," +
                "status VARCHAR," +
                "synced VARCHAR," +
                "createdatetime VARCHAR," +
                "modifydatetime VARCHAR" +
                ");";
        mainDB.execSQL(createTBL);

        // MasterForms and WorkingForms have identical layouts, as do the two component tables
        // further down, so a column change to one of a pair needs the same change to the other.
        createTBL = "CREATE TABLE IF NOT EXISTS MasterForms(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type VARCHAR," +
                "guid VARCHAR," +
                "code VARCHAR," +
                "title VARCHAR," +
                "status VARCHAR," +
                "synced VARCHAR," +
                "reason VARCHAR," +
                "createdatetime VARCHAR," +
                "modifydatetime VARCHAR" +
                ");";
        mainDB.execSQL(createTBL);
        createTBL = "CREATE TABLE IF NOT EXISTS WorkingForms(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type VARCHAR," +
                "guid VARCHAR," +
                "code VARCHAR," +
                "title VARCHAR," +
                "status VARCHAR," +
                "synced VARCHAR," +
                "reason VARCHAR," +
                "createdatetime VARCHAR," +
                "modifydatetime VARCHAR" +
                ");";
        mainDB.execSQL(createTBL);
        // formComponentIn and formComponentOut are BLOB columns, so they keep bound values without
        // type conversion. BIGINT gives displayorder integer affinity, so it sorts numerically
        // rather than as text.
        createTBL = "CREATE TABLE IF NOT EXISTS MasterFormComponents(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "formid INTEGER," +
                "formComponentType VARCHAR," +
                "formComponentGuid VARCHAR," +
                "formComponentCode VARCHAR," +
                "formComponentClass VARCHAR," +
                "formComponentTitle VARCHAR," +
                "formComponentIn BLOB," +
                "formComponentOut BLOB," +
                "displayorder BIGINT," + // indicates the render order
                "valid VARCHAR," +
                "synced VARCHAR," +
                "createdatetime VARCHAR," +
                "modifydatetime VARCHAR" +
                ");";
        mainDB.execSQL(createTBL);
        createTBL = "CREATE TABLE IF NOT EXISTS WorkingFormComponents(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "formid INTEGER," +
                "formComponentType VARCHAR," +
                "formComponentGuid VARCHAR," +
                "formComponentCode VARCHAR," +
                "formComponentClass VARCHAR," +
                "formComponentTitle VARCHAR," +
                "formComponentIn BLOB," +
                "formComponentOut BLOB," +
                "displayorder BIGINT," + // indicates the render order
                "valid VARCHAR," +
                "synced VARCHAR," +
                "createdatetime VARCHAR," +
                "modifydatetime VARCHAR" +
                ");";
        mainDB.execSQL(createTBL);
        // DataManager opens the file by its own path, so this handle is done with.
        mainDB.close();


        // refresh the background task
        stopService(new Intent(this,SyncService.class));
        // Stopping before starting forces a fresh start of the service even if it is already
        // running. If it is not running, stopService has no effect.
        startService(new Intent(this,SyncService.class));

        // load the main menu
        Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra1", "MainMenu");
        // This is the only screen shown here that sends "Y"; the about and barcode screens send
        // "N".
        intent.putExtra("triggerThread", "Y");

        startActivity(intent);
        // Finishing removes this screen from the task, so navigating back does not show the
        // initialisation screen again.
        finish();

        return;

    }
}
