/*
 * Hosts an in-app web browser whose start page is either a URL passed in the launch intent or the
 * user's homepage, with a toolbar for back, forward, home, reload and settings. onCreate
 * configures the WebView, attaches page, progress and download callbacks, wires the toolbar and
 * loads the first page. Every page event and each onResume call updateWebViewToolbarButtons, which
 * reads getHomepageURL to decide whether Home is enabled. onResume and onPause report the visible
 * period to the application object, and onResume also checks Google Play Services and opens
 * settings on the first launch.
 */
package no.fenlazo.tts.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

import no.fenlazo.tts.android.data.model.Route;
import no.fenlazo.tts.android.data.storage.StorageManager;
import no.fenlazo.tts.android.util.TTSBroadcastIntents;

public class MainActivity extends Activity {

    /**
     * The fully qualified class name is used as the log tag.
     */
    private static final String LOGTAG = MainActivity.class.getName();

    private static final String PDF_MIMETYPE = "application/pdf";

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /*
     * WebView
     */
    protected WebView _webView;

    /*
     * WebView toolbar
     */
    protected ProgressBar _webViewProgressBar;
    /**
     * Enabled state of these buttons is kept in step with the WebView history and current page by
     * updateWebViewToolbarButtons.
     */
    protected Button _webViewToolbarButtonBack;
    protected Button _webViewToolbarButtonForward;
    protected Button _webViewToolbarButtonHome;
    protected Button _webViewToolbarButtonReload;
    protected Button _webViewToolbarButtonSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /*
         * WebView
         */
        _webView = findViewById(R.id.webview);

        /*
         * WebView toolbar
         */
        _webViewProgressBar = findViewById(R.id.webview_progress);
        _webViewToolbarButtonBack = findViewById(R.id.webview_toolbar_button_back);
        _webViewToolbarButtonForward = findViewById(R.id.webview_toolbar_button_forward);
        _webViewToolbarButtonHome = findViewById(R.id.webview_toolbar_button_home);
        _webViewToolbarButtonReload = findViewById(R.id.webview_toolbar_button_reload);
        _webViewToolbarButtonSettings = findViewById(R.id.webview_toolbar_button_settings);

        final TTSApp app = (TTSApp) getApplication();

        /*
         * WebView
         */

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // File access is turned off so pages in this WebView cannot load local file URLs.
        webSettings.setAllowFileAccess(false);
        // Together with overview mode, pages lay out at their declared viewport width and open
        // zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // The app's agent is appended in parentheses, so a base agent "B" with app agent "A"
        // becomes "B (A)"; if the WebView reports no base agent, "A" alone is used.
        final String baseUserAgentString = webSettings.getUserAgentString();
        final String appUserAgentString = app.getAPIServiceClient().getUserAgent();
        if (baseUserAgentString != null) {
            webSettings.setUserAgentString(baseUserAgentString + " (" + appUserAgentString + ")");
        } else {
            webSettings.setUserAgentString(appUserAgentString);
        }

        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Toolbar is refreshed first so Back and Forward reflect the failed load. The
                // retry button reloads the page and the cancel button only dismisses the dialog.
                updateWebViewToolbarButtons();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle("Feil");
                alertDialog.setMessage("Feil under lasting av side: " + description);
                alertDialog.setPositiveButton("Prøv på nytt", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        _webView.reload();
                        return;
                    }
                });
                alertDialog.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        return;
                    }
                });
                alertDialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateWebViewToolbarButtons();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                updateWebViewToolbarButtons();
            }
        });

        this._webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Bar stays visible below 100 and is hidden at 100; the toolbar is refreshed on
                // every tick so Home is enabled while a page is loading.
                _webViewProgressBar.setProgress(progress);
                _webViewProgressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);

                updateWebViewToolbarButtons();
            }
        });

        /*
         * WebView download listener
         */
        _webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Only PDF is handled, compared without case; a null mimetype falls through to the
                // unknown-type dialog.
                if (mimetype != null && mimetype.equalsIgnoreCase(PDF_MIMETYPE)) {

                    final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(Uri.parse(url), PDF_MIMETYPE);

                    // Asks the package manager whether any installed activity can view the PDF; if
                    // one can, the user picks it from a chooser, otherwise the PDF is shown inside
                    // this WebView through the viewer URL the API client builds.
                    List<ResolveInfo> pdfViewerApps = getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (pdfViewerApps != null && pdfViewerApps.size() > 0) {
                        Intent chooserIntent = Intent.createChooser(pdfIntent, "PDF");
                        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(chooserIntent);
                    } else {
                        final String viewerURL = app.getAPIServiceClient().getGoogleDrivePDFViewerURL(url);
                        _webView.loadUrl(viewerURL);
                    }

                } else {
                    // Any other type only produces a dialog naming the mimetype; nothing is
                    // downloaded.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setTitle("Ukjent filtype");
                    alertDialog.setMessage("Denne nettleseren kan ikke laste ned eller vise filer av typen: " + mimetype);
                    alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        /*
         * WebView Toolbar
         */
        this._webViewToolbarButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _webView.goBack();
            }
        });
        this._webViewToolbarButtonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _webView.goForward();
            }
        });
        this._webViewToolbarButtonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The homepage is recomputed on each click, so a homepage changed in settings
                // takes effect without restarting the activity.
                final String url = getHomepageURL();
                _webView.loadUrl(url);
            }
        });
        this._webViewToolbarButtonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _webView.reload();
            }
        });
        this._webViewToolbarButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        /*
         * Load initial page
         */
        String initialUrl = null;
        final Intent initialIntent = getIntent();
        final String pushTtsUrl = initialIntent.getStringExtra(TTSBroadcastIntents.MAINACTIVITY_EXTRA_TTSURL);
        if (pushTtsUrl != null && pushTtsUrl.length() > 0) {
            if (pushTtsUrl.startsWith("http://") || pushTtsUrl.startsWith("https://")) {
                initialUrl = pushTtsUrl;
            }
        }

        // Default to homepage if initialUrl is unset.
        if (initialUrl == null) {
            initialUrl = getHomepageURL();
        }

        this._webView.loadUrl(initialUrl);
    }

    /**
     * Each step must yield a non-empty value: the stored route id, the cached route for it, then
     * its web page URL; if any of these is missing, the default homepage from the API client is
     * returned.
     */
    protected String getHomepageURL() {

        final TTSApp app = (TTSApp) getApplication();

        // Web page of the route the user chose as homepage.
        final StorageManager storageManager = app.getStorageManager();
        final String routeId = storageManager.getPrefHomepageRouteId();
        if (routeId != null && routeId.length() > 0) {
            final Route route = storageManager.getCachedRouteById(routeId);
            if (route != null) {
                final String routeHomepage = route.getRouteWebPageURL();
                if (routeHomepage != null && routeHomepage.length() > 0) {
                    return routeHomepage;
                }
            }
        }

        // The default homepage.
        return app.getAPIServiceClient().getDefaultWebHomepageURLString();
    }

    protected void updateWebViewToolbarButtons() {

        this._webViewToolbarButtonBack.setEnabled(_webView.canGoBack());
        this._webViewToolbarButtonForward.setEnabled(_webView.canGoForward());

        String webHomePage = getHomepageURL();
        String webHomePageStripped = webHomePage;
        if (webHomePageStripped != null) {
            while (webHomePageStripped.length() > 0 && webHomePageStripped.endsWith("/")) {
                webHomePageStripped = webHomePageStripped.substring(0, webHomePageStripped.length() - 1);
            }
        }
        // getOriginalUrl is the URL first requested, before redirects, so a homepage that
        // redirects still counts as being on the homepage.
        String originalUrlStripped = _webView.getOriginalUrl();
        if (originalUrlStripped != null) {
            while (originalUrlStripped.length() > 0 && originalUrlStripped.endsWith("/")) {
                originalUrlStripped = originalUrlStripped.substring(0, originalUrlStripped.length() - 1);
            }
        }
        // A null homepage makes onHomePage false, so Home stays enabled.
        final boolean onHomePage = webHomePageStripped != null && webHomePageStripped.equals(originalUrlStripped);
        final int progress = this._webView.getProgress();
        final boolean isLoaded = progress >= 100;
        // Home is disabled only when the page has fully loaded and it is the homepage; on the
        // homepage at progress 100 it is disabled, at progress 60 it is enabled.
        this._webViewToolbarButtonHome.setEnabled(!isLoaded || !onHomePage);
    }

    protected void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none
        // left.
        if(_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final TTSApp app = (TTSApp) getApplication();
        // Set to true here and false in onPause, bracketing the time this activity is in the
        // foreground.
        app.updateActiveActivity(this, true);

        updateWebViewToolbarButtons();

        // The check may show a dialog or finish the activity; registration with Play Services
        // happens only when it reports success.
        boolean playServicesOK = checkGooglePlayServices();
        if (playServicesOK) {
            app.registerGooglePlayServices(false);
        } else {
            Log.e(LOGTAG, "Google Play Services unavailable");
        }

        if (playServicesOK) {
            final StorageManager storageManager = app.getStorageManager();
            // The flag is set before settings open because this onResume runs again when the user
            // returns from settings, and settings must not reopen then.
            if (! storageManager.getFirstlaunchComplete()) {
                storageManager.setFirstlaunchComplete(true);
                openSettings();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        final TTSApp app = (TTSApp) getApplication();
        app.updateActiveActivity(this, false);
    }

    /**
     * Returns true only for SUCCESS. A recoverable error shows the Play Services dialog and
     * returns false; any other error logs, calls finish and still returns false, so the rest of
     * onResume skips registration and the first-launch step.
     */
    protected boolean checkGooglePlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, MainActivity.this,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Log.e(LOGTAG, "This device is not supported.");
            finish();
        }
        return false;
    }
}
