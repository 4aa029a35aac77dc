/*
 * Robolectric tests run login, logout, Synchronise Now and the SyncService rounds against a
 * WebServiceStub HTTP server on a free loopback port. Before each test the server gets a fresh
 * temporary copy of the users, forms and messages JSON files, so a test can rewrite them or plant
 * files to steer its answers, and the main menu is launched with a DataManager on it; after each
 * test the server is stopped. Most tests log in through the settings screen with logIn first,
 * since the sync needs the stored session, and poll with AppHost.waitUntil because login and sync
 * results arrive later than the click.
 */
package com.calretra.qims.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calretra.qims.stub.WebServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Log in, log out, Synchronise Now and the background sync, against the web-service replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Temporary copy of stubs/data that the server reads and writes; tests edit it to change what
     * the server answers.
     */
    private Path stubData;
    private WebServiceStub stub;
    /**
     * The URL typed into the settings screen;
     * aReplyWithoutTheEnvelopeEndsTheLogInAndDropsTheServer points it at a different server before
     * logging in.
     */
    private String serverUrl;
    private Activity mainMenu;
    private DataManager data;

    @Before
    public void startServerAndApp() throws Exception {
        // Paths.get("stubs/data", ...) is relative, so the tests need the project root as working
        // directory; copying keeps the checked-in files untouched when a test or the message
        // hand-out rewrites them.
        stubData = Files.createTempDirectory("stub-data");
        for (String name : new String[] {"users.json", "forms.json", "messages.json"}) {
            Files.copy(Paths.get("stubs/data", name), stubData.resolve(name));
        }
        // Port 0 lets the server take any free port, which getPort reads back to build the URL.
        stub = new WebServiceStub(0, stubData);
        serverUrl = "http://127.0.0.1:" + stub.getPort() + "/ws/server.php";
        mainMenu = AppHost.launch();
        data = new DataManager(mainMenu);
    }

    @After
    public void stopServer() {
        stub.stop();
    }

    /**
     * Fills the four login fields and presses Login without waiting, so each caller picks its own
     * wait: logIn waits for the reloaded screen, the failure tests for a dialog or the cleared
     * password. The first check shows the server field starts at Utility.getDefaultServer() before
     * it is overwritten.
     */
    private Activity fillInLogin(String password) {
        Activity settings = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Log In / Log Out >"));
        assertEquals(Utility.getDefaultServer(), text(settings, R.id.settingsServerField));
        ((EditText) settings.findViewById(R.id.settingsServerField)).setText(serverUrl);
        ((EditText) settings.findViewById(R.id.settingsClientField)).setText("DEMO");
        ((EditText) settings.findViewById(R.id.settingsUsernameField)).setText("jsmith");
        ((EditText) settings.findViewById(R.id.settingsPasswordField)).setText(password);
        AppHost.click(settings, R.id.btnSettingsLogin);
        return settings;
    }

    /** Logs in through the settings screen and returns the reloaded, logged-in settings screen. */
    private Activity logIn() throws Exception {
        Activity settings = fillInLogin("fieldwork");
        // peekNextStartedActivity looks without taking the intent, so AppHost.follow can still use
        // it afterwards.
        AppHost.waitUntil("the logged-in settings", () -> shadowOf(settings).peekNextStartedActivity() != null);
        return AppHost.follow(settings);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Activity openSync() {
        return AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Synchronise Now >"));
    }

    @Test
    public void logInShowsTheLoggedInLayoutAndRestartsSync() throws Exception {
        // A successful login reloads settings with the server field locked to the URL used and
        // starts SyncService again.
        Activity settings = logIn();
        assertEquals("You are logged in.", text(settings, R.id.settingsTitleBar));
        assertEquals("LOGOUT", text(settings, R.id.btnSettingsLogin));
        assertFalse(settings.findViewById(R.id.settingsServerField).isEnabled());
        assertEquals(serverUrl, text(settings, R.id.settingsServerField));
        assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The menu shows the user name and client name that the server's core_userinfo answer
        // carried for the user in users.json.
        AppHost.click(settings, R.id.btnSettingsCancel);
        Activity menu = AppHost.follow(settings);
        assertEquals("You are logged in as Jo Smith for Demo Field Services client.", text(menu, R.id.txtLoggedInDescription));
    }

    /** Presses Sync Now, waits for the error it shows, answers it and returns its title. */
    private static String syncError(Activity sync) throws Exception {
        AppHost.click(sync, R.id.btnSyncNow);
        AppHost.waitUntil("the sync error", () -> AppHost.latestDialog().isShowing()
                && String.valueOf(shadowOf(AppHost.latestDialog()).getTitle()).startsWith("Sync Error"));
        String title = shadowOf(AppHost.latestDialog()).getTitle().toString();
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        return title;
    }

    @Test
    public void aFailedUserInfoKeepsTheDefaultNamesAtLogInAndStopsTheSync() throws Exception {
        // a user without a name: the replacement's core_userinfo answers with a server error
        Files.write(stubData.resolve("users.json"), new JSONArray().put(new JSONObject().put("client", "DEMO")
                .put("clientname", "Demo Field Services").put("login", "jsmith").put("password", "fieldwork")).toString().getBytes());
        Activity settings = logIn();
        assertEquals("You are logged in.", text(settings, R.id.settingsTitleBar));
        // Login still stores the server row, and the full name keeps its default "user".
        assertEquals("user", data.getServers().get(0).formUserFullName);

        // Sync Now then ends with a plain "Sync Error" title and leaves the security token empty.
        assertEquals("Sync Error", syncError(openSync()));
        assertEquals("", data.getSecurityToken());
    }

    @Test
    public void aFailingStepStopsTheSyncWithItsErrorAndLeavesItsRecordsToBeSentAgain() throws Exception {
        logIn();
        data.setWorkingTimesheet("TS", "", "Y", "", "P", "N");
        long formId = data.setWorkingForm("SI01", "Site Inspection", "P", "");
        // a file in the place of a folder keeps the replacement from storing what goes there
        Path received = Files.createDirectories(stubData.resolve("received/DEMO"));
        // The server's keep calls Files.createDirectories on these paths, which throws when the
        // path is a regular file, so each upload of that kind comes back as SERVER_ERROR.
        Files.write(received.resolve("timesheets"), new byte[0]);
        Files.write(received.resolve("forms"), new byte[0]);
        Activity sync = openSync();
        // Timesheets are uploaded first, so this is the step named in the title, and the timesheet
        // stays unsynced ("N").
        assertEquals("Sync Error - Upload Timesheets", syncError(sync));
        assertEquals("N", data.getWorkingTimesheets().get(0).formSynced);

        Files.delete(received.resolve("timesheets"));
        // With the timesheets folder creatable again, the timesheet goes up and the forms step
        // fails next; the form keeps status P and synced N, so a later sync sends it again, and
        // the token is cleared after the failure.
        assertEquals("Sync Error - Upload Forms", syncError(sync));
        assertEquals("Y", data.getWorkingTimesheets().get(0).formSynced);
        assertEquals(Arrays.asList("P", "N"), Arrays.asList(data.getWorkingFormsByID("" + formId).get(0).formStatus,
                data.getWorkingFormsByID("" + formId).get(0).formSynced));
        assertEquals("", data.getSecurityToken());

        // a published form without its section classes
        Files.delete(received.resolve("forms"));
        // The only published form for DEMO has one FORMHEADER section with no fields.
        Files.write(stubData.resolve("forms.json"), new JSONArray().put(new JSONObject().put("client", "DEMO").put("jsondata",
                new JSONArray().put(new JSONObject().put("sectiontype", "FORMHEADER").put("sectioncode", "H")
                        .put("sectiontitle", "Header").put("fields", new JSONArray())))).toString().getBytes());
        // All uploads pass now, so the form already moved to status U before the template download
        // failed.
        assertEquals("Sync Error - Downloading Form Templates", syncError(sync));
        assertEquals("U", data.getWorkingFormsByID("" + formId).get(0).formStatus);
    }

    @Test
    public void aReplyWithoutTheEnvelopeEndsTheLogInAndDropsTheServer() throws Exception {
        // This server answers any request with the two bytes "{}", a reply without the HyominOS
        // object; the length given to sendResponseHeaders must equal the bytes written.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        other.start();
        serverUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/ws/server.php";
        Activity settings = fillInLogin("fieldwork");
        // The cleared password is the sign the login ended, so the test waits for it and then
        // checks no server row was kept.
        AppHost.waitUntil("the password cleared", () -> text(settings, R.id.settingsPasswordField).isEmpty());
        assertEquals(0, data.getServers().size());
        other.stop(0);
    }

    @Test
    public void aServerRowWithoutACookieIsNotLoggedIn() {
        // A server row stored with a null cookie, then the main menu is started again before the
        // sync screen is opened.
        data.setServer(serverUrl, "DEMO", null, null, null, "", "A");
        AppHost.start(new Intent(mainMenu, MainMenuActivity.class).putExtra("extra1", "MainMenu"));
        assertEquals("You are not logged in.", text(openSync(), R.id.syncLoggedInAsTxt));
    }

    @Test
    public void refusedLogInShowsTheMessageAndClearsOnlyThePassword() throws Exception {
        Activity settings = fillInLogin("wrong");
        // the progress dialog shows first, with no title
        AppHost.waitUntil("the server's message", () -> AppHost.latestDialog() != null && "Info".equals(String.valueOf(shadowOf(AppHost.latestDialog()).getTitle())));
        // The server's login answers ERROR_WITH_MESSAGE with this text when no users.json entry
        // matches client, login and password; the app shows it under an "Info" title, empties only
        // the password and stores no server row.
        assertEquals("The client, username or password is not correct.", shadowOf(AppHost.latestDialog()).getMessage().toString());
        assertEquals("", text(settings, R.id.settingsPasswordField));
        assertEquals("jsmith", text(settings, R.id.settingsUsernameField));
        assertEquals(0, data.getServers().size());
    }

    @Test
    public void anEmptyFieldGivesTheValidationDialog() {
        // The validation dialog is checked right after the click with no wait, so it is shown
        // while the click is handled.
        Activity settings = fillInLogin("");
        assertEquals("Form Validation Error", shadowOf(AppHost.latestDialog()).getTitle().toString());
        assertEquals(0, data.getServers().size());
    }

    @Test
    public void logOutEndsTheSessionAndAStaleCookieIsDroppedBySync() throws Exception {
        Activity settings = logIn();
        ServerStructure loggedIn = data.getServers().get(0);
        // The same button logs out once logged in: it stops SyncService and the screen reloads in
        // the logged-out layout with no server row left.
        AppHost.click(settings, R.id.btnSettingsLogin);
        assertEquals(SyncService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        Activity loggedOut = AppHost.follow(settings);
        assertEquals("You are not logged in.", text(loggedOut, R.id.settingsTitleBar));
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.settingsPasswordField).getVisibility());
        assertEquals(0, data.getServers().size());

        // the old cookie is no session on the server any more: the sync's session check drops it
        data.setServer(serverUrl, "DEMO", "", "", loggedIn.formCookie, "", "A");
        // After core_logout the server has no session for that cookie and answers LOGGED_OUT to
        // every call, and the sync ends with "Sync Error" and removes the row.
        assertEquals("Sync Error", syncError(openSync()));
        assertEquals(0, data.getServers().size());
    }

    @Test
    public void synchroniseNowUploadsDownloadsAndListsTheSteps() throws Exception {
        logIn();
        data.setWorkingTimesheet("TS", "", "Y", "", "P", "N");
        // a submitted form with an image, and an uploaded one the information manager wrote about
        File image = new File(mainMenu.getFilesDir(), "image-1");
        // Three bytes are enough: the server decodes the uploaded image into a file, and the test
        // only checks that file is not empty.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        long pendingId = data.setWorkingForm("SI01", "Site Inspection", "P", "");
        FormComponentStructure section = new FormComponentStructure();
        section.formComponentType = "DATA";
        // A DATA section whose d_image field has the file path as p_value makes the upload carry
        // the image, which the server writes beside the form JSON as <guid>-image-1.jpg.
        section.formComponentOut = new JSONArray().put(new JSONObject().put("p_name", "Site photo")
                .put("p_datatype", "d_image").put("p_value", image.getPath())).toString();
        data.setNewWorkingFormComponents(new ArrayList<>(Arrays.asList(section)), pendingId);
        long uploadedId = data.setWorkingForm("VC01", "Vehicle Check", "U", "");
        data.setNewWorkingFormComponents(new ArrayList<>(Arrays.asList(section)), uploadedId);
        // Marked synced with status U so it is not uploaded again; the message in messages.json is
        // keyed by its GUID so the message download finds it.
        data.setWorkingFormBySynchedFormStatusAndFormId("Y", "U", "" + uploadedId);
        String uploadedGuid = data.getWorkingFormsByID("" + uploadedId).get(0).formGUID;
        Files.write(stubData.resolve("messages.json"), new JSONArray().put(new JSONObject().put("client", "DEMO")
                .put("msg_guid", uploadedGuid).put("message", "Please add the odometer reading.")).toString().getBytes());

        Activity sync = openSync();
        assertEquals("You are logged in as Jo Smith for Demo Field Services client.", text(sync, R.id.syncLoggedInAsTxt));
        AppHost.click(sync, R.id.btnSyncNow);
        // The list gets its adapter when the sync finishes, so that is the wait condition; the
        // rows list the steps in order: timesheets, forms, templates, messages.
        AppHost.waitUntil("the sync results", () -> ((ListView) sync.findViewById(R.id.sync_list)).getAdapter() != null);
        assertEquals(Arrays.asList("Uploading Timesheet 1 of 1 - OK", "Uploading Form Data 1 of 1 - OK",
                "Sync Download Form Templates - OK", "Sync Download Form Messages - OK"), ScreensTest.rows(sync, R.id.sync_list));

        assertEquals("Y", data.getWorkingTimesheets().get(0).formSynced);
        FormStructure pending = data.getWorkingFormsByID("" + pendingId).get(0);
        // The submitted form becomes U, while the messaged one goes back to O with the message as
        // its reason.
        assertEquals("U", pending.formStatus);
        FormStructure answered = data.getWorkingFormsByID("" + uploadedId).get(0);
        assertEquals("O", answered.formStatus);
        assertEquals("Please add the odometer reading.", answered.formReason);
        // getMasterForms(null) lists the two templates from the copied forms.json, SI01 before
        // VC01.
        assertEquals(Arrays.asList("SI01", "VC01"), Arrays.asList(data.getMasterForms(null).get(0).formCode, data.getMasterForms(null).get(1).formCode));
        // one row for each upload and each downloaded template, one for the messages
        assertEquals(5, data.getSyncLogs().size());

        Path received = stubData.resolve("received/DEMO");
        // The server stores each record as received/DEMO/<kind>/<guid>.json and replaces each
        // image's imageencoded with a file name, which is read back here to find the image file.
        assertTrue(Files.exists(received.resolve("timesheets/" + data.getWorkingTimesheets().get(0).formGUID + ".json")));
        JSONObject form = new JSONObject(new String(Files.readAllBytes(received.resolve("forms/" + pending.formGUID + ".json"))));
        String imageFile = form.getJSONArray("images").getJSONObject(0).getString("file");
        assertTrue(Files.size(received.resolve("forms/" + imageFile)) > 0);
        // messages.json is an empty array now because the message hand-out rewrites it without the
        // messages it sent.
        assertEquals("[]", new JSONArray(new String(Files.readAllBytes(stubData.resolve("messages.json")))).toString());

        // the re-opened form, submitted again from its list, goes up with the next sync
        Activity formsMenu = AppHost.start(MainMenuTest.tapMenuItem(mainMenu, "Quick IMS Forms >"));
        Activity opened = AppHost.start(MainMenuTest.tapMenuItem(formsMenu, "Opened (1) >"));
        ListView openedList = (ListView) opened.findViewById(R.id.formlister_list);
        // Clicking the first row opens the form; Submit with the positive answer makes it pending
        // again, so the second sync uploads just this form and no timesheet.
        openedList.performItemClick(openedList.getAdapter().getView(0, null, openedList), 0, 0);
        Activity reopened = AppHost.follow(opened);
        AppHost.click(reopened, R.id.btnFormSubmit);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        Activity again = openSync();
        AppHost.click(again, R.id.btnSyncNow);
        AppHost.waitUntil("the second sync's results", () -> ((ListView) again.findViewById(R.id.sync_list)).getAdapter() != null);
        assertEquals(Arrays.asList("Uploading Form Data 1 of 1 - OK", "Sync Download Form Templates - OK",
                "Sync Download Form Messages - OK"), ScreensTest.rows(again, R.id.sync_list));
        assertEquals("U", data.getWorkingFormsByID("" + uploadedId).get(0).formStatus);
        // The form keeps its GUID, so the server stores it under uploadedGuid.
        assertTrue(Files.exists(received.resolve("forms/" + uploadedGuid + ".json")));

        // the downloaded templates fill the new-form picker
        Activity picker = AppHost.start(MainMenuTest.tapMenuItem(formsMenu, "Start New Form >"));
        // Two spinner entries, one for each template downloaded above.
        assertEquals(2, ((Spinner) picker.findViewById(R.id.formSpinner)).getAdapter().getCount());
    }

    @Test
    public void leavingTheSyncScreenStoresThePollingFrequencyRoundedUp() throws Exception {
        logIn();
        Activity sync = openSync();
        ((EditText) sync.findViewById(R.id.syncPollingFrequencyField)).setText("2.1");
        AppHost.click(sync, R.id.btnSyncCancel);
        // Each way off the sync screen stores the field rounded up to a whole number: "2.1"
        // becomes "3" here and "0.5" becomes "1" below, and Cancel also sends triggerThread "Y" to
        // the main menu.
        assertEquals("3", data.getServers().get(0).formPollingFrequency);
        Intent menu = shadowOf(sync).getNextStartedActivity();
        assertEquals("Y", menu.getStringExtra("triggerThread"));

        Activity again = openSync();
        ((EditText) again.findViewById(R.id.syncPollingFrequencyField)).setText("0.5");
        AppHost.click(again, R.id.btnSyncLog);
        assertEquals("1", data.getServers().get(0).formPollingFrequency);
        assertTrue(AppHost.follow(again) instanceof SyncLogActivity);

        // an empty field stores 0, from Log and from Sync Now as from Cancel
        Activity emptied = openSync();
        ((EditText) emptied.findViewById(R.id.syncPollingFrequencyField)).setText("");
        AppHost.click(emptied, R.id.btnSyncLog);
        assertEquals("0", data.getServers().get(0).formPollingFrequency);
        Activity syncing = openSync();
        ((EditText) syncing.findViewById(R.id.syncPollingFrequencyField)).setText("");
        AppHost.click(syncing, R.id.btnSyncNow);
        assertEquals("0", data.getServers().get(0).formPollingFrequency);
        // The last wait lets the sync started by Sync Now finish while the server is still
        // running.
        AppHost.waitUntil("the sync results", () -> ((ListView) syncing.findViewById(R.id.sync_list)).getAdapter() != null);
    }

    @Test
    public void backgroundSyncRunsAtOnceWhenAPollingFrequencyIsSet() throws Exception {
        logIn();
        // A frequency of "5"; the interval checked at the end is 5 * 60 * 1000 = 300000
        // milliseconds.
        data.setServerPollingFrequency("5");
        data.setWorkingTimesheet("TS", "", "Y", "", "P", "N");
        // the first round's upload is refused: a file takes the place of the timesheets folder
        Path timesheets = Files.createDirectories(stubData.resolve("received/DEMO")).resolve("timesheets");
        Files.write(timesheets, new byte[0]);

        // The service is built and sent one start command directly; with a frequency set, its
        // first round runs at once.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 0);
        // runCount 1 together with an empty token marks the refused round, which leaves the
        // timesheet unsynced and adds no log rows.
        AppHost.waitUntil("the refused round", () -> service.get().runCount == 1 && data.getSecurityToken().isEmpty());
        assertEquals("N", data.getWorkingTimesheets().get(0).formSynced);
        assertEquals(0, data.getSyncLogs().size());

        // a second start command starts the rounds again, and the timesheet goes up
        Files.delete(timesheets);
        // A second start command, with start id 1, starts the rounds again; four log rows mean
        // timesheet, two templates and messages.
        service.startCommand(0, 1);
        AppHost.waitUntil("the background sync", () -> data.getSyncLogs().size() == 4);
        assertTrue(Files.exists(timesheets.resolve(data.getWorkingTimesheets().get(0).formGUID + ".json")));
        // Background rows carry the "(AUTO) " prefix and come newest first, so messages is at
        // index 0 and the timesheet at 3.
        assertEquals("(AUTO) Sync Download Form Messages - OK", data.getSyncLogs().get(0).formDescription);
        assertEquals("(AUTO) Sync Timesheet 1 of 1 - OK", data.getSyncLogs().get(3).formDescription);
        assertEquals("Y", data.getWorkingTimesheets().get(0).formSynced);
        assertEquals(2, data.getMasterForms(null).size());
        assertEquals(5 * 60 * 1000, service.get().m_interval);
        service.destroy();
    }
}
