/*
 * Shared helpers used from setUp and while driving screens. reset clears static fields of four app
 * classes by reflection, empties the recorded requests, served files and players, hooks
 * MediaPlayer creation, and makes Telecom accept every call. Once per JVM, serveApiHosts starts an
 * HttpServer and installs a URL handler that reroutes https requests for hosts ending in .example
 * to it. Requests are queued as arrays that nextRequest checks in order and parses. Other helpers
 * build call pushes, deliver them to the messaging service, locate views and WebViews, call the
 * page bridge, and read the connection map.
 */
package ru.garveto.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.AudioDeviceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.os.Looper;
import android.telecom.TelecomManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

/** Shared test setup: the app's static state, the server's hosts served locally, pushes. */
final class TestSupport {
    /** Requests that reached the server: "METHOD path", Authorization, body. */
    static final BlockingQueue<String[]> REQUESTS = new LinkedBlockingQueue<>();
    /**
     * Path to bytes; a path found here is served with status 200 and its bytes.
     */
    static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * Filled by the create listener in reset, so the most recently created player comes last.
     */
    static final List<ShadowMediaPlayer> PLAYERS = new ArrayList<>();
    /**
     * Kept for the whole JVM because URL.setURLStreamHandlerFactory may be set only once; a second
     * call throws an Error.
     */
    private static HttpServer server;

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the process-wide state of the app's classes, as a new process would have it. */
    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[] {GarvetoCallManager.class, GarvetoWebViewPool.class,
                GarvetoRingtonePlayer.class, GarvetoCallService.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static fields are reset; instance fields and synthetic fields are skipped.
                if (!Modifier.isStatic(modifiers) || field.isSynthetic()) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                // Maps are cleared in place, which also covers final maps that cannot be replaced.
                if (value instanceof Map) ((Map<?, ?>) value).clear();
                if (Modifier.isFinal(modifiers)) continue;
                Class<?> kind = field.getType();
                // Each non-final static gets a blank value by type: a String becomes "", a boolean
                // false, an int 0, a long 0L, and any reference null.
                Object empty = kind == String.class ? "" : kind == boolean.class ? (Object) false
                        : kind == int.class ? (Object) 0 : kind == long.class ? (Object) 0L : null;
                field.set(null, empty);
            }
        }
        REQUESTS.clear();
        FILES.clear();
        PLAYERS.clear();
        // Every MediaPlayer the app creates is captured through its shadow, which is what ringing
        // inspects.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(shadow));
        // Every data source reports a 1000 ms duration with no preparation delay, so players
        // prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app().getSystemService(TelecomManager.class))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        serveApiHosts();
    }

    /**
     * Serves the hosts that the code names from a local server in this JVM; the code's URLs stay
     * as they are.
     */
    private static synchronized void serveApiHosts() throws IOException {
        if (server != null) return;
        // Port 0 lets the system choose a free loopback port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Records "METHOD path", the Authorization header (null when it is absent) and the
            // body decoded as UTF-8.
            REQUESTS.add(new String[] {exchange.getRequestMethod() + " " + path,
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(body, StandardCharsets.UTF_8)});
            byte[] reply = FILES.getOrDefault(path, "{}".getBytes(StandardCharsets.UTF_8));
            // A registered path gets 200 with its bytes, and a path ending in call-signal gets 200
            // with "{}"; anything else gets 404 with "{}".
            exchange.sendResponseHeaders(FILES.containsKey(path) || path.endsWith("call-signal") ? 200 : 404, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        URLStreamHandler local = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Requests to any host outside .example fail with IOException, so tests never
                // reach a real network.
                if (!url.getHost().endsWith(".example")) throw new IOException("no network");
                // Keeps the path and query from getFile but sends them over plain http to the
                // local port.
                return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
            }
        };
        // Only https is rerouted; returning null for other protocols leaves the default handlers
        // in place.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? local : null);
    }

    /** The next request to the server, as JSON fields when it has a body. */
    static JSONObject nextRequest(String expectedPathAndMethod) throws Exception {
        String[] request = REQUESTS.poll(10, TimeUnit.SECONDS);
        if (request == null) throw new AssertionError("no request for " + expectedPathAndMethod);
        // Requests must be consumed in arrival order; an earlier, unconsumed request with a
        // different path fails the assertion.
        if (!request[0].equals(expectedPathAndMethod)) throw new AssertionError("request " + request[0]);
        // An empty body yields an empty object, so the authorization can still be added to it.
        JSONObject json = request[2].isEmpty() ? new JSONObject() : new JSONObject(request[2]);
        // String.valueOf turns a missing header into the text "null".
        return json.put("authorization", String.valueOf(request[1]));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work finished on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, with the main looper run between checks.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    static Map<String, String> callPush(String callId, String mode, String name) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "call");
        data.put("call_id", callId);
        // The ids are derived from the call id, so for c3 they are user-c3 and conversation-c3,
        // which the tests expect in signals.
        data.put("from_user_id", "user-" + callId);
        data.put("from_username", name);
        data.put("mode", mode);
        data.put("conversation_id", "conversation-" + callId);
        data.put("transport", "livekit");
        return data;
    }

    /** Whether the ringtone player is playing; prepared players start on the main looper. */
    static boolean ringing() {
        // Idles first because prepared players are started on the main looper.
        idle();
        // Only the most recently created player decides the result.
        return !PLAYERS.isEmpty()
                && PLAYERS.get(PLAYERS.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** The views that show the text or carry it as their content description. */
    static List<View> views(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** The views of the type in the tree, depth first. */
    static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        // The loop condition keeps it from descending into views that are not ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static WebView webView(Activity activity) {
        List<WebView> found = find(activity.getWindow().getDecorView(), WebView.class);
        // The first WebView in depth-first order, or null when the screen has none.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Calls the GarvetoAndroid bridge that the page's WebView holds, as the page would. */
    static Object bridge(WebView page, String method, Object... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("GarvetoAndroid");
        // Matches public methods by name and argument count only, and invokes the first one found.
        for (Method candidate : bridge.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) continue;
            candidate.setAccessible(true);
            Object result = candidate.invoke(bridge, args);
            // Runs work the bridge posted to the main looper before returning.
            idle();
            return result;
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** The launcher screen, once it shows the page. */
    static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The 200 ms idle lets delayed page setup finish before tests look for the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return main;
    }

    static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    static void saveToken(String token) {
        // commit writes synchronously, so the token is stored before any app code reads it.
        app().getSharedPreferences("garveto_push", 0).edit().putString("auth_token", token).commit();
    }

    /** Delivers a push to the app's messaging service, as Firebase would. */
    static GarvetoCallConnection deliverPush(Map<String, String> data) {
        // Each delivery creates a fresh service instance through its create lifecycle.
        Robolectric.buildService(GarvetoFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("garveto@fcm").setData(data).build());
        idle();
        // Returns null when the push registered no connection for its call id.
        return connection(GarvetoCallManager.value(data, "call_id"));
    }

    static GarvetoCallConnection connection(String callId) {
        // Reads the manager's static call-id-to-connection map, the same map reset clears.
        return TestSupport.<Map<String, GarvetoCallConnection>>staticField(
                GarvetoCallManager.class, "CONNECTIONS").get(callId);
    }

    @SuppressWarnings("unchecked")
    static <T> T staticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Reads a static field only; the unchecked cast means a wrong type parameter fails
            // where the value is used.
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion failures in the calling test.
            throw new AssertionError(e);
        }
    }
}
