package no.fenlazo.tts.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.Response;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.fenlazo.tts.android.data.model.Route;

public class StorageManagerTest extends AppTest {

    /** Loads the routes from the server; returns {routes, error}. */
    Object[] loadRoutes() throws InterruptedException {
        Object[] result = new Object[3];
        storage().loadRoutesFromAPI(app().getAPIServiceClient(), (routes, error) -> {
            result[0] = routes;
            result[1] = error;
            result[2] = true;
        });
        await(() -> result[2] != null);
        return result;
    }

    @Test
    public void pushTokenOfAnotherAppVersionReadsAsNull() throws Exception {
        storage().setPushtoken("token-1");
        assertEquals("token-1", storage().getPushtoken());

        PackageInfo update = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        update.versionName = "2.0";
        shadowOf(app().getPackageManager()).installPackage(update);
        assertNull(storage().getPushtoken());
    }

    @Test
    public void badSubscribedIdStopsReading() {
        app().getSharedPreferences("ttsprefs", Context.MODE_PRIVATE).edit()
                .putString("com.fenlazo.tts.pref.subscribed.routeids", "[\"101\",,\"103\"]").commit();
        assertEquals(Arrays.asList("101"), storage().getPrefSubscribedRouteIds());
    }

    @Test
    public void badRouteObjectsAreSkippedAndUnknownIdsNotFound() throws Exception {
        answers.put("app.routes", new Object[] {200, "[{\"id\":\"1\",\"name\":\"A\",\"url\":\"u\"},{\"id\":\"2\"},\"x\"]"});
        assertEquals(1, ((List<?>) loadRoutes()[0]).size());
        List<Route> cached = storage().getCachedRoutes();
        assertEquals(1, cached.size());
        assertEquals("A", storage().getCachedRouteById("1").getRouteName());
        assertNull(storage().getCachedRouteById("2"));
    }

    @Test
    public void unexpectedOrEmptyRouteAnswersAreErrorsAndKeepTheCache() throws Exception {
        loadRoutes();
        answers.put("app.routes", new Object[] {200, "{\"routes\":[]}"});
        assertEquals("API error: JSON error", ((Exception) loadRoutes()[1]).getMessage());
        answers.put("app.routes", new Object[] {200, "[]"});
        Object[] empty = loadRoutes();
        assertNull(empty[0]);
        assertEquals("Ingen ruter funnet", ((Exception) empty[1]).getMessage());
        assertEquals(2, storage().getCachedRoutes().size());
    }

    @Test
    public void getParametersAreUrlEncoded() throws Exception {
        Object[] done = new Object[1];
        Response.Listener<Object> listener = response -> done[0] = response;
        app().getAPIServiceClient().getFromAPIService("app.routes", Collections.singletonMap("søk etter", "a&b=c"),
                no.fenlazo.tts.android.api.APIServiceClient.APIServiceResponseType.JSON_ARRAY, listener, error -> done[0] = error);
        await(() -> done[0] != null);
        assertEquals("service=app.routes&s%C3%B8k+etter=a%26b%3Dc", requests.get(0)[2]);
    }
}
