/*
 * Checks what happens once an engagement has been chosen: it appears as a WebView over the
 * activity's content, gets reported to the listener and recorded in the saved history, goes away
 * on close or on the next screen, and follows the activity's pause and resume. It also checks that
 * render files lost from the cache are unzipped again from the kept zip, and that nothing shows
 * once that zip is gone too. Every test sets up through SdkTestCase. It reads the outcome through
 * shown(), which waits for the manager's thread and then asks the page's bridge which engagement
 * it holds.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest extends SdkTestCase {
    @Test
    public void matchedEngagementShowsInAWebViewOverTheActivity() throws Exception {
        startAndFetch("");
        sdk.screen("home");
        assertEquals("welcome", shown());
        // The page loaded is the unzipped index.html under the cache dir, with version 1 taken
        // from the render config and the bridge name in the query.
        assertEquals("file://" + renderIndex().getPath() + "?version=1&bridge=android", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void viewIsRecordedAndReportedButNotWhileSuspended() throws Exception {
        startAndFetch("");
        sdk.screen("home");
        assertEquals("welcome", shown());
        assertEquals(List.of("welcome"), viewed);
        String session = sdk.px.sessionProvider.getSessionId();
        // History is keyed by engagement id and then by session id, with one array per session, so
        // a single view leaves exactly one entry.
        assertEquals(1, saved().getJSONObject("history").getJSONObject("welcome").getJSONArray(session).length());

        closeShown();
        sdk.setEngagementsSuspended(true);
        // The tip engagement is taken from the cache that the fetch saved, so the test needs no
        // separate copy of it.
        sdk.showEngagement(saved().getJSONObject("metaData").getJSONObject("tip").getJSONObject("engagement"));
        assertEquals("tip", shown());
        assertEquals(List.of("welcome", "tip"), viewed);
        // While suspended, a direct show still appears and still reaches the listener, but the
        // saved history gets no entry for it.
        assertFalse(saved().getJSONObject("history").has("tip"));
    }

    @Test
    public void closeOrANewScreenRemovesTheViewAndClearsTheRenderer() throws Exception {
        startAndFetch("");
        sdk.screen("home");
        assertEquals("welcome", shown());
        closeShown();
        assertNull(webView());
        // Closing through the bridge removes the WebView and passes the closed id to
        // clearRenderer.
        assertEquals(List.of("welcome"), cleared);

        sdk.track("checkout");
        assertEquals("tip", shown());
        sdk.screen("elsewhere");
        // A screen that matches nothing still takes down the open engagement and clears its
        // renderer.
        assertNull(shown());
        assertEquals(List.of("welcome", "tip"), cleared);
    }

    @Test
    public void pausingAndResumingTheActivityPausesAndResumesTheWebView() throws Exception {
        startAndFetch("");
        sdk.screen("home");
        assertEquals("welcome", shown());
        WebView webView = webView();
        controller.pause();
        // Robolectric's pause drives the activity's onPause, and the test expects the SDK to pass
        // that on to the WebView.
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void showEngagementShowsTheGivenEngagement() throws Exception {
        start(config(""));
        // No user is identified, so no list is fetched; showEngagement here skips matching and
        // only needs the render files.
        await(renderIndex()::exists);
        sdk.showEngagement(item("direct", "1", "CUSTOM", "none").getJSONObject("engagement"));
        assertEquals("direct", shown());
    }

    @Test
    public void lostRenderFilesAreUnzippedAgainAndMissingOnesShowNothing() throws Exception {
        startAndFetch("");
        File renderDir = renderIndex().getParentFile();
        for (File file : renderDir.listFiles()) {
            file.delete();
        }
        // This empties and removes the unzipped render folder but leaves the downloaded zip in the
        // files dir.
        assertTrue(renderDir.delete());
        sdk.screen("home");
        assertEquals("welcome", shown());
        // Showing again rebuilt index.html from the kept zip.
        assertTrue(renderIndex().exists());

        closeShown();
        // With both the index and the zip gone, there is nothing left to rebuild from.
        assertTrue(renderIndex().delete() && new File(app.getFilesDir(), "gpx_eng/zipRender").delete());
        sdk.showEngagement(item("tip", "1", "CUSTOM", "checkout").getJSONObject("engagement"));
        assertNull(shown());
        // The failed show still reports "tip" to clearRenderer, after the "welcome" that
        // closeShown cleared.
        assertEquals(List.of("welcome", "tip"), cleared);
    }
}
