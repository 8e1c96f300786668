/*
 * Runs the store details screen under Robolectric as a session driven from the command line. The
 * Store, its optional last-location extras and the ids to tap all come from system properties, and
 * every result goes to standard output. Shared preferences are copied in from
 * target/device/shared_prefs before the screen is built and back out after the last tap, so the
 * customer id and remembered check-ins carry over between runs. After each tap the paused
 * background executor is drained and the main looper idled, so a check-in's result is on screen
 * before anything is printed.
 */
package com.jalvivio.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.activity.LocationsDetails;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as its host (the README's start command; the plain test
 * command leaves it out). It opens the store screen for a store made from -D properties, prints
 * what the screen shows, then taps each button whose id is named in -Dclick (comma separated)
 * and prints what the tap started or showed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws IOException {
        // address, city and phone have no default, so each is null unless set; a null phone is how
        // Address marks a store without one. A non-numeric latitude or longitude makes parseDouble
        // throw.
        Store store = new Store(System.getProperty("code", "S1"), System.getProperty("name", "Corner Store"),
                new Address(System.getProperty("address"), System.getProperty("city"), System.getProperty("phone")),
                Double.parseDouble(System.getProperty("latitude", "0")),
                Double.parseDouble(System.getProperty("longitude", "0")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationsDetails.class).putExtra("store", store);
        // Each location extra is added only when its property is given, so the screen sees no
        // extra at all rather than a zero.
        for (String key : new String[] { "last_location_lat", "last_location_long" }) {
            if (System.getProperty(key) != null) {
                intent.putExtra(key, Double.valueOf(System.getProperty(key)));
            }
        }
        // Background work (the check-in) runs when the host says so, after each tap.
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now waits in this executor until runAll, so the loop below decides when a
        // tap's background part runs.
        ShadowPausedAsyncTask.overrideExecutor(background);

        // The device keeps the app's data from one start to the next, as a phone does.
        File kept = new File("target/device/shared_prefs");
        // The app's own preferences directory inside its Robolectric data dir, where
        // SharedPreferences files are kept.
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        // Copied before the activity is built, so its first read sees the last run's check-ins. On
        // a first run the kept directory is absent, listFiles returns null, and nothing is copied.
        copyFiles(kept, prefs);

        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before the first print.
        LocationsDetails activity = Robolectric.buildActivity(LocationsDetails.class, intent).setup().get();
        printScreen(activity);

        // With no -Dclick, splitting the empty string gives one empty name, which the check below
        // skips. Empty entries from doubled commas are skipped the same way.
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.length() == 0) {
                continue;
            }
            // These counts are taken before the tap, so afterwards only a dialog or toast this tap
            // caused is printed.
            int dialogs = ShadowDialog.getShownDialogs().size();
            int toasts = ShadowToast.shownToastCount();
            System.out.println("click " + name);
            // The name is looked up as an id resource of the app's package, so -Dclick takes the
            // entry names that printScreen lists.
            activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()))
                    .performClick();
            // Order matters: the background work runs first, then idling the main looper delivers
            // the task's result posted to the main thread.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();

            // This takes one recorded start off Robolectric's queue, so each start is printed
            // once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: action=" + started.getAction() + " data=" + started.getData()
                        + " class=" + (started.getComponent() == null ? null : started.getComponent().getClassName())
                        + " extras=" + extrasOf(started));
            }
            if (ShadowDialog.getShownDialogs().size() > dialogs) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The dialog is read through its result_title and result_detail views, the same
                // two views the test's dialogText joins with " | ".
                System.out.println("  dialog: " + ((TextView) dialog.findViewById(R.id.result_title)).getText()
                        + " | " + ((TextView) dialog.findViewById(R.id.result_detail)).getText());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (activity.isFinishing()) {
                System.out.println("  screen finished");
            }
        }
        printScreen(activity);
        // Copied back after the taps, so a check-in made in this run is remembered in the next.
        // REPLACE_EXISTING overwrites files, but files that are no longer in the app's directory
        // stay in kept.
        copyFiles(prefs, kept);
    }

    /**
     * Copies only the top-level files of one directory into another, creating the target first. A
     * null from listFiles ends the loop at once.
     */
    private static void copyFiles(File from, File to) throws IOException {
        to.mkdirs();
        File[] files = from.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Prints the description, the map text and each button row as [label = id entry name]. Every
     * row child is cast to TextView, so the rows must hold only text buttons.
     */
    private static void printScreen(LocationsDetails activity) {
        System.out.println("description:\n" + ((TextView) activity.findViewById(R.id.location_description_textview)).getText());
        System.out.println("map:\n" + ((TextView) ((ViewGroup) activity.findViewById(R.id.map)).getChildAt(0)).getText());
        for (int row : new int[] { R.id.layout_first, R.id.layout_second }) {
            LinearLayout layout = (LinearLayout) activity.findViewById(row);
            StringBuilder buttons = new StringBuilder("row:");
            for (int i = 0; i < layout.getChildCount(); i++) {
                View button = layout.getChildAt(i);
                buttons.append(" [").append(((TextView) button).getText()).append(" = ")
                        .append(activity.getResources().getResourceEntryName(button.getId())).append("]");
            }
            System.out.println(buttons);
        }
        System.out.println("bottom bar browser button " + (activity.findViewById(R.id.embeddedbrowserbtn).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    /**
     * Renders the extras as "{ key=value ... }"; an intent without extras prints "{ }".
     */
    private static String extrasOf(Intent intent) {
        Bundle extras = intent.getExtras();
        StringBuilder text = new StringBuilder("{");
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.append(" }").toString();
    }
}
