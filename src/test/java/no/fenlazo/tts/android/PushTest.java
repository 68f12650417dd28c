/*
 * Checks the push side of the app: a token refresh through TTSInstanceIDListenerService, push
 * registration results delivered as local broadcasts, and incoming messages turned into
 * notifications by TTSGcmListenerService. broadcastRegistration and push build their intents by
 * hand from literal action and extra names, so these tests rely on those strings matching the ones
 * the app listens for. Notifications are read back from Robolectric's NotificationManager under id
 * 123.
 */
package no.fenlazo.tts.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import no.fenlazo.tts.android.gcm.TTSGcmListenerService;
import no.fenlazo.tts.android.gcm.TTSInstanceIDListenerService;

public class PushTest extends AppTest {

    /**
     * Sent through LocalBroadcastManager, whose instance AppTest drops after each test; settle
     * lets the receivers, and any request they start, run.
     */
    static void broadcastRegistration(String token, Exception exception) throws InterruptedException {
        Intent result = new Intent("no.fenlazo.tts.gcm.register.result")
                .putExtra("no.fenlazo.tts.gcm.register.result.extra.pushtoken", token)
                .putExtra("no.fenlazo.tts.gcm.register.result.extra.exception", exception);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(result);
        settle();
    }

    /**
     * Arguments alternate key and value, so an odd count ends with a key that has no value and
     * throws ArrayIndexOutOfBoundsException.
     */
    static Notification push(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // startCommand with flags 0 and start id 1 delivers the message intent to the service,
        // which posts its notification before this returns.
        Robolectric.buildService(TTSGcmListenerService.class, message).create().startCommand(0, 1);
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(123);
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void tokenRefreshIsStoredAndSent() throws Exception {
        // Starting the service with no intent makes it store the current token and send it in a
        // single preferences request.
        Robolectric.buildService(TTSInstanceIDListenerService.class).create().startCommand(0, 1);

        await(() -> count("app.preferences") == 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, storage().getPushtoken());
        assertEquals(token, lastForm("app.preferences").get("device_token"));
    }

    @Test
    public void registrationFailuresAlertTheActiveScreenOnly() throws Exception {
        // With no screen showing, a failure shows no alert.
        broadcastRegistration("", null);
        assertNull(alert());

        // Once SettingsActivity is showing, an empty token without an exception gives the generic
        // message, while an exception's message is shown even when a token comes with it.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        broadcastRegistration("", null);
        assertEquals("Push-registrering feilet (Google Cloud Messaging): Ukjent feil", alert());
        broadcastRegistration("token-1", new IllegalStateException("ingen nett"));
        assertEquals("Push-registrering feilet (Google Cloud Messaging): Feilårsak: ingen nett", alert());
        // Neither failure stores a token or sends preferences.
        assertNull(storage().getPushtoken());
        assertEquals(0, count("app.preferences"));
    }

    @Test
    public void sameTokenAgainSendsNothing() throws Exception {
        // The stored token already equals the current one, so registering again sends nothing.
        storage().setPushtoken(FirebaseInstanceId.getInstance().getToken());
        app().registerGooglePlayServices(false);
        settle();
        assertEquals(0, count("app.preferences"));
    }

    @Test
    public void pushMessageBecomesNotificationOpeningItsUrl() {
        // Title and body come from the data keys; ttsurl becomes the push URL extra of the intent
        // that a tap on the notification sends.
        Notification notification = push("title", "Innstilt", "body", "Avgang 12:00 er innstilt",
                "ttsurl", "https://m.ferry.example/varsel/1", "sound", "default");

        assertEquals("mainchannel", notification.getChannelId());
        assertEquals("Innstilt", title(notification));
        assertEquals("Avgang 12:00 er innstilt", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Building MainActivity from the saved tap intent shows what a tap would open.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://m.ferry.example/varsel/1", opened._webView.getUrl());
    }

    @Test
    public void pushMessageFieldsFallBack() {
        // With no title a fixed title is used, and without ttsurl the tap intent carries no push
        // URL extra.
        Notification notification = push("body", "b");
        assertEquals("Torghatten", title(notification));
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("no.fenlazo.tts.pushTtsUrl"));

        // A non-empty gcm.n.title wins over the data title; an empty one falls back to the data
        // title.
        assertEquals("Fra konsollen", title(push("gcm.n.title", "Fra konsollen", "title", "Fra data")));
        assertEquals("Fra data", title(push("gcm.n.title", "", "title", "Fra data")));
    }
}
