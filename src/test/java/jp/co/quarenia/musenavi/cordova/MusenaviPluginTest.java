/*
 * Tests the plugin's actions by running them through Cordova's own PluginManager inside a
 * Robolectric host activity, and checks each result the app's JavaScript would receive. The
 * overridden sendPluginResult puts every result into a blocking queue. next() runs the main looper
 * and then waits on that queue, skipping NO_RESULT. Screen actions are followed through the intent
 * the plugin started: the screen is built, its views and posted request are inspected, and its
 * result code goes back through Host.onActivityResult to CordovaInterfaceImpl. The thread pool
 * records its threads and what they throw, so the download test can check that background work
 * ended cleanly.
 */
package jp.co.quarenia.musenavi.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs each action as Cordova does: the plugin registered with Cordova's PluginManager, its
 * results read where they reach the web view, screen results handed back through
 * CordovaInterfaceImpl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusenaviPluginTest.PostingWebView.class)
public class MusenaviPluginTest {

    /**
     * The service name used both when registering the plugin and in every exec call; if the two
     * differ, PluginManager finds no plugin.
     */
    private static final String SERVICE = "MusenaviPlugin";

    /**
     * Gives the download test a fresh directory for the saved file, deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Results can arrive from the main thread or from pool threads, so a blocking queue lets
     * next() wait for them.
     */
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    /** Cordova's thread pool, its threads and what they throw, which would end the app. */
    private final List<Thread> workers = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each thread the pool creates is kept and gets a handler that collects its throwables;
     * without the handler, a throw after a result was sent would go unnoticed by the test.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setUncaughtExceptionHandler((failed, e) -> uncaught.add(e));
        workers.add(thread);
        return thread;
    });
    private Host host;
    private PluginManager pluginManager;

    /** The app's activity, forwarding screen results to Cordova as CordovaActivity does. */
    public static class Host extends AppCompatActivity {
        /**
         * Assigned by setUp right after the activity is created; onActivityResult dereferences it,
         * so it must be set before any screen result comes back.
         */
        CordovaInterfaceImpl cordova;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // CordovaInterfaceImpl routes the result to the plugin that started the screen for a
            // result; without this call, no screen test would ever receive its final result.
            cordova.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Records what a WebView was asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Hold the arguments of the latest postUrl call and stay null until one is made.
         */
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            postedUrl = url;
            postedBody = new String(body, StandardCharsets.UTF_8);
        }
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).create().get();
        host.cordova = new CordovaInterfaceImpl(host, threadPool);
        CordovaPreferences preferences = new CordovaPreferences();
        // Catches every result the plugin sends, including NO_RESULT and keep-callback results,
        // instead of passing it to the JavaScript bridge.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(host, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        // One plugin entry with onload false, so Cordova creates the plugin the first time an
        // action is sent to it.
        webView.init(host.cordova, Collections.singletonList(
                new PluginEntry(SERVICE, MusenaviPlugin.class.getName(), false)), preferences);
        pluginManager = webView.getPluginManager();
    }

    private PluginResult exec(String action, String args) throws InterruptedException {
        // The callback id is the action name plus "1", for example "download1"; the overridden
        // sendPluginResult ignores it.
        pluginManager.exec(SERVICE, action, action + "1", args);
        return next();
    }

    /**
     * The next result that the app's JavaScript sees. NO_RESULT never reaches it, and download
     * sends it after starting the transfer, which may already have ended.
     */
    private PluginResult next() throws InterruptedException {
        // Runs the work the plugin posted to the main thread, so results sent from there are
        // queued before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        PluginResult result;
        do {
            // Each poll waits up to 10 seconds and yields null on timeout, which ends the loop;
            // callers then fail when they read the null result.
            result = results.poll(10, TimeUnit.SECONDS);
        } while (result != null && result.getStatus() == PluginResult.Status.NO_RESULT.ordinal());
        return result;
    }

    private void assertSuccess(String message, PluginResult result) {
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    private void assertError(PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Messages are JSON-encoded, so a string result keeps its quotes; every failing action in
        // these tests is expected to report exactly this text.
        assertEquals("\"error!!\"", result.getMessage());
    }

    /**
     * Options shared by all screen actions, written with single quotes, which org.json accepts.
     * '#0000FF' should become Color.BLUE and '#FFFFFF' Color.WHITE, and the space in 'token 1'
     * tests URL encoding.
     */
    private static final String SCREEN = "'title':'Profile','tintColor':'#00AA00','toolbarTextColor':'#FFFFFF',"
            + "'toolbarTintColor':'#0000FF','userAccessToken':'token 1'";

    /** Opens the screen that the action started, as Android would. */
    private <T extends AbstractWebViewActivity> ActivityController<T> open(Class<T> screen, String action, String options) {
        // The extra options are joined inside the same object, so they must start with a comma:
        // ",'url':'x'" gives [{...,'url':'x'}].
        pluginManager.exec(SERVICE, action, action + "1", "[{" + SCREEN + options + "}]");
        // Takes the intent that the plugin started for a result through the host; checking its
        // class shows that the action opened the right screen.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so its views and web view are
        // in place.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private void finishScreen(Activity screen) {
        assertTrue(screen.isFinishing());
        // receiveResult matches the screen's intent to the earlier startActivityForResult call to
        // find its request code, then delivers the screen's result code with no data.
        shadowOf(host).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    }

    private static PostingWebView posted(AbstractWebViewActivity screen) {
        // The shadow installed by @Config for every WebView, holding what this screen posted.
        return Shadow.extract(screen.getWebView());
    }

    private static <T extends View> T view(Activity screen, String name) {
        // Resolves the view id by name in the screen's package at run time; if the name is not
        // found, getIdentifier returns 0 and no view matches.
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    @Test
    public void showUserEditWebViewShowsTheOptionsAndSucceedsOnTheButton() throws Exception {
        // The backend settings the user-edit page reads: the base URL plus "user/edit" gives the
        // posted URL, and the key is added to the body.
        host.getSharedPreferences("baasatrakuza", Context.MODE_PRIVATE).edit()
                .putString("base_url", "http://127.0.0.1:8080/").putString("tenant_security_key", "secret").commit();
        UserEditWebViewActivity screen = open(UserEditWebViewActivity.class, "showUserEditWebView",
                ",'note':'Read me','noteTextColor':'#FF0000','noteTextStyle':'bold','buttonText':'Done'").get();

        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("Profile", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Toolbar toolbar = view(screen, "toolbar");
        // toolbarTintColor sets the toolbar background.
        assertEquals(Color.BLUE, ((ColorDrawable) toolbar.getBackground()).getColor());
        // Checks every TextView child of the toolbar, the title included, against
        // toolbarTextColor.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                assertEquals(Color.WHITE, ((TextView) toolbar.getChildAt(i)).getCurrentTextColor());
            }
        }
        TextView note = view(screen, "note");
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Read me", note.getText().toString());
        assertEquals(Color.RED, note.getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, note.getTypeface());
        assertEquals(View.VISIBLE, view(screen, "bottom_toolbar").getVisibility());
        // The web view must be the first child of the container.
        assertEquals(screen.getWebView(), ((ViewGroup) view(screen, "container")).getChildAt(0));
        assertEquals("http://127.0.0.1:8080/user/edit", posted(screen).postedUrl);
        // "token 1" is URL-encoded as token%201, followed by the stored key "secret".
        assertEquals("user_access_token=token%201&tenant_security_key=secret", posted(screen).postedBody);

        TextView button = view(screen, "button");
        assertEquals("Done", button.getText().toString());
        // The button should finish the screen with a result that the plugin turns into "OK" once
        // it is forwarded.
        button.performClick();
        finishScreen(screen);
        assertSuccess("\"OK\"", next());
    }

    @Test
    public void showEntrySurveyWebViewSucceedsOnTheCompletionLink() throws Exception {
        EntrySurveyWebViewActivity screen = open(EntrySurveyWebViewActivity.class, "showEntrySurveyWebView",
                ",'url':'http://127.0.0.1:8080/entry'").get();
        assertEquals("http://127.0.0.1:8080/entry", posted(screen).postedUrl);
        // Only the encoded token at the start is checked, because this test stores no tenant key.
        assertTrue(posted(screen).postedBody.startsWith("user_access_token=token%201&"));
        assertEquals(View.GONE, view(screen, "note").getVisibility());
        assertEquals(View.GONE, view(screen, "bottom_toolbar").getVisibility());

        WebViewClient client = shadowOf(screen.getWebView()).getWebViewClient();
        // An ordinary link is not intercepted, so it loads in the page and the screen stays open.
        assertFalse(client.shouldOverrideUrlLoading(screen.getWebView(), "http://127.0.0.1:8080/entry/2"));
        assertFalse(screen.isFinishing());
        // An apicall link is intercepted, and the screen sets RESULT_OK before it finishes.
        assertTrue(client.shouldOverrideUrlLoading(screen.getWebView(), "apicall://complete"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        finishScreen(screen);
        assertSuccess("\"OK\"", next());
    }

    @Test
    public void aScreenWithBackDisabledKeepsTheBackKeyAndReportsNothingWhenClosed() throws Exception {
        EntrySurveyWebViewActivity screen = open(EntrySurveyWebViewActivity.class, "showEntrySurveyWebView",
                ",'url':'http://127.0.0.1:8080/entry','backEnabled':false").get();
        // backEnabled false must remove the home-as-up button.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The back key is not handled by the screen and does not finish it.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());

        screen.finish();
        finishScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // poll without waiting, after the looper has run; null means nothing was sent at all,
        // because even NO_RESULT would be queued.
        assertNull(results.poll());
    }

    @Test
    public void showTicketWebViewReportsTheBoughtTicketAndTheClose() throws Exception {
        ActivityController<TicketWebViewActivity> controller = open(TicketWebViewActivity.class, "showTicketWebView",
                ",'url':'http://127.0.0.1:8080/ticket'");
        TicketWebViewActivity screen = controller.get();
        assertEquals("http://127.0.0.1:8080/ticket", posted(screen).postedUrl);
        // This screen is expected to post the token unencoded, between other fields of the body.
        assertTrue(posted(screen).postedBody.contains("&user_access_token=token 1&"));

        WebView webView = screen.getWebView();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "apicall://ticket?ticketgroup_cd=T1&buy_history_no=42");
        PluginResult bought = next();
        // The callback is kept open so that the later closed event can still reach it.
        assertTrue(bought.getKeepCallback());
        assertSuccess("{\"eventName\":\"ticketBought\",\"ticketgroupCd\":\"T1\",\"buyHistoryNo\":\"42\"}", bought);

        // Destroying the screen should send the closed event, with isTicketBought true because a
        // ticket was bought first.
        controller.pause().stop().destroy();
        assertSuccess("{\"eventName\":\"closed\",\"isTicketBought\":true}", next());
    }

    @Test
    public void theStoredAccessTokenIsReadAndRemoved() throws Exception {
        // The token is read from the default SharedPreferences under the key "accessToken".
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("accessToken", "abc").commit();
        assertSuccess("\"abc\"", exec("getNativeUserAccessToken", "[]"));

        assertSuccess("\"OK\"", exec("removeNativeUserAccessToken", "[]"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host).contains("accessToken"));
        // Once the token is removed, the get action answers with a null message rather than an
        // error.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, exec("getNativeUserAccessToken", "[]").getMessageType());
    }

    @Test
    public void downloadWritesTheBodyToTheFileOrFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            byte[] body = "hello, file".getBytes(StandardCharsets.UTF_8);
            // HttpServer contexts match by path prefix, so this handler also serves
            // "/file/missing" and answers 404 to any path other than "/file".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/file") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            File saved = new File(folder.getRoot(), "saved.txt");
            // saveUrl is given as a file: URI of the target file.
            String args = "[{'url':'" + url + "','saveUrl':'" + saved.toURI() + "'}]";

            // total 11 is the byte length of "hello, file".
            assertSuccess("{\"total\":11}", exec("download", args));
            assertEquals("hello, file", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

            assertError(exec("download", args.replace("/file", "/file/missing")));
            // Shutting down and joining every pool thread makes sure anything thrown after the
            // error result is collected before the check below. The thread list is copied before
            // it is iterated.
            threadPool.shutdown();
            assertTrue(threadPool.awaitTermination(10, TimeUnit.SECONDS));
            for (Thread worker : new ArrayList<>(workers)) {
                worker.join();
            }
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void openAppSettingsOpensThisAppsDetails() throws Exception {
        assertSuccess("\"OK\"", exec("openAppSettings", "[]"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent names this app through a "package:" URI.
        assertEquals("package:" + host.getPackageName(), intent.getDataString());
    }

    @Test
    public void locationServicesAreEnabledWithEitherProvider() throws Exception {
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // GPS alone is enough for a true answer.
        assertSuccess("true", exec("isLocationServicesEnabled", "[]"));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Network alone is enough as well; only with both providers off is the answer false.
        assertSuccess("true", exec("isLocationServicesEnabled", "[]"));

        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertSuccess("false", exec("isLocationServicesEnabled", "[]"));
    }

    @Test
    public void locationIsNotAuthorizedUntilCoarseLocationIsGranted() throws Exception {
        // Before any location permission is granted, the app counts as not authorized; granting
        // coarse location alone is enough to change that.
        assertSuccess("true", exec("isLocationServicesNotAuthorized", "[]"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertSuccess("false", exec("isLocationServicesNotAuthorized", "[]"));
    }

    @Test
    public void getLastLocationAnswersTheLastKnownLocationOrFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted, but no provider has a last known location yet, so the action
        // fails.
        assertError(exec("getLastLocation", "[]"));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        // The fix carries the current time, so it is the newest last known location any provider
        // holds.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        // Only latitude and longitude are reported, nested under coords.
        assertSuccess("{\"coords\":{\"latitude\":35.5,\"longitude\":139.25}}", exec("getLastLocation", "[]"));
    }
}
