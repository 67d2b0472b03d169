/*
 * Checks how triggers choose an engagement and what holds one back. The rules tested are: a view
 * already made in the session, the throttling window after any view, suspension, paused
 * evaluation, event types that never match, and the age and count limits on events queued before
 * any fetch. Most tests drive the SDK end to end and reach into EngagementsManager's private
 * viewHistory and eventQueue through field(). The last test calls EngagementMatcher directly to
 * check how update keeps the metaData and the "TYPE:name" trigger index in step, and how match
 * reads per-session history.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchingTest extends SdkTestCase {
    @Test
    public void eventsAndScreensShowTheEngagementTheyTrigger() throws Exception {
        startAndFetch("");
        sdk.track("nothing");
        sdk.screen("nowhere");
        assertNull(shown());
        sdk.track("checkout");
        assertEquals("tip", shown());
        sdk.screen("home");
        assertEquals("welcome", shown());
    }

    @Test
    public void viewsInTheSessionAndTheThrottlingWindowHoldEngagementsBack() throws Exception {
        // throttlingTime is given in seconds here, as the one-second setting and the 1100 ms sleep
        // further down show.
        startAndFetch("\"throttlingTime\": 60");
        sdk.track("checkout");
        assertEquals("tip", shown());
        closeShown();
        sdk.screen("home");
        // Home matches welcome, but the tip viewed a moment ago still falls inside the 60 second
        // window.
        assertNull(shown());

        sdk.updateConfiguration(config("\"throttlingTime\": 1"));
        Thread.sleep(1100);
        sdk.track("checkout");
        // The window has passed, but tip was already viewed in this session, so it stays held
        // back.
        assertNull(shown());
        sdk.screen("home");
        assertEquals("welcome", shown());
    }

    @Test
    public void aViewOlderThanTheDefaultTwoDaysHoldsNothingBack() throws Exception {
        ConfigurationData configuration = config("");
        // Without throttlingTime the manager falls back to its own default window.
        configuration.getEngagementsConfig().remove("throttlingTime");
        start(configuration);
        sdk.identify("u1");
        await(listFile()::exists);
        sdk.track("checkout");
        assertEquals("tip", shown());
        closeShown();
        @SuppressWarnings("unchecked")
        List<EngagementsManager.EngagementView> history = (List<EngagementsManager.EngagementView>) field("viewHistory");
        // The only recorded view is moved to session "s0" and three days back (3 * 86400000 ms),
        // so it falls outside the default window.
        history.set(0, new EngagementsManager.EngagementView("tip", "s0", System.currentTimeMillis() - 3 * 86400000L));
        sdk.screen("home");
        assertEquals("welcome", shown());
    }

    @Test
    public void ignoredEventsShowNothing() throws Exception {
        serve(item("tap", "1", "TAP", "button"), item("own", "1", "ENGAGEMENT", "button"), item("tip", "1", "CUSTOM", "checkout"));
        startAndFetch("");
        // Events of type TAP and ENGAGEMENT go straight to the manager, because the served list
        // has items that trigger on them yet nothing may show.
        manager().onEvent(new EventPayload(EventPayload.EventType.TAP, "button"));
        manager().onEvent(new EventPayload(EventPayload.EventType.ENGAGEMENT, "button"));
        assertNull(shown());
        sdk.setEngagementsSuspended(true);
        sdk.track("checkout");
        assertNull(shown());
        sdk.setEngagementsSuspended(false);
        // Evaluation is paused on its own, with suspension already lifted, so each setting is
        // shown to hold back a match by itself.
        sdk.setEvaluationPaused(true);
        sdk.track("checkout");
        assertNull(shown());
    }

    @Test
    public void queuedEventsOlderThanAMinuteOrBeyondTheNewestTwentyShowNothing() throws Exception {
        // With no user identified there is no list yet, so the tracked events are queued.
        start(config(""));
        sdk.track("checkout");
        for (int i = 0; i < 20; i++) {
            // That makes 21 queued events, with checkout the oldest; only the newest twenty are
            // expected to survive.
            sdk.track("other");
        }
        @SuppressWarnings("unchecked")
        Queue<EngagementsManager.QueuedEvent> queue = (Queue<EngagementsManager.QueuedEvent>) field("eventQueue");
        // The screen event that would show welcome is queued 61 seconds old, just past a minute.
        queue.add(new EngagementsManager.QueuedEvent(new EventPayload(EventPayload.EventType.SCREEN, "home"), System.currentTimeMillis() - 61000));
        sdk.identify("u1");
        // Identifying fetches the list and evaluates the queue; neither held-back event may show
        // anything.
        await(listFile()::exists);
        assertNull(shown());
    }

    @Test
    public void updateReplacesAndRemovesItemsInBothIndexes() throws Exception {
        EngagementMatcher matcher = new EngagementMatcher(new EngagementStore());
        Logger log = new Logger("test");
        JSONObject cache = new JSONObject().put("metaData", new JSONObject()).put("triggers", new JSONObject());
        // Two items share the trigger CUSTOM:buy; passing null as the last argument removes
        // nothing.
        matcher.update(log, new JSONArray().put(item("a", "1", "CUSTOM", "buy")).put(item("b", "1", "CUSTOM", "buy")), cache, null);
        EventPayload buy = new EventPayload(EventPayload.EventType.CUSTOM, "buy");
        // With the last argument true, the first of the two items under the trigger comes back;
        // with it false, nothing comes back.
        assertEquals("a", matcher.match(log, buy, cache, "s1", true));
        assertNull(matcher.match(log, buy, cache, "s1", false));

        // "a" returns at version 2 under another trigger, and "b" is removed by id.
        matcher.update(log, new JSONArray().put(item("a", "2", "SCREEN", "cart")), cache, new JSONArray().put("b"));
        assertEquals("2", cache.getJSONObject("metaData").getJSONObject("a").getJSONObject("engagement")
                .getJSONObject("engagementPayload").getString("engagementVersion"));
        assertFalse(cache.getJSONObject("metaData").has("b"));
        // The old "CUSTOM:buy" key is gone entirely, so update drops a trigger key once no item is
        // left under it.
        assertEquals("{\"SCREEN:cart\":[\"a\"]}", cache.getJSONObject("triggers").toString());

        cache.put("history", new JSONObject().put("a", new JSONObject().put("s1", new JSONArray().put(1))));
        EventPayload cart = new EventPayload(EventPayload.EventType.SCREEN, "cart");
        // History for "a" in session s1 blocks it only there; the same event in s2 still matches.
        assertNull(matcher.match(log, cart, cache, "s1", true));
        assertEquals("a", matcher.match(log, cart, cache, "s2", true));
    }
}
