/*
 * Base for the Robolectric tests. Before each test it gives the local EngagementServer a fresh
 * temp data folder holding the render page and two items: welcome on SCREEN:home and tip on
 * CUSTOM:checkout. start() then brings up the SDK and an activity. drain() and await() keep the
 * test in step with the manager's handler thread and the main looper, and shown() and closeShown()
 * act through the WebView's JavaScript bridge. The listener records every reported engagement id
 * and every cleared one. config() reads server.url(), so it only works after startServer has run.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.brasario.px.mobile.internal.FileUtils;

import engagementserver.EngagementServer;

/**
 * Starts the engagement server's stand-in on a data folder of the test's, and the SDK as an app
 * would.
 */
abstract class SdkTestCase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Application app;
    File data;
    EngagementServer server;
    BrasarioSdk sdk;
    ActivityController<Activity> controller;
    /**
     * Lists that the listener appends to and the test reads; copy-on-write keeps a read valid
     * while the SDK appends.
     */
    final List<String> viewed = new CopyOnWriteArrayList<>();
    final List<String> cleared = new CopyOnWriteArrayList<>();
    final EngagementListener listener = new EngagementListener() {
        @Override
        public void clearRenderer(String engagementId) {
            cleared.add(engagementId);
        }

        @Override
        public void reportEngagementEvent(JSONObject engagement, EngagementEventType event, JSONObject eventData) {
            // Every reported event adds its id, whatever its type, so viewed counts reports rather
            // than distinct views.
            viewed.add(engagement.optJSONObject("engagementPayload").optString("engagementId"));
        }
    };

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = temp.newFolder("data");
        new File(data, "render").mkdir();
        // The page is copied from a path relative to the working directory, so the tests must run
        // from the project root.
        Files.copy(Paths.get("stubs/data/render/index.html"), new File(data, "render/index.html").toPath());
        // The server reads engagements.json on every request, so a later serve() changes what the
        // next fetch or sync returns.
        serve(item("welcome", "1", "SCREEN", "home"), item("tip", "1", "CUSTOM", "checkout"));
        server = new EngagementServer(data);
    }

    @After
    public void stopServer() {
        server.close();
    }

    void serve(JSONObject... items) throws IOException {
        // Each call replaces the whole file; with no arguments it serves an empty array.
        Files.write(new File(data, "engagements.json").toPath(), new JSONArray(List.of(items)).toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject item(String id, String version, String type, String name) throws JSONException {
        // The engagement and its trigger sit side by side in one item, and the trigger's type and
        // name become the matcher's "TYPE:name" key.
        return new JSONObject().put("engagement", new JSONObject().put("engagementPayload", new JSONObject()
                .put("engagementId", id).put("engagementVersion", version).put("title", id).put("text", "about " + id)))
                .put("trigger", new JSONObject().put("type", type).put("name", name));
    }

    /** Engagements on, with the given settings on top of the defaults the tests use. */
    ConfigurationData config(String settings) throws JSONException {
        // Zero delay after flush and zero throttling keep the tests from waiting; settings are
        // spliced in as raw JSON members, for example "\"syncIntervalInSec\": 30".
        JSONObject engagements = new JSONObject("{\"enabled\": true, \"delayAfterFlushInMillis\": 0, \"throttlingTime\": 0, \"render\": {\"fileLocation\": \""
                + server.url() + "/render.zip\", \"version\": \"1\"}" + (settings.isEmpty() ? "" : ", " + settings) + "}");
        return new ConfigurationData(new JSONObject().put("enabled", true).put("engagements", engagements));
    }

    /** Starts the SDK and an activity in front, as an app does. */
    void start(ConfigurationData configuration) throws Exception {
        // The key "key" is what names the list file engagementList_key.
        sdk = BrasarioSdk.init(app, "key", server.url(), configuration, listener, null, null);
        // This waits for the start-up work the manager has posted so far.
        drain();
        // A new start hears of the activity in front when it next resumes.
        controller = controller == null ? Robolectric.buildActivity(Activity.class).setup() : controller.pause().resume();
    }

    /** Starts with engagements on, identifies a user and waits for the render files and the fetch. */
    void startAndFetch(String settings) throws Exception {
        start(config(settings));
        sdk.identify("u1");
        // A test is ready only once the render files are unzipped and the fetched list is saved;
        // these finish on their own schedules.
        await(() -> renderIndex().exists() && listFile().exists());
    }

    EngagementsManager manager() {
        // The engagements manager is expected to be the first of the SDK's components.
        return (EngagementsManager) sdk.px.components.get(0);
    }

    Object field(String name) throws Exception {
        Field field = EngagementsManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // The value comes from the current manager, so a field read before a new start belongs to
        // the previous SDK.
        return field.get(manager());
    }

    /** Waits for what the manager's thread has been given so far, then runs the UI thread's tasks. */
    void drain() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        ((Handler) field("handler")).post(latch::countDown);
        // The handler runs its messages in order, so the latch fires only after every task posted
        // before it; work those tasks post later is not waited for.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // UI work posted by the manager, such as adding the WebView, runs only when the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each poll idles the main looper, because what the condition waits for may need a UI
            // task to run first.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    File renderIndex() {
        return new File(app.getCacheDir(), "gpx_eng/render/index.html");
    }

    File listFile() {
        return new File(app.getFilesDir(), "gpx_eng/" + File.pathSeparator + "engagementList_key");
    }

    JSONObject saved() throws JSONException {
        // Parsing fails if the list file has not been written yet.
        return new JSONObject(FileUtils.readFile(listFile()));
    }

    /** The WebView over the activity's content, or null. */
    WebView webView() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Only the first WebView among the content's children is returned.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The id of the engagement that the page shows, once it has loaded; null when none shows. */
    String shown() throws Exception {
        // Draining first lets a pending match finish and post its view before the lookup.
        drain();
        WebView webView = webView();
        if (webView == null) {
            return null;
        }
        // Robolectric loads no pages, so the page-finished callback that the SDK waits on is fired
        // here by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // Even with throttlingTime 0 the view holds engagements back through its own millisecond.
        Thread.sleep(2);
        // The bridge hands out the engagement as a JSON string, and the id is read from its
        // engagementPayload.
        return new JSONObject(bridge().getEngagement()).getJSONObject("engagementPayload").getString("engagementId");
    }

    EngagementRenderer.Bridge bridge() {
        // The SDK registers the bridge under the name "BrasarioBridge".
        return (EngagementRenderer.Bridge) shadowOf(webView()).getJavascriptInterface("BrasarioBridge");
    }

    /** Closes the engagement shown through the page's bridge. */
    void closeShown() {
        bridge().close();
        // The close posts its removal to the main thread, so the looper is idled before the test
        // checks the view.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
