/*
 * Builds the state that one init shares with its components: logging, a three-thread executor,
 * networking, the session, the analytics context, a configuration cache in a preferences file per
 * API key, and the app's optional listener, delegate and callback. It then creates the single
 * component from EngagementsManager's factory, passing itself and a new ComponentContext. It also
 * registers Application lifecycle callbacks that keep that context's activity current and forward
 * resume and pause to each component. Components read these package-private fields directly.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.FileUtils;

/**
 * Holds what the components share, creates them and hands them the activity lifecycle.
 */
public class BrasarioPX {
    /**
     * The app's; held by the renderer.
     */
    public interface EngagementCallback {
    }

    final Application application;
    final String apiKey;
    final String tag;
    final Logger logger;
    final ExecutorService executor;
    final NetworkClient networkClient;
    final SessionProvider sessionProvider;
    final ValueMap analyticsContext;
    final ConfigurationCache cachedConfiguration;
    final EngagementListener engagementListener;
    final UIDelegate uiDelegate;
    final EngagementCallback engagementCallback;
    final List<BaseComponent> components;

    BrasarioPX(Application application, String apiKey, String serverUrl, ConfigurationData configuration,
            EngagementListener listener, UIDelegate uiDelegate, EngagementCallback callback) {
        this.application = application;
        this.apiKey = apiKey;
        // Names the preferences file, so each API key keeps its own saved configuration; for
        // example, example-key gives brasario_px_example-key.
        this.tag = "brasario_px_" + apiKey;
        this.logger = new Logger("BrasarioPX");
        // More than one thread, so a render download does not hold up fetch and sync.
        this.executor = Executors.newFixedThreadPool(3);
        this.networkClient = new NetworkClient(serverUrl);
        this.sessionProvider = new SessionProvider();
        try {
            // put returns the same object, so the calls chain; JSONException is checked, so it is
            // wrapped and rethrown unchecked.
            this.analyticsContext = new ValueMap(new JSONObject().put("libraryInfo", new JSONObject().put("bridge", "android")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.cachedConfiguration = new ConfigurationCache(FileUtils.getSharedPreferences(application, tag), logger);
        this.engagementListener = listener;
        this.uiDelegate = uiDelegate;
        this.engagementCallback = callback;
        final ComponentContext componentContext = new ComponentContext();
        // A one-element unmodifiable list, so every loop in BrasarioSdk and in the callbacks below
        // reaches exactly this one component.
        this.components = Collections.singletonList(EngagementsManager.factory().create(configuration, this, componentContext));
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Set before the components hear the event, so they can already read the resumed
                // activity through getCurrentActivity.
                componentContext.setCurrentActivity(activity);
                for (BaseComponent component : components) {
                    component.onActivityLifecycle(LifecycleEvent.ActivityResumed, activity, null);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared before the components hear the pause, so from then until the next resume
                // getCurrentActivity returns null.
                componentContext.setCurrentActivity(null);
                for (BaseComponent component : components) {
                    component.onActivityLifecycle(LifecycleEvent.ActivityPaused, activity, null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
