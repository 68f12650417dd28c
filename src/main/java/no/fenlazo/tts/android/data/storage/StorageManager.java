package no.fenlazo.tts.android.data.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.fenlazo.tts.android.api.APIServiceClient;
import no.fenlazo.tts.android.data.model.Route;
import no.fenlazo.tts.android.util.TTSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager {

    public interface LoadRoutesFromAPICompletionHandler {
        void onLoadRoutesFromAPIComplete(List<Route> routes, Exception error);
    }

    public interface SendPrefsToAPICompletionHandler {
        void onSendPrefsToAPIComplete(Exception error);
    }

    private static final String PREFS_NAME = "ttsprefs";

    // NOTE: Do not edit stored pref keys -- previously stored values would no longer be found

    private static final String PREFS_KEY_FOR_PUSH_TOKEN = "com.fenlazo.tts.push.token";
    private static final String PREFS_KEY_FOR_PUSH_TOKEN_APPVERSION = "com.fenlazo.tts.push.token.appversion";
    private static final String PREFS_KEY_FOR_FIRSTLAUNCH_COMPLETE = "com.fenlazo.tts.firstlaunch.complete";
    private static final String PREFS_KEY_FOR_FIRST_SUBSCRIPTION_PROMPT_COMPLETE = "com.fenlazo.tts.firstsubscriptionprompt.complete";
    private static final String PREFS_KEY_FOR_HOMEPAGE_ROUTEID = "com.fenlazo.tts.pref.homepage.routeid";
    private static final String PREFS_KEY_FOR_SUBSCRIBED_ROUTEIDS = "com.fenlazo.tts.pref.subscribed.routeids";
    private static final String PREFS_KEY_FOR_QUIETHOURS_ENABLED = "com.fenlazo.tts.pref.quiethours.enabled";

    private static final String QUIETHOURS_START_DEFAULT_VALUE = "22:00";
    private static final String QUIETHOURS_END_DEFAULT_VALUE = "06:00";

    private static final String PREFS_KEY_FOR_QUIETHOURS_START = "com.fenlazo.tts.pref.quiethours.start";
    private static final String PREFS_KEY_FOR_QUIETHOURS_END = "com.fenlazo.tts.pref.quiethours.end";

    private static final String PREFS_KEY_FOR_CACHED_ROUTES = "com.fenlazo.tts.cached.routes";

    protected SharedPreferences _prefs;
    protected Context _appContext;

    public StorageManager(Context context) {
        _appContext = context;

        _prefs = _appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /** Get stored Homepage Route Id
     * @return Homepage Route Id if set, otherwise NULL
     */

    public String getPrefHomepageRouteId() { return _prefs.getString(PREFS_KEY_FOR_HOMEPAGE_ROUTEID, null); }


    /** Read and parse the list of subscribed routes from JSON preferences value
     * @return List of routeIds of routes that the user has opted in to being notified about
     */

    public List<String> getPrefSubscribedRouteIds() {

        List<String> routeList = Collections.emptyList();
        String prefsValueString = _prefs.getString(PREFS_KEY_FOR_SUBSCRIBED_ROUTEIDS, null);

        if (prefsValueString != null) {

            try {
                JSONArray prefsValueJsonArray = new JSONArray(prefsValueString);

                int numItems = prefsValueJsonArray.length();
                if (numItems > 0) {
                    routeList = new ArrayList<String>(numItems);
                    for (int i=0; i < numItems; ++i) {
                        try {
                            String routeId = prefsValueJsonArray.getString(i);
                            routeList.add(routeId);
                        }
                        catch (JSONException e) {
                            // Error reading array element -- stop reading.
                            break;
                        }
                    }
                }
            }
            catch (JSONException e) {
                // Error parsing route item array
            }

        }

        return routeList;

    }


    /** Get stored quiet hours enabled flag
    */

    public boolean getPrefQuietHoursEnabled() { return _prefs.getBoolean(PREFS_KEY_FOR_QUIETHOURS_ENABLED, false); }


    /** Get stored quiet hours start in HH:MM 24h hours
     * @return Quiet hours start in HH:MM 24h format
     */

    public String getPrefQuietHoursStart() {
        return _prefs.getString(PREFS_KEY_FOR_QUIETHOURS_START, QUIETHOURS_START_DEFAULT_VALUE);
    }


    /** Get stored quiet hours end time in HH:MM 24h format
     * @return Quiet hours end time in HH:MM 24h format
     */

    public String getPrefQuietHoursEnd() {
        return _prefs.getString(PREFS_KEY_FOR_QUIETHOURS_END, QUIETHOURS_END_DEFAULT_VALUE);
    }


    /**
     * Store string in shared preferences
     */

    protected void setPrefsString(String key, String value) {

        SharedPreferences.Editor prefsEditor = _prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();

    }


    protected void setPrefsBoolean(String key, boolean value) {

        SharedPreferences.Editor prefsEditor = _prefs.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.apply();

    }


    public void setPrefHomepageRouteId(String routeId) {

        setPrefsString(PREFS_KEY_FOR_HOMEPAGE_ROUTEID, routeId);

    }


    /** Store subscribed route ids
     * @param routeIdList List of routeIds of routes that the user has opted in to being notified about
     */

    public void setPrefSubscribedRouteIds(List<String> routeIdList) {

        JSONArray jsonArray = new JSONArray(routeIdList);
        String jsonArrayString = jsonArray.toString();

        setPrefsString(PREFS_KEY_FOR_SUBSCRIBED_ROUTEIDS, jsonArrayString);

    }


    public void setPrefQuietHoursEnabled(boolean value) { setPrefsBoolean(PREFS_KEY_FOR_QUIETHOURS_ENABLED, value); }


    /** Store quiet hours start time in HH:MM 24h hours
     * @param quietHoursStart Quiet hours start in HH:MM 24h format
     */

    public void setPrefQuietHoursStart(String quietHoursStart) {
        setPrefsString(PREFS_KEY_FOR_QUIETHOURS_START, quietHoursStart);
    }


    /** Store quiet hours end time in HH:MM 24h format
     * @param quietHoursEnd Quiet hours end in HH:MM 24h format
     */

    public void setPrefQuietHoursEnd(String quietHoursEnd) {
        setPrefsString(PREFS_KEY_FOR_QUIETHOURS_END, quietHoursEnd);
    }


    // NOTE: getPushtoken() will only return pushtokens matching the current app version

    public String getPushtoken() {

        String prefsPushTokenAppVersion = _prefs.getString(PREFS_KEY_FOR_PUSH_TOKEN_APPVERSION, null);
        String currentAppVersion = TTSUtil.getAppVersion(_appContext);

        if (!currentAppVersion.equals(prefsPushTokenAppVersion)) {
            // App just updated -- must re-register for notifications
            return null;
        }

        return _prefs.getString(PREFS_KEY_FOR_PUSH_TOKEN, null);

    }

    public void setPushtoken(String pushtoken) {

        String currentAppVersion = TTSUtil.getAppVersion(_appContext);

        setPrefsString(PREFS_KEY_FOR_PUSH_TOKEN, pushtoken);
        setPrefsString(PREFS_KEY_FOR_PUSH_TOKEN_APPVERSION, currentAppVersion);

    }

    public boolean getFirstlaunchComplete() {
        return _prefs.getBoolean(PREFS_KEY_FOR_FIRSTLAUNCH_COMPLETE, false);
    }

    public void setFirstlaunchComplete(boolean firstlaunchComplete) {
        setPrefsBoolean(PREFS_KEY_FOR_FIRSTLAUNCH_COMPLETE, firstlaunchComplete);
    }


    public boolean getFirstSubscriptionPromptComplete() {
        return _prefs.getBoolean(PREFS_KEY_FOR_FIRST_SUBSCRIPTION_PROMPT_COMPLETE, false);
    }

    public void setFirstSubscriptionPromptComplete(boolean firstSubscriptionPromptComplete) {
        setPrefsBoolean(PREFS_KEY_FOR_FIRST_SUBSCRIPTION_PROMPT_COMPLETE, firstSubscriptionPromptComplete);
    }


    /** Interpret passed JSON Array as a list of Route objects
     * @param jsonArray
     * @return
     */

    protected static List<Route> parseJsonRoutes(JSONArray jsonArray) {

        int numItems = jsonArray.length();

        List<Route> routeList = new ArrayList<Route>(numItems);

        if (numItems > 0) {
            for (int i = 0; i < numItems; ++i) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Route route = Route.FromJSONObject(jsonObject);
                    routeList.add(route);
                } catch (JSONException e) {
                    // Skip erroraous json object
                }
            }
        }

        return routeList;

    }


    /** Read and parse list of cached routes from JSON preferences value
     * @return List of cached available Routes
     */

    public List<Route> getCachedRoutes() {

        List<Route> retval = Collections.emptyList();

        String prefsValueString = _prefs.getString(PREFS_KEY_FOR_CACHED_ROUTES, null);

        if (prefsValueString == null) {
            return retval;
        }

        JSONArray routeArray;
        try {
            routeArray = new JSONArray(prefsValueString);
        }

        catch (JSONException e) {
            // Could not parse cached routes
            return retval;
        }

        retval = parseJsonRoutes(routeArray);

        return retval;
    }

    /** Lookup cached Route by Id
     * @param routeId
     */

    public Route getCachedRouteById(String routeId) {

        Route result = null;

        List<Route> cachedRoutes = getCachedRoutes();

        if (cachedRoutes != null) {
            for (Route route : cachedRoutes) {
                if (route.getRouteId().equals(routeId)) {
                    result = route;
                    break;
                }
            }
        }

        return result;

    }


    /**
     * Launch asynchronous load of routes from the Core API service and call completionHandler.onLoadRoutesFromAPIComplete()
     * with the result.
     *
     * @param completionHandler Completion handler listener
     */

    public void loadRoutesFromAPI(
            APIServiceClient apiClient,
            final LoadRoutesFromAPICompletionHandler completionHandler
    ) {

        Response.Listener apiResponseListener = new Response.Listener<Object>() {

            @Override
            public void onResponse(Object jsonObject) {

                List<Route> routes;

                if (jsonObject != null) {

                    if (jsonObject instanceof JSONArray) {

                        JSONArray jsonArray = (JSONArray)jsonObject;

                        routes = parseJsonRoutes(jsonArray);

                        if (routes.size() > 0) {

                            final String routeJsonString = jsonArray.toString();

                            // Cache results
                            setPrefsString(PREFS_KEY_FOR_CACHED_ROUTES, routeJsonString);

                            completionHandler.onLoadRoutesFromAPIComplete(routes, null);

                        }

                        else {

                            // Array parsed OK, but seems to contain no routes (!)

                            VolleyError error = new VolleyError("Ingen ruter funnet");

                            completionHandler.onLoadRoutesFromAPIComplete(null, error);

                        }

                    }

                    else {

                        JSONException error = new JSONException("Unexpected response format " + jsonObject.getClass().getName());

                        completionHandler.onLoadRoutesFromAPIComplete(null, error);

                    }

                }

                else {

                    JSONException error = new JSONException("Empty response");

                    completionHandler.onLoadRoutesFromAPIComplete(null, error);

                }

            }

        };

        Response.ErrorListener apiErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                completionHandler.onLoadRoutesFromAPIComplete(null, error);
            }
        };

        apiClient.getFromAPIService("app.routes",
                null,
                APIServiceClient.APIServiceResponseType.JSON_ARRAY,
                apiResponseListener, apiErrorListener);

    }


    /**
     * Launch asynchronous send of the notification preferences to the Core API service and call
     * completionHandler.onSendPrefsToAPIComplete() with the result.
     *
     * @param completionHandler Completion handler listener
     */

    public void sendPrefsToAPI(APIServiceClient apiClient,
                                    final SendPrefsToAPICompletionHandler completionHandler
    ) {

        String pushToken = getPushtoken();

        if ((pushToken == null) || (pushToken.length() < 1)) {

            // Not registered for notifications?

            VolleyError error = new VolleyError("Ikke registrert for pushmeldinger, kan ikke sende inn innstillinger.");

            completionHandler.onSendPrefsToAPIComplete(error);

            return;

        }

        Response.Listener apiResponseListener = new Response.Listener<Object>() {

            @Override
            public void onResponse(Object jsonObject) {

                completionHandler.onSendPrefsToAPIComplete(null);

            }

        };

        Response.ErrorListener apiErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                completionHandler.onSendPrefsToAPIComplete(error);
            }
        };

        Map<String, String> params = new HashMap<String, String>();

        params.put("device_token", pushToken);
        params.put("environment", apiClient.getEnvironment());
        params.put("device_os", "Android");
        params.put("device_os_version", Build.VERSION.RELEASE);
        params.put("device_type", apiClient.getDeviceModel());
        params.put("quiet_enabled", getPrefQuietHoursEnabled() ? "1" : "0");
        params.put("quiet_start", getPrefQuietHoursStart());
        params.put("quiet_end", getPrefQuietHoursEnd());

        List<String> subscribedRoutes = getPrefSubscribedRouteIds();

        JSONArray subscribedRouteIdsJsonArray = new JSONArray(subscribedRoutes);

        String jsonRoutesString = subscribedRouteIdsJsonArray.toString();
        params.put("routes", jsonRoutesString);

        apiClient.postToAPIService("app.preferences",
                params,
                APIServiceClient.APIServiceResponseType.JSON_OBJECT,
                apiResponseListener,
                apiErrorListener);

    }

}
