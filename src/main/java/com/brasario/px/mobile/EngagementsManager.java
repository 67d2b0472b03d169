/*
 * Decides when in-app engagements are shown and drives their display. It keeps a JSON cache of
 * engagement definitions that is fetched from and synced with the server, matches incoming events
 * against it, and hands a match to an EngagementRenderer on the UI thread. Configuration updates,
 * event evaluation, queue draining and the sync timer run on one handler thread, while network
 * calls go to the executor; the cache object also serves as the lock for matcher reads and
 * updates. Events that arrive before the first fetch completes are held in a bounded queue that is
 * drained once. Recorded engagement views are persisted and limit how often new engagements may
 * appear.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.FileUtils;

/**
 * Acts both as a component that receives app events and as the EngagementListener handed to each
 * renderer, so renderer callbacks come back here before being forwarded to the outer listener.
 */
class EngagementsManager extends BaseComponent implements EngagementListener {
    private final UIDelegate uiDelegate;
    /**
     * Handler on the engagement-evaluation thread created by factory. Configuration updates,
     * evaluation, queue draining, fetch scheduling and the sync timer all run on it, which keeps
     * them in order relative to each other.
     */
    private final Handler handler;
    private final NetworkClient networkClient;
    private final Context context;
    /**
     * Runs the network work (fetch, sync, render download, ETag check) off the handler thread.
     */
    private final ExecutorService executor;
    private final SharedPreferences prefs;
    private final SessionProvider session;
    private final EngagementListener listener;
    private final String apiKey;
    private final EngagementMatcher engagementMatcher;
    private final String bridgeName;
    private final BrasarioPX.EngagementCallback callback;
    /**
     * Kept as a single instance so handler.removeCallbacks can cancel a pending sync before the
     * next one is posted.
     */
    private final Runnable syncRunnable;
    /**
     * Completed in the constructor by appending apiKey, so each key gets its own persisted file
     * inside filesDir.
     */
    private String engagementListName = File.pathSeparator + "engagementList_";
    /**
     * Created the first time onConfigurationUpdated runs with engagements enabled; saveEngagements
     * and onUserChanged read it, so they expect that update to have run.
     */
    private File filesDir = null;
    private boolean enabled = false;
    /**
     * Delay before scheduleFetch starts a fetch; the delayAfterFlushInMillis config value
     * overrides it.
     */
    private long delayAfterFlushMillis = 1000;
    /**
     * Period of the sync loop; the default of 300 seconds is posted as 300000 ms.
     */
    private long syncIntervalSec = 5 * 60;
    /**
     * Holds the metaData, triggers and history keys, is written to disk as a whole, and is the
     * monitor for matcher reads and updates.
     */
    private final JSONObject engagementCache;
    private File cacheDir = null;
    private File renderDir;
    private File renderZipFile;
    private File renderIndexFile;
    private EngagementRenderer renderer;
    /**
     * Version of the unpacked render bundle; a null value forces a download on the next
     * configuration update.
     */
    private String renderVersion;
    private String renderETag;
    /**
     * Holds events until the first fetch finishes; onEvent caps it at 20 entries.
     */
    private final ConcurrentLinkedQueue<QueuedEvent> eventQueue;
    /**
     * Newest-first list of views, trimmed to throttlingSize entries after each change, so index
     * throttlingSize - 1 holds the oldest view that counts toward the limit.
     */
    private ArrayList<EngagementView> viewHistory = new ArrayList<>();
    /**
     * Number of views allowed within throttlingTime; config values of zero or less are raised to
     * 1.
     */
    private int throttlingSize = 1;
    /**
     * Read as seconds, not milliseconds: evaluateEngagements multiplies it by 1000 before
     * comparing it with System.currentTimeMillis(). With a value of 60, a view at time t blocks
     * new engagements until t + 60000 ms. The default is two days.
     */
    private long throttlingTime = 172800;
    /**
     * Persisted view history, mapping engagementId to sessionId to an array of view timestamps.
     * onConfigurationUpdated sets it once, and onUserChanged replaces it.
     */
    private JSONObject historyJson = null;
    /**
     * True until queueEvaluation runs; while it is true, onEvent queues events instead of
     * evaluating them. Volatile because queueEvaluation reads it before taking the queue lock.
     */
    private volatile boolean queueEvents;

    EngagementsManager(Logger log, ComponentContext context, ConfigurationData configuration, Context appContext, SharedPreferences prefs, ExecutorService submitter,
            Handler handler, NetworkClient client, EngagementMatcher engagementMatcher,
            SessionProvider session, EngagementListener listener, String apiKey, UIDelegate uiDelegate, String bridgeName,
            BrasarioPX.EngagementCallback engagementCallback) {
        super(log.subLog("engagement"), context);
        this.uiDelegate = uiDelegate;
        this.handler = handler;
        this.networkClient = client;
        this.context = appContext;
        this.executor = submitter;
        this.prefs = prefs;
        this.session = session;
        this.listener = listener;
        this.apiKey = apiKey;
        this.engagementMatcher = engagementMatcher;
        this.bridgeName = bridgeName;
        this.callback = engagementCallback;
        // syncEngagements re-posts this runnable itself, which forms the periodic sync loop.
        this.syncRunnable = new LoggedTask.Simple(log) {
            @Override
            protected String name() {
                return "EngagementsManager - Sync Engagements";
            }

            @Override
            protected void execute() {
                syncEngagements();
            }
        };
        engagementListName = engagementListName + apiKey;
        engagementCache = new JSONObject();
        eventQueue = new ConcurrentLinkedQueue<>();
        // Starts in queueing mode so that events arriving before the first fetch are kept and
        // evaluated once definitions exist.
        queueEvents = true;
        // Only posts the setup to the handler, so directories, the loaded cache and historyJson
        // are not ready when the constructor returns.
        onConfigurationUpdated(configuration, null);
    }

    @Override
    public void clearRenderer(String
            engagementId) {
        if (listener != null) {
            listener.clearRenderer(engagementId);
        }
        // Dropping the reference stops onScreenEvent and lifecycle calls from reaching a renderer
        // that has been cleared.
        renderer = null;
    }

    @Override
    public void reportEngagementEvent(JSONObject engagement, EngagementEventType event, JSONObject eventData) {
        // Every event is forwarded to the outer listener first; only ENGAGEMENTVIEWED also updates
        // local history.
        if (listener != null) {
            log.verbose("EngagementLog - %s - reportEngagementEvents: event: %s, engagement: %s, properties: %s", EngagementsManager.class.getSimpleName(), event, engagement, eventData);
            listener.reportEngagementEvent(engagement, event, eventData);
        }
        // Record engagement views
        if (EngagementListener.EngagementEventType.ENGAGEMENTVIEWED == event && !BrasarioSdk.getInstance().isEngagementsSuspended()) {
            // Views are not counted while engagements are suspended. Each view is stamped with the
            // current session id and the wall-clock time, and historyJson is expected to have been
            // set by onConfigurationUpdated.
            String engagementId = engagement.optJSONObject("engagementPayload").optString("engagementId");
            EngagementView view = new EngagementView(engagementId, session.getSessionId(), System.currentTimeMillis());
            try {
                // Appends to historyJson in the shape engagementId, then sessionId, then
                // timestamps. For example, a view of e1 in session s2 at 5000 ms turns {} into
                // {"e1":{"s2":[5000]}}, and a later view in the same session adds to that array.
                JSONObject sessionObj = historyJson.optJSONObject(view.engagementId);
                if (sessionObj == null) {
                    sessionObj = new JSONObject();
                }
                JSONArray timestampArr = sessionObj.optJSONArray(view.sessionId);
                if (timestampArr == null) {
                    timestampArr = new JSONArray();
                }
                timestampArr.put(view.timestamp);
                sessionObj.put(view.sessionId, timestampArr);
                historyJson.put(view.engagementId, sessionObj);
            } catch (JSONException e) {
                log.error(e, "failed to record engagement view event");
            }
            viewHistory.add(view);
            // Sorted newest first through EngagementView.compareTo, then cut to throttlingSize.
            // With throttlingSize 2 and views at 1000, 3000 and 2000, only 3000 and 2000 remain.
            Collections.sort(viewHistory);
            if (viewHistory.size() > throttlingSize) {
                viewHistory.subList(throttlingSize, viewHistory.size()).clear();
            }
            try {
                // The whole cache, history included, is rewritten to disk on each recorded view.
                engagementCache.put("history", historyJson);
                saveEngagements();
            } catch (JSONException e) {
            }
        }
    }

    @Override
    void onScreenEvent(ScreenEventData data) {
        super.onScreenEvent(data);

        if (isEnabled()) {
            // Copied to a local because displayEngagement reassigns the field on the UI thread.
            EngagementRenderer renderer = this.renderer;
            if (renderer != null) {
                renderer.onScreenChanged();
            }
        }
    }

    /**
     * Returns true only when a matched engagement was passed to displayEngagement and posted. Any
     * exception thrown along the way ends in the catch below and yields false.
     */
    private boolean evaluateEngagements(EventPayload payload, long millis) {
        if (payload == null) {
            log.debug("Evaluate engagements on a null payload");
            return false;
        }
        log.debug("Evaluate engagements for event: " + payload.getType());
        try {
            // Only events from the last 60 seconds are evaluated
            if (isEnabled() && millis + 60000 > System.currentTimeMillis()) {
                // millis is the event's arrival time: an event queued at 10000 ms and drained at
                // 75000 ms fails 70000 > 75000 and is skipped. Nothing is matched while
                // engagements are suspended or evaluation is paused.
                if (!(BrasarioSdk.getInstance().isEngagementsSuspended() || BrasarioSdk.getInstance().isEvaluationPaused())) {
                    log.debug("Evaluate timestamp is valid");
                    boolean withinShowLimit = true;
                    //Checking if the data in the ViewHistory is still valid
                    if (viewHistory.size() >= throttlingSize) {
                        // Example with throttlingSize 2 and throttlingTime 60: views at 1000000
                        // and 1030000 ms leave 1000000 at index 1. At 1050000 ms, 1060000 >=
                        // 1050000 blocks new engagements; at 1070000 ms that view is removed and a
                        // new engagement is allowed.
                        EngagementView view = viewHistory.get(throttlingSize - 1);

                        /* viewHistory holds top [throttlingSize] latest engagement views
                         * If view at [throttlingSize] is beyond minimum time window, we allow a new engagement to be displayed, otherwise we don't
                         */
                        if ((view.timestamp + (throttlingTime * 1000)) >= System.currentTimeMillis()) {
                            withinShowLimit = false;
                        } else {
                            viewHistory.remove(view);
                        }
                    }
                    String id;
                    // The matcher reads the cache under the same lock that fetch and sync hold
                    // while updating it. withinShowLimit is passed to the matcher instead of
                    // stopping the match here.
                    synchronized (engagementCache) {
                        id = engagementMatcher.match(log, payload, engagementCache, session.getSessionId(), withinShowLimit);
                    }
                    if (id != null) {
                        log.debug("event triggered engagement id - " + id);
                        // The matched id keys metaData, and that entry wraps the payload under its
                        // engagement key.
                        JSONObject engagement = engagementCache.optJSONObject("metaData").optJSONObject(id);
                        if (engagement != null) {
                            log.debug("engagement is ready to display");
                            return displayEngagement(engagement.optJSONObject("engagement"));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            log.debug("Event evaluation failed " + e.getMessage());
        }
        return false;
    }

    private boolean displayEngagement(final JSONObject engagement) {
        // Returns true as soon as the task is posted, before any rendering happens. It returns
        // false when engagements are disabled, the engagement is null, or no activity is current.
        if (isEnabled() && engagement != null) {
            final Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new LoggedTask<JSONObject>(log) {
                    @Override
                    protected String name() {
                        return "EngagementManager - displaying engagements";
                    }

                    @Override
                    protected JSONObject input() {
                        return engagement;
                    }

                    @Override
                    public void process(JSONObject input) {
                        // The activity is checked again because it may have gone away between
                        // posting and running.
                        if (getCurrentActivity() != null) {
                            // A new renderer replaces any earlier one. It loads from the render
                            // dir, zip and index.html paths set in onConfigurationUpdated.
                            renderer = new EngagementRenderer.RendererBuilder().build(EngagementsManager.this
                                    , input, log, uiDelegate, componentContext, renderVersion, bridgeName, callback);
                            renderer.load(renderDir, renderZipFile, renderIndexFile);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    private void fetchRenderHeaders(final String baseUrl) {
        // Counter kept in shared preferences. Calls that find 0 to 4 only increment it, so the
        // HEAD request is made when it reaches 5, on the sixth call after a reset.
        final int interval = prefs.getInt("brasario_render_ETag_interval", 0);
        // check the render ETag only on every sixth call
        if (interval >= 5) {
            executor.submit(new LoggedTask<String>(log) {
                @Override
                protected String name() {
                    return "EngagementsManager - fetchRenderHeaders";
                }

                @Override
                protected String input() {
                    return baseUrl;
                }

                @Override
                public void process(String input) {
                    NetworkClient.NetworkResponse response = null;
                    try {
                        response = networkClient.head(input,
                                NetworkClient.NetworkResponse.RequestType.ENGAGEMENT_RENDER_JS);
                        // The counter is reset only after a 200 response. On other codes or an
                        // IOException it stays at 5 or more, so the next call checks again.
                        if (response.connection.getResponseCode() == 200) {
                            String networkETag = response.connection.getHeaderField("ETag");
                            // Re-read from preferences because a render download on another task
                            // may have stored a newer ETag.
                            renderETag = prefs.getString("brasario_render_ETag", null);
                            SharedPreferences.Editor editor = prefs.edit();
                            // if current version and NW version equal do nothing
                            if (networkETag == null || !networkETag.equals(renderETag)) {
                                // A missing or different server ETag clears the stored one. The
                                // next configuration update then sees a null ETag, drops
                                // renderVersion and downloads the render again.
                                editor.putString("brasario_render_ETag", null).apply();
                            }
                            // reset renderETag interval in SharedPreferences
                            editor.putInt("brasario_render_ETag_interval", 0).apply();
                            editor.apply();
                        } else {
                            log.debug("Unable to fetch render ETag from network");
                        }
                    } catch (IOException e) {
                        log.debug("Unable to fetch render ETag. %s", e);
                    } finally {
                        FileUtils.closeQuietly(response);
                    }
                }
            });
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("brasario_render_ETag_interval", interval + 1).apply();
        }
    }

    private void saveEngagements() {
        // Rewrites the whole cache as JSON into filesDir under engagementListName. IO failures are
        // dropped, so the in-memory cache stays authoritative for this run.
        ByteArrayInputStream b = null;
        try {
            // Tries to make the dir writable, but still attempts the write when that fails.
            if (!filesDir.canWrite() && !filesDir.setWritable(true)) {
                log.debug("Unable to get write permission for engagements info");
            }
            File dst = new File(filesDir, engagementListName);
            b = new ByteArrayInputStream(engagementCache.toString().getBytes());
            FileUtils.writeToFile(b, dst);
        } catch (IOException e) {
        } finally {
            FileUtils.closeQuietly(b);
        }
    }

    private void fetchEngagements() {
        // Skipped when no user id exists yet; queueEvaluation is then not reached from here, so
        // events stay queued.
        if (isEnabled() && session != null && session.getUserId() != null) {
            executor.submit(new LoggedTask.Simple(log) {
                @Override
                protected String name() {
                    return "EngagementsManager - fetch Engagements";
                }

                @Override
                public void execute() {
                    // The user id is captured before the request so the response can be checked
                    // against the user who is current when it arrives.
                    final String userId = session.getUserId();
                    String params = "?p=" + apiKey + "&ai=" + userId + "&s=" + session.getSessionId() + "&msv=1.5.2";
                    NetworkClient.NetworkResponse response = null;
                    try {
                        response = networkClient.get("/rte/v1/mobile/engagements/fetch" + params, NetworkClient.NetworkResponse.RequestType.FETCH_ENGAGEMENTS);
                        if (response.connection.getResponseCode() == 200) {
                            String str = FileUtils.readStream(response.inputStream);
                            JSONObject result = new JSONObject(str);
                            JSONArray engagements = result.optJSONArray("engagements");
                            // An empty list leaves the cache and the file untouched, but
                            // queueEvaluation below still runs.
                            if (engagements.length() > 0) {
                                // Lock the cache while it is being updated
                                synchronized (engagementCache) {
                                    // Verify that the associated user id hasn't changed
                                    if (userId.equals(session.getUserId())) {
                                        engagementMatcher.update(log, engagements, engagementCache,
                                                null);
                                    }
                                }
                                // Puts the current historyJson back into the cache so the saved
                                // file carries the view history alongside the new definitions.
                                engagementCache.put("history", historyJson);
                                // Save the engagement list for future reload
                                saveEngagements();
                            }
                            // Any 200 response ends the queueing phase, even one with no
                            // engagements; non-200 responses and errors leave events queued.
                            queueEvaluation();
                        }
                    } catch (JSONException | IOException e) {
                        log.error(e, "error while fetching engagements");
                    } finally {
                        FileUtils.closeQuietly(response);
                    }
                }
            });
        }
    }

    @Override
    boolean showEngagement(JSONObject engagement) {
        // Lets the base component show a given engagement through the same path, returning whether
        // it was posted.
        return displayEngagement(engagement);
    }

    @Override
    boolean isEnabled() {
        // Requires both the base component's switch and the engagements flag from configuration.
        return super.isEnabled() && enabled;
    }

    @Override
    void scheduleFetch() {
        // The task is posted on the evaluation handler delayAfterFlushMillis later (1000 ms by
        // default), and only then submits the fetch to the executor.
        if (isEnabled() && handler != null) {
            handler.postDelayed(new LoggedTask.Simple(log) {
                @Override
                protected String name() {
                    return "EngagementsManager - fetch engagements";
                }

                @Override
                protected void execute() {
                    fetchEngagements();
                }
            }, delayAfterFlushMillis);
        }
    }

    static ComponentFactory factory() {
        return new ComponentFactory() {
            @Override
            public BaseComponent create(ConfigurationData defaultConfiguration, BrasarioPX px, ComponentContext context) {
                // The bridge name comes from libraryInfo and is passed to each renderer.
                ValueMap libraryInfo = px.analyticsContext.getValueMap("libraryInfo");
                String bridge = libraryInfo.getString("bridge");
                // Each created manager gets its own looper thread, so all handler work of this
                // component runs one task at a time on it.
                final HandlerThread evaluationsThread = new HandlerThread("engagement-evaluation");
                evaluationsThread.start();
                Handler evaluationsHandler = new Handler(evaluationsThread.getLooper());
                // A cached configuration is preferred when it is present and non-empty; otherwise
                // the default passed in is used.
                ConfigurationData configuration = px.cachedConfiguration == null || FileUtils.isNullOrEmpty(px.cachedConfiguration.getConfiguration()) ? defaultConfiguration : px.cachedConfiguration.getConfiguration();
                return new EngagementsManager(px.logger, context, configuration, px.application, FileUtils.getSharedPreferences(px.application, px.tag), px.executor, evaluationsHandler, px.networkClient, new EngagementMatcher(new EngagementStore()), px.sessionProvider, px.engagementListener, px.apiKey, px.uiDelegate, bridge, px.engagementCallback);
            }
        };
    }

    private void syncEngagements() {
        // Runs on the handler thread, either from the first enabling in onConfigurationUpdated or
        // from syncRunnable. When disabled it returns without rescheduling, which stops the loop.
        if (isEnabled()) {
            if (session != null && session.getUserId() != null) {
                try {
                    final JSONObject metaData = engagementCache.optJSONObject("metaData");
                    // With no metaData entries nothing is posted, but the next sync is still
                    // scheduled below.
                    if (metaData != null && metaData.names() != null && metaData.names().length() > 0) {
                        final JSONObject postData = new JSONObject();
                        final JSONArray entries = new JSONArray();
                        postData.put("apiKey", apiKey);
                        postData.put("aptrinsicId", session.getUserId());
                        postData.put("sessionId", session.getSessionId());
                        postData.put("engagements", entries);
                        // Each known id is listed with its engagementVersion, and the response is
                        // read for updated and removed entries.
                        synchronized (engagementCache) {
                            Iterator<String> keys = metaData.keys();
                            while (keys.hasNext()) {
                                String currId = keys.next();
                                String version = metaData.optJSONObject(currId).optJSONObject("engagement")
                                        .optJSONObject("engagementPayload").optString("engagementVersion");
                                JSONObject entry = new JSONObject();
                                entry.put("id", currId);
                                entry.put("version", version);
                                entries.put(entry);
                            }
                        }

                        executor.submit(new LoggedTask.Simple(log) {
                            @Override
                            protected String name() {
                                return "EngagementsManager - Sync engagements";
                            }

                            @Override
                            public void execute() {
                                NetworkClient.NetworkResponse response = null;
                                try {
                                    // The request body is written and closed before the response
                                    // code and body are read.
                                    response = networkClient.post("/rte/v1/mobile/engagements/sync", NetworkClient.NetworkResponse.RequestType.SYNC_ENGAGEMENTS);

                                    OutputStream outputStream = response.outputStream;
                                    outputStream.write(postData.toString().getBytes("UTF-8"));
                                    outputStream.close();
                                    response.close();

                                    if (response.connection.getResponseCode() == 200) {
                                        JSONObject update = new JSONObject(response.body);
                                        JSONArray removed = update.optJSONArray("removed");
                                        JSONArray updated = update.optJSONArray("updated");
                                        // Changes are merged under the cache lock, and only if the
                                        // user id that was sent is still current, so a late answer
                                        // for a previous user is dropped.
                                        if (updated.length() > 0 || removed.length() > 0) {
                                            // Lock the cache while it is being updated
                                            synchronized (engagementCache) {
                                                // Verify that the associated user id hasn't changed
                                                if (postData.optString("aptrinsicId").equals(session.getUserId())) {
                                                    engagementMatcher.update(log, updated, engagementCache,
                                                            removed);
                                                }
                                            }
                                            // Save the engagement list for future reload
                                            saveEngagements();
                                        }
                                    }
                                } catch (IOException | JSONException e) {
                                    // Ignore
                                } finally {
                                    FileUtils.closeQuietly(response);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Ignore
                }
            }
            // Removing first keeps at most one pending sync, even though both
            // onConfigurationUpdated and the runnable call this method. With the default 300
            // seconds, the next sync is posted 300000 ms ahead.
            handler.removeCallbacks(syncRunnable);
            handler.postDelayed(syncRunnable, syncIntervalSec * 1000);
        }
    }

    /**
     * Stops queuing incoming events and evaluates the events queued so far.
     */
    void queueEvaluation() {
        // Only the first call does any work: queueEvents is never set back to true here, so later
        // calls from fetchEngagements are no-ops.
        if (queueEvents && eventQueue != null) {
            // Flipped under the queue's lock, so onEvent either queues an event before the drain
            // is posted or sends it straight to evaluation.
            synchronized (eventQueue) {
                queueEvents = false;
            }
            handler.post(new LoggedTask.Simple(log) {
                @Override
                protected String name() {
                    return "Evaluate Event Queue events";
                }

                @Override
                public void execute() {
                    // Queued events are evaluated oldest first. The first one that displays an
                    // engagement stops the loop and the rest are cleared, so one drain shows at
                    // most one engagement.
                    if (!eventQueue.isEmpty()) {
                        log.debug("Event queue execution started");
                        QueuedEvent event;
                        while (((event = eventQueue.poll()) != null)) {
                            if (event.payload != null) {
                                // event.timestamp is the arrival time, so events queued more than
                                // 60 seconds before the drain fail the window check.
                                if (evaluateEngagements(event.payload, event.timestamp)) break;
                            }
                        }
                        eventQueue.clear();
                    }
                }


                @Override
                protected void onError(Void input, Throwable e) {
                    super.onError(input, e);
                    log.debug("Event queue execution failed " + e.getMessage());
                    // On an exception the remaining queued events are dropped.
                    synchronized (eventQueue) {
                        eventQueue.clear();
                    }
                }
            });
        }
    }

    @Override
    public void onEvent(EventPayload payload) {
        try {
            if ((handler != null) && engagementMatcher != null && engagementCache != null &&
                    !BrasarioSdk.getInstance().isEngagementsSuspended() && !BrasarioSdk.getInstance().isEvaluationPaused()) {

                // TAP and ENGAGEMENT events never trigger evaluation, and nothing is evaluated
                // while engagements are suspended or evaluation is paused.
                if (payload != null && payload.getType() != EventPayload.EventType.TAP && payload.getType() != EventPayload.EventType.ENGAGEMENT) {
                    log.debug("Event from type " + payload.getType() + " happened");

                    // Checked and acted on under the lock that queueEvaluation flips queueEvents under, so
                    // no event is queued after the queue has been drained.
                    synchronized (eventQueue) {
                        if (queueEvents && eventQueue != null) {
                            // At 20 entries the head, which is the oldest event, is removed before
                            // adding, so the 20 newest are kept; a 21st event pushes out the
                            // first.
                            if (eventQueue.size() >= 20) {
                                eventQueue.remove();
                            }
                            eventQueue.add(new QueuedEvent(payload, System.currentTimeMillis()));
                            log.debug("Event " + payload.getType() + " added to the queue");
                        } else {
                            // Once queueing is over, each event is evaluated on the handler with
                            // the current time, so it always passes the 60-second window.
                            handler.post(new LoggedTask<EventPayload>(log) {
                                @Override
                                protected String name() {
                                    return "Evaluate Payload";
                                }

                                @Override
                                protected EventPayload input() {
                                    return payload;
                                }

                                @Override
                                public void process(EventPayload input) {
                                    evaluateEngagements(input, System.currentTimeMillis());
                                }
                            });
                        }
                    }
                }
            }
        } catch (Throwable e) {

            // Any failure here is only logged, and the event is lost.
            if(payload != null)
                log.debug("Event " + payload.getType() + " failed " + e.getMessage());
             else
                log.debug("Null payload arrived");
        }
    }

    @Override
    public void onConfigurationUpdated(final ConfigurationData configuration, BrasarioPX px) {
        // All work is posted to the handler, so it runs after earlier evaluations and in order
        // with other handler tasks.
        if (this.handler != null) {
            handler.post(new LoggedTask.Simple(log) {

                @Override
                protected String name() {
                    return "EngagementsManager - onConfigurationUpdated";
                }

                @Override
                public void execute() {
                    // wasEnabled separates the first enabling from later updates; only the change
                    // from disabled to enabled loads the cache and starts fetch and sync.
                    final boolean wasEnabled = enabled;
                    ValueMap engagements = configuration == null ? null : configuration.getEngagementsConfig();
                    // Without an engagements section, the enabled flag keeps its previous value.
                    if (engagements != null) {
                        enabled = configuration.isEnabled() && engagements.getBoolean("enabled", false);
                    }
                    if (isEnabled()) {
                        if (filesDir == null) {
                            // The files-dir folder holds the persisted list and the render zip;
                            // the cache-dir folder of the same name holds the unpacked render.
                            filesDir = new File(context.getFilesDir(), "gpx_eng");
                            if (!filesDir.exists() && !filesDir.mkdir()) {
                                log.debug("unable to create files dir");
                            }
                        }

                        if (cacheDir == null) {
                            cacheDir = new File(context.getCacheDir(), "gpx_eng");
                            if (!cacheDir.exists() && !cacheDir.mkdir()) {
                                log.debug("unable to create cache dir");
                            }
                        }

                        if (engagements != null) {
                            syncIntervalSec = engagements.getLong("syncIntervalInSec", syncIntervalSec);
                            delayAfterFlushMillis = engagements.getLong("delayAfterFlushInMillis", delayAfterFlushMillis);
                            throttlingTime = engagements.getLong("throttlingTime", throttlingTime);
                            throttlingSize = engagements.getInt("throttlingSize", throttlingSize);
                            // Keeps index throttlingSize - 1 in evaluateEngagements valid.
                            if (throttlingSize <= 0) throttlingSize = 1;
                            // The stored render version and ETag are reloaded on every update, so
                            // the download decision sees what the last download wrote.
                            renderVersion = prefs.getString("brasario_render_version", null);
                            renderETag = prefs.getString("brasario_render_ETag", null);

                            ValueMap render = engagements.getValueMap("render");
                            if (!FileUtils.isNullOrEmpty(render)) {
                                final String fileLocation = render.getString("fileLocation");
                                final String version = render.getString("version");

                                // A missing zip or a missing ETag clears renderVersion, which
                                // makes the version check below start a download.
                                if (!(new File(filesDir, "zipRender").exists())) {
                                    log.debug("render zipped file is missing - downloading it");
                                    renderVersion = null;
                                }

                                if (renderETag == null) {
                                    renderVersion = null;
                                    log.debug("ETag in shared preferences is null, reset cachedVersion and fetch render");
                                }

                                // A version that differs from the stored one starts a download; an
                                // equal one only runs the periodic ETag check.
                                if (!version.equals(renderVersion)) {
                                    executor.submit(new LoggedTask.Simple(log) {
                                        @Override
                                        protected String name() {
                                            return "EngagementsManager - Download Render version";
                                        }

                                        @Override
                                        public void execute() {
                                            boolean success = false;
                                            int retries = 0;
                                            // retries is raised before each attempt, so the loop
                                            // makes at most six attempts (retries 1 to 6). A
                                            // 5-second sleep follows each of the first five
                                            // failures, up to 25 seconds of waiting in total.
                                            while (!success && retries <= 5) {
                                                retries++;
                                                NetworkClient.NetworkResponse response = null;
                                                try {
                                                    response = networkClient.get(fileLocation, NetworkClient.NetworkResponse.RequestType.ENGAGEMENT_RENDER_JS);
                                                    if (response.connection.getResponseCode() == 200) {
                                                        String eTag = response.connection.getHeaderField("ETag");
                                                        if (!filesDir.setWritable(true)) {
                                                            log.debug("Unable to get write permission on files dir");
                                                        }
                                                        File dest = new File(filesDir, "zipRender");
                                                        // The zip is saved in filesDir and unpacked into
                                                        // cacheDir/render, which is the path renderDir
                                                        // points to.
                                                        FileUtils.writeToFile(response.inputStream, dest);
                                                        log.debug("zipped render file saved successfully");
                                                        FileUtils.unzip(filesDir + File.separator + "zipRender", cacheDir
                                                                + File.separator + "render");
                                                        // write to shared preferences a version and eTag
                                                        success = true;
                                                        // Version and ETag are stored only after a
                                                        // successful unzip, and the ETag interval is reset
                                                        // so the ETag check starts counting again.
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("brasario_render_version", version);
                                                        editor.putString("brasario_render_ETag", eTag);
                                                        editor.putInt("brasario_render_ETag_interval", 0);
                                                        editor.apply();
                                                        renderVersion = version;
                                                    } else {
                                                        log.debug("Unable to fetch render file from network");
                                                    }
                                                } catch (IOException e) {
                                                    log.debug("Unable to fetch render files. %s", e);
                                                } finally {
                                                    FileUtils.closeQuietly(response);
                                                }
                                                if (!success && retries <= 5) {
                                                    log.debug("retrying to download render file");
                                                    try {
                                                        Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                                                    } catch (InterruptedException e) {
                                                        //ignore
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // check whether the render ETag has changed
                                    fetchRenderHeaders(fileLocation);
                                }
                            }
                        }
                        // Render paths are fixed here. The stored engagement list is copied into
                        // the cache key by key; when the file content is null or empty, an empty
                        // metaData and triggers pair is created instead.
                        if (!wasEnabled) {
                            renderDir = new File(cacheDir, "render");
                            renderZipFile = new File(filesDir, "zipRender");
                            renderIndexFile = new File(renderDir, "index.html");
                            JSONObject loadedEngagements = null;
                            File engagementListFile = new File(filesDir, engagementListName);
                            try {
                                String engagementsStr = FileUtils.readFile(engagementListFile);
                                if (engagementsStr != null && engagementsStr.length() > 0) {
                                    loadedEngagements = new JSONObject(engagementsStr);
                                    Iterator<String> keys = loadedEngagements.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        engagementCache.put(key, loadedEngagements.opt(key));
                                    }
                                } else {
                                    engagementCache.put("metaData", new JSONObject());
                                    engagementCache.put("triggers", new JSONObject());
                                }
                                // The fetch is requested only if the stored JSON parses; a
                                // JSONException skips it, while syncEngagements below still runs.
                                fetchEngagements();
                            } catch (JSONException e) {
                                // Ignore
                            }

                            syncEngagements();

                        }

                        /* create view history data structure from persistant json */
                        if (historyJson == null) {
                            // Built once per manager: history from the loaded file is reused, and
                            // otherwise an empty object is added to the cache.
                            historyJson = engagementCache.optJSONObject("history");
                            if (historyJson == null) {
                                historyJson = new JSONObject();
                                try {
                                    engagementCache.put("history", historyJson);
                                } catch (JSONException e) {
                                }
                            }

                            // Flattens every stored timestamp into an EngagementView.
                            Iterator<String> engagementKeys = historyJson.keys();
                            while (engagementKeys.hasNext()) {
                                String engagementId = engagementKeys.next();
                                JSONObject sessionObj = historyJson.optJSONObject(engagementId);
                                Iterator<String> sessionKeys = sessionObj.keys();
                                while (sessionKeys.hasNext()) {
                                    String sessionId = sessionKeys.next();
                                    JSONArray timestampArr = sessionObj.optJSONArray(sessionId);
                                    for (int i = 0; i < timestampArr.length(); i++) {
                                        long timestamp = timestampArr.optLong(i);
                                        EngagementView view = new EngagementView(engagementId, sessionId, timestamp);
                                        viewHistory.add(view);
                                    }
                                }
                            }

                            // Sorting newest first means the trim keeps the latest views.
                            Collections.sort(viewHistory);
                            if (viewHistory.size() > 100) { //Controls history size to maintain storage size in the SDK
                                viewHistory.subList(100, viewHistory.size()).clear();
                                //Recreate json based on history so JSON does not contain data beyond 100 limit
                                try {
                                    historyJson = new JSONObject();
                                    Iterator<EngagementView> iterator = viewHistory.iterator();
                                    while (iterator.hasNext()) {
                                        EngagementView view = iterator.next();
                                        JSONObject sessionObj = historyJson.optJSONObject(view.engagementId);
                                        if (sessionObj == null) {
                                            sessionObj = new JSONObject();
                                        }
                                        JSONArray timestampArr = sessionObj.optJSONArray(view.sessionId);
                                        if (timestampArr == null) {
                                            timestampArr = new JSONArray();
                                        }
                                        timestampArr.put(view.timestamp);
                                        sessionObj.put(view.sessionId, timestampArr);
                                        historyJson.put(view.engagementId, sessionObj);
                                    }
                                    engagementCache.put("history", historyJson);
                                } catch (JSONException e) {
                                    // Ignore
                                }
                            }

                            // The in-memory list is then cut to throttlingSize while the JSON
                            // keeps up to 100 views. With 150 stored views and throttlingSize 3,
                            // the file keeps 100 and the list keeps 3.
                            if (viewHistory.size() > throttlingSize) {
                                viewHistory.subList(throttlingSize, viewHistory.size()).clear();
                            }
                        }
                    }
                }
            });
        }


    }

    /**
     * Pauses and resumes the current renderer along with the activity.
     */
    @Override
    void onActivityLifecycle(LifecycleEvent event, Activity activity, Bundle savedInstance) {
        super.onActivityLifecycle(event, activity, savedInstance);
        // Only pause and resume are forwarded; other lifecycle events do nothing here.
        if (isEnabled() && renderer != null) {
            switch (event) {
                case ActivityPaused:
                    renderer.onPause();
                    break;
                case ActivityResumed:
                    renderer.onResume();
                    break;
            }
        }

    }

    @Override
    void onUserChanged(String oldId, String newId) {
        // Resets only on a switch between two different ids with a non-null old id; a first login
        // from null, or the same id, keeps the cache.
        if (oldId != null && !oldId.equals(newId)) {
            synchronized (engagementCache) {
                try {
                    // Reset the engagement cache
                    ArrayList<String> names = new ArrayList<>();
                    // Keys are copied into a list first, so no entry is removed while the cache's
                    // own key iterator is in use.
                    Iterator<String> namesIterator = engagementCache.keys();
                    while (namesIterator.hasNext()) {
                        names.add(namesIterator.next());
                    }
                    for (String name : names) {
                        engagementCache.remove(name);
                    }
                    // Leaves the same empty shape that the load path creates for an empty file, so
                    // the matcher finds both keys.
                    engagementCache.put("metaData", new JSONObject());
                    engagementCache.put("triggers", new JSONObject());
                } catch (JSONException e) {
                    //Ignore
                }
            }

            // Reset view history and json
            historyJson = new JSONObject();
            // historyJson is not put back into the cache here; the next recorded view or fetch
            // does that.
            viewHistory = new ArrayList<>();

            File engagementListFile = new File(filesDir, engagementListName);
            // The persisted list is deleted so that a restart does not load the previous user's
            // engagements.
            engagementListFile.delete();
        }
    }

    /**
     * An event held in the queue with its arrival time, which evaluateEngagements uses for the
     * 60-second window.
     */
    static final class QueuedEvent {
        final EventPayload payload;
        final long timestamp;

        QueuedEvent(EventPayload payload, long timestamp) {
            this.payload = payload;
            this.timestamp = timestamp;
        }
    }

    /**
     * One recorded view; ordering uses only the timestamp, newest first.
     */
    static final class EngagementView implements Comparable<EngagementView> {
        final String engagementId;
        final String sessionId;
        final long timestamp;

        EngagementView(String engagementId, String sessionId, long timestamp) {
            this.engagementId = engagementId;
            this.sessionId = sessionId;
            this.timestamp = timestamp;
        }

        /**
         * Comparing the other timestamp to this one yields newest first: views at 2000 and 5000
         * sort as 5000, then 2000.
         */
        @Override
        public int compareTo(EngagementView view) {
            // reverse sort
            return Long.compare(view.timestamp, this.timestamp);
        }
    }
}
