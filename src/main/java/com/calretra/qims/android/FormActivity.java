/*
 * Shows one form screen in two ways chosen by the "formmode" extra. In EDIT or READ mode it loads
 * a stored working form and its sections by the "formid" extra. It then works out, for each
 * section, whether it has required fields and whether they are done, and lists the sections with a
 * coloured status; tapping one opens FormComponentActivity. In any other mode it fills a spinner
 * from the master forms and, on select, copies the chosen master form and its components into a
 * new working form, then restarts itself in EDIT mode on it. Submit, reason, delete and re-open
 * dialogs act on the working form through DataManager and then return to FormListerActivity.
 */
package com.calretra.qims.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class FormActivity extends AppCompatActivity {

    /**
     * EDIT and READ load an existing working form; any other value, including the empty default
     * when the extra is absent, shows the master-form picker.
     */
    private String formMode = "";
    /**
     * Lister filter handed back to FormListerActivity as "extra1" so the user returns to the same
     * list; PENDINGUPLOAD together with READ reveals re-open and delete.
     */
    private String formListerMode = "";
    /**
     * Working form id as text; set only in EDIT/READ when the "formid" extra is present, and used
     * by item taps, submit, delete and re-open.
     */
    private String formId = "";
    /**
     * Running total of field items across all sections, counted while the sections are parsed.
     */
    private int fieldItemsCount;

    private LinearLayout layoutSpinnerLayout;

    private Spinner formSpinner;

    private Button btnFormSelect;
    private Button btnFormSubmit;
    private Button btnFormReOpen;
    private Button btnFormDelete;
    private Button btnFormReason;
    private Button btnFormBackToMainMenu;

    private TextView txtFormTitleBar;
    private TextView txtFormSubTitleBar;

    /**
     * Master form looked up from the spinner choice; its first entry is copied into a new working
     * form.
     */
    ArrayList<FormStructure> arrSelectedForms = new ArrayList<>();

    ArrayList<FormStructure> arrMasterForms = new ArrayList<>();
    ArrayList<FormComponentStructure> arrMasterFormComponents = new ArrayList<>();

    ArrayList<FormStructure> arrWorkingForms = new ArrayList<>();
    ArrayList<FormComponentStructure> arrWorkingFormComponents = new ArrayList<>();
    /**
     * One "Y"/"N" per working section, in the same order as arrWorkingFormComponents, telling
     * whether any of its fields is required; the status labels and the list adapter index it by
     * position.
     */
    ArrayList<String> strRequireds = new ArrayList<>();

    /**
     * Parallel lists filled with one entry per section in section order, so index i in each refers
     * to the same component as arrWorkingFormComponents.get(i).
     */
    ArrayList<String> strFormComponentsIDs = new ArrayList<>();
    ArrayList<String> strFormComponentsFormIDs = new ArrayList<>();
    ArrayList<String> strFormComponentsTypes = new ArrayList<>();
    ArrayList<String> strFormComponentsGUIDs = new ArrayList<>();
    ArrayList<String> strFormComponentsCodes = new ArrayList<>();
    ArrayList<String> strFormComponentsClasses = new ArrayList<>();
    ArrayList<String> strFormComponentsTitles = new ArrayList<>();
    ArrayList<String> strFormComponentsFormComponent = new ArrayList<>();
    ArrayList<String> strFormComponentsDisplayOrder = new ArrayList<>();
    ArrayList<String> strFormComponentsValid = new ArrayList<>();
    /**
     * Row labels shown in the section list: title, a bracketed status and a trailing " >"; getView
     * reads the status word back out of these strings.
     */
    ArrayList<String> strFormComponentsTitlesAndValid = new ArrayList<>();


    /**
     * Shared by onCreate, the dialog handlers and the select handler for every read and write.
     */
    DataManager objDataManager = new DataManager(this); //Data access point

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // Extras are read before any view setup because formMode decides which branch runs and
        // which controls are hidden.
        if (getIntent().hasExtra("formmode")) {
            formMode = getIntent().getExtras().getString("formmode");
        }

        if (getIntent().hasExtra("formlistermode")) {
            formListerMode = getIntent().getExtras().getString("formlistermode");
        }

        layoutSpinnerLayout = findViewById(R.id.form_spinnerlayout);

        formSpinner = findViewById(R.id.formSpinner);

        btnFormSelect = findViewById(R.id.btnFormSelect);
        btnFormSubmit = findViewById(R.id.btnFormSubmit);
        btnFormReOpen = findViewById(R.id.btnFormReOpen);
        btnFormDelete = findViewById(R.id.btnFormDelete);

        btnFormReason = findViewById(R.id.btnFormReason);

        // In EDIT/READ the picker controls are hidden, and submit, reason and re-open start
        // hidden, to be shown below only when their conditions hold.
        if (formMode.equals("EDIT") || formMode.equals("READ"))
        {
            txtFormTitleBar = findViewById(R.id.formTitleBar);
            txtFormSubTitleBar = findViewById(R.id.formSubTitleBar);

            formSpinner.setVisibility(View.GONE);
            btnFormSelect.setVisibility(View.GONE);
            btnFormSubmit.setVisibility(View.GONE);
            btnFormReason.setVisibility(View.GONE);
            btnFormReOpen.setVisibility(View.GONE);
            layoutSpinnerLayout.setVisibility(View.GONE);

            // Without a "formid" extra nothing is loaded, leaving the list empty and the title
            // bars unset.
            if (getIntent().hasExtra("formid")) {
                formId = getIntent().getExtras().getString("formid");
                arrWorkingForms = objDataManager.getWorkingFormsByID(formId);
                arrWorkingFormComponents = objDataManager.getWorkingFormComponentsByFormId(formId, false);

                // Becomes "Y" on the first loop pass, so it is "Y" exactly when the form has at
                // least one section; a form with none never offers submit.
                String hasAtLeastOneSection = "N";

                for (int i=0; i < arrWorkingFormComponents.size(); i++) {
                    try {

                        hasAtLeastOneSection = "Y";

                        // formComponentOut holds the section's fields as a JSON array; each
                        // element is an object that may carry p_required.
                        JSONArray fieldItems = new JSONArray(arrWorkingFormComponents.get(i).formComponentOut);

                        String hasAtLeastOneRequired = "N";

                        for (int j=0; j < fieldItems.length(); j++) {

                            String itemRequired;

                            // When p_required can't be read, the field counts as not required, so
                            // one such item doesn't stop the rest of the section being read.
                            try {
                                itemRequired = fieldItems.getJSONObject(j).getString("p_required").toString();
                            } catch (JSONException e) {
                                itemRequired = "";
                            }

                            // Both "Y" and "true" mark a field required; any one required field
                            // makes the whole section required.
                            if (itemRequired.equals("Y") || itemRequired.equals("true")) {
                                hasAtLeastOneRequired = "Y";
                            }

                            fieldItemsCount++;
                        }

                        // Exactly one entry is added per section on every path, including the
                        // parse-failure path below, which keeps strRequireds aligned with section
                        // positions.
                        if (hasAtLeastOneRequired.equals("Y")) {
                            strRequireds.add("Y");
                        } else {
                            strRequireds.add("N");
                        }

                    }
                    catch (JSONException t) {
                        // A section whose items don't parse shows no fields, so it has none that
                        // are required, and the sections after it are still read.
                        strRequireds.add("N");
                    }
                }

                // Title text comes from the first working form returned for formId, e.g. title
                // "Site Check" and code "SC1" give "Editing Site Check (SC1)".
                if (formMode.equals("EDIT")) {
                    txtFormTitleBar.setText("Editing " + arrWorkingForms.get(0).formTitle + " (" + arrWorkingForms.get(0).formCode + ")");
                } else {
                    txtFormTitleBar.setText("Viewing " + arrWorkingForms.get(0).formTitle + " (" + arrWorkingForms.get(0).formCode + ")");
                }

                txtFormSubTitleBar.setText(
                        "Date Created: " + arrWorkingForms.get(0).formCreateDateTime + "\n" +
                        "Date Updated: " + arrWorkingForms.get(0).formModifyDateTime + "\n"
                );

                // Stays "Y" unless some required section is still marked "N"; decides below
                // whether submit is shown.
                String isFormReadyToSubmit = "Y";

                // k walks strRequireds in step with the sections, relying on both lists having one
                // entry per section.
                int k=0;

                for (FormComponentStructure objFormComponent: arrWorkingFormComponents)
                {
                    strFormComponentsIDs.add(objFormComponent.formComponentID);
                    strFormComponentsFormIDs.add(objFormComponent.formComponentFormID);
                    strFormComponentsTypes.add(objFormComponent.formComponentType);
                    strFormComponentsGUIDs.add(objFormComponent.formComponentGUID);
                    strFormComponentsCodes.add(objFormComponent.formComponentCode);
                    strFormComponentsClasses.add(objFormComponent.formComponentClass);
                    strFormComponentsTitles.add(objFormComponent.formComponentTitle);
                    strFormComponentsFormComponent.add(objFormComponent.formComponentOut);
                    strFormComponentsDisplayOrder.add(objFormComponent.formComponentDisplayorder);
                    strFormComponentsValid.add(objFormComponent.formComponentValid);

                    String validAsFriendlyString;

                    // Required with formComponentValid "N" gives NOT COMPLETED and blocks submit;
                    // required with "Y" gives COMPLETED; every other case, including a required
                    // section with any other valid value, shows OPTIONAL. E.g. valid "N", required
                    // "Y" turns title "Pump" into "Pump (NOT COMPLETED) >".
                    if (objFormComponent.formComponentValid.equals("N") && strRequireds.get(k).toString().equals("Y")) {
                        validAsFriendlyString = "(NOT COMPLETED)";
                        isFormReadyToSubmit = "N";
                    }
                    else if (objFormComponent.formComponentValid.equals("Y") && strRequireds.get(k).toString().equals("Y"))
                    {
                        validAsFriendlyString = "(COMPLETED)";
                    }
                    else
                    {
                        validAsFriendlyString = "(OPTIONAL)";
                    }

                    strFormComponentsTitlesAndValid.add(objFormComponent.formComponentTitle + " " + validAsFriendlyString + " >");

                    k++;
                }

                // Submit appears only in EDIT mode, with at least one section, and when no
                // required section is still "N"; READ mode never offers it.
                if (isFormReadyToSubmit.equals("Y") && formMode.equals("EDIT") && hasAtLeastOneSection.equals("Y"))
                {
                    btnFormSubmit.setVisibility(View.VISIBLE);
                }

                // The reason button is shown only for a non-null, non-empty reason, and that is
                // the only way its dialog below can be opened.
                if
                (
                    arrWorkingForms.get(0).formReason != null &&
                    !arrWorkingForms.get(0).formReason.toString().equals("")
                )
                {
                    btnFormReason.setVisibility(View.VISIBLE);
                }

                // Re-open and delete are offered only when viewing a form from the PENDINGUPLOAD
                // list.
                if (formListerMode.equals("PENDINGUPLOAD") && formMode.equals("READ")) { btnFormReOpen.setVisibility(View.VISIBLE);btnFormDelete.setVisibility(View.VISIBLE); }

                // Each row is coloured from two sources: the section's strRequireds entry and the
                // status word parsed back out of its label.
                ArrayAdapter<String> formComponentsAdapter = new ArrayAdapter<String>(this, R.layout.activity_form_listview, strFormComponentsTitlesAndValid)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Get the current item from ListView
                        View view = super.getView(position,convertView,parent);
                        String strRequired = strRequireds.get(position);

                        String codeString = "";
                        // Matches every bracketed run and the loop keeps the last one, so brackets
                        // inside a section title don't matter. E.g. "Pump (B) (COMPLETED) >"
                        // matches "B" then "COMPLETED" and ends with "COMPLETED".
                        Pattern p = Pattern.compile("\\(([^)]+)\\)");
                        Matcher m = p.matcher(strFormComponentsTitlesAndValid.get(position).toString());

                        while (m.find()) {
                            // Keep the 1st group of the last match.
                            codeString = m.group(1).toString();

                        }

                        // Required and COMPLETED is green, required and NOT COMPLETED is red;
                        // required rows shown as OPTIONAL and every non-required row are grey.
                        if (strRequired.equals("Y") && codeString.equals("COMPLETED")) {
                            view.setBackgroundColor(Color.parseColor("#bff9c7")); // good green
                        }
                        else if (strRequired.equals("Y") && codeString.equals("NOT COMPLETED")) {
                            view.setBackgroundColor(Color.parseColor("#f4cccc")); // bad red
                        }
                        else if (strRequired.equals("N")) {
                            view.setBackgroundColor(Color.parseColor("#d4d4d4")); // neutral grey
                        }
                        else {
                            view.setBackgroundColor(Color.parseColor("#d4d4d4")); // neutral grey
                        }

                        return view;
                    }

                };

                ListView listView = findViewById(R.id.form_list);

                listView.setAdapter(null);
                listView.setAdapter(formComponentsAdapter);

                // Tapping a section opens FormComponentActivity for it with the form id, mode and
                // lister mode; this activity finishes, so any return to it goes through onCreate
                // again and recomputes the statuses.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Intent intentFormComponent = new Intent(getApplicationContext(), FormComponentActivity.class);
                        intentFormComponent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intentFormComponent.putExtra("strWorkingFormTitle", arrWorkingForms.get(0).formTitle + " (" + arrWorkingForms.get(0).formCode+ ")");
                        // position indexes arrWorkingFormComponents directly, since the adapter's
                        // rows are built in the same order.
                        intentFormComponent.putExtra("strWorkingFormComponentID", arrWorkingFormComponents.get(position).formComponentID);
                        intentFormComponent.putExtra("formid", formId );
                        intentFormComponent.putExtra("formmode", formMode );
                        intentFormComponent.putExtra("formlistermode", formListerMode );

                        startActivity(intentFormComponent);
                        finish();
                    }
                });
            }

        } else {

            // Picker mode: the spinner is filled from getMasterForms(null), and the working-form
            // buttons are hidden.
            arrMasterForms.clear();
            arrMasterForms = objDataManager.getMasterForms(null);

            btnFormSubmit.setVisibility(View.GONE);
            btnFormReason.setVisibility(View.GONE);
            btnFormReOpen.setVisibility(View.GONE);
            btnFormDelete.setVisibility(View.GONE);

            ArrayList<String> arrListerContent = new ArrayList<>();

            // With no master forms the only way on is the dialog's button to SettingsActivity; the
            // spinner and select listeners are never attached.
            if (arrMasterForms.size() <= 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("No forms available");
                builder.setMessage("There are currently no forms for you to fill out.  Please login and sync to get the latest forms.  If you still have no forms to fill out after doing this, please communicate this to your information manager.");

                builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Go to the settings screen

                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    }
                });

                builder.show();

            } else {

                for (FormStructure objForm : arrMasterForms) {
                    // Label format "<formID>)  <title> - ID: <code>"; the select handler reads the
                    // form id back as the text before the first ")". E.g. "7)  Safety Check - ID:
                    // SC1" yields "7".
                    arrListerContent.add(objForm.formID + ")  " + objForm.formTitle + " - ID: " + objForm.formCode);
                }

                ArrayAdapter<String> formSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.activity_spinner_item, arrListerContent);
                formSpinnerAdapter.setDropDownViewResource(R.layout.activity_spinner_item_dark);

                formSpinner.setAdapter(formSpinnerAdapter);
                // Tints the spinner's background drawable white using SRC_ATOP.
                formSpinner.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);

                // Listeners are attached only once the spinner has entries, since the select
                // handler reads getSelectedItem().
                addListenerOnSpinnerItemSelection();
                addListenerOnButton();
            }
        }

        // Handle DONE button
        btnFormBackToMainMenu = findViewById(R.id.btnFormBackToMainMenu);
        // Returns to FormListerActivity with the same lister mode; CLEAR_TOP drops any activities
        // above an existing lister instance in the task.
        btnFormBackToMainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button
                Intent intent = new Intent(getApplicationContext(), FormListerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra1",formListerMode);
                startActivity(intent);
                finish();
            }
        });

        // Handle SUBMIT button
        btnFormSubmit = findViewById(R.id.btnFormSubmit);
        // The handlers below are attached in every mode; whether the user can reach them depends
        // on the visibility set earlier.
        btnFormSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder=new AlertDialog.Builder(FormActivity.this);

                builder.setTitle("Submit Form");
                builder.setMessage("Are you sure you want to submit this form (pending upload)?");

                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // We do nothing as the user selected CANCEL

                    }
                });

                // Confirming updates the working form for formId through DataManager with "N" and
                // "P", then opens the lister on the PENDINGUPLOAD list.
                builder.setPositiveButton("OK, SUBMIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Set as submitted
                        objDataManager.setWorkingFormBySynchedFormStatusAndFormId("N", "P", formId);

                        // Code here executes on main thread after user presses button
                        Intent intent = new Intent(getApplicationContext(), FormListerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("extra1","PENDINGUPLOAD");
                        startActivity(intent);
                        finish();
                    }
                });

                builder.show();

            }
        });

        // Handle REASON button
        btnFormReason = findViewById(R.id.btnFormReason);
        btnFormReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder=new AlertDialog.Builder(FormActivity.this);

                builder.setTitle("Request for more information");
                // Only reachable when the button was made visible, which requires a non-empty
                // formReason on the first working form.
                builder.setMessage(arrWorkingForms.get(0).formReason.toString());

                builder.setNegativeButton("OK, I UNDERSTAND", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do, the dialog just closes

                    }
                });

                builder.show();

            }
        });

        // Handle DELETE button
        btnFormDelete = findViewById(R.id.btnFormDelete);
        btnFormDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder=new AlertDialog.Builder(FormActivity.this);

                builder.setTitle("Delete Form");
                builder.setMessage("Are you sure you want to delete this form?");

                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // We do nothing as the user selected CANCEL

                    }
                });

                // Deletion happens before navigating, and the lister is reopened on the same list
                // the user came from.
                builder.setPositiveButton("OK, DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Delete the working form and return to the form lister page
                        objDataManager.deleteWorkingFormByID(formId.toString());
                        Intent intent = new Intent(getApplicationContext(), FormListerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("extra1",formListerMode);
                        startActivity(intent);
                        finish();

                    }
                });

                builder.show();

            }
        });

        // Handle RE-OPEN button
        btnFormReOpen = findViewById(R.id.btnFormReOpen);
        btnFormReOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder=new AlertDialog.Builder(FormActivity.this);

                builder.setTitle("Re-Open Form");
                builder.setMessage("Are you sure you want to re-open this form?");

                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // We do nothing as the user selected CANCEL

                    }
                });

                // Re-opening sets status "O", the same status a new working form gets in the
                // select handler, and then shows the OPEN list.
                builder.setPositiveButton("OK, RE-OPEN", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Set as re-opened
                        objDataManager.setWorkingFormStatusByFormIDAndStatus("O",formId);

                        // Code here executes on main thread after user presses button
                        Intent intent = new Intent(getApplicationContext(), FormListerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("extra1","OPEN");
                        startActivity(intent);
                        finish();
                    }
                });

                builder.show();

            }
        });

    }

    // back button is disabled on this screen
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Registers CustomOnItemSelectedListener on the spinner; called only from picker mode after
     * the adapter is set.
     */
    public void addListenerOnSpinnerItemSelection(){
        formSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
    }

    // get the selected dropdown list value
    public void addListenerOnButton() {

        // Select handler: clears the per-section lists, creates a working copy of the chosen
        // master form and reopens this activity in EDIT mode on it.
        btnFormSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                strFormComponentsIDs.clear();
                strFormComponentsFormIDs.clear();
                strFormComponentsTypes.clear();
                strFormComponentsGUIDs.clear();
                strFormComponentsCodes.clear();
                strFormComponentsClasses.clear();
                strFormComponentsTitles.clear();
                strFormComponentsFormComponent.clear();
                strFormComponentsDisplayOrder.clear();

                String idString = "";
                // Takes the text before the first ")" in the label; only the first match is kept
                // because later ")" may appear in the title or code.
                Pattern p = Pattern.compile("([^)]+)\\)");
                Matcher m = p.matcher(formSpinner.getSelectedItem().toString());

                boolean mFound = false;

                while (m.find()) {
                    if (!mFound)
                    {
                        // Keep the 1st group of the first match only.
                        idString = m.group(1).toString();
                        mFound = true;
                    }
                }

                arrSelectedForms.clear();

                // The first form returned for that id supplies the code and title of the new
                // working form.
                arrSelectedForms = objDataManager.getMasterFormsByID(idString);

                // Create a new working form
                long formidtemp = objDataManager.setWorkingForm(arrSelectedForms.get(0).formCode, arrSelectedForms.get(0).formTitle, "O","");

                arrMasterFormComponents.clear();

                arrMasterFormComponents = objDataManager.getMasterFormComponentsByFormId(arrSelectedForms.get(0).formID);

                // Create the working form components
                objDataManager.setNewWorkingFormComponents(arrMasterFormComponents,formidtemp);


                // Restarting FormActivity in EDIT mode runs onCreate down the working-form branch
                // for the new id; no formlistermode is passed, so its DONE button then hands an
                // empty lister mode back.
                Intent intent = new Intent(getApplicationContext(), FormActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("formmode", "EDIT");
                intent.putExtra("formid", String.valueOf(formidtemp));

                startActivity(intent);
                finish();

            }

        });

    }

}
