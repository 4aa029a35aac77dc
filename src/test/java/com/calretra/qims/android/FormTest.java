/*
 * Under Robolectric, each test launches the app through AppHost, which links the device data
 * folder before the main menu exists. The test then walks the form screens by tapping rows and
 * buttons and starting whatever intent the last screen asked for. Checks cover both what the
 * screens show and what a separate DataManager reads back from the same database. Templates and
 * working forms are written straight through DataManager, so the order matters: data is stored
 * before the screen that reads it is started.
 */
package com.calretra.qims.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting a form from a template, its sections, filling one in, and the form's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

    /**
     * The launched main menu, used as the Context for DataManager and as the sender of intents
     * that open screens directly.
     */
    private Activity mainMenu;
    private DataManager data;

    /**
     * Runs before every test, so each test starts from a freshly launched app and its own
     * database.
     */
    @Before
    public void launch() throws Exception {
        // launch links the data folder first, so the DataManager made on the next line reads the
        // same database the app writes.
        mainMenu = AppHost.launch();
        data = new DataManager(mainMenu);
    }

    /**
     * Builds one field item in the shape FormComponentActivity reads, with an empty p_value; "Y"
     * makes it required there, while "N" leaves it optional.
     */
    private static JSONObject field(String name, String type, String required) throws Exception {
        return new JSONObject().put("p_name", name).put("p_value", "").put("p_datatype", type).put("p_required", required);
    }

    /** Stores a template the way a sync stores a downloaded one. */
    private void storeTemplate() throws Exception {
        // Each row is type, title and the section's item list as JSON text. Site details has a
        // required text item and an optional image item, and Notes has one optional text item.
        String[][] sections = {
                {"FORMHEADER", "Header", new JSONArray().put(new JSONObject().put("p_name", "CODE").put("p_value", "SC1"))
                        .put(new JSONObject().put("p_name", "DESCRIPTION").put("p_value", "Site Check")).toString()},
                {"DATA", "Site details", new JSONArray().put(field("Site name", "d_text", "Y")).put(field("Photo", "d_image", "N")).toString()},
                {"DATA", "Notes", new JSONArray().put(field("Notes", "d_text", "N")).toString()}};
        // The returned id ties every section stored below to this template.
        long masterFormId = data.setMasterForm("SC1", "Site Check", "O", "");
        // Display order and code come from the array index, so Header is 0/S0, Site details 1/S1
        // and Notes 2/S2. Each section is stored by its own call, in a one-element list.
        for (int i = 0; i < sections.length; i++) {
            FormComponentStructure section = new FormComponentStructure();
            section.formComponentType = sections[i][0];
            section.formComponentCode = "S" + i;
            section.formComponentTitle = sections[i][1];
            section.formComponentOut = sections[i][2];
            section.formComponentDisplayorder = "" + i;
            section.formComponentValid = "N";
            section.formComponentSynced = "N";
            data.setNewMasterFormComponents(new ArrayList<>(Arrays.asList(section)), masterFormId);
        }
    }

    /** Starts a new form from the stored template through the forms menu, and opens it. */
    private Activity startNewForm() throws Exception {
        storeTemplate();
        // tapMenuItem returns the intent the tapped row started, and AppHost.start creates that
        // screen, so each screen is entered as the app itself asks.
        Activity formsMenu = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Quick IMS Forms >"));
        Activity picker = AppHost.start(MainMenuTest.tapMenuItem(formsMenu, "Start New Form >"));
        // The stored template must already be the spinner's first item before Select is pressed.
        assertEquals("1)  Site Check - ID: SC1", ((Spinner) picker.findViewById(R.id.formSpinner)).getSelectedItem());
        AppHost.click(picker, R.id.btnFormSelect);
        // The form screen is whatever the picker started on Select.
        return AppHost.follow(picker);
    }

    /**
     * Position counts rows of form_list, which lists only the DATA sections, so position 0 is Site
     * details here. performItemClick needs a row view, which getView builds fresh from the
     * adapter.
     */
    private static Activity openSection(Activity form, int position) {
        ListView list = (ListView) form.findViewById(R.id.form_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return AppHost.follow(form);
    }

    /**
     * Matches the exact class, not instanceof, so EditText and Button children are not counted as
     * TextViews. For Site details the TextView list is label "Site name (REQUIRED)", label
     * "Photo", then the image path view, so the path is index 2.
     */
    private static <T extends View> ArrayList<T> fieldViews(Activity section, Class<T> type) {
        ViewGroup fields = (ViewGroup) section.findViewById(R.id.formComponentFields);
        ArrayList<T> views = new ArrayList<>();
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i).getClass() == type) {
                views.add(type.cast(fields.getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Checks only the view's own visibility, not that of its parents.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * With no template stored, the picker answers with a dialog whose positive button leads to the
     * settings screen.
     */
    @Test
    public void newFormWithoutTemplatesSendsToSettings() {
        Activity formsMenu = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Quick IMS Forms >"));
        Activity picker = AppHost.start(MainMenuTest.tapMenuItem(formsMenu, "Start New Form >"));
        assertEquals("No forms available", shadowOf(AppHost.latestDialog()).getTitle().toString());
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.follow(picker) instanceof SettingsActivity);
    }

    /**
     * Site details has an empty required item, so it reads NOT COMPLETED. Notes has none, so it
     * reads OPTIONAL. The header section gets no row, and Submit stays hidden.
     */
    @Test
    public void selectCreatesTheWorkingFormAndListsItsDataSections() throws Exception {
        Activity form = startNewForm();
        assertEquals("Editing Site Check (SC1)", ((TextView) form.findViewById(R.id.formTitleBar)).getText().toString());
        assertEquals(Arrays.asList("Site details (NOT COMPLETED) >", "Notes (OPTIONAL) >"), ScreensTest.rows(form, R.id.form_list));
        assertFalse(shown(form, R.id.btnFormSubmit));
        assertFalse(shown(form, R.id.btnFormSelect));

        ArrayList<FormStructure> forms = data.getWorkingForms("O");
        assertEquals(1, forms.size());
        assertEquals("SC1", forms.get(0).formCode);
        // The count of 3 matches all three template sections, header included, copied into the one
        // working form.
        assertEquals(3, data.getWorkingFormComponentsByFormId(forms.get(0).formID, true).size());
    }

    @Test
    public void fillingASectionStoresItsValuesAndValidity() throws Exception {
        Activity form = startNewForm();
        // Read before the section opens, because the saved section is looked up by this form id.
        String formId = data.getWorkingForms("O").get(0).formID;
        Activity section = openSection(form, 0);
        assertEquals("Site Check (SC1)", ((TextView) section.findViewById(R.id.formComponentTitleBar)).getText().toString());
        // Site name is the section's only text item, so it is EditText index 0.
        fieldViews(section, EditText.class).get(0).setText("Depot 4");

        // the image button asks for the storage permission first, then for an image
        Button imageButton = fieldViews(section, Button.class).get(0);
        // A fresh app has not been granted the storage permission, so the click requests it
        // instead of opening the picker. The test grants it and calls onRequestPermissionsResult
        // by hand, which is the path that opens the picker.
        imageButton.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(section).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        section.onRequestPermissionsResult(Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // receiveResult matches the result to this recorded request, which reaches
        // onActivityResult with REQUEST_PICK_IMAGE.
        Intent picker = shadowOf(section).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // A four-byte file stands in for the picked image. A length of 4 at the stored path shows
        // every byte was copied into the files folder.
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3, 4});
        shadowOf(section).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String imagePath = fieldViews(section, TextView.class).get(2).getText().toString();
        assertTrue(imagePath.startsWith(section.getFilesDir().getPath()));
        assertEquals(4, new File(imagePath).length());

        // Save writes each view's text into its item's p_value. The section is valid "Y" because
        // the required Site name has text and Photo is not required.
        AppHost.click(section, R.id.btnFormComponentSave);
        // With false the first entry is Site details, as the values checked below show.
        FormComponentStructure saved = data.getWorkingFormComponentsByFormId(formId, false).get(0);
        assertEquals("Y", saved.formComponentValid);
        JSONArray items = new JSONArray(saved.formComponentOut);
        assertEquals("Depot 4", items.getJSONObject(0).getString("p_value"));
        assertEquals(imagePath, items.getJSONObject(1).getString("p_value"));

        // Save returns through a new form screen, which reads the stored validity and so now shows
        // COMPLETED.
        Activity back = AppHost.follow(section);
        assertEquals(Arrays.asList("Site details (COMPLETED) >", "Notes (OPTIONAL) >"), ScreensTest.rows(back, R.id.form_list));
        // Submit is shown once the only required section is complete.
        assertTrue(shown(back, R.id.btnFormSubmit));

        // emptying the required item makes the section invalid again
        Activity again = openSection(back, 0);
        // Reopening reads the saved p_value back into the field.
        assertEquals("Depot 4", fieldViews(again, EditText.class).get(0).getText().toString());
        fieldViews(again, EditText.class).get(0).setText("");
        AppHost.click(again, R.id.btnFormComponentSave);
        // The empty required item flips the stored validity back to "N".
        assertEquals("N", data.getWorkingFormComponentsByFormId(formId, false).get(0).formComponentValid);
    }

    /** Stores a working form with a DATA section for each item list, in this order, and the same sections as master ones. */
    private long storeWorkingForm(String title, String... items) {
        // The same code "DL1" and status "O" are used for every form stored this way.
        long formId = data.setWorkingForm("DL1", title, "O", "");
        ArrayList<FormComponentStructure> sections = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            FormComponentStructure section = new FormComponentStructure();
            section.formComponentType = "DATA";
            section.formComponentTitle = "Section " + i;
            section.formComponentIn = "[]";
            section.formComponentOut = items[i];
            section.formComponentDisplayorder = "" + i;
            section.formComponentValid = "N";
            sections.add(section);
        }
        // a null field in the middle of the list
        sections.get(items.length / 2).formComponentClass = null;
        data.setNewWorkingFormComponents(sections, formId);
        // The same list, null field included, is stored again as master sections under the working
        // form's id.
        data.setNewMasterFormComponents(sections, formId);
        return formId;
    }

    /**
     * The apostrophe must come back unchanged in the title. "[]" in formComponentIn must survive
     * on the last working section and on the master copy.
     */
    @Test
    public void storedTextKeepsApostrophesAndEverySectionKeepsItsInValue() throws Exception {
        long formId = storeWorkingForm("Driver's Log", "[{\"p_value\":\"a\"}]", "[{\"p_value\":\"b\"}]", "[{\"p_value\":\"c\"}]");
        assertEquals("Driver's Log", data.getWorkingFormsByID("" + formId).get(0).formTitle);
        ArrayList<FormComponentStructure> sections = data.getWorkingFormComponentsByFormId("" + formId, true);
        assertEquals(3, sections.size());
        assertEquals("[]", sections.get(2).formComponentIn);
        assertEquals("[{\"p_value\":\"c\"}]", sections.get(2).formComponentOut);
        assertEquals("[]", data.getMasterFormComponentsByFormId("" + formId).get(0).formComponentIn);
    }

    @Test
    public void aSectionWhoseItemsDoNotParseIsOptionalAndTheNextIsStillRead() throws Exception {
        // The first section's item list is not JSON, so parsing fails for it.
        long formId = storeWorkingForm("Site Check", "not json", new JSONArray().put(field("Site name", "d_text", "Y")).toString());
        // Opens the form directly with the extras FormComponentActivity also sends back: formid,
        // formmode and formlistermode.
        Activity form = AppHost.start(new Intent(mainMenu, FormActivity.class)
                .putExtra("formid", "" + formId).putExtra("formmode", "EDIT").putExtra("formlistermode", "OPEN"));
        // The unparsable section is shown as OPTIONAL. The next section is still read and is NOT
        // COMPLETED because its required Site name is empty.
        assertEquals(Arrays.asList("Section 0 (OPTIONAL) >", "Section 1 (NOT COMPLETED) >"), ScreensTest.rows(form, R.id.form_list));
    }

    @Test
    public void submitReopenDeleteAndReason() throws Exception {
        Activity form = startNewForm();
        FormStructure stored = data.getWorkingForms("O").get(0);
        Activity section = openSection(form, 0);
        fieldViews(section, EditText.class).get(0).setText("Depot 4");
        AppHost.click(section, R.id.btnFormComponentSave);
        form = AppHost.follow(section);

        // A confirmed submit moves the form to status "P" and then starts the pending lister.
        AppHost.click(form, R.id.btnFormSubmit);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, data.getWorkingForms("P").size());
        Activity pending = AppHost.follow(form);
        assertEquals("Forms - PENDING UPLOAD", ((TextView) pending.findViewById(R.id.formlisterTitleBar)).getText().toString());

        // a pending form opens read-only, with Re-open and Delete
        ListView list = (ListView) pending.findViewById(R.id.formlister_list);
        // Row 0 is the only pending form.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity readOnly = AppHost.follow(pending);
        assertEquals("Viewing Site Check (SC1)", ((TextView) readOnly.findViewById(R.id.formTitleBar)).getText().toString());
        assertTrue(shown(readOnly, R.id.btnFormReOpen));
        assertFalse(shown(readOnly, R.id.btnFormSubmit));
        Activity readOnlySection = openSection(readOnly, 0);
        // FormComponentActivity hides Save and disables fields only when formmode equals "READ",
        // so this shows the read-only form passed that mode on.
        assertFalse(shown(readOnlySection, R.id.btnFormComponentSave));
        assertFalse(fieldViews(readOnlySection, EditText.class).get(0).isEnabled());
        // Back leaves without saving and starts the form screen again with the same mode.
        AppHost.click(readOnlySection, R.id.btnFormComponentBack);
        readOnly = AppHost.follow(readOnlySection);

        // A confirmed re-open sets status "O" and starts a screen with extra1 "OPEN".
        AppHost.click(readOnly, R.id.btnFormReOpen);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("O", data.getWorkingFormsByID(stored.formID).get(0).formStatus);
        assertEquals("OPEN", shadowOf(readOnly).getNextStartedActivity().getStringExtra("extra1"));

        // the server's reason comes with a form message; the Reason button shows it
        data.setWorkingFormReasonMessageAndStatusByFormGUID(stored.formGUID, "The photo is missing.", "O");
        // A fresh form screen is started so that it reads the reason just stored.
        Activity reopened = AppHost.start(new Intent(mainMenu, FormActivity.class)
                .putExtra("formid", stored.formID).putExtra("formmode", "EDIT").putExtra("formlistermode", "OPEN"));
        AppHost.click(reopened, R.id.btnFormReason);
        assertEquals("The photo is missing.", shadowOf(AppHost.latestDialog()).getMessage().toString());

        // A confirmed delete marks the form "D", and it is no longer among the "O" forms.
        AppHost.click(reopened, R.id.btnFormDelete);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("D", data.getWorkingFormsByID(stored.formID).get(0).formStatus);
        assertEquals(0, data.getWorkingForms("O").size());
    }
}
