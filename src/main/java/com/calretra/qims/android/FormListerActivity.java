/*
 * Lists the stored working forms of one status and opens the chosen form in FormActivity. The mode
 * arrives as extra1 (OPEN, CLOSED, PENDINGUPLOAD or UPLOADED) and is mapped to a one-letter status
 * for DataManager.getWorkingForms. The returned forms become text rows in the same order, so a
 * row's position is also its index into arrForms. Any other mode sends the user back to the main
 * menu's forms submenu, and so does the Cancel button.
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

public class FormListerActivity extends AppCompatActivity {

    /**
     * Stays "" until extra1 is read. It picks the status to load, decides whether a clicked form
     * opens read-only or editable, and is passed on to FormActivity.
     */
    String formsListerMode = "";
    /**
     * Row i of the ListView shows element i of this list, because the display strings are built by
     * walking it in order.
     */
    ArrayList<FormStructure> arrForms = new ArrayList<FormStructure>();

    // DataManager
    DataManager objDataManager = new DataManager(this);

    // Button
    private Button btnFormListerCancel;

    /**
     * Skipping super makes Back do nothing, so this screen is left only through Cancel or by
     * picking a form.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formlister);

        // Receive extras
        if (getIntent().hasExtra("extra1")) {
            formsListerMode = getIntent().getExtras().getString("extra1");
        }

        // Each known mode sets its own title and loads the forms with the matching status letter.
        if (formsListerMode.equals("OPEN"))
        {
            ((TextView)findViewById(R.id.formlisterTitleBar)).setText("Forms - OPEN");
            arrForms = objDataManager.getWorkingForms("O"); // "O" = opened forms
        }
        else if (formsListerMode.equals("CLOSED"))
        {
            ((TextView)findViewById(R.id.formlisterTitleBar)).setText("Forms - CLOSED");
            arrForms = objDataManager.getWorkingForms("C"); // "C" = closed forms
        }
        else if (formsListerMode.equals("PENDINGUPLOAD"))
        {
            ((TextView)findViewById(R.id.formlisterTitleBar)).setText("Forms - PENDING UPLOAD");
            arrForms = objDataManager.getWorkingForms("P"); // "P" = pending upload forms
        }
        else if (formsListerMode.equals("UPLOADED"))
        {
            ((TextView)findViewById(R.id.formlisterTitleBar)).setText("Forms - UPLOADED");
            arrForms = objDataManager.getWorkingForms("U"); // "U" = uploaded forms
        }
        else
        {
            // Generic method levelup, go back to Main Menu
            Intent intent = new Intent(getApplicationContext(),MainMenuActivity.class);
            // With CLEAR_TOP, a MainMenuActivity already in the task is brought forward and the
            // activities above it are removed. finish() also drops this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // "AppMenu" makes MainMenuActivity build the forms submenu rather than the top menu.
            // "N" keeps it from restarting SyncService.
            intent.putExtra("extra1", "AppMenu");
            intent.putExtra("triggerThread", "N");
            startActivity(intent);
            finish();
        }

        // Prepare arrayadapter for listview's list of forms collection
        final ArrayList<String> arrListerContent = new ArrayList<String>();
        for(FormStructure objForm : arrForms)
        {
            // A form titled "Audit" with code "A1" shows as "<modify time> - Audit (A1)".
            arrListerContent.add(objForm.formModifyDateTime + " - " + objForm.formTitle + " (" + objForm.formCode + ")");
        }

        // Show message when there are no forms
        if (arrListerContent.size() == 0)
        {
            // Show No Forms alertbox
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog only informs the user. The empty list and the Cancel button stay usable
            // behind it.
            builder.setTitle("No forms available");
            builder.setMessage("There are currently no forms to show.");
            builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing but close the dialog
                }
            });
            builder.show();
        }

        // Prepare list adapter
        final ArrayAdapter formListerAdapter = new ArrayAdapter<String>(this,R.layout.activity_formlister_listview, arrListerContent);

        // Listview's list of forms collection
        ListView listView = findViewById(R.id.formlister_list);
        listView.setAdapter(formListerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long id)
            {
                Intent intent = new Intent(getApplicationContext(),FormActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The clicked position indexes arrForms directly, which relies on the rows having
                // been added in arrForms order.
                intent.putExtra("formid", arrForms.get(position).formID);
                // Only OPEN forms reach the EDIT branch. Forms already closed, pending upload or
                // uploaded open read-only.
                if (formsListerMode.equals("PENDINGUPLOAD") || formsListerMode.equals("UPLOADED") || formsListerMode.equals("CLOSED"))
                {
                    intent.putExtra("formmode", "READ");
                }
                else
                {
                    intent.putExtra("formmode", "EDIT");
                }
                intent.putExtra("formlistermode", formsListerMode);
                startActivity(intent);
                // Finishing means FormActivity replaces this list rather than sitting on top of
                // it.
                finish();
            }
        });

        // Define click event for btnFormListerCancel
        btnFormListerCancel = findViewById(R.id.btnFormListerCancel);
        btnFormListerCancel.setOnClickListener(new View.OnClickListener()
        {
            // Same return path as the unknown-mode case: the forms submenu, with no SyncService
            // restart.
            @Override
            public void onClick(View v)
            {
                // Generic method levelup
                Intent intent = new Intent(getApplicationContext(),MainMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra1", "AppMenu");
                intent.putExtra("triggerThread", "N");
                startActivity(intent);
                finish();
            }
        });
    }

}
