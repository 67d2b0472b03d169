/*
 * Runs ExampleActivity through its lifecycle with an EngagementServer serving stubs/data, then
 * waits twice for an engagement page to be laid over the activity. Each time it reads the
 * engagement through the page's JavaScript bridge and closes it. Afterwards it prints the log
 * lines whose tag starts with BrasarioPX. The server lives only inside the try block, so both show
 * calls finish before it closes.
 */
package com.brasario.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import engagementserver.EngagementServer;

/**
 * Runs ExampleActivity under Robolectric against the engagement server's stand-in on stubs/data,
 * and prints what the activity shows and the SDK's log.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        try (EngagementServer server = new EngagementServer(new File("stubs/data"))) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra(ExampleActivity.SERVER_URL, server.url());
            // setup() runs create, start and resume, so init, identify and the home screen event
            // have all happened before the first show.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            show(activity);
            // Each show closes the page it found, so this call only succeeds if a new page is
            // added afterwards.
            show(activity);
        }
        System.out.println("The SDK's log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Logger.subLog appends to the tag, so prefix matching also keeps the sub-loggers'
            // lines.
            if (item.tag.startsWith("BrasarioPX")) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
    }

    /** Lets time pass until an engagement's page is over the activity, prints it, and taps its close button. */
    private static void show(ExampleActivity activity) throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        // Polls at most 100 times. Each pass advances the main looper's clock by 100 ms and sleeps
        // 100 ms of real time so other threads can finish. That gives about ten seconds in all,
        // longer than the five-second delay before the tracked event.
        for (int i = 0; i < 100 && !(top instanceof WebView); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            top = content.getChildAt(content.getChildCount() - 1);
        }
        if (!(top instanceof WebView webView)) {
            System.out.println("No engagement shown");
            return;
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        // Pages are not run here, so the page-finished callback is fired by hand; that is what
        // makes the renderer report the view.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        Object bridge = shadowOf(webView).getJavascriptInterface("BrasarioBridge");
        JSONObject payload = new JSONObject((String) call(bridge, "getEngagement")).getJSONObject("engagementPayload");
        System.out.println("Shown over the activity: " + url);
        System.out.println("  title: " + payload.getString("title") + " | text: " + payload.getString("text") + " | [Close]");
        call(bridge, "close");
        // Runs the close that the bridge posted, so the WebView is gone before the next show.
        ShadowLooper.idleMainLooper();
    }

    /** Calls the page's bridge as the WebView's JavaScript would. */
    private static Object call(Object bridge, String name) throws Exception {
        Method method = bridge.getClass().getMethod(name);
        // Bridge is a non-public inner class, so its public methods can only be invoked
        // reflectively from this package after setAccessible.
        method.setAccessible(true);
        return method.invoke(bridge);
    }
}
