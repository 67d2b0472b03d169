/*
 * Edits the cache JSON in place: metaData maps each engagement id to its item, and triggers maps a
 * TYPE:name key to an array of ids. put removes any older copy of the same id first, so each id
 * appears once, under its current trigger.
 */
package com.brasario.px.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cache's layout: each item under metaData[id], and its id under triggers["TYPE:name"].
 */
class EngagementStore {
    static String triggerKey(String type, String name) {
        return type + ":" + name;
    }

    /**
     * Puts the item in the cache, in place of an older version of it.
     */
    void put(JSONObject cache, JSONObject item) throws JSONException {
        // A missing level of engagement.engagementPayload.engagementId throws before the cache is
        // touched.
        String id = item.getJSONObject("engagement").getJSONObject("engagementPayload").getString("engagementId");
        remove(cache, id);
        cache.getJSONObject("metaData").put(id, item);
        JSONObject trigger = item.getJSONObject("trigger");
        String key = triggerKey(trigger.getString("type"), trigger.getString("name"));
        JSONObject triggers = cache.getJSONObject("triggers");
        JSONArray ids = triggers.optJSONArray(key);
        if (ids == null) {
            ids = new JSONArray();
            triggers.put(key, ids);
        }
        // Appended at the end, so within one trigger the most recently put item is tried last.
        ids.put(id);
    }

    void remove(JSONObject cache, String id) throws JSONException {
        cache.getJSONObject("metaData").remove(id);
        JSONObject triggers = cache.getJSONObject("triggers");
        JSONArray keys = triggers.names();
        // Every trigger array is scanned, because an item's old trigger may differ from its new
        // one; arrays left empty are deleted.
        for (int i = 0; keys != null && i < keys.length(); i++) {
            String key = keys.getString(i);
            JSONArray ids = triggers.getJSONArray(key);
            JSONArray kept = new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                if (!id.equals(ids.getString(j))) {
                    kept.put(ids.getString(j));
                }
            }
            if (kept.length() == 0) {
                triggers.remove(key);
            } else {
                triggers.put(key, kept);
            }
        }
    }
}
