/*
 * Holds the resumed activity, which BrasarioPX sets on resume and clears on pause; it is volatile,
 * so readers on other threads see the latest value.
 */
package com.brasario.px.mobile;

import android.app.Activity;

/**
 * What the components share of the app: the activity in front.
 */
class ComponentContext {
    private volatile Activity currentActivity;

    Activity getCurrentActivity() {
        return currentActivity;
    }

    void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
