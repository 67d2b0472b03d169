/*
 * Callbacks from the renderer: clearRenderer when its engagement closes or cannot be shown, and
 * reportEngagementEvent when its page is viewed.
 */
package com.brasario.px.mobile;

import org.json.JSONObject;

/**
 * Hears what becomes of the engagements shown.
 */
public interface EngagementListener {
    enum EngagementEventType { ENGAGEMENTVIEWED }

    void clearRenderer(String engagementId);

    void reportEngagementEvent(JSONObject engagement, EngagementEventType event, JSONObject eventData);
}
