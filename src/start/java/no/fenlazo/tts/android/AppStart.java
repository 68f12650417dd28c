/*
 * Launches the manifest's application under Robolectric the way a device would, then prints what
 * its screens show. start first points the JVM proxy properties at a port on this machine and
 * registers the Play services package, so both are in place before MainActivity is built. It then
 * builds MainActivity with an optional push URL extra, drains the main looper for a fixed time so
 * answers and posted callbacks can run, and prints the main screen. If MainActivity asked to start
 * SettingsActivity, that activity is built from the recorded intent and printed the same way.
 * printedAlert is shared by both print steps, so an alert that is still the latest dialog is
 * printed only once.
 */
package no.fenlazo.tts.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import no.fenlazo.tts.android.util.TTSBroadcastIntents;

/**
 * The app's start under Robolectric, its host here, doing what a device does and no more:
 * mvn -q test -Dtest=AppStart [-Dtts.port=8080] [-Dtts.pushUrl=URL]
 * The application is the manifest's TTSApp; Google Play services is installed on the device;
 * the network goes through the stand-in server on this machine's port tts.port (the JVM's proxy
 * setting); MainActivity is launched, with tts.pushUrl as its push URL extra; the main looper runs
 * while requests are under way, and what the screens show is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Wall-clock milliseconds that each runMainLooper call keeps draining the main looper;
     * anything that finishes later is not reflected in the printed output.
     */
    private static final long LOOPER_RUN_MILLIS = 3000;

    @Test
    public void start() throws InterruptedException {
        // Network and Play services setup comes first because setup() below carries the activity
        // through creation and resume, and whatever those steps do must already see both in place;
        // the port defaults to 8080.
        useServerOnThisMachine(System.getProperty("tts.port", "8080"));
        installPlayServices();

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Without -Dtts.pushUrl no extra is added, and MainActivity opens its home page.
        String pushUrl = System.getProperty("tts.pushUrl");
        if (pushUrl != null) {
            launch.putExtra(TTSBroadcastIntents.MAINACTIVITY_EXTRA_TTSURL, pushUrl);
        }
        // setup() runs create, start, resume and makes the activity visible in one call; the
        // controller is kept so that MainActivity can later be paused and stopped.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Callbacks posted from background work, such as answers to requests, only run when the
        // looper is idled, so the looper is drained before anything is read.
        runMainLooper();
        printMainActivity(main.get());

        // Robolectric records the intent given to startActivity instead of starting anything, so
        // the next activity has to be built here by hand; the result is null when nothing was
        // started.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // Only a start of SettingsActivity is followed; any other started activity is ignored.
        if (next != null && next.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
            // MainActivity leaves the foreground before Settings is built, in the same order as on
            // a device.
            main.pause().stop();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
            runMainLooper();
            printSettingsActivity(settings);
        }
    }

    /** The device's network: requests go through the JVM's proxy setting to this machine's port. */
    static void useServerOnThisMachine(String port) {
        // java.net's default proxy selector reads these two properties, so plain HTTP requests go
        // to localhost at this port whatever host their URL names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
    }

    /** The device's part of Google Play services: its package in the package manager. */
    static void installPlayServices() {
        // Only packageName is set; every other field keeps its default.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /**
     * Idles repeatedly rather than once, because answers arrive on other threads over time: each
     * idle runs what has been posted so far, and the 20 ms sleep lets those threads make progress.
     */
    private static void runMainLooper() throws InterruptedException {
        long end = System.currentTimeMillis() + LOOPER_RUN_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void printMainActivity(MainActivity activity) {
        System.out.println("== MainActivity");
        // Reports the last URL passed to loadUrl, not a page that was actually fetched.
        System.out.println("WebView loaded: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        StringBuilder toolbar = new StringBuilder("Toolbar:");
        // Buttons are printed in this fixed order, each with its state, as in "Toolbar: <text>
        // (off) <text> (on) ...".
        for (int id : new int[] {R.id.webview_toolbar_button_back, R.id.webview_toolbar_button_forward,
                R.id.webview_toolbar_button_home, R.id.webview_toolbar_button_reload, R.id.webview_toolbar_button_settings}) {
            Button button = activity.findViewById(id);
            toolbar.append(' ').append(button.getText()).append(button.isEnabled() ? " (on)" : " (off)");
        }
        System.out.println(toolbar);
        printAlert();
    }

    private static void printSettingsActivity(SettingsActivity activity) {
        System.out.println("== " + activity.getTitle());
        ViewGroup routeList = activity.findViewById(R.id.settings_route_list);
        System.out.println("Routes:");
        // A row is either a single TextView, such as a status message, or a layout with a checkbox
        // and a name view; rows without a checkbox are printed with no box marker.
        for (int i = 0; i < routeList.getChildCount(); i++) {
            View row = routeList.getChildAt(i);
            CheckBox checkBox = row.findViewById(R.id.route_checkbox);
            TextView name = row instanceof TextView ? (TextView) row : row.findViewById(R.id.route_name);
            System.out.println("  " + (checkBox == null ? "" : checkBox.isChecked() ? "[x] " : "[ ] ") + name.getText());
        }
        Spinner spinner = activity.findViewById(R.id.settings_homepage_spinner);
        StringBuilder entries = new StringBuilder("Homepage:");
        // Entries are separated by spaces and the selected one carries a '*' prefix, so with
        // entries A and B and position 0 selected the line reads "Homepage: *A B".
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.append(i == spinner.getSelectedItemPosition() ? " *" : " ").append(spinner.getItemAtPosition(i));
        }
        System.out.println(entries);
        CheckBox quietHours = activity.findViewById(R.id.settings_quiet_hours_enabled_checkbox);
        // Printed as "<checkbox text>: on <start> - <end>", using whatever the two time views
        // show.
        System.out.println(quietHours.getText() + ": " + (quietHours.isChecked() ? "on " : "off ")
                + ((TextView) activity.findViewById(R.id.settings_quiet_hours_start_textview)).getText() + " - "
                + ((TextView) activity.findViewById(R.id.settings_quiet_hours_end_textview)).getText());
        printAlert();
    }

    /**
     * The last alert printed; it keeps the settings screen from printing an alert again if it was
     * already printed for the main screen and is still the latest dialog.
     */
    private static AlertDialog printedAlert;

    private static void printAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is null when none has been created; a latest alert that has been
        // dismissed is skipped as well.
        if (alert != null && alert != printedAlert && alert.isShowing()) {
            printedAlert = alert;
            System.out.println("Alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        }
    }
}
