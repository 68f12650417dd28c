/*
 * Checks SettingsActivity against AppTest's server: routes loaded into the list and the homepage
 * spinner, the retry after a failed load, the chosen homepage becoming MainActivity's start page,
 * subscriptions and quiet hours stored and sent as preferences, the SMS row, and the time text
 * helpers. Tests that expect preferences to be sent set a push token first;
 * preferencesAreSentWithAllFieldsOrAlertTheActiveScreen shows that without one an alert is shown
 * instead. open returns as soon as setup is done, while openWithRoutes also idles until
 * _isLoadingRoutes is false, so route rows and spinner entries exist before they are read.
 */
package no.fenlazo.tts.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

public class SettingsActivityTest extends AppTest {

    /**
     * Routes may still be loading when this returns.
     */
    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens Settings and waits for the routes to be listed. */
    static SettingsActivity openWithRoutes() throws InterruptedException {
        SettingsActivity activity = open();
        await(() -> !activity._isLoadingRoutes);
        return activity;
    }

    /**
     * A row is either a layout with a route_name view or, for status messages, a TextView itself.
     */
    static String rowText(SettingsActivity activity, int row) {
        TextView text = activity._routeListContainer.getChildAt(row).findViewById(R.id.route_name);
        return (text != null ? text : (TextView) activity._routeListContainer.getChildAt(row)).getText().toString();
    }

    /**
     * Null for rows without a checkbox, such as the loading or unavailable message.
     */
    static CheckBox routeCheckBox(SettingsActivity activity, int row) {
        return activity._routeListContainer.getChildAt(row).findViewById(R.id.route_checkbox);
    }

    @Test
    public void routesLoadIntoListAndSpinner() throws Exception {
        // With no permits left, the server holds the routes request, so the loading row stays
        // visible until permits are released.
        gate.drainPermits();
        SettingsActivity activity = open();
        assertEquals("Innstillinger", activity.getTitle());
        assertEquals("Laster ruteinformasjon...", rowText(activity, 0));

        gate.release(1000);
        await(() -> !activity._isLoadingRoutes);
        // There are two rows for the two routes in ROUTES, while the spinner has three entries
        // because the front page comes first at position 0.
        assertEquals(2, activity._routeListContainer.getChildCount());
        assertEquals("Holmen", rowText(activity, 1));
        assertEquals(false, routeCheckBox(activity, 1).isChecked());
        assertEquals(3, activity._homepageSpinner.getCount());
        assertEquals("Forsiden", activity._homepageSpinner.getItemAtPosition(0));
        assertEquals("Nordvik", activity._homepageSpinner.getItemAtPosition(1));
        // Loading also caches each route by its id.
        assertEquals("http://m.ferry.example/102", storage().getCachedRouteById("102").getRouteWebPageURL());
        // Routes are fetched with GET, while preferences are sent with POST, as the last test
        // shows.
        assertEquals("GET", requests.get(0)[0]);
    }

    @Test
    public void failedRouteLoadShowsUnavailableAndRetries() throws Exception {
        // A 500 answer gives a single red unavailable row and an alert whose positive button loads
        // the routes again.
        answers.put("app.routes", new Object[] {500, "feil"});
        SettingsActivity activity = openWithRoutes();

        TextView unavailable = (TextView) activity._routeListContainer.getChildAt(0);
        assertEquals("Ruteinformasjon ikke tilgjengelig", unavailable.getText().toString());
        assertEquals(Color.RED, unavailable.getCurrentTextColor());
        assertTrue(alert().startsWith("Kunne ikke laste ruter: "));

        answers.put("app.routes", new Object[] {200, ROUTES});
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> activity._routeListContainer.getChildCount() == 2);
        // Two requests: the failed load and the retry.
        assertEquals(2, count("app.routes"));
    }

    @Test
    public void pickedHomepageRouteOpensAsHome() throws Exception {
        SettingsActivity activity = openWithRoutes();
        // Position 2 is the second route, id 102, since position 0 is the front page.
        activity._homepageSpinner.setSelection(2);
        // The selection listener runs only when the main looper is idled, so the stored id is read
        // after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("102", storage().getPrefHomepageRouteId());

        // The next MainActivity opens that route's page, and reopening Settings selects the same
        // route again.
        assertEquals("http://m.ferry.example/102", MainActivityTest.launch(null)._webView.getUrl());
        assertEquals(2, openWithRoutes()._homepageSpinner.getSelectedItemPosition());
    }

    @Test
    public void homepageFallsBackWhenRouteIsNotCached() throws Exception {
        // An id that no cached route has leaves MainActivity on the default home page and the
        // spinner on the front page.
        storage().setPrefHomepageRouteId("999");
        assertEquals("http://m.ferry.example", MainActivityTest.launch(null)._webView.getUrl());
        assertEquals(0, openWithRoutes()._homepageSpinner.getSelectedItemPosition());
    }

    @Test
    public void toggledRoutesAreStoredAndSentWithFirstTimeSmsPrompt() throws Exception {
        storage().setPushtoken("token-1");
        SettingsActivity activity = openWithRoutes();

        // Checking the second row stores 102 and shows a prompt on this first toggle; the positive
        // button starts an sms: intent, and the route list is sent as a JSON array.
        routeCheckBox(activity, 1).performClick();
        assertEquals(Arrays.asList("102"), storage().getPrefSubscribedRouteIds());
        assertTrue(alert().startsWith("Avmelding SMS-varsler: "));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("sms:2440", shadowOf(activity).getNextStartedActivity().getDataString());
        await(() -> count("app.preferences") == 1);
        assertEquals("[\"102\"]", lastForm("app.preferences").get("routes"));

        // The second toggle shows no prompt, and adding 101 to the list holding 102 gives 101,
        // 102.
        routeCheckBox(activity, 0).performClick();
        assertNull(alert());
        assertEquals(Arrays.asList("101", "102"), storage().getPrefSubscribedRouteIds());
        assertTrue(routeCheckBox(openWithRoutes(), 0).isChecked());
    }

    @Test
    public void quietHoursAreStoredShownAndSent() throws Exception {
        storage().setPushtoken("token-1");
        SettingsActivity activity = openWithRoutes();

        // Checking quiet hours stores true and sends quiet_enabled as "1".
        activity._quietHoursEnabledCheckBox.performClick();
        assertTrue(storage().getPrefQuietHoursEnabled());
        await(() -> count("app.preferences") == 1);
        assertEquals("1", lastForm("app.preferences").get("quiet_enabled"));

        // The start picker opens in 24-hour mode at the stored start hour 22; picking 7:05 stores
        // and shows "07:05" with both parts zero-padded, and sends it.
        activity._quietHoursStartTextView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(picker).getIs24HourView());
        assertEquals(22, shadowOf(picker).getHourOfDay());
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:05", storage().getPrefQuietHoursStart());
        assertEquals("07:05", activity._quietHoursStartTextView.getText().toString());
        await(() -> count("app.preferences") == 2);
        assertEquals("07:05", lastForm("app.preferences").get("quiet_start"));

        activity._quietHoursEndTextView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The end picker opens at hour 6, from the default end of 06:00.
        assertEquals(6, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
    }

    @Test
    public void smsRowOpensTheMessagingApp() {
        SettingsActivity activity = open();
        // The row starts ACTION_VIEW with sms: data and an sms_body extra.
        activity.findViewById(R.id.settings_sms_row).performClick();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:2440", sms.getDataString());
        assertEquals("TTS STOPP", sms.getStringExtra("sms_body"));
    }

    @Test
    public void preferencesAreSentWithAllFieldsOrAlertTheActiveScreen() throws Exception {
        openWithRoutes();
        // No push token is stored yet, so the attempt alerts the active screen instead of sending.
        app().tryUpdateAPIWithCurrentPrefs();
        assertEquals("Push-registrering ikke klar: Appen har ikke klart å gjennomføre push-registrering.", alert());

        storage().setPushtoken("token-1");
        storage().setPrefSubscribedRouteIds(Arrays.asList("101", "102"));
        app().tryUpdateAPIWithCurrentPrefs();
        await(() -> count("app.preferences") == 1);
        Map<String, String> form = lastForm("app.preferences");
        // Keys come out sorted because lastForm fills a TreeMap; all nine fields are sent, with
        // quiet hours at their defaults and routes as a JSON array.
        assertEquals("[device_os, device_os_version, device_token, device_type, environment, quiet_enabled, quiet_end, quiet_start, routes]",
                form.keySet().toString());
        assertEquals("token-1", form.get("device_token"));
        assertEquals("production", form.get("environment"));
        assertEquals("Android", form.get("device_os"));
        assertEquals("0", form.get("quiet_enabled"));
        assertEquals("22:00", form.get("quiet_start"));
        assertEquals("06:00", form.get("quiet_end"));
        assertEquals("[\"101\",\"102\"]", form.get("routes"));
        assertEquals("POST", requests.get(requests.size() - 1)[0]);

        // A 500 from the preferences service is reported as a TTS Server failure, even though the
        // stored token now matches the current one.
        answers.put("app.preferences", new Object[] {500, "{}"});
        storage().setPushtoken(FirebaseInstanceId.getInstance().getToken());
        app().tryUpdateAPIWithCurrentPrefs();
        await(() -> "Push-registrering feilet (TTS Server): Ukjent feil".equals(alert()));
        // The alert's retry sends again, though the token is unchanged.
        answers.remove("app.preferences");
        click(DialogInterface.BUTTON_POSITIVE);
        // Three requests: the earlier success, the 500, and the retry.
        await(() -> count("app.preferences") == 3);
    }

    @Test
    public void timeTextConversions() {
        // Seconds are dropped; text with no colon gives 0 and 0, and a minute that is not a number
        // gives 0 while the hour is kept.
        assertArrayEquals(new int[] {7, 30}, SettingsActivity.timeToHourAndMinute("07:30:15"));
        assertArrayEquals(new int[] {0, 0}, SettingsActivity.timeToHourAndMinute("0730"));
        assertArrayEquals(new int[] {8, 0}, SettingsActivity.timeToHourAndMinute("08:xx"));
        // Both parts are padded to two digits.
        assertEquals("07:05", SettingsActivity.hourAndMinuteToTimeString(7, 5));
        assertEquals("13:45", SettingsActivity.hourAndMinuteToTimeString(13, 45));
    }
}
