/*
 * Tests of start-up, the main menu list, the duty toggle and the forms menu, each on a freshly
 * launched app. tapMenuItem and menuItems are static so FormTest can reuse them. Both read the
 * mainmenu_list adapter, which the forms menu also uses, so they work on either menu. Screens are
 * checked through the intents they start and the rows DataManager reads back.
 */
package com.calretra.qims.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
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

/** Start-up, the main menu, the duty toggle and the forms menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * The launched main menu, replaced before every test.
     */
    private Activity mainMenu;

    @Before
    public void launch() throws Exception {
        mainMenu = AppHost.launch();
    }

    /** Taps a row of a menu list and returns the intent it started. */
    static Intent tapMenuItem(Activity menu, String label) {
        // The forms menu uses the same list id, which is why this helper serves both menus.
        ListView list = (ListView) menu.findViewById(R.id.mainmenu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The label must match an adapter item exactly, including the trailing " >", and the
            // first match is tapped.
            if (list.getAdapter().getItem(i).equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Returns the last intent the menu started, which the caller may start with
                // AppHost.start.
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    static List<String> menuItems(Activity menu) {
        ListView list = (ListView) menu.findViewById(R.id.mainmenu_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast relies on the list's adapter holding Strings.
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void startUpCreatesTheSchemaRestartsSyncAndOpensTheMainMenuItems() {
        assertTrue(mainMenu instanceof MainMenuActivity);
        // Launching must have started SyncService as a service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        // the schema is there: DataManager reads it through the device path
        assertEquals(0, new DataManager(mainMenu).getServers().size());

        // Each row is label, target class simple name, and expected extra1. An expected "" needs
        // extra1 present and empty, since a missing extra reads as null and would fail.
        String[][] items = {
                {"Quick IMS Forms >", "MainMenuActivity", "AppMenu"},
                {"Timesheet >", "TimesheetActivity", "ALL"},
                {"About >", "AboutActivity", ""},
                {"Scan Barcode >", "BarcodeScanActivity", ""},
                {"Log In / Log Out >", "SettingsActivity", ""},
                {"Synchronise Now >", "SyncActivity", ""}};
        // The count check catches rows beyond the six listed.
        assertEquals(items.length, menuItems(mainMenu).size());
        for (String[] item : items) {
            // Every tap is on the same main menu; each call returns the intent started by its own
            // tap.
            Intent opened = tapMenuItem(mainMenu, item[0]);
            assertEquals("com.calretra.qims.android." + item[1], opened.getComponent().getClassName());
            assertEquals(item[2], opened.getStringExtra("extra1"));
        }
    }

    @Test
    public void dutyToggleWritesATimesheetRowAndFlipsButtonAndStatus() {
        Button toggle = (Button) mainMenu.findViewById(R.id.btnTimesheet);
        TextView status = (TextView) mainMenu.findViewById(R.id.formTimesheetStatus);
        assertEquals("Go ON duty", toggle.getText().toString());

        // Each tap asks for confirmation first, and only the positive answer flips the state.
        AppHost.click(mainMenu, R.id.btnTimesheet);
        assertEquals("About to go ON DUTY", shadowOf(AppHost.latestDialog()).getTitle().toString());
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Go OFF duty", toggle.getText().toString());
        assertTrue(status.getText().toString().startsWith("You went ON duty at "));

        AppHost.click(mainMenu, R.id.btnTimesheet);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Go ON duty", toggle.getText().toString());
        assertTrue(status.getText().toString().startsWith("You went OFF duty at "));

        // Two taps give two rows. The newest, going OFF ("N"), comes first, and the earlier ON row
        // is still unsynced.
        ArrayList<TimesheetStructure> rows = new DataManager(mainMenu).getWorkingTimesheets();
        assertEquals(2, rows.size());
        assertEquals("N", rows.get(0).formOnDuty);
        assertEquals("Y", rows.get(1).formOnDuty);
        assertEquals("N", rows.get(1).formSynced);

        // a new main menu reads the state back
        Activity again = AppHost.start(new Intent(mainMenu, MainMenuActivity.class));
        // A new main menu shows the state from the newest stored row, with its create time in the
        // status text.
        assertEquals("Go ON duty", ((Button) again.findViewById(R.id.btnTimesheet)).getText().toString());
        assertEquals("You went OFF duty at " + rows.get(0).formCreateDateTime,
                ((TextView) again.findViewById(R.id.formTimesheetStatus)).getText().toString());
    }

    @Test
    public void formsMenuCountsFormsPerStatus() {
        // Two "O" forms, one "P" and one "D". The menu counts Opened 2, Pending 1 and Uploaded 0,
        // and the "D" form appears in no count.
        DataManager data = new DataManager(mainMenu);
        data.setWorkingForm("F1", "Site Check", "O", "");
        data.setWorkingForm("F1", "Site Check", "O", "");
        data.setWorkingForm("F2", "Incident", "P", "");
        data.setWorkingForm("F2", "Incident", "D", "");

        Activity formsMenu = AppHost.start(tapMenuItem(mainMenu, "Quick IMS Forms >"));
        assertEquals(Arrays.asList("Start New Form >", "Opened (2) >", "Pending Upload (1) >", "Uploaded (0) >",
                " < Back to Main Menu"), menuItems(formsMenu));
        // The duty button is hidden on the forms menu.
        assertEquals(android.view.View.GONE, formsMenu.findViewById(R.id.btnTimesheet).getVisibility());
    }

    @Test
    public void hiddenGpsButtonShowsTheLocation() {
        Context app = RuntimeEnvironment.getApplication();
        // The location permission is granted and the network provider enabled before the click, so
        // the button can ask for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(android.view.View.GONE, mainMenu.findViewById(R.id.btnDeveloperGetGPSData).getVisibility());

        // The button is GONE, yet performClick still runs its listener.
        AppHost.click(mainMenu, R.id.btnDeveloperGetGPSData);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(-33.86);
        location.setLongitude(151.21);
        shadowOf(locationManager).simulateLocation(location);
        // Idling the looper delivers the simulated location, which shows the dialog.
        AppHost.idle();

        // Latitude and longitude are shown on two lines.
        assertEquals("-33.86\n151.21", shadowOf(AppHost.latestDialog()).getMessage().toString());
    }
}
