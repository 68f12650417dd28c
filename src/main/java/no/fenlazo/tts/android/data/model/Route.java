package no.fenlazo.tts.android.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Route {

    /*
     * Members
     */

    protected String _routeId;
    protected String _routeName;
    protected String _routeWebPageURL;

    /*
     * Constructors
     */

    /**
     * Route domain model object constructor.
     *  @param routeId
     * @param routeName
     * @param routeWebPageURL
     */

    public Route(
            String routeId,
            String routeName,
            String routeWebPageURL
    ) {
        _routeId = routeId;
        _routeName = routeName;
        _routeWebPageURL = routeWebPageURL;

    }

    /*
     * Public methods
     */

    /**
     * @return routeId
     */

    public String getRouteId() {
        return _routeId;
    }

    /**
     * @return routeName
     */
    public String getRouteName() { return _routeName; }


    /**
     * @return URL to route web page HTML (not JSON schedule)
     */
    public String getRouteWebPageURL() {
        return _routeWebPageURL;
    }


    /**
     * Static factory constructor: Take a JSONObject and make a Route.
     * @param json JSON-encoded Route.
     * @return Route.
     * @throws JSONException
     */


    public static Route FromJSONObject(JSONObject json) throws JSONException {

        String routeId = json.getString("id");
        String routeName = json.getString("name");
        String routeUrl = json.getString("url");

        return new Route(routeId, routeName, routeUrl);
    }


}
