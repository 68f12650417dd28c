/*
 * Checks MainActivity against AppTest's loopback server: what the WebView loads on launch and from
 * a push URL extra, how the toolbar buttons and the back key follow the WebView history,
 * page-error and download handling, and Play services registration on resume. launch returns a
 * fully set-up activity for each case, and the tests reach into package-visible fields such as
 * _webView and the toolbar buttons. Robolectric's ShadowWebView records loads and navigation calls
 * instead of rendering, so page events are produced by calling the WebViewClient callbacks by
 * hand.
 */
package no.fenlazo.tts.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    /**
     * A null pushUrl leaves the extra out entirely; an empty string is still put in, and
     * pushUrlLoadsOnlyHttpAndHttps shows that both fall back to the home page.
     */
    static MainActivity launch(String pushUrl) {
        Intent intent = new Intent(app(), MainActivity.class);
        if (pushUrl != null) {
            intent.putExtra("no.fenlazo.tts.pushTtsUrl", pushUrl);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Shows the URL the activity asked for, not a page that was actually fetched.
     */
    static String loadedUrl(MainActivity activity) {
        return shadowOf(activity._webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsDefaultHomePageWithAppUserAgent() {
        MainActivity activity = launch(null);

        // This is the home page when no homepage route is saved; SettingsActivityTest shows that a
        // picked route replaces it.
        assertEquals("http://m.ferry.example", loadedUrl(activity));
        String appAgent = app().getAPIServiceClient().getUserAgent();
        assertTrue(appAgent.startsWith("FerryApp/1.0 ("));
        // The WebView's agent is the platform default with the app's agent appended in
        // parentheses, as in "<default> (FerryApp/1.0 (...))".
        assertTrue(activity._webView.getSettings().getUserAgentString().endsWith(" (" + appAgent + ")"));
        // The notification channel already exists once the activity is set up.
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals("Rutevarsler", notifications.getNotificationChannel("mainchannel").getName());
    }

    @Test
    public void pushUrlLoadsOnlyHttpAndHttps() {
        assertEquals("https://m.ferry.example/varsel", loadedUrl(launch("https://m.ferry.example/varsel")));
        assertEquals("http://m.ferry.example/varsel", loadedUrl(launch("http://m.ferry.example/varsel")));
        // A javascript: URL and an empty string are both refused, and the home page is loaded
        // instead.
        assertEquals("http://m.ferry.example", loadedUrl(launch("javascript:alert(1)")));
        assertEquals("http://m.ferry.example", loadedUrl(launch("")));
    }

    @Test
    public void toolbarAndBackKeyFollowHistory() {
        MainActivity activity = launch(null);
        ShadowWebView webView = shadowOf(activity._webView);
        assertFalse(activity._webViewToolbarButtonBack.isEnabled());

        // History is pushed by hand, and onPageFinished is then called because the button states
        // are checked after that event.
        webView.pushEntryToHistory("http://m.ferry.example");
        webView.pushEntryToHistory("http://m.ferry.example/a");
        webView.getWebViewClient().onPageFinished(activity._webView, "http://m.ferry.example/a");
        assertTrue(activity._webViewToolbarButtonBack.isEnabled());
        assertFalse(activity._webViewToolbarButtonForward.isEnabled());

        activity._webViewToolbarButtonBack.performClick();
        webView.getWebViewClient().onPageFinished(activity._webView, "http://m.ferry.example");
        // Clicking back navigates once; the following onPageFinished is what enables forward.
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity._webViewToolbarButtonForward.isEnabled());
        activity._webViewToolbarButtonForward.performClick();
        assertEquals(1, webView.getGoForwardInvocations());
        activity._webViewToolbarButtonReload.performClick();
        assertEquals(1, webView.getReloadInvocations());
        // Loading a different page first makes the home click show up as a fresh load of the home
        // URL.
        activity._webView.loadUrl("http://m.ferry.example/b");
        activity._webViewToolbarButtonHome.performClick();
        assertEquals("http://m.ferry.example", loadedUrl(activity));
        activity._webViewToolbarButtonSettings.performClick();
        // Robolectric only records the Settings intent; the activity is not started.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press goes back in the WebView and keeps the activity open; the second,
        // with no history to go back through, finishes it.
        activity.onBackPressed();
        assertEquals(2, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeIsDisabledOnlyOnTheFullyLoadedHomePage() {
        MainActivity activity = launch(null);
        // The progress is kept in an array so the anonymous WebView below can read a value that is
        // changed later.
        final int[] progress = {100};
        // Replaces the activity's WebView with one whose getProgress is controlled here;
        // updateWebViewToolbarButtons reads the field directly, so it sees the new view.
        activity._webView = new WebView(activity) {
            @Override
            public int getProgress() {
                return progress[0];
            }
        };
        // The home URL with a trailing slash still counts as the home page, so at 100 percent home
        // is off.
        activity._webView.loadUrl("http://m.ferry.example/");
        activity.updateWebViewToolbarButtons();
        assertFalse(activity._webViewToolbarButtonHome.isEnabled());

        // At 60 percent the home page is still loading, so home turns on again; a different URL at
        // 100 percent also leaves it on.
        progress[0] = 60;
        activity.updateWebViewToolbarButtons();
        assertTrue(activity._webViewToolbarButtonHome.isEnabled());

        progress[0] = 100;
        activity._webView.loadUrl("http://m.ferry.example/other");
        activity.updateWebViewToolbarButtons();
        assertTrue(activity._webViewToolbarButtonHome.isEnabled());
    }

    @Test
    public void pageLoadErrorDialogRetriesOrCancels() {
        MainActivity activity = launch(null);
        ShadowWebView webView = shadowOf(activity._webView);

        // The dialog message is a fixed prefix followed by the description passed in.
        webView.getWebViewClient().onReceivedError(activity._webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://m.ferry.example");
        assertEquals("Feil: Feil under lasting av side: net::ERR_NAME_NOT_RESOLVED", alert());
        // The positive button reloads; the negative one below only dismisses, so the reload count
        // stays at 1.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, webView.getReloadInvocations());

        webView.getWebViewClient().onReceivedError(activity._webView, -2, "net::ERR", "http://m.ferry.example");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(alert());
        assertEquals(1, webView.getReloadInvocations());
    }

    @Test
    public void downloadsOpenPdfsAndRefuseOtherTypes() {
        MainActivity activity = launch(null);
        String pdf = "http://m.ferry.example/rute plan.pdf?a=1&b=2";

        // With no app for PDFs, the URL is form-encoded into the Google Docs viewer address: the
        // space becomes '+', and ':', '/', '?', '=' and '&' are percent-escaped.
        shadowOf(activity._webView).getDownloadListener().onDownloadStart(pdf, "", "", "application/pdf", 10);
        assertEquals("https://docs.google.com/viewer?url=http%3A%2F%2Fm.ferry.example%2Frute+plan.pdf%3Fa%3D1%26b%3D2", loadedUrl(activity));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(pdf), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.View";
        // Once an app resolves ACTION_VIEW for this URL and type, a chooser is offered instead of
        // the viewer; the type is given in upper case, and it is still matched.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, viewer);
        shadowOf(activity._webView).getDownloadListener().onDownloadStart(pdf, "", "", "APPLICATION/PDF", 10);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse(pdf), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // Any other type is refused with an alert that names it.
        shadowOf(activity._webView).getDownloadListener().onDownloadStart("http://m.ferry.example/a.zip", "", "", "application/zip", 10);
        assertEquals("Ukjent filtype: Denne nettleseren kan ikke laste ned eller vise filer av typen: application/zip", alert());
    }

    @Test
    public void resumeWithPlayServicesRegistersAndOpensSettingsOnFirstLaunchOnly() throws Exception {
        // Play services is installed before launch, and auto-init is switched off first so that
        // the assertion shows the activity switching it on.
        AppStart.installPlayServices();
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        MainActivity activity = launch(null);

        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // The preferences request is sent from another thread, so await idles the looper until it
        // arrives.
        await(() -> count("app.preferences") == 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, storage().getPushtoken());
        assertEquals(token, lastForm("app.preferences").get("device_token"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second launch starts nothing, and with the same token already stored it sends no
        // second preferences request.
        MainActivity second = launch(null);
        assertNull(shadowOf(second).getNextStartedActivity());
        settle();
        assertEquals(1, count("app.preferences"));
    }

    @Test
    public void resumeWithoutPlayServicesShowsTheErrorDialog() throws Exception {
        // Play services was not installed, so resume shows its error alert; the activity does not
        // finish and does not move on to Settings.
        MainActivity activity = launch(null);

        assertTrue(alert().startsWith("Google Play-tjenester: "));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // settle gives background work time to run; still no token is stored and no request
        // reaches the server.
        settle();
        assertNull(storage().getPushtoken());
        assertEquals(0, requests.size());
    }
}
