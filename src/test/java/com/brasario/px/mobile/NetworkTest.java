/*
 * Checks the network side of the engagements manager against the local EngagementServer. It covers
 * the fetch that identify starts and the queue evaluated after it, the periodic sync that applies
 * changed and removed items, and the render zip. The zip is downloaded again after a failed try,
 * and every sixth configuration update checks its ETag. The tests watch the saved list file and
 * the render keys in the SDK's shared preferences, because these change on the manager's thread
 * rather than in the calls the tests make.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import com.brasario.px.mobile.internal.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends SdkTestCase {
    @Test
    public void identifyFetchesTheUsersEngagementsAndEvaluatesQueuedEvents() throws Exception {
        start(config(""));
        sdk.track("checkout");
        sdk.identify("u1");
        await(() -> webView() != null);
        // The checkout tracked before any list existed is evaluated once the fetch arrives.
        assertEquals("tip", shown());
        JSONObject metaData = saved().getJSONObject("metaData");
        assertTrue(metaData.has("welcome") && metaData.has("tip"));
    }

    @Test
    public void periodicSyncReplacesChangedAndRemovesDeletedEngagements() throws Exception {
        startAndFetch("\"syncIntervalInSec\": 30");
        // From now on the server holds only welcome, at version 2, so the next sync must update
        // welcome and drop tip.
        serve(item("welcome", "2", "SCREEN", "home"));
        long written = listFile().lastModified();
        // The file's time is set back so that the sync's rewrite shows up as a change even within
        // the clock's resolution.
        listFile().setLastModified(written - 10000);

        // Advancing Robolectric's clock by the interval makes the scheduled sync due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        await(() -> listFile().lastModified() != written - 10000);
        JSONObject cache = saved();
        assertEquals("2", cache.getJSONObject("metaData").getJSONObject("welcome").getJSONObject("engagement")
                .getJSONObject("engagementPayload").getString("engagementVersion"));
        assertFalse(cache.getJSONObject("metaData").has("tip"));
        // Removing tip clears its trigger key as well as its metaData entry.
        assertFalse(cache.getJSONObject("triggers").has("CUSTOM:checkout"));
    }

    @Test
    public void renderIsDownloadedUnzippedAndKeptAfterAFailedTry() throws Exception {
        File page = new File(data, "render/index.html");
        File aside = new File(data, "index.html");
        // With render/ empty the server answers /render.zip with 404, so the first download fails.
        assertTrue(page.renameTo(aside));
        start(config(""));
        // This gives the failed try time to happen before the file is put back.
        Thread.sleep(1000);
        assertFalse(renderIndex().exists());
        assertTrue(aside.renameTo(page));

        // No further call is made, so the SDK retries the download on its own and stores the ETag
        // once it succeeds.
        await(() -> prefs().getString("brasario_render_ETag", null) != null);
        assertTrue(renderIndex().exists());
        assertTrue(new File(app.getFilesDir(), "gpx_eng/zipRender").exists());
        // The version stored is the one from the render config, and the zip stays in the files dir
        // next to the unzipped cache copy.
        assertEquals("1", prefs().getString("brasario_render_version", null));
    }

    @Test
    public void everySixthUpdateChecksTheRenderETagAndAChangeDownloadsAgain() throws Exception {
        startAndFetch("");
        await(() -> prefs().getString("brasario_render_ETag", null) != null);
        String eTag = prefs().getString("brasario_render_ETag", null);
        // Appending to the page changes the server's ETag, which is hashed from file names and
        // contents.
        Files.write(new File(data, "render/index.html").toPath(), "<p>new</p>".getBytes(), StandardOpenOption.APPEND);

        for (int i = 0; i < 5; i++) {
            sdk.updateConfiguration(config(""));
        }
        drain();
        Thread.sleep(500);
        // Five updates leave the stored ETag as it was, so none of them checked it.
        assertEquals(eTag, prefs().getString("brasario_render_ETag", null));
        sdk.updateConfiguration(config(""));
        // The sixth update finds the ETag changed and clears the stored value.
        await(() -> prefs().getString("brasario_render_ETag", null) == null);

        // The next update, finding no stored ETag, downloads and unzips again.
        sdk.updateConfiguration(config(""));
        await(() -> prefs().getString("brasario_render_ETag", null) != null);
        assertNotEquals(eTag, prefs().getString("brasario_render_ETag", null));
        assertTrue(FileUtils.readFile(renderIndex()).contains("<p>new</p>"));
    }

    private SharedPreferences prefs() {
        // The render keys live in the shared preferences named by the SDK's tag.
        return FileUtils.getSharedPreferences(app, sdk.px.tag);
    }
}
