/*
 * Shows a single engagement, with one renderer per engagement built by RendererBuilder. load
 * unzips the render files if needed, lays a full-size WebView over the current activity's content
 * and opens the local index page with the render version and bridge name as query parameters. The
 * page reads the engagement and asks to close through Bridge. Closing removes and destroys the
 * WebView and tells the listener to clear this renderer. The first page finish reports a view, and
 * pause, resume and screen changes are passed on to the WebView.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import com.brasario.px.mobile.internal.FileUtils;

/**
 * Shows one engagement in a WebView over the current activity's content, through the render
 * page.
 */
class EngagementRenderer {
    private final EngagementListener listener;
    private final JSONObject engagement;
    private final Logger log;
    private final UIDelegate uiDelegate;
    private final ComponentContext componentContext;
    private final String renderVersion;
    private final String bridgeName;
    private final BrasarioPX.EngagementCallback callback;
    private final String engagementId;
    private WebView webView;
    private boolean viewed;

    private EngagementRenderer(EngagementListener listener, JSONObject engagement, Logger log, UIDelegate uiDelegate,
            ComponentContext componentContext, String renderVersion, String bridgeName, BrasarioPX.EngagementCallback callback) {
        this.listener = listener;
        this.engagement = engagement;
        this.log = log;
        this.uiDelegate = uiDelegate;
        this.componentContext = componentContext;
        this.renderVersion = renderVersion;
        this.bridgeName = bridgeName;
        this.callback = callback;
        // Used in the logs and to tell the listener which renderer to clear.
        this.engagementId = engagement.optJSONObject("engagementPayload").optString("engagementId");
    }

    /**
     * On the UI thread: unzips the render files again when the index is missing, then loads the
     * index in a WebView over the current activity.
     */
    void load(File renderDir, File renderZipFile, File renderIndexFile) {
        // Extracts again only when the index is missing but the archive exists; an unzip failure
        // is logged, and the check below decides what happens next.
        if (!renderIndexFile.exists() && renderZipFile.exists()) {
            try {
                FileUtils.unzip(renderZipFile.getPath(), renderDir.getPath());
            } catch (IOException e) {
                log.error(e, "unable to unzip the render files");
            }
        }
        // Without an index nothing is shown, and the listener is told at once to clear this
        // renderer.
        if (!renderIndexFile.exists()) {
            log.debug("render index is missing, engagement %s not shown", engagementId);
            listener.clearRenderer(engagementId);
            return;
        }
        Activity activity = componentContext.getCurrentActivity();
        // Requires a resumed activity, since the context holds null after a pause.
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // File access lets the WebView open the unzipped index through a file: URL.
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(new Bridge(), "BrasarioBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once, for example on a reload, so the viewed
                // flag keeps this to one report per renderer.
                if (!viewed) {
                    viewed = true;
                    listener.reportEngagementEvent(engagement, EngagementListener.EngagementEventType.ENGAGEMENTVIEWED, new JSONObject());
                }
            }
        });
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Added last, so it sits above every other child of the content view; ExampleRun finds it
        // as the top child.
        content.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // For version 1 and bridge name b, the result is the index's file: URL followed by
        // ?version=1&bridge=b.
        webView.loadUrl(Uri.fromFile(renderIndexFile).buildUpon()
                .appendQueryParameter("version", renderVersion)
                .appendQueryParameter("bridge", bridgeName)
                .build().toString());
        log.debug("engagement %s loading", engagementId);
    }

    /**
     * Any screen change closes the page and clears the renderer.
     */
    void onScreenChanged() {
        close();
    }

    void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    private void close() {
        // getParent is null when the view was never added or was already removed, so a repeated
        // close skips removal and destroy but still clears the listener.
        if (webView != null && webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        listener.clearRenderer(engagementId);
    }

    /**
     * What the render page calls, as BrasarioBridge.
     */
    class Bridge {
        @JavascriptInterface
        public String getEngagement() {
            return engagement.toString();
        }

        @JavascriptInterface
        public void close() {
            // JavaScript interface calls arrive on a WebView background thread, so the view work
            // is posted to the UI thread.
            webView.post(EngagementRenderer.this::close);
        }
    }

    static class RendererBuilder {
        EngagementRenderer build(EngagementListener listener, JSONObject engagement, Logger log, UIDelegate uiDelegate,
                ComponentContext componentContext, String renderVersion, String bridgeName, BrasarioPX.EngagementCallback callback) {
            return new EngagementRenderer(listener, engagement, log, uiDelegate, componentContext, renderVersion, bridgeName, callback);
        }
    }
}
