/*
 * Lets the user log in to a server or log out of it, and lays out the form according to whether
 * objWSManager reports a login. A login takes three steps. First the four fields must be filled
 * in. Then WSManager.login runs, and on success getUserInfo runs. Its first row's user name and
 * client name are stored through DataManager, and SyncService is restarted. Every path through a
 * login or logout ends in reloadView, so onCreate runs again and rebuilds the screen from the new
 * state. One ProgressDialog instance, mDialog, is shared by showProgressDialog, hideProgressDialog
 * and the request callbacks.
 */
package com.calretra.qims.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsActivity extends AppCompatActivity {

    //Declare objects
    private TextView settingsTitleBar, settingsServerLabel, settingsClientLabel, settingsUsernameLabel, settingsPasswordLabel;
    private EditText settingsServerField, settingsClientField, settingsUsernameField, settingsPasswordField;
    private Button btnSettingsCancel, btnSettingsLogin, btnSettingsSync;
    /**
     * Created once in onCreate and reused; showProgressDialog returns this same instance, and the
     * login callbacks dismiss it on each branch that runs.
     */
    ProgressDialog mDialog;

    /**
     * Holds the stored server rows, read from DataManager only in the logged-in branch of
     * onCreate.
     */
    ArrayList<ServerStructure> arrServers = new ArrayList<ServerStructure>();
    DataManager objDataManager = new DataManager(SettingsActivity.this);
    WSManager objWSManager = new WSManager();

    /**
     * OnCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Link to xml and show the view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Initialise the progress dialog
        mDialog = new ProgressDialog(SettingsActivity.this);

        //Initialise the objects
        settingsTitleBar = findViewById(R.id.settingsTitleBar);
        settingsServerLabel = findViewById(R.id.settingsServerLabel);
        settingsClientLabel = findViewById(R.id.settingsClientLabel);
        settingsUsernameLabel = findViewById(R.id.settingsUsernameLabel);
        settingsPasswordLabel = findViewById(R.id.settingsPasswordLabel);
        settingsServerField = findViewById(R.id.settingsServerField);
        settingsClientField = findViewById(R.id.settingsClientField);
        settingsUsernameField = findViewById(R.id.settingsUsernameField);
        settingsPasswordField = findViewById(R.id.settingsPasswordField);
        btnSettingsCancel = findViewById(R.id.btnSettingsCancel);
        btnSettingsLogin = findViewById(R.id.btnSettingsLogin);
        btnSettingsSync = findViewById(R.id.btnSettingsSync);


        // Dynamically set the field details depending on whether the user is logged in or not, and dynamically set the button
        btnSettingsLogin.setText("LOGIN");
        btnSettingsSync.setVisibility(View.GONE);
        btnSettingsLogin.setBackgroundResource(R.drawable.roundedbuttonsgreen);
        settingsTitleBar.setText("You are not logged in.");

        // Dynamically set the Login details based on whether a login was performed prior
        if(objWSManager.isLoggedIn()){

            settingsTitleBar.setText("You are logged in.");
            btnSettingsSync.setVisibility(View.VISIBLE);
            // Each stored row overwrites the two fields, so the last row's server and client are
            // what remain shown; with no rows the fields keep their layout values.
            arrServers = objDataManager.getServers();
            for (ServerStructure objForm : arrServers) {

                settingsServerField.setText(objForm.formServer);
                settingsClientField.setText(objForm.formClient);
            }
            // While logged in, server and client are shown greyed out and read-only, and the
            // credential inputs are hidden, so the only action left is LOGOUT.
            settingsServerField.setEnabled(false);
            settingsServerField.setTextColor(Color.parseColor("#aaaaaa"));
            settingsClientField.setEnabled(false);
            settingsClientField.setTextColor(Color.parseColor("#aaaaaa"));
            settingsUsernameLabel.setVisibility(View.GONE);
            settingsUsernameField.setVisibility(View.GONE);
            settingsPasswordLabel.setVisibility(View.GONE);
            settingsPasswordField.setVisibility(View.GONE);
            btnSettingsLogin.setBackgroundResource(R.drawable.roundedbuttonsred);
            btnSettingsLogin.setText("LOGOUT");

        }else{

            // Else flush any old DB entries, and set a default value for the field
            objDataManager.deleteServers();
            // The stored server rows are deleted every time the logged-out screen opens, so a new
            // login starts with no old server rows, and the server field is prefilled with the
            // default.
            settingsServerField.setText(Utility.getDefaultServer());

        }

        // Set up the button to cancel and return to the menu
        btnSettingsCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // CLEAR_TOP plus finish() drops this screen from the back stack, and the extras
                // "extra1" = "MainMenu" and "triggerThread" = "N" are passed for MainMenuActivity
                // to read.
                Intent i = new Intent(getApplicationContext(), MainMenuActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("extra1", "MainMenu");
                i.putExtra("triggerThread","N");
                startActivity(i);
                finish();
            }

        });

        // Set up the button to open the sync screen
        btnSettingsSync.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SyncActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }

        });

        // Set up the button to log in to the server or log out of the server
        btnSettingsLogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!objWSManager.isLoggedIn()) {  // If not logged in, login, set up form and restart

                    // All four fields must be non-empty to send a login request; if any one is
                    // empty, the alert below is shown and no request is made.
                    if (!(settingsServerField.getText().toString().equals("")) && !(settingsServerField.getText().toString() == null) &&
                        !(settingsClientField.getText().toString().equals("")) && !(settingsServerField.getText().toString() == null) &&
                        !(settingsUsernameField.getText().toString().equals("")) && !(settingsServerField.getText().toString() == null) &&
                        !(settingsPasswordField.getText().toString().equals("")) && !(settingsServerField.getText().toString() == null)) {

                        // The dialog is non-cancelable and shown before the asynchronous login, so
                        // only the callbacks below can dismiss it.
                        mDialog = showProgressDialog("Logging in - please wait...");
                        objWSManager.login(SettingsActivity.this, settingsServerField.getText().toString(), settingsClientField.getText().toString(), settingsUsernameField.getText().toString(), settingsPasswordField.getText().toString(), new Utility.FetchDataTask.JACallback() {
                            public void onCallback(JSONArray result, int responseCode, String message) {
                                // Utility.isSuccess decides success from the response code alone;
                                // the user-info request is sent only after a successful login.
                                if (Utility.isSuccess(responseCode)) {
                                    objWSManager.getUserInfo(SettingsActivity.this, new Utility.FetchDataTask.JACallback() {
                                        public void onCallback(JSONArray result, int responseCode, String message) {

                                            ArrayList<String> strResponseUserFullNames = new ArrayList<String>();
                                            ArrayList<String> strResponseClientDescriptions = new ArrayList<String>();
                                            String strUserFullName = "user";
                                            String strClientDescription = "client";

                                            try {
                                                // A name and a client name are gathered from every
                                                // row, but only row 0 is used below; org.json's
                                                // optString gives "" for a missing key.
                                                for (int i = 0; i < result.length(); i++) {
                                                    strResponseUserFullNames.add( result.getJSONObject(i).optString("username"));
                                                    strResponseClientDescriptions.add( result.getJSONObject(i).optString("clientname"));
                                                }

                                                // An empty value, a missing one or no row at all
                                                // keeps the default "user" or "client" text.
                                                if (!strResponseUserFullNames.isEmpty() && !(strResponseUserFullNames.get(0).toString().equals("")) && !(strResponseUserFullNames.get(0).toString() == null)) {
                                                    strUserFullName = strResponseUserFullNames.get(0).toString();
                                                }
                                                if (!strResponseClientDescriptions.isEmpty() && !(strResponseClientDescriptions.get(0).toString().equals("")) && !(strResponseClientDescriptions.get(0).toString() == null)) {
                                                    strClientDescription = strResponseClientDescriptions.get(0).toString();
                                                }

                                                // The polling frequency is stored as "0".
                                                // SyncService.onStartCommand skips any server whose
                                                // frequency is "0", so the restart below starts no
                                                // repeating sync task.
                                                objDataManager.setServerDetails(strClientDescription, strUserFullName);
                                                objDataManager.setServerPollingFrequency("0");
                                                // Stopping first runs SyncService.onDestroy, which
                                                // quits any running handler thread. Starting again
                                                // then makes onStartCommand reread the newly stored
                                                // server data.
                                                stopService(new Intent(SettingsActivity.this, SyncService.class));
                                                startService(new Intent(SettingsActivity.this, SyncService.class));
                                            }catch (JSONException e) {
                                                    // On a parse error, the details are not stored and
                                                    // the service is not restarted, but the steps after
                                                    // the catch still dismiss the dialog, end the
                                                    // session and reload.
                                                    e.printStackTrace();
                                            }

                                            // The dialog must be dismissed before reloadView
                                            // finishes this activity; the server session is ended
                                            // once the user info has been read.
                                            hideProgressDialog(mDialog);
                                            objWSManager.endServerSession();
                                            reloadView();
                                        }

                                    });

                                } else {

                                    // Invalid Login
                                    hideProgressDialog(mDialog);
                                    // On a failed login, only the password field is cleared and no
                                    // message is shown; the other fields keep their text so the
                                    // user can retry.
                                    objWSManager.endServerSession();
                                    settingsPasswordField.setText("");

                                }
                            }
                        });

                    } else {
                        // Form validation failed
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        // The alert's only button has no action, so pressing it just closes the
                        // dialog and leaves the form as it was.
                        builder.setTitle("Form Validation Error");
                        builder.setMessage("There are some errors with the form.  Ensure all details are filled out correctly and that the Server field begins with http:// or https://.");
                        builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        });
                        builder.show();
                    }

                } else { // Else logout, stop the sync service and restart

                    // After logout the sync service is stopped, so its repeating task is removed
                    // and its thread is quit, and the reload shows the logged-out layout.
                    objWSManager.logout(SettingsActivity.this);
                    stopService(new Intent(SettingsActivity.this, SyncService.class));
                    reloadView();

                }
            }
        });
    }

    /**
     * onBackPressed is overridden to disable the back button
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * reloadView is a method used to reload the view
     *      - Called when exiting and reloading the current activity
     */
    private void reloadView() {

        // Starts a fresh instance of this activity and finishes the current one, so onCreate asks
        // isLoggedIn again and rebuilds every field and button.
        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private ProgressDialog showProgressDialog(String message) {
        // Setting the dialog non-cancelable keeps the user from dismissing it while a request is
        // still pending.
        mDialog.setMessage(message.toString());
        mDialog.setCancelable(false);
        mDialog.show();
        return mDialog;
    }

    /**
     * Dismisses the instance that showProgressDialog returned; show() brings it back.
     */
    private void hideProgressDialog(ProgressDialog mDialog) {
        // Dismisses the dialog passed in, which on every call here is the shared mDialog.
        mDialog.dismiss();
    }

}
