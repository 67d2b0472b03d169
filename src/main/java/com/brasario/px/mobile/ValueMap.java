/*
 * A HashMap copy of a JSON object in which nested objects become ValueMaps recursively; arrays and
 * other values are kept as org.json returns them. The getters never throw: a missing key or a
 * value of the wrong type gives the default or null.
 */
package com.brasario.px.mobile;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Settings read from JSON; nested objects become ValueMaps.
 */
class ValueMap extends HashMap<String, Object> {
    ValueMap(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // This recursion is what lets getValueMap find nested sections.
            put(key, value instanceof JSONObject ? new ValueMap((JSONObject) value) : value);
        }
    }

    ValueMap getValueMap(String key) {
        Object value = get(key);
        return value instanceof ValueMap ? (ValueMap) value : null;
    }

    String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    long getLong(String key, long defaultValue) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    int getInt(String key, int defaultValue) {
        Object value = get(key);
        // intValue truncates, so 1.9 gives 1, and a long outside the int range wraps.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }
}
