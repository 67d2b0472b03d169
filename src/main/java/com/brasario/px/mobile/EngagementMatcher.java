/*
 * Applies server updates to the cache JSON through EngagementStore. For an event, it looks up the
 * ids under that event's trigger key and picks the first one not yet viewed in this session. The
 * cache is owned by the caller and changed in place.
 */
package com.brasario.px.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the cache up to date and picks the engagement that an event triggers.
 */
class EngagementMatcher {
    private final EngagementStore store;

    EngagementMatcher(EngagementStore store) {
        this.store = store;
    }

    /**
     * Adds or replaces the items, then removes the removed ids (which may be null).
     */
    void update(Logger log, JSONArray items, JSONObject cache, JSONArray removedIds) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            store.put(cache, items.getJSONObject(i));
        }
        for (int i = 0; removedIds != null && i < removedIds.length(); i++) {
            store.remove(cache, removedIds.getString(i));
        }
        // The counts come from the inputs, so a replacement counts as an update and an id that was
        // never cached still counts as removed.
        log.debug("engagements updated: %d, removed: %d", items.length(), removedIds == null ? 0 : removedIds.length());
    }

    /**
     * The first engagement that the event's type and name trigger and that has no view in this
     * session; null when there is none or the show limit is reached.
     */
    String match(Logger log, EventPayload payload, JSONObject cache, String sessionId, boolean withinShowLimit) {
        if (!withinShowLimit) {
            log.debug("engagement show limit reached");
            return null;
        }
        // The key joins the enum name and the event name; for example, a CUSTOM event named
        // checkout looks up triggers["CUSTOM:checkout"].
        JSONArray ids = cache.optJSONObject("triggers").optJSONArray(EngagementStore.triggerKey(payload.getType().name(), payload.getName()));
        JSONObject history = cache.optJSONObject("history");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            JSONObject views = history == null ? null : history.optJSONObject(id);
            // An id with no history entry, or no key for this session, counts as unseen; the
            // array's order decides which unseen id wins.
            if (views == null || !views.has(sessionId)) {
                return id;
            }
        }
        return null;
    }
}
