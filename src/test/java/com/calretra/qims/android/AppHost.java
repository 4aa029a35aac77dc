package com.calretra.qims.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part of the device under Robolectric, used by the start and by every test: the app's
 * data folder at its device path, the launcher, and following the activities that the app starts.
 */
final class AppHost {

    /** DataManager opens the database by this device path on purpose. */
    static final Path DEVICE_DATA_FOLDER = Paths.get("/data/data/com.calretra.qims.android");

    private AppHost() {
    }

    /** Makes the device path a link to this run's app data folder, as the device has it. */
    static void linkDataFolder() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Files.createDirectories(DEVICE_DATA_FOLDER.getParent());
        Files.deleteIfExists(DEVICE_DATA_FOLDER);
        Files.createSymbolicLink(DEVICE_DATA_FOLDER, app.getDataDir().toPath());
    }

    /**
     * Starts the app as the launcher does: the MAIN/LAUNCHER activity resolved through the package
     * manager, then the screen it opens, the main menu.
     */
    static Activity launch() throws IOException {
        linkDataFolder();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity", launcher);
        return follow(start(launcher));
    }

    /** Creates, starts and shows the activity that the intent names. */
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for last. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        return start(next);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog shown last, e.g. AlertDialog.BUTTON_POSITIVE. */
    static void answerDialog(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds; the server answers on other threads. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The texts of the shown text views (buttons and list rows included), in screen order. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
