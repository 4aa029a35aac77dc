/*
 * Robolectric tests drive the app's screens that need no server, each starting from the main menu
 * that AppHost.launch opens before every test, with records seeded straight into a DataManager
 * built on that activity. A test gets a screen by passing the intent from MainMenuTest.tapMenuItem
 * to AppHost.start, presses buttons with AppHost.click, answers the latest dialog with
 * AppHost.answerDialog, and reads the screen a button went on to with AppHost.follow. The rows
 * helper turns a list's adapter into strings, and SyncTest reuses it for the sync screen.
 */
package com.calretra.qims.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens that work on the device alone: timesheets, about, barcode scan, sync history, form lists. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Created afresh for each test; the menu taps below start from it, and it is the context the
     * DataManager is built on.
     */
    private Activity mainMenu;
    private DataManager data;

    @Before
    public void launch() throws Exception {
        mainMenu = AppHost.launch();
        data = new DataManager(mainMenu);
    }

    /**
     * Collects each adapter item's toString in adapter order, so assertions compare item text; a
     * view that is not a ListView fails the cast, and a list with no adapter yet throws
     * NullPointerException, which is why SyncTest waits for an adapter before calling it.
     */
    static List<String> rows(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    @Test
    public void timesheetListShowsRowsAndClearRemovesOnlyUploadedOnes() {
        // Two unsynced timesheets, the first stored with "Y" and the second with "N" in the third
        // argument; the rows below show that stored.get(0) is the later "N" one (OFF duty).
        data.setWorkingTimesheet("TS", "", "Y", "", "P", "N");
        data.setWorkingTimesheet("TS", "", "N", "", "P", "N");
        ArrayList<TimesheetStructure> stored = data.getWorkingTimesheets();
        // Only stored.get(1), the "Y" (ON duty) timesheet, becomes uploaded, so the clear below
        // must remove it and keep the "N" one.
        data.setWorkingTimesheetBySynchedAndTimesheetId("Y", stored.get(1).formID);

        Activity timesheets = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Timesheet >"));
        assertEquals("Your Timesheets (ALL)", ((TextView) timesheets.findViewById(R.id.timesheetTitleBar)).getText().toString());
        // Each row joins the duty state, the stored create time and the upload state, in the same
        // order as getWorkingTimesheets returns them.
        assertEquals(Arrays.asList(
                "OFF duty at " + stored.get(0).formCreateDateTime + ". Not yet uploaded to server.",
                "ON duty at " + stored.get(1).formCreateDateTime + ". Uploaded to server OK."),
                rows(timesheets, R.id.timesheet_list));

        // Clear asks for confirmation first; after the positive answer the rows are read from the
        // screen the timesheet list goes on to, not from the old activity.
        AppHost.click(timesheets, R.id.btnTimesheetClear);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        Activity reloaded = AppHost.follow(timesheets);
        assertEquals(1, rows(reloaded, R.id.timesheet_list).size());
        assertEquals("N", data.getWorkingTimesheets().get(0).formOnDuty);

        AppHost.click(reloaded, R.id.btnTimesheetCancel);
        assertTrue(AppHost.follow(reloaded) instanceof MainMenuActivity);
    }

    @Test
    public void aboutShowsItsTextAndReturnsToTheMainMenu() {
        Activity about = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "About >"));
        assertTrue(((TextView) about.findViewById(R.id.aboutText)).getText().toString().contains("All rights reserved."));
        // Back starts MainMenuActivity with extra1 "MainMenu", the same mode SyncTest uses when it
        // starts the main menu directly.
        AppHost.click(about, R.id.aboutBackButton);
        Intent back = shadowOf(about).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("MainMenu", back.getStringExtra("extra1"));
    }

    @Test
    public void scannedUrlOpensInTheBrowserAndOtherTextIsRefused() {
        Activity scan = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Scan Barcode >"));
        AppHost.click(scan, R.id.barcodescanScanButton);
        // getNextStartedActivityForResult keeps the scan request, so the receiveResult calls below
        // can answer that same intent.
        Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());

        // A RESULT_OK carrying SCAN_RESULT fills the result field, and the URL button then opens
        // exactly that text with ACTION_VIEW.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.org/site/7"));
        assertEquals("https://example.org/site/7", ((TextView) scan.findViewById(R.id.barcodescanResult)).getText().toString());
        AppHost.click(scan, R.id.barcodescanURLButton);
        Intent browser = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/site/7", browser.getDataString());

        // a cancelled scan keeps the text; a text that is no URL is refused
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertEquals("https://example.org/site/7", ((TextView) scan.findViewById(R.id.barcodescanResult)).getText().toString());
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PALLET-0042"));
        // Queued started activities are dropped so that the null check below proves the refused
        // text started nothing.
        shadowOf(scan).clearNextStartedActivities();
        AppHost.click(scan, R.id.barcodescanURLButton);
        assertTrue(shadowOf(AppHost.latestDialog()).getMessage().toString().startsWith("This barcode is not a URL"));
        assertEquals(null, shadowOf(scan).getNextStartedActivity());

        // with no scanner app, and no app for an ftp URL, the screen says so and stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) Robolectric throws ActivityNotFoundException for an intent no
        // registered activity handles, so the scan intent cannot start and the screen answers with
        // this dialog.
        AppHost.click(scan, R.id.barcodescanScanButton);
        assertEquals("No barcode scanner app is installed, so the barcode cannot be scanned.", shadowOf(AppHost.latestDialog()).getMessage().toString());
        // The ftp text is delivered on the old scanner intent, since receiveResult only hands a
        // result back and resolves nothing; the URL button's ACTION_VIEW then finds no handler.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ftp://files.example.org/site-7.pdf"));
        AppHost.click(scan, R.id.barcodescanURLButton);
        assertEquals("No app on this device can open this URL.", shadowOf(AppHost.latestDialog()).getMessage().toString());
    }

    @Test
    public void syncHistoryListsItsRowsAndClearEmptiesIt() {
        // a logged-in server row, as a login stores it, shows the sync screen's Log button
        data.setServer("http://127.0.0.1:1/ws/server.php", "DEMO", "", "", "cookie", "", "A");
        // Two log entries, stored templates second; the history shows the later entry first and
        // closes with a trailer row, which makes three rows.
        data.setSyncLog("SERVER", "Sync Timesheet 1 of 1 - OK", "TIMESHEET", "U", "U");
        data.setSyncLog("SERVER", "Sync Download Form Templates - OK", "FORMTEMPLATES", "D", "D");

        Activity sync = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Synchronise Now >"));
        AppHost.click(sync, R.id.btnSyncLog);
        Activity history = AppHost.follow(sync);
        List<String> rows = rows(history, R.id.synclog_list);
        assertEquals(3, rows.size());
        // The start of each row is not fixed by the test; it ends with the description and the
        // bracketed "D" of that entry.
        assertTrue(rows.get(0).endsWith(" - Sync Download Form Templates - OK (D)"));
        assertEquals("No more Sync History Entries.", rows.get(2));

        // Clearing needs the positive answer; the trailer row stays even when no entries are left.
        AppHost.click(history, R.id.btnSyncLogClear);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        Activity cleared = AppHost.follow(history);
        assertEquals(Arrays.asList("No more Sync History Entries."), rows(cleared, R.id.synclog_list));
        assertEquals(0, data.getSyncLogs().size());
    }

    @Test
    public void formListerShowsTheFormsOfOneStatusAndAnUnknownModeGoesBack() {
        // One form in status O and one in P; P is what the pending list counts, which is why the
        // labels tapped below read "Pending Upload (1)" and "Uploaded (0)".
        data.setWorkingForm("F1", "Site Check", "O", "");
        data.setWorkingForm("F2", "Incident", "P", "");
        Activity formsMenu = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Quick IMS Forms >"));

        Activity pending = AppHost.start(MainMenuTest.tapMenuItem(formsMenu, "Pending Upload (1) >"));
        assertEquals("Forms - PENDING UPLOAD", ((TextView) pending.findViewById(R.id.formlisterTitleBar)).getText().toString());
        List<String> rows = rows(pending, R.id.formlister_list);
        assertEquals(1, rows.size());
        // A lister row ends with the form's title and, in brackets, its code.
        assertTrue(rows.get(0).endsWith(" - Incident (F2)"));

        // With no forms in the chosen status the lister shows the "No forms available" dialog, and
        // its Cancel starts the menu in "AppMenu" mode.
        Activity empty = AppHost.start(MainMenuTest.tapMenuItem(formsMenu, "Uploaded (0) >"));
        assertEquals("No forms available", shadowOf(AppHost.latestDialog()).getTitle().toString());
        AppHost.click(empty, R.id.btnFormListerCancel);
        assertEquals("AppMenu", shadowOf(empty).getNextStartedActivity().getStringExtra("extra1"));

        // FormActivity's Done hands on an empty mode for a form started from a template
        Activity unknown = AppHost.start(new Intent(mainMenu, FormListerActivity.class).putExtra("extra1", ""));
        // An empty extra1 matches no mode, so the lister finishes at once and starts
        // MainMenuActivity in "AppMenu" mode.
        assertTrue(unknown.isFinishing());
        Intent back = shadowOf(unknown).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("AppMenu", back.getStringExtra("extra1"));
    }
}
