/*
 * Holds the process-wide instance that init creates and forwards the app's calls to every
 * component of its BrasarioPX. Event names are turned into EventPayload and ScreenEventData
 * objects along the way. init replaces any earlier instance, and getInstance returns null until
 * init has run. The two volatile flags are only stored and read here.
 */
package com.brasario.px.mobile;

import android.app.Application;

import org.json.JSONObject;

/**
 * The app's entry: starts the SDK and hands the app's calls on to each component.
 */
public class BrasarioSdk {
    private static volatile BrasarioSdk instance;
    final BrasarioPX px;
    private volatile boolean engagementsSuspended;
    private volatile boolean evaluationPaused;

    private BrasarioSdk(BrasarioPX px) {
        this.px = px;
    }

    /**
     * Starts the SDK. serverUrl is the engagement server's base URL; the last three may be null.
     */
    public static BrasarioSdk init(Application application, String apiKey, String serverUrl, ConfigurationData configuration,
            EngagementListener listener, UIDelegate uiDelegate, BrasarioPX.EngagementCallback callback) {
        // Each call builds a fresh BrasarioPX, so getInstance no longer reaches the previous
        // instance's state.
        instance = new BrasarioSdk(new BrasarioPX(application, apiKey, serverUrl, configuration, listener, uiDelegate, callback));
        return instance;
    }

    public static BrasarioSdk getInstance() {
        return instance;
    }

    public boolean isEngagementsSuspended() {
        return engagementsSuspended;
    }

    public void setEngagementsSuspended(boolean suspended) {
        engagementsSuspended = suspended;
    }

    public boolean isEvaluationPaused() {
        return evaluationPaused;
    }

    public void setEvaluationPaused(boolean paused) {
        evaluationPaused = paused;
    }

    public void identify(String userId) {
        // Read before the set, so components get both the previous id (null on the first call) and
        // the new one.
        String oldId = px.sessionProvider.getUserId();
        px.sessionProvider.setUserId(userId);
        for (BaseComponent component : px.components) {
            component.onUserChanged(oldId, userId);
            // Every identify schedules a fetch after the component hears of the change, even when
            // the id is unchanged.
            component.scheduleFetch();
        }
    }

    public void track(String eventName) {
        for (BaseComponent component : px.components) {
            component.onEvent(new EventPayload(EventPayload.EventType.CUSTOM, eventName));
        }
    }

    public void screen(String screenName) {
        for (BaseComponent component : px.components) {
            // The screen hook runs before the SCREEN event, so a component knows the new screen
            // before it matches triggers on it.
            component.onScreenEvent(new ScreenEventData(screenName));
            component.onEvent(new EventPayload(EventPayload.EventType.SCREEN, screenName));
        }
    }

    public void showEngagement(JSONObject engagement) {
        for (BaseComponent component : px.components) {
            component.showEngagement(engagement);
        }
    }

    public void updateConfiguration(ConfigurationData configuration) {
        // Saved before the components hear of the update, so the stored copy is written even if a
        // component then throws.
        px.cachedConfiguration.save(configuration);
        for (BaseComponent component : px.components) {
            component.onConfigurationUpdated(configuration, px);
        }
    }
}
