package no.fenlazo.tts.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import no.fenlazo.tts.android.data.storage.StorageManager;

/**
 * Runs each test in the app that the manifest names, with the app's requests answered on
 * loopback through the JVM's proxy setting, as the start does. Answers are per service:
 * {status, body}; app.routes answers ROUTES and any other service {} unless set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String ROUTES = "[{\"id\":\"101\",\"name\":\"Nordvik\",\"url\":\"http://m.ferry.example/101\"},"
            + "{\"id\":\"102\",\"name\":\"Holmen\",\"url\":\"http://m.ferry.example/102\"}]";

    /** Each request as {method, service, query, body}. */
    final List<String[]> requests = new CopyOnWriteArrayList<>();
    final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** Requests wait for a permit before they are answered. */
    final Semaphore gate = new Semaphore(1000);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        answers.put("app.routes", new Object[] {200, ROUTES});
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String service = query.replaceAll(".*service=([^&]*).*", "$1");
            requests.add(new String[] {exchange.getRequestMethod(), service, query,
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            gate.acquireUninterruptibly();
            Object[] answer = answers.getOrDefault(service, new Object[] {200, "{}"});
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AppStart.useServerOnThisMachine(String.valueOf(server.getAddress().getPort()));
    }

    /** Also drops LocalBroadcastManager's instance, so that the next test's app gets its own. */
    @After
    public void stopServer() throws ReflectiveOperationException {
        gate.release(1000);
        server.stop(0);
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static TTSApp app() {
        return (TTSApp) RuntimeEnvironment.getApplication();
    }

    static StorageManager storage() {
        return app().getStorageManager();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, for checks that nothing happens. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    int count(String service) {
        return (int) requests.stream().filter(request -> request[1].equals(service)).count();
    }

    /** The form fields of the last request to the service. */
    Map<String, String> lastForm(String service) {
        Map<String, String> fields = new TreeMap<>();
        String body = requests.stream().filter(request -> request[1].equals(service)).reduce((a, b) -> b).get()[3];
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Clicks a button of the latest alert, as a user would. */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert's title and message, or null when none is showing. */
    static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
    }
}
