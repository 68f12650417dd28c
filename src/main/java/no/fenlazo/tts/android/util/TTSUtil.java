package no.fenlazo.tts.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small app-wide helpers.
 */
public class TTSUtil {

    /**
     * The app's version name, read from the package manager; an empty string when it can't be
     * read, never null.
     */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private TTSUtil() {

    }
}
