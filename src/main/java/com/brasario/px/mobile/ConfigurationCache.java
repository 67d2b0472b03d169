/*
 * Stores one configuration as JSON text under a fixed key in the SharedPreferences it is given,
 * and reads it back as ConfigurationData.
 */
package com.brasario.px.mobile;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the configuration last given to the SDK, so the next start uses it in place of the
 * default one.
 */
class ConfigurationCache {
    private static final String KEY = "brasario_configuration";
    private final SharedPreferences prefs;
    private final Logger log;

    ConfigurationCache(SharedPreferences prefs, Logger log) {
        this.prefs = prefs;
        this.log = log;
    }

    ConfigurationData getConfiguration() {
        String json = prefs.getString(KEY, null);
        try {
            // Null when nothing was saved; unparseable text is logged and also gives null, so the
            // caller sees both cases the same way.
            return json == null ? null : new ConfigurationData(new JSONObject(json));
        } catch (JSONException e) {
            log.error(e, "unable to read the saved configuration");
            return null;
        }
    }

    void save(ConfigurationData configuration) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY, new JSONObject(configuration).toString()).apply();
    }
}
