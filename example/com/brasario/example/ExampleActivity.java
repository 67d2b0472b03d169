/*
 * Starts the SDK in onCreate with a configuration built inline, whose render archive lives under
 * the server URL passed in the intent, identifies the user at once, and posts a custom event to
 * the main looper five seconds later. onResume then sends a screen event through the singleton;
 * this relies on onCreate, and so init, always running before onResume, since getInstance returns
 * null until init has run.
 */
package com.brasario.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.BrasarioSdk;
import com.brasario.px.mobile.ConfigurationData;

/**
 * An app's screen: starts the SDK with the engagement server's URL that it is given and names its
 * user, names its screen once it is in front, and tracks a checkout a few seconds later.
 */
public class ExampleActivity extends Activity {
    public static final String SERVER_URL = "serverUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the extra keyed by SERVER_URL; it is both the SDK's base URL and the prefix of
        // the render archive's location.
        String serverUrl = getIntent().getStringExtra(SERVER_URL);
        ConfigurationData configuration;
        try {
            configuration = new ConfigurationData(new JSONObject("{\"enabled\": true, \"engagements\": {\"enabled\": true, \"throttlingTime\": 1,"
                    + " \"render\": {\"fileLocation\": \"" + serverUrl + "/render.zip\", \"version\": \"1\"}}}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        BrasarioSdk sdk = BrasarioSdk.init(getApplication(), "example-key", serverUrl, configuration, null, null, null);
        sdk.identify("ada");
        new Handler(Looper.getMainLooper()).postDelayed(() -> sdk.track("checkout"), 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrasarioSdk.getInstance().screen("home");
    }
}
