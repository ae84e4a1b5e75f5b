/*
 * Drives screen capture from Android lifecycle callbacks. When an activity starts, monitoring
 * records its decor size, starts a 100 ms scan that hooks touch listeners onto its views, starts a
 * 500 ms orientation task and a keyboard observer, and begins session tracking and video
 * recording. All state is static and shared across activities: activityCount, the started and
 * suspended flags and the executor fields decide when polling starts and when it stops after the
 * last activity stops, and stopMonitoring and resumeMonitoring override that. Focus on edit-text
 * views is tracked per activity name and carried across pause and resume through focusHandled.
 * Touch, keyboard and focus events are dropped while sensitiveMode is set.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.view.SelectorBuilder;
import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoRecorder;
import com.cyvazo.sdk.smartlook.analytics.capture.view.ViewHitTester;
import com.cyvazo.sdk.smartlook.analytics.capture.touch.ViewListener;
import com.cyvazo.sdk.smartlook.analytics.capture.touch.ViewScanner;
import com.cyvazo.sdk.smartlook.analytics.capture.touch.window.WindowTouchDetector;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.events2.Bounds;
import com.cyvazo.sdk.smartlook.analytics.events2.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.TouchPoint;
import com.cyvazo.sdk.smartlook.analytics.events2.TouchPosition;
import com.cyvazo.sdk.smartlook.analytics.keyboard.KeyboardVisibility;
import com.cyvazo.sdk.smartlook.settings.ContextHolder;
import com.cyvazo.sdk.smartlook.settings.DeviceScreen;
import com.cyvazo.sdk.smartlook.settings.EventFormatter;
import com.cyvazo.sdk.smartlook.settings.Logger;
import com.cyvazo.sdk.smartlook.settings.SessionUploader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Never instantiated: the private constructor together with the abstract modifier leaves only the
 * static members usable.
 */
public abstract class CaptureState {
    private CaptureState() {
    }

    /**
     * Created idle at class load so stopPolling can call isShutdown without a null check;
     * startPolling replaces it with a fresh pool each time an activity is refreshed.
     */
    private static ScheduledThreadPoolExecutor pollExecutor = new ScheduledThreadPoolExecutor(2);
    /**
     * Null means no orientation task is running; startPeriodic creates it only when null, and
     * stopPeriodic shuts it down and sets it back to null.
     */
    private static ScheduledThreadPoolExecutor periodicExecutor = null;
    /**
     * Non-null once a delayed stop has been scheduled, and it stays set after that task runs until
     * onActivityCountIncreased clears it, so scheduleStop schedules at most one stop in that
     * window.
     */
    private static ScheduledThreadPoolExecutor stopExecutor;
    /**
     * Counts activities that passed all checks in startMonitoring; activity stops and
     * stopMonitoring decrement it, but never below zero.
     */
    private static int activityCount = 0;

    /**
     * Set by startMonitoring and cleared by onActivityStarted, scheduleStop and stopMonitoring;
     * while it is set, startMonitoring only updates currentActivityRef and returns.
     */
    private static AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set only through stopMonitoring(true) and cleared by resumeMonitoring; while it is set,
     * startMonitoring and scheduleStop do nothing.
     */
    private static AtomicBoolean suspended = new AtomicBoolean(false);
    /**
     * Most recent activity passed to startMonitoring, updated even when monitoring is skipped so
     * that resumeMonitoring and the focus code can still find it; the weak reference lets a
     * finished activity be collected.
     */
    private static WeakReference<Activity> currentActivityRef = null;
    /**
     * Decor view width and height, read inside refreshActivity, which startMonitoring runs through
     * a post rather than directly.
     */
    public static Point lastDecorSize = null;

    /**
     * Last focused edit-text view for each activity name; the entry survives a pause while
     * focusHandled is set, so resume can report it again.
     */
    private static HashMap<String, WeakReference<View>> focusedViewRefs = new HashMap<>();
    /**
     * When true, the next global focus change is swallowed and the flag is reset. onActivityPaused
     * sets it before reporting focus lost, onActivityResumed sets it according to whether the
     * stored view still has focus, and refreshActivity clears it after re-reporting focus gained.
     */
    private static boolean focusHandled = false;
    /**
     * The one focus listener currently attached to a decor view observer; each resume replaces it,
     * and each pause removes and clears it.
     */
    private static ViewTreeObserver.OnGlobalFocusChangeListener focusListener = null;
    /**
     * Used as a weak set: put returns non-null for an activity that is already registered, which
     * keeps fragment callbacks from being added twice, and weak keys let destroyed activities drop
     * out.
     */
    private static Map<Activity, Boolean> fragmentCallbackActivities = new WeakHashMap<>();

    /**
     * While true, startMonitoring does nothing for any activity; resumeMonitoring clears it.
     */
    public static boolean ignoreActivities = false;

    /**
     * Checked by every touch, keyboard and focus handler at the moment the event arrives; while it
     * is true, those events are neither logged nor added to the session.
     */
    public static AtomicBoolean sensitiveMode = new AtomicBoolean(false);

    public static void setIgnoreActivities(boolean ignore) {
        ignoreActivities = ignore;
    }

    /**
     * The context from ContextHolder must be an Application, because it is cast before the single
     * lifecycle listener is registered.
     */
    public static void registerActivityCallbacks() {
        ((Application) ContextHolder.getContext()).registerActivityLifecycleCallbacks(new ActivityCallbacks() {
            @Override
            public final void onActivityStarted(Activity activity) {
                // Clearing started first means every activity start reaches the remaining checks
                // in startMonitoring; only suspended or ignoreActivities can then skip it.
                started.set(false);
                startMonitoring(activity);
            }

            @Override
            public final void onActivityStopped(Activity activity) {
                Logger.debug("Monitoring of " + ViewHitTester.getActivityName(activity) + " STOPPED");
                LiveSessionManager.onActivityStopped(activity);
                onActivityCountDecreased();
                // Example: if activity B has started before A stops, currentActivityRef already
                // points to B, so A's stop leaves the orientation task running. The task stops
                // only when the stopping activity is the current one or the current one has been
                // collected.
                Activity current = currentActivityRef == null ? null : currentActivityRef.get();
                if (current == null || current == activity) stopPeriodic();
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                // Removes the keyboard observer that attachTouchDetector added for this activity.
                KeyboardVisibility.stopObserving(activity);
            }

            @Override
            public final void onActivityPaused(Activity activity) {
                // The listener is removed first; focusHandled is then set so that
                // untrackFocusedView keeps the map entry for resume while still sending focus
                // lost.
                unregisterFocusListener(activity);
                WeakReference<View> viewRef = focusedViewRefs.get(ViewHitTester.getActivityName(activity));
                if (viewRef != null) {
                    focusHandled = true;
                    untrackFocusedView(viewRef.get());
                }
            }

            @Override
            public final void onActivityResumed(Activity activity) {
                registerFocusListener(activity);
                WeakReference<View> viewRef = focusedViewRefs.get(ViewHitTester.getActivityName(activity));
                // Set to true only when the remembered view still has focus, which tells
                // refreshActivity to send a fresh focus-gained event for it.
                focusHandled = viewRef != null && viewRef.get() != null && viewRef.get().hasFocus();
            }
        });
    }

    /**
     * Counts the activity and initializes the screen size and fragment callbacks synchronously,
     * then defers the rest to refreshActivity by posting to the decor view, so that work runs
     * later on the UI thread instead of inside this call.
     */
    public static void startMonitoring(final Activity activity) {
        currentActivityRef = new WeakReference<>(activity);
        // The reference is stored before this check so that a skipped activity can still be
        // restarted by resumeMonitoring.
        if (suspended.get() || ignoreActivities || started.get()) return;

        started.set(true);
        Logger.debug("Monitoring of " + ViewHitTester.getActivityName(activity) + " STARTED");

        DeviceScreen.initScreenSize(activity);
        onActivityCountIncreased();
        registerFragmentCallbacks(activity);
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public final void run() {
                refreshActivity(activity);
            }
        });
    }

    private static void registerFragmentCallbacks(Activity activity) {
        AppCompatActivity appCompatActivity = null;
        // The cast throws for an activity that is not an AppCompatActivity; the catch leaves the
        // variable null, and the method then returns without registering anything.
        try {
            appCompatActivity = (AppCompatActivity) activity;
        } catch (Exception e) {
        }
        if (appCompatActivity == null || fragmentCallbackActivities.put(activity, Boolean.TRUE) != null) return;
        // The final true asks the fragment manager to report nested child fragments as well, so
        // their start and stop names also reach LiveSessionManager.
        appCompatActivity.getSupportFragmentManager()
                .registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public final void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        LiveSessionManager.onFragmentStarted(ViewHitTester.getFragmentName(f));
                        super.onFragmentStarted(fm, f);
                    }

                    @Override
                    public final void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        LiveSessionManager.onFragmentStopped(ViewHitTester.getFragmentName(f));
                        super.onFragmentStopped(fm, f);
                    }
                }, true);
    }

    public static void startSensitiveMode() {
        Logger.info("Sensitive mode: STARTED");
        sensitiveMode.set(true);
    }

    public static void stopSensitiveMode() {
        Logger.info("Sensitive mode: STOPPED");
        sensitiveMode.set(false);
    }

    /**
     * Steps run in this order: decor size, polling (which replaces any earlier poll), the periodic
     * task (kept if already running), the keyboard observer, session start and activity report,
     * then recording under the activity's simple class name; the focus replay at the end looks up
     * the activity-name key.
     */
    private static void refreshActivity(final Activity activity) {
        lastDecorSize = getDecorViewSize(activity);
        startPolling(createScanTask(activity));
        startPeriodic(createLastActivityTask());
        attachTouchDetector(activity);
        trackActivity(activity);
        VideoRecorder.startRecording(activity.getClass().getSimpleName(), false);
        WeakReference<View> viewRef = focusedViewRefs.get(ViewHitTester.getActivityName(activity));
        if (viewRef != null && viewRef.get() != null) {
            if (CaptureState.focusHandled) {
                trackFocusedView(viewRef.get());
                CaptureState.focusHandled = false;
            }
        }
    }

    @NonNull
    private static Point getDecorViewSize(Activity activity) {
        return new Point(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight());
    }

    /**
     * The pool thread only forwards the work to the UI thread, because scanActivity touches views;
     * each 100 ms tick queues one scan there.
     */
    private static Runnable createScanTask(final Activity activity) {
        return new Runnable() {
            @Override
            public final void run() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        scanActivity(activity);
                    }
                });
            }
        };
    }

    /**
     * Builds two lists read by the same index: the activity's views minus the decor view, and the
     * wrappers from ViewScanner.wrap, so wrap must return one entry per view in the same order.
     * The content view and a window-level detector are inserted together at index 0 so the pairs
     * stay aligned. Example: views [A, B] become [content, A, B], paired with [window, wrapA,
     * wrapB].
     */
    private static void scanActivity(Activity activity) {
        List<View> activityViews = ViewHitTester.getActivityViews(activity);
        removeViewFromList(activity.getWindow().peekDecorView(), activityViews);

        List<ViewListener> listeners = ViewScanner.wrap(activityViews);
        activityViews.add(0, ViewHitTester.getContentView(activity));
        listeners.add(0, new WindowTouchDetector(activity.getWindow()));
        for (int i = 0; i < listeners.size(); i++) {
            // 3 is the status logged when the view has no listener
            int status = 3;
            // If either entry is null the status stays at its default, and logListenerStatus still
            // receives the view, which may itself be null.
            if (listeners.get(i) != null && activityViews.get(i) != null) {
                final View view = activityViews.get(i);
                status = listeners.get(i).intercept(createTouchListener(view));
            }
            EventFormatter.logListenerStatus(status, activityViews.get(i));
        }
    }

    /**
     * Removes the first element equal to target and does nothing when none matches; target must be
     * non-null, because equals is called on it.
     */
    private static void removeViewFromList(View target, List<View> views) {
        View match = null;
        for (View view : views) {
            if (target.equals(view)) {
                match = view;
                break;
            }
        }
        if (match != null) {
            views.remove(match);
        }
    }

    /**
     * Only onTap passes clicked as true, so only taps produce a selector click event; scroll,
     * new-pointer and release events only add the multitouch to the session.
     */
    private static ViewListener.TouchListener createTouchListener(final View view) {
        return new ViewListener.TouchListener() {
            @Override
            public final void onTap(MultiTouchEvent touch) {
                if (!sensitiveMode.get()) {
                    EventFormatter.logTouch("Click", touch);
                    handleTouch(touch, view, true);
                }
            }

            @Override
            public final void onScroll(MultiTouchEvent touch) {
                if (!sensitiveMode.get()) {
                    EventFormatter.logTouch("Move", touch);
                    handleTouch(touch, view, false);
                }
            }

            @Override
            public final void onPointerDown(MultiTouchEvent touch) {
                if (!sensitiveMode.get()) {
                    EventFormatter.logTouch("NewPointer", touch);
                    handleTouch(touch, view, false);
                }
            }

            @Override
            public final void onRelease(MultiTouchEvent touch) {
                if (!sensitiveMode.get()) {
                    EventFormatter.logTouch("PointerRemoved", touch);
                    handleTouch(touch, view, false);
                }
            }
        };
    }

    /**
     * Runs on the periodic pool thread, not the UI thread, and reads currentActivityRef on every
     * run, so it follows whichever activity most recently went through startMonitoring.
     */
    private static Runnable createLastActivityTask() {
        return new Runnable() {
            @Override
            public final void run() {
                if (currentActivityRef != null && currentActivityRef.get() != null) {
                    LiveSessionManager.onActivityOrientation(currentActivityRef.get());
                }
            }
        };
    }

    private static void attachTouchDetector(final Activity activity) {
        // Registers a keyboard visibility callback for this activity and logs the value that
        // observe returns.
        EventFormatter.logObserver(KeyboardVisibility.observe(activity, createTouchCallback()));
    }

    @NonNull
    private static KeyboardVisibility.KeyboardCallback createTouchCallback() {
        return new KeyboardVisibility.KeyboardCallback() {
            @Override
            public final void onKeyboardChanged(String text, Bounds bounds) {
                if (!sensitiveMode.get()) {
                    reportClick(text, bounds);
                }
            }
        };
    }

    /**
     * The count is positive after the increment because decrements never go below zero, so any
     * pending delayed stop is cancelled. Example: the last activity stops and a stop is scheduled
     * 200 ms out; if another activity is monitored 100 ms later, shutdownNow drops the queued
     * task, polling keeps running and no upload happens.
     */
    private static void onActivityCountIncreased() {
        activityCount++;
        if (activityCount > 0 && stopExecutor != null) {
            stopExecutor.shutdownNow();
            stopExecutor = null;
        }
    }

    /**
     * Only the step from one to zero schedules a stop; a decrement at zero is ignored, so extra
     * stop callbacks cannot push the count negative.
     */
    private static void onActivityCountDecreased() {
        if (activityCount > 0) {
            activityCount--;
            if (activityCount == 0) {
                scheduleStop();
            }
        }
    }

    /**
     * Skipped while a stop is already pending or monitoring is suspended. started is cleared at
     * once, but polling stop and upload wait 200 ms. Calling shutdown right after scheduling still
     * lets the delayed task run under ScheduledThreadPoolExecutor's default policy, unless
     * shutdownNow in onActivityCountIncreased cancels it first.
     */
    private static void scheduleStop() {
        if (stopExecutor == null && !suspended.get()) {
            started.set(false);
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    stopPolling();
                    SessionUploader.upload(false);
                    VideoRecorder.batchStartMillis = 0;
                }
            };
            stopExecutor = new ScheduledThreadPoolExecutor(2);
            stopExecutor.schedule(task, 200, TimeUnit.MILLISECONDS);
            stopExecutor.shutdown();
        }
    }

    /**
     * The session is started before the activity is reported to it.
     */
    private static void trackActivity(Activity activity) {
        LiveSessionManager.startSession();
        LiveSessionManager.onActivityStarted(activity);
    }

    /**
     * Returns without recording when there is no session under the empty key. For taps, the click
     * selector is built from the first touch point's coordinates and the event time, so touches
     * must hold at least one point; a null selector is not sent.
     */
    private static void handleTouch(MultiTouchEvent multiTouch, View view, boolean clicked) {
        if (LiveSessionManager.getSession("") == null) return;
        LiveSessionManager.addMultitouch(multiTouch);
        if (clicked) {
            final TouchPoint touch = multiTouch.touches.get(0);
            final SelectorEvent selectorEvent = SelectorBuilder.createClickEvent(view, new TouchPosition(touch.x, touch.y, multiTouch.time));
            if (selectorEvent != null) {
                sendSelectorEvent(selectorEvent);
            }
        }
    }

    /**
     * The selector is added to the session before serialization, so a failure in the
     * Gson-to-JSONObject round trip only loses the tracked "Selector" "click" state, and that
     * failure is logged.
     */
    private static void sendSelectorEvent(SelectorEvent selectorEvent) {
        LiveSessionManager.addSelector(selectorEvent);
        try {
            JSONObject props = new JSONObject(new Gson().toJson(selectorEvent));
            EventTracker.trackState("Selector", "click", props);
        } catch (Exception e) {
            EventFormatter.logException(e, CaptureState.class);
        }
    }

    /**
     * Logs the keyboard callback's text and bounds and adds them to the session as a
     * KeyboardEvent.
     */
    private static void reportClick(String text, Bounds bounds) {
        EventFormatter.logKeyboardEvent(text, bounds);
        LiveSessionManager.addKeyboardEvent(new KeyboardEvent(text, bounds));
    }

    // Focus

    private static void registerFocusListener(Activity activity) {
        // A new listener replaces the stored one on each resume; keeping it in a field lets pause
        // remove that same instance from the decor view observer.
        focusListener = createFocusListener();
        getViewTreeObserver2(activity).addOnGlobalFocusChangeListener(focusListener);
    }

    private static void unregisterFocusListener(Activity activity) {
        if (focusListener != null) {
            getViewTreeObserver2(activity).removeOnGlobalFocusChangeListener(focusListener);
            focusListener = null;
        }
    }

    @NonNull
    private static ViewTreeObserver.OnGlobalFocusChangeListener createFocusListener() {
        return new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // When not suppressed, focus lost is sent for oldFocus if it is an edit text,
                // otherwise for the view stored for the current activity; an edit-text newFocus is
                // then tracked. When suppressed, one callback is swallowed and the flag cleared.
                // The lookup dereferences currentActivityRef, so it must already be set.
                if (!focusHandled) {
                    WeakReference<View> oldRef = focusedViewRefs.get(ViewHitTester.getActivityName(currentActivityRef.get()));
                    if (ViewHitTester.isEditText(oldFocus)) {
                        untrackFocusedView(oldFocus);
                        oldRef = null;
                    } else if (oldRef == null || oldRef.get() == null) {
                        // do nothing
                    } else {
                        untrackFocusedView(oldRef.get());
                        oldRef = null;
                    }
                    if (ViewHitTester.isEditText(newFocus)) {
                        trackFocusedView(newFocus);
                    } else if (newFocus == null || oldRef == null) {
                        // do nothing
                    } else {
                        untrackFocusedView(oldRef.get());
                    }
                } else {
                    focusHandled = false;
                }
            }
        };
    }

    /**
     * The map entry is written at once, but the focus-start event is built inside a post on the
     * view, and sensitiveMode is checked when that post runs rather than now.
     */
    private static void trackFocusedView(final View view) {
        focusedViewRefs.put(ViewHitTester.getActivityName(currentActivityRef.get()), new WeakReference<>(view));
        view.post(new Runnable() {
            @Override
            public final void run() {
                if (!sensitiveMode.get()) {
                    final SelectorEvent selector = SelectorBuilder.createFocusStartEvent(view, currentActivityRef);
                    LiveSessionManager.focusGained(selector);
                }
            }
        });
    }

    /**
     * Null views are ignored. On the pause path focusHandled is true, so the stored entry is kept
     * for resume; otherwise it is removed. Focus lost is sent unless sensitive mode is on.
     */
    private static void untrackFocusedView(final View view) {
        if (view == null) return;
        if (!focusHandled) {
            focusedViewRefs.remove(ViewHitTester.getActivityName(currentActivityRef.get()));
        }
        if (!sensitiveMode.get()) {
            LiveSessionManager.focusLost(SelectorBuilder.createFocusExitEvent(view, currentActivityRef));
        }
    }

    /**
     * Both adding and removing the focus listener go through the decor view's observer.
     */
    private static android.view.ViewTreeObserver getViewTreeObserver2(Activity activity) {
        return activity.getWindow().getDecorView().getViewTreeObserver();
    }

    /**
     * Shuts down the previous poll pool first, so only one scan loop is active; the new pool runs
     * the task immediately and then every 100 ms.
     */
    private static void startPolling(Runnable pollTask) {
        stopPolling();
        pollExecutor = new ScheduledThreadPoolExecutor(2);
        pollExecutor.scheduleAtFixedRate(pollTask, 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown cancels further periodic runs while letting a scan already in progress finish.
     */
    private static void stopPolling() {
        if (!pollExecutor.isShutdown()) pollExecutor.shutdown();
    }

    // Periodic

    private static void startPeriodic(Runnable periodicTask) {
        // Unlike polling, an existing periodic pool is kept, so a newly monitored activity reuses
        // the running task; the first run comes after 500 ms, then one every 500 ms.
        if (periodicExecutor == null) {
            periodicExecutor = new ScheduledThreadPoolExecutor(2);
            periodicExecutor.scheduleAtFixedRate(periodicTask, 500, 500, TimeUnit.MILLISECONDS);
        }
    }

    private static void stopPeriodic() {
        if (periodicExecutor != null) {
            if (!periodicExecutor.isShutdown()) {
                periodicExecutor.shutdown();
                periodicExecutor = null;
            }
        }
    }

    /**
     * Stops at once instead of after scheduleStop's 200 ms delay. The count drops by one (not
     * below zero) and both pools stop. With suspend true, later activity starts and scheduled
     * stops are ignored until resumeMonitoring. The session is uploaded and the recording batch
     * start is reset, as in the delayed stop.
     */
    public static void stopMonitoring(boolean suspend) {
        if (activityCount > 0) activityCount--;
        started.set(false);
        stopPolling();
        stopPeriodic();
        suspended.set(suspend);
        SessionUploader.upload(false);
        VideoRecorder.batchStartMillis = 0;
    }

    /**
     * Clears both suspension and ignoreActivities, then restarts monitoring for the last known
     * activity only when it still exists and no session is live.
     */
    public static void resumeMonitoring() {
        suspended.set(false);
        ignoreActivities = false;
        if (currentActivityRef != null && currentActivityRef.get() != null) {
            if (!LiveSessionManager.hasSession()) {
                startMonitoring(currentActivityRef.get());
            }
        }
    }

    /**
     * Gets the first activity that is not paused via reflection on Android framework internals.
     * Warning: this is a heuristic without official Android framework support.
     */
    public static Activity findResumedActivity() throws Exception {
        // Reads the framework's activity map reflectively and returns the activity of the first
        // record whose paused field is false, in the map's iteration order. Returns null when the
        // map is null or every record is paused; a missing class, method or field throws to the
        // caller.
        Class activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);
        Map activities = (Map) activitiesField.get(activityThread);
        if (activities == null) return null;

        for (Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if (!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                return activity;
            }
        }
        return null;
    }

    /**
     * Reads the activity held in the static currentActivity field of Unity's UnityPlayer.
     *
     * @return Activity which is referenced by Unity
     */
    public static Activity findUnityActivity() throws Exception {
        // The static field is read with get(null) and without setAccessible, so the read only
        // works while the field is accessible; a missing class throws ClassNotFoundException to
        // the caller.
        Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
        Field currentActivityField = unityPlayerClass.getDeclaredField("currentActivity");
        Activity activity = (Activity) currentActivityField.get(null);
        return activity;
    }
}
