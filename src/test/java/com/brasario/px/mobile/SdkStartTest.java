/*
 * Checks how the SDK's start decides on engagements. They run only when both the top-level and the
 * engagements "enabled" flags are true, and only then is the gpx_eng folder made and the sync
 * scheduled. A configuration given through updateConfiguration turns the manager on and is still
 * used when init is next called with an off one. A second start restores the saved list, trimming
 * history to the newest hundred views, and identifying a different user empties the saved cache
 * and history.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest extends SdkTestCase {
    @Test
    public void engagementsTurnOnOnlyWhenTheConfigurationSaysSo() throws Exception {
        start(new ConfigurationData(new JSONObject("{\"enabled\": true, \"engagements\": {\"enabled\": false}}")));
        sdk.identify("u1");
        drain();
        // Top-level enabled with engagements.enabled false still leaves the manager off.
        assertFalse(manager().isEnabled());
        start(new ConfigurationData(new JSONObject()));
        sdk.identify("u1");
        drain();
        assertFalse(manager().isEnabled());
        // Neither of the off configurations creates the engagements folder.
        assertFalse(new File(app.getFilesDir(), "gpx_eng").exists());

        start(config(""));
        assertTrue(new File(app.getFilesDir(), "gpx_eng").isDirectory());
        assertTrue(((Handler) field("handler")).hasCallbacks((Runnable) field("syncRunnable")));
    }

    @Test
    public void updatedConfigurationIsHandedOnAndUsedAtTheNextStart() throws Exception {
        ConfigurationData off = new ConfigurationData(new JSONObject("{\"enabled\": false}"));
        start(off);
        sdk.updateConfiguration(config(""));
        drain();
        assertTrue(manager().isEnabled());

        start(off);
        // init was given the off configuration again, yet the manager is on, so the updated one
        // took its place.
        assertTrue(manager().isEnabled());
    }

    @Test
    public void secondStartRestoresTheListAndTheNewestHundredViews() throws Exception {
        JSONArray old = new JSONArray();
        for (int i = 1; i <= 150; i++) {
            old.put(i);
        }
        JSONObject cache = new JSONObject().put("metaData", new JSONObject()).put("triggers", new JSONObject())
                .put("history", new JSONObject().put("old", new JSONObject().put("s0", old)));
        new EngagementStore().put(cache, item("welcome", "1", "SCREEN", "home"));
        listFile().getParentFile().mkdirs();
        // The list file is written before start, so the only source of welcome is the restored
        // file.
        Files.write(listFile().toPath(), cache.toString().getBytes(StandardCharsets.UTF_8));
        // The server now returns an empty list, and the restored welcome must survive that fetch.
        serve();

        start(config("\"throttlingTime\": 60"));
        sdk.identify("u1");
        sdk.screen("home");
        await(() -> webView() != null);
        assertEquals("welcome", shown());
        JSONObject history = saved().getJSONObject("history");
        JSONArray kept = history.getJSONObject("old").getJSONArray("s0");
        assertEquals(100, kept.length());
        // 100 views remain and the one at index 99 is 51, so 150 down to 51 were kept, newest
        // first.
        assertEquals(51, kept.getLong(99));
        // The welcome view made in this run is saved alongside the restored history.
        assertTrue(history.has("welcome"));
    }

    @Test
    public void anotherUserEmptiesTheCacheAndHistory() throws Exception {
        startAndFetch("");
        sdk.screen("home");
        assertEquals("welcome", shown());
        closeShown();
        serve(item("welcome", "1", "SCREEN", "home"));

        sdk.identify("u2");
        // The cache file is deleted at once, before the new user's fetch saves a new one.
        assertFalse(listFile().exists());
        await(listFile()::exists);
        assertFalse(saved().getJSONObject("history").has("welcome"));
        sdk.track("checkout");
        // The new list has no tip, so checkout matches nothing.
        assertNull(shown());
        sdk.screen("home");
        // Welcome shows again because the history of its earlier view went with the old user.
        assertEquals("welcome", shown());
    }
}
