/*
 * Wraps the configuration JSON as a ValueMap. isEnabled is false unless the top-level enabled is a
 * JSON true, and getEngagementsConfig is null unless engagements is an object.
 */
package com.brasario.px.mobile;

import org.json.JSONObject;

/**
 * The SDK's configuration; engagements are on when it and its engagements section say so.
 */
public class ConfigurationData extends ValueMap {
    public ConfigurationData(JSONObject json) {
        super(json);
    }

    boolean isEnabled() {
        return getBoolean("enabled", false);
    }

    ValueMap getEngagementsConfig() {
        return getValueMap("engagements");
    }
}
