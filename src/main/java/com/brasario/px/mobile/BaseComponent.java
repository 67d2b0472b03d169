/*
 * Abstract base for the SDK's components. BrasarioSdk forwards identify, track, screen,
 * showEngagement and configuration updates to each component, and BrasarioPX forwards resume and
 * pause. The current activity is read from the shared ComponentContext. Screen and lifecycle hooks
 * do nothing by default; the rest must be implemented.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A part of the SDK that the app's calls are handed on to.
 */
abstract class BaseComponent {
    protected final Logger log;
    protected final ComponentContext componentContext;

    BaseComponent(Logger log, ComponentContext componentContext) {
        this.log = log;
        this.componentContext = componentContext;
    }

    /**
     * Null while no activity is resumed, since BrasarioPX clears it on pause.
     */
    Activity getCurrentActivity() {
        return componentContext.getCurrentActivity();
    }

    /**
     * A component's own flag comes on top of this.
     */
    boolean isEnabled() {
        return true;
    }

    void onScreenEvent(ScreenEventData data) {
    }

    void onActivityLifecycle(LifecycleEvent event, Activity activity, Bundle savedInstance) {
    }

    abstract void onUserChanged(String oldId, String newId);

    abstract boolean showEngagement(JSONObject engagement);

    abstract void scheduleFetch();

    public abstract void onEvent(EventPayload payload);

    public abstract void onConfigurationUpdated(ConfigurationData configuration, BrasarioPX px);
}
