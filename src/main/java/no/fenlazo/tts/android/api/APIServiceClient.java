package no.fenlazo.tts.android.api;

import android.content.Context;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.fenlazo.tts.android.util.TTSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIServiceClient {

        /*
         * Constants
         */

    public enum APIServiceResponseType {
        JSON_OBJECT, // Expect JSONObject
        JSON_ARRAY, // Expect JSONArray
    }

    /*
        * Private constants
        */

    private static final String CORE_API_SERVICE_URL
            = "http://m.ferry.example/service.php";
    private static final String DEFAULT_WEB_HOMEPAGE_URL
            = "http://m.ferry.example";
    private static final String GOOGLE_DRIVE_VIEWER_URL
            = "https://docs.google.com/viewer?url=";

    private static final String ENCODING_NAME_UTF_8 = "UTF-8";


        /*
         * Members
         */

    protected Context _appContext;
    protected RequestQueue _volleyRequestQueue;
    protected String _userAgent;

        /*
         * Constructor
         */

    public APIServiceClient(Context context) {
        _appContext = context;

        Locale defaultLocale = Locale.getDefault();

        _userAgent = "FerryApp/" + TTSUtil.getAppVersion(_appContext)
                + " (" + getDeviceModel()
                + "; Android; " + Build.VERSION.RELEASE
                + "; " + (defaultLocale != null ? defaultLocale.toString() : "?")
                + "; " + getEnvironment() + ")";

        _volleyRequestQueue = makeRequestQueue(_userAgent);
        _volleyRequestQueue.start();

    }

        /**
         * Constructs Google Drive PDF Viewer URL, i.e. https://docs.google.com/viewer?url=[PDF URL]
         * @param pdfURL PDF URL
         * @return Google Drive PDF Viewer URL, based on incoming PDF URL.
         */

    public String getGoogleDrivePDFViewerURL(String pdfURL) {
        try {
            return GOOGLE_DRIVE_VIEWER_URL + URLEncoder.encode(pdfURL, ENCODING_NAME_UTF_8);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getUserAgent() {
        return _userAgent;
    }

    public String getDeviceModel() {
        return Build.MANUFACTURER
                + " " + Build.BRAND
                + " " + Build.MODEL;
    }


    protected static RequestQueue makeRequestQueue(String userAgent) {

        HurlStack httpStack = new HurlStack();

        BasicNetwork httpStackNetwork = new BasicNetwork((HttpStack) httpStack);

        RequestQueue queue = new RequestQueue(new NoCache(), httpStackNetwork);

        return queue;
    }


    /**
     * Helper function: Call API service with GET, JSON response
     * @param servicename Application service name, i.e. "timetable.load"
     * @param parameters  Map of service-specific parameters to pass to the API service.
     * @param expectedResponseType  JSON response type
     * @param onCompleteListener    Callback to notify completion of the HTTP request.
     * @param onErrorListener       Callback to notify completion with error.
     */

    public void getFromAPIService(
            String servicename,
            Map<String, String> parameters,
            APIServiceResponseType expectedResponseType,
            final Response.Listener<Object> onCompleteListener,
            final Response.ErrorListener onErrorListener) {

        try {

            // Construct URL

            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append(CORE_API_SERVICE_URL);
            urlBuilder.append("?service=").append(URLEncoder.encode(servicename, ENCODING_NAME_UTF_8));

            if (parameters != null) {

                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    urlBuilder.append('&')
                            .append(URLEncoder.encode(entry.getKey(), ENCODING_NAME_UTF_8))
                            .append('=')
                            .append(URLEncoder.encode(entry.getValue(), ENCODING_NAME_UTF_8));
                }

            }

            callAPIService(
                    urlBuilder.toString(),
                    StringRequest.Method.GET,
                    null,
                    expectedResponseType,
                    onCompleteListener,
                    onErrorListener
            );

        }
        catch (UnsupportedEncodingException e) {
            // This code should be unreachable.
            // Although the specific encoding _is_ supported on all known platforms, this exception
            // is included by the URLEncoder.encode() method API.
            throw new RuntimeException(e);
        }

    }


    /**
     * Helper function: Call API service with POST, JSON form fields in response.
     * @param servicename Application service name, i.e. "timetable.load"
     * @param bodyFormParams    Map of body form parameters; service-specific. Null is ok.
     * @param expectedResponseType  JSON response type
     * @param onCompleteListener    Callback to notify completion of the HTTP request.
     * @param onErrorListener       Callback to notify completion with error.
     */

    public void postToAPIService(
            String servicename,
            Map<String, String> bodyFormParams,
            APIServiceResponseType expectedResponseType,
            final Response.Listener<Object> onCompleteListener,
            final Response.ErrorListener onErrorListener) {

        try {

            // Construct URL

            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append(CORE_API_SERVICE_URL);
            urlBuilder.append("?service=").append(URLEncoder.encode(servicename, ENCODING_NAME_UTF_8));

            callAPIService(
                    urlBuilder.toString(),
                    StringRequest.Method.POST,
                    bodyFormParams,
                    expectedResponseType,
                    onCompleteListener,
                    onErrorListener
                    );

        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Helper function: Call API service with given HTTP request method.
     * @param url Absolute URL to call
     * @param method HTTP request method
     * @param onCompleteListener    Callback to notify completion of the HTTP request.
     * @param onErrorListener       Callback to notify completion with error.
     */
    protected void callAPIService(
            final String url,
            final int method,
            final Map<String, String> bodyFormParams,
            final APIServiceResponseType expectedResponseType,
            final Response.Listener<Object> onCompleteListener,
            final Response.ErrorListener onErrorListener
    ) {

        StringRequest stringRequest = new StringRequest(
                method,
                url,
                null,
                onErrorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Set some useful headers...
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-Agent", _userAgent);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Body form fields
                return bodyFormParams;
            }


            @Override
            protected void deliverResponse(String response) {

                // Parse JSON response.

                Object jsonResponseObject;

                try {
                    switch (expectedResponseType) {
                        case JSON_ARRAY:
                            jsonResponseObject = new JSONArray(response);
                            break;
                        case JSON_OBJECT:
                        default:
                            jsonResponseObject = new JSONObject(response);
                    }
                }
                catch (JSONException e) {
                    onErrorListener.onErrorResponse(new VolleyError("API error: JSON error", e));
                    return;
                }

                onCompleteListener.onResponse(jsonResponseObject);

            }

        };

        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000, // Timeout for initial request, in ms
                0, // Max retry count (none)
                1f /* backoff multiplier */));

        // Schedule the request through the queue; it will be dispatched asynchronously

        _volleyRequestQueue.add(stringRequest);

    }


    /**
     * @return Tour operator's App default web homepage URL string.
     */
    public String getDefaultWebHomepageURLString() {
        return DEFAULT_WEB_HOMEPAGE_URL;
    }


    /**
     * Get app environment name
     * @return App environment
     */
    public String getEnvironment() {
        return "production";
    }

}
