/*
 * Runs a media browser service that owns the current player and turns intent actions into play,
 * pause, stop, volume, skip and sleep-timer calls. It uses a Cast wrapper while a Cast session is
 * connected and an ExoPlayer-based wrapper otherwise. play() requests audio focus and then resets
 * or resumes the wrapper. The wrapper reports back through onStateChanged, which hands off from
 * preroll to content, schedules reconnects, locks Wi-Fi, arms the paused-stop timer, broadcasts to
 * the foreground UI and updates the media session. Two main-thread handlers poll volume and
 * connectivity once per second, a one-thread scheduled executor runs reconnects and the stop
 * timer, and browse methods list stations for media browser clients.
 */
package com.sollavo.core.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.auto.PackageValidator;
import com.sollavo.v2.auto.utils.CarHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.ServerLogHelper;
import com.sollavo.v2.utils.SleepTimerManager;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Also listens for audio focus changes and Google API client callbacks, which are used only to
 * read the last known location. Every wrapper handed out by getPlayerWrapper gets this service as
 * its state listener, so each player event comes back through onStateChanged.
 */
@SuppressWarnings("MissingPermission")
public class PlaybackService extends MediaBrowserServiceCompat implements
        AudioManager.OnAudioFocusChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        PlayerWrapper.StateListener
{

    /**
     * Extra holding the gain read by ACTION_VOLUME_SET. The same key also carries the volume in
     * MESSAGE_PLAYBACK_VOLUME_CHANGED broadcasts.
     */
    public static final String VOLUME_KEY = "VOLUME_KEY";
    /**
     * Preroll audio URL read in parseIntent; if it is present on a PLAY or PREPARE intent, the
     * preroll is played before the content stream.
     */
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";
    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";
    /**
     * Set to true on the state-changed broadcast sent while a preroll starts, alongside the image,
     * click, duration and type extras.
     */
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";
    /**
     * Whether the stream is continuous (live) rather than on-demand. If the extra is absent,
     * parseIntent keeps the current value.
     */
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";

    /**
     * Static handle to the running service, assigned in onCreate and returned by getInstance.
     */
    private static PlaybackService instance = null;
    public static final String KEYCODE_MEDIA = "MEDIA_KEYCODE";
    /**
     * PREPARE follows the PLAY path, except that content without a preroll is prepared with
     * autoplay turned off.
     */
    public static final String ACTION_PREPARE = "com.sollavo.core.player.action.PREPARE";
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";
    public static final String ACTION_SKIP_TO_NEXT = "com.sollavo.core.player.action.NEXT";
    public static final String ACTION_SKIP_TO_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS";
    public static final String ACTION_SLEEPTIMER_START = "com.sollavo.core.player.action.SLEEPTIMER_START";
    public static final String ACTION__SLEEPTIMER_STOP = "com.sollavo.core.player.action.SLEEPTIMER_STOP";

    /**
     * Broadcast action for every state change, carrying PLAYBACK_STATE_KEY, PLAYBACK_ERROR_KEY
     * and, for ordinary changes, PLAYBACK_STATE_EXTRA_KEY. It is sent only while the app is in the
     * foreground.
     */
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT";
    public static final String MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED";
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";
    public static final String MESSAGE_MEDIA_BUTTON_PRESSED = "com.sollavo.playback.MEDIA_BUTTON_PRESSED";

    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";
    public static final String PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY";
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";

    private static final String TAG = "PlaybackService";
    private static final String LOG_TAG = "PlaybackService: ";

    /**
     * Period in milliseconds for both the volume poll and the connectivity poll.
     */
    private static final int VOLUME_MONITOR_RATE_MS = 1000;
    /**
     * Base reconnect delay in seconds, multiplied by the attempt number: the first retry waits 3 s
     * and the second waits 6 s.
     */
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3;
    /**
     * Once autoReconnectAttemptCount reaches 2, shouldAutoReconnect returns false and an ERROR
     * state is broadcast as a real error.
     */
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 2;
    /**
     * Limit on connectivity-poll ticks spent offline, counted in stopReconnectTimer. It is checked
     * only on the path where shouldUseExoPlayer is false.
     */
    private static final int MAXIMUM_RECONNECT_TIMER = 30;

    /**
     * Preroll model from the last successful onPlay response. sendPrerollBroadcast uses it when
     * the played show has no preroll of its own.
     */
    PrerollModel preroll;
    /**
     * Preroll URL for the current play request. Whenever it equals currentStreamUrl,
     * isPlayingPreroll reports true.
     */
    private String prerollUrl;
    /**
     * Time in milliseconds of the last onPlay request sent with a response handler. It throttles
     * preroll requests against AdsManager's ad interval.
     */
    private long mLastPrerollRequestTime;

    /**
     * Main content URL. Only non-empty values replace it, so an intent without a stream URL
     * replays the previous content.
     */
    private String contentStreamUrl;

    /**
     * URL most recently handed to play(), whether preroll or content. Reconnects, focus regain and
     * position keys all use it.
     */
    private String currentStreamUrl;
    /**
     * Set by pause() and cleared by play() and stop(). HEADSETHOOK maps to PLAY only while it is
     * true.
     */
    private boolean isPaused;
    /**
     * Read from the STOP intent and passed to the media session's onStop, so a stop that is part
     * of a station switch is reported as such.
     */
    private boolean isStationSwitching;
    private String source;
    /**
     * Keeps the primaryVolumeUpdater loop alive. Once it is false, the next scheduled run returns
     * without posting again.
     */
    private boolean sampleVolume;
    /**
     * Counts reconnect attempts since the last PREPARED/STARTED state or the last new play intent.
     */
    private int autoReconnectAttemptCount;

    /**
     * Both handlers are built in the constructor, so they post to the looper of the thread that
     * created the service.
     */
    private final Handler volumeHandler = new Handler();
    private final Handler internetHandler = new Handler();

    /**
     * True while a reconnect is owed after connectivity was lost on the polling path; cleared when
     * the stream is restarted or given up.
     */
    private boolean doReconnect = false;
    /**
     * Number of consecutive offline poll ticks. It is reset to 0 on each PLAY and on each
     * successful polling reconnect.
     */
    private int stopReconnectTimer = 0;
    /**
     * Set when the Cast state reaches CONNECTED. Disconnect handling in the cast listener runs
     * only after a connection has been seen.
     */
    private boolean wasConnectedToCast = false;
    /**
     * Ensures the error broadcast for an auto-reconnected failure is sent once per PLAY intent.
     */
    private boolean lostConnectionHasBeenShowed = false;


    private PlayerWrapper playerWrapper;
    private WifiManager.WifiLock wifiLock;
    /**
     * One thread only, so the reconnect task and the paused-stop task never run at the same time.
     * It is shut down in onDestroy.
     */
    private ScheduledExecutorService executor;
    /**
     * Pending reconnect. While it is not done, getPlaybackState reports ERROR as LOADING.
     */
    private ScheduledFuture<?> scheduledReconnect;

    /**
     * True for continuous live streams. It forces play() to re-prepare, turns off the position
     * saver, enables the paused-stop timer and skips position saving.
     */
    private boolean isContinuous;
    /**
     * Becomes true only when the content stream (not a preroll) reaches PREPARED or STARTED.
     * Without it, errors are not retried.
     */
    private boolean hadAnySuccess;
    /**
     * Player gain seen on the previous volume poll. A broadcast goes out only when the gain
     * differs from it.
     */
    private float monitoredVolume;
    /**
     * Last system music-stream volume. Differences from it are reported as volume-change events.
     */
    private int currentAudioStreamVolume;

    /**
     * Gain saved by mute(), restored by unmute() and by regaining focus after ducking.
     */
    private float previousAudioVolume;
    /**
     * A sticky mute makes onAudioFocusChange ignore every focus change until unmute() runs.
     */
    private boolean isMuteSticky;
    /**
     * Set when focus loss allowed ducking. Focus gain restores previousAudioVolume only if it is
     * set.
     */
    private boolean audioDidDuck;

    /**
     * Gates the polling-based reconnect branches in startInternetMonitoring and the final clause
     * of shouldAutoReconnect.
     */
    private boolean shouldUseExoPlayer = true;
    private MediaSessionUtils mMediaSessionUtils;

    private Bundle mSessionExtras;

    /**
     * When true, play() refuses to start unless the wrapper is a NativePlayerWrapper, and stop()
     * calls forcedStop() on the wrapper instead of stop().
     */
    public void setForcedStop(boolean forcedStop) {
        isForcedStop = forcedStop;
    }

    private boolean isForcedStop;

    /**
     * Keeps the connectivity poll running. PLAY and RESUME set it; PAUSE, stop() and giving up
     * after the offline limit clear it.
     */
    private boolean shouldMonitoring;

    /**
     * True only while handling a media-button STOP. In that case stop() clears the played show
     * unless the show is live and endless.
     */
    private boolean isFromMediaButton = false;
    /**
     * Controls the five-second position saver. It is cleared on pause, stop, idle-like states and
     * continuous playback.
     */
    private boolean shouldListen;
    /**
     * Replaced on each reschedule, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer;

    PackageValidator mPackageValidator;

    /**
     * Null when Cast is disabled or when Cast setup threw in onCreate. In both cases
     * getWrapperClass always chooses the ExoPlayer wrapper.
     */
    private SessionManager sessionManager = null;
    private boolean needContinueToPlay = false; // used if we lost connect to the internet

    private GoogleApiClient mGoogleApiClient;
    /**
     * When true, stop() keeps audio focus and the wrapper, and AUDIOFOCUS_GAIN restarts
     * currentStreamUrl.
     */
    private boolean isAudioFocusLost;

    private AppVisibilityListener appVisibilityListener;
    private CastStateListener castStateListener;

    public PlaybackService() {
        shouldListen = true;
        timer = new Timer();
    }

    /**
     * Sets up the media session before anything can play, then the audio baseline, executor,
     * package validator, location client and, if enabled, the Cast listeners.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_TAG + "onCreate");
        // The session token must exist before setSessionToken below, because media browser clients
        // connect through it.
        mMediaSessionUtils = new MediaSessionUtils(this);
        // Tapping the session's UI opens the tabs activity. FLAG_UPDATE_CURRENT replaces the
        // extras of an existing intent with request code 99.
        Intent intent = new Intent(SollavoApplication.getAppContext(), TabsBaseActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99 /*request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mMediaSessionUtils.setPendingIntent(pi);

        mSessionExtras = new Bundle();
        // Reserves slots in the session extras for car clients before those extras are attached to
        // the session.
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);

        mMediaSessionUtils.setParams(mSessionExtras);

        setSessionToken(mMediaSessionUtils.getMediaSessionToken());

        final AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Baseline for primaryVolumeUpdater. The first poll reports only changes made after the
        // service was created.
        currentAudioStreamVolume = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
        instance = this;
        wasConnectedToCast = false;
        CompatFroyo.createAudioFocus();

        executor = Executors.newScheduledThreadPool(1);

        mPackageValidator = new PackageValidator(this);

        isContinuous = true;
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        isForcedStop = false;
        needContinueToPlay = false;
        // Connects asynchronously. onConnected then records the last location, which
        // sendOnPlayRequest(boolean) also refreshes.
        buildGoogleApiClient();

        // Everything Cast-related is registered only when the data store enables Chromecast. Any
        // exception inside disables Cast for this service.
        if (SollavoDataStore.getInstance().isChromecastEnabled()) {
            try {
                CastContext.getSharedInstance(this).addAppVisibilityListener(
                        appVisibilityListener = new AppVisibilityListener() {
                            @Override
                            public void onAppEnteredForeground() {
                                Log.d(TAG, "AppEnteredForeground");
                            }

                            @Override
                            public void onAppEnteredBackground() {
                                // When the app moves to the background and nothing is playing or
                                // buffering locally or through the helper, the connected Cast
                                // session is ended with stopCasting true, which also stops the
                                // receiver.
                                Log.d(TAG, "AppEnteredBackground");

                                boolean isPlayerPlayingOrBuff =
                                        (isPlaying() || PlaybackServiceHelper.isBuffering()
                                                || PlaybackServiceHelper.isPlaying());
                                if (!isPlayerPlayingOrBuff
                                        && sessionManager != null
                                        && !GcmRegisterUtils.checkAppInForeground(PlaybackService.this)
                                        && sessionManager != null
                                        && sessionManager.getCurrentCastSession() != null
                                        && sessionManager.getCurrentCastSession().isConnected()) {
                                    sessionManager.endCurrentSession(true);
                                }
                            }
                        });

                sessionManager = CastContext.getSharedInstance(this).getSessionManager();

                if (sessionManager != null) {
                    CastContext.getSharedInstance(this).addCastStateListener(castStateListener = new CastStateListener() {
                        @Override
                        public void onCastStateChanged(int newState) {
                            // NO_DEVICES_AVAILABLE and NOT_CONNECTED share handling, and it
                            // applies only after a connection was seen. Otherwise a pending resume
                            // is dropped.
                            switch (newState) {
                                case CastState.NO_DEVICES_AVAILABLE:
                                case CastState.NOT_CONNECTED:
                                    if (wasConnectedToCast) {
                                        Log.d(TAG, "CHROMECAST not connected or no device available");
                                        // A Cast drop while offline after a PLAY request is
                                        // remembered in needContinueToPlay. Once the network
                                        // returns, the second MediaRouter route is selected here
                                        // or in startInternetMonitoring.
                                        if (!checkInternetConnection() && TextUtils.equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                            needContinueToPlay = true;

                                        } else if (needContinueToPlay && checkInternetConnection() && MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1) {
                                            MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                                        }
                                        // With the network up, NOT_CONNECTED counts as a
                                        // deliberate disconnect, so later disconnect events are
                                        // ignored until CONNECTED is seen again.
                                        if (newState == CastState.NOT_CONNECTED && checkInternetConnection()) {
                                            Log.d(TAG, "Disconnected from Chromecast manually");
                                            wasConnectedToCast = false;
                                        }

                                        // The UI and session get STOPPED for the dropped Cast
                                        // session, and the last action becomes STOP so the
                                        // helper's state matches.
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                    } else {
                                        needContinueToPlay = false;
                                    }
                                    break;
                                case CastState.CONNECTING:
                                    // If nothing is playing, a connect attempt while offline after
                                    // PLAY is shown as PREPARING and the route is unselected. If
                                    // something is playing, local playback stops so it can resume
                                    // on the Cast device once CONNECTED arrives.
                                    if (!isPlaying() && !PlaybackServiceHelper.isBuffering()
                                            && !PlaybackServiceHelper.isPlaying()) {
                                        if (!checkInternetConnection() && TextUtils.equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                            onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                            PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                            MediaRouter.getInstance(PlaybackService.this).unselect(0);
                                        }
                                    } else {
                                        stop();
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                        needContinueToPlay = true;
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                    }
                                    Log.d(TAG, "Connecting to CHROMECAST");
                                    break;

                                case CastState.CONNECTED:
                                    // Resumes the played show on the Cast device only when a
                                    // resume is pending, the app is in the foreground and the data
                                    // store allows autoplay.
                                    if (needContinueToPlay) {
                                        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                                        if (show != null
                                                && GcmRegisterUtils.checkAppInForeground(PlaybackService.this)
                                                && PlaybackDataStore.getInstance().shouldAutoPlay()) {
                                            PlaybackServiceHelper.play(PlaybackService.this, show);
                                        }

                                        needContinueToPlay = false;
                                    }
                                    wasConnectedToCast = true;
                                    Log.d(TAG, "Connected to CHROMECAST");
                                    break;
                            }
                        }
                    });
                }

                // The intent tested is the activity intent built above, which has no action, so
                // only the API level decides. Being inside the Cast block, this runs only when
                // Cast is enabled and setup has not thrown.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        && TextUtils.isEmpty(intent.getAction())) {
                    startForeground(-1, getNotification());
                }

            } catch (Exception e) {
                // Clearing sessionManager means getWrapperClass falls back to the ExoPlayer
                // wrapper and stop() skips ending Cast sessions.
                e.printStackTrace();
                sessionManager = null;
            }
        }
    }

    /**
     * Only media browser clients binding with SERVICE_INTERFACE get a binder. Any other bind
     * action returns null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        Log.e(TAG, "Playback service onBind has been called");

        // Cleared on each bind and set again by onLoadChildren once browse items are returned.
        mMediaSessionUtils.setAndroidAutoPlay(false);
        String action = intent.getAction();
        if (SERVICE_INTERFACE.equals(action)) {
            // Preloads client features, the current show and the playing songs so browse and
            // playback calls find them ready.
            if (SollavoDataStore.getInstance().getClientFeatures() == null) {
                SollavoDataStore.getInstance().getClientFeatures(true);
            }
            SollavoDataStore.getInstance().getCurrentShow();
            SollavoDataStore.getInstance().getPlayingSongs();

            return super.onBind(intent);
        }

        return null;
    }

    /**
     * Swiping the app's task away stops playback through the helper, passing true.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Logger.logD(TAG + ": onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        PlaybackServiceHelper.stop(this, true);
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    /**
     * Builds an empty, low-importance notification for startForeground. On API 26+ the channel is
     * created first, because a notification posted to a missing channel is not shown.
     */
    private Notification getNotification() {
        String CHANNEL_ID = "sollavo_hack_notification";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "MyApp", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText("")
                .build();
        return notification;
    }


    /**
     * Worked example: a PLAY intent with no STREAM_URL_KEY keeps the old content URL, keeps
     * isContinuous, resets the reconnect counters and sets prerollUrl to null, so no preroll
     * plays.
     */
    private void parseIntent(Intent intent) {
        source = intent.getStringExtra(SOURCE_KEY);
        String streamUrl = intent.getStringExtra(STREAM_URL_KEY);
        if (streamUrl != null && streamUrl.length() > 0) {
            contentStreamUrl = streamUrl;
        }

        boolean continuousPlayback = intent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        isContinuous = continuousPlayback;
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;

        prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);

        // Drops any reconnect still scheduled from the previous stream, so it cannot replay that
        // stream's currentStreamUrl after the new one starts.
        cancelPendingReconnections();
    }

    /**
     * Maps each incoming intent to one action and dispatches it. A NullPointerException anywhere
     * in handling stops this start id and, on API 26+, ends the session.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(TAG, "onStartCommand has been called");
        // Forwards media-button intents to the session's callback; non-button intents are not
        // media-button intents.
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getmMediaSession(), intent);

        boolean isCalled = false;
        try {
            String action = intent.getAction();

            isFromMediaButton = false;
            // Hardware buttons are turned into this service's own actions. isCalled marks the
            // action as user-initiated for foregrounding and server logging.
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                action = parseMediaIntent(intent);
                PlaybackServiceHelper.setLastAction(action);
                isCalled = true;
                isFromMediaButton = TextUtils.equals(action, ACTION_STOP);
            }
            // On API 26+ with the app in the background: a playing live show turns any action into
            // STOP. If the player is neither playing nor paused, the action becomes null, and the
            // switch below then throws NullPointerException, which the catch handles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                if (isPlaying()) {
                    if (PlaybackDataStore.getInstance().isPlayedShowLive() && !TextUtils.equals(action, ACTION_STOP)) {
                        action = ACTION_STOP;
                    }
                } else if (!isPaused) {
                    action = null;
                    Log.d(TAG, "onStartCommand. App in background. Do not handle any actions");
                }
            }

            Log.d(TAG, "onStartCommand action: " + action);

            // On API 26+ the service enters the foreground when the action is empty, came from a
            // button, or the session has not yet done so.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && (TextUtils.isEmpty(action) || isCalled || !mMediaSessionUtils.isServiceStartedForeground())) {
                startForeground(18650, getNotification());
            }

            // A media button that maps to nothing yields "", which matches no case, so nothing
            // else happens.
            switch (action) {
                case ACTION_PREPARE:
                case ACTION_PLAY:
                    parseIntent(intent);
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());
                    isForcedStop = false;
                    lostConnectionHasBeenShowed = false;
                    // With a preroll, only the preroll plays now. The content starts from
                    // onStateChanged once the preroll completes or fails.
                    boolean isPreroll = prerollUrl != null;
                    if (isPreroll) {
                        Log.d("Preroll", "Started playing preroll stream: " + prerollUrl);
                        play(prerollUrl);
                    } else {
                        Log.d("Preroll", "Preroll not found");
                        if (ACTION_PREPARE.equals(action)) {
                            play(contentStreamUrl, false);
                        } else {
                            play(contentStreamUrl);
                        }
                    }


                    stopReconnectTimer = 0;
                    // Notifies the server of the play without a response handler, so it cannot
                    // change what is already playing.
                    sendOnPlayRequest();
                    Logger.logE("ERROR: onStartCommand with ACTION_PLAY doReconnect = " + doReconnect);
                    doReconnect = false;
                    // Polling starts only after shouldMonitoring is set, because
                    // startInternetMonitoring returns at once when it is false.
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    // Only button-originated actions are marked as manual clicks and logged with
                    // the stream URL and continuity flag.
                    if (isCalled)
                        ServerLogHelper.getInstance(this).setManulClick(true);

                    if (isCalled)
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, currentStreamUrl, "", isContinuous);
                    break;
                case ACTION_PAUSE:
                    // pause() does nothing unless the player is playing. Monitoring is stopped
                    // here regardless.
                    pause();
                    Logger.logE("ERROR: onStartCommand with ACTION_PAUSE");
                    shouldMonitoring = false;

                    if (isCalled)
                        ServerLogHelper.getInstance(this).setManulClick(true);

                    if (isCalled)
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PAUSE, currentStreamUrl, "", isContinuous);
                    break;
                case ACTION_RESUME:
                    isForcedStop = false;
                    // If the paused stream was the preroll, the preroll restarts. Otherwise the
                    // content plays straight away, because sendOnPlayRequest(false) never waits
                    // for a preroll.
                    if (isPlayingPreroll()) {
                        play(prerollUrl);
                    } else {
                        sendOnPlayRequest(false);
                    }
                    Logger.logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    if (isCalled)
                        ServerLogHelper.getInstance(this).setManulClick(true);

                    if (isCalled)
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_RESUME, currentStreamUrl, "", isContinuous);
                    break;
                case ACTION_STOP:
                    // Station switches send STOP with isStationSwitch=true, which reaches the
                    // media session's onStop.
                    isStationSwitching = intent.getBooleanExtra("isStationSwitch", false);
                    Logger.logE("ERROR: Came action = ACTION_STOP");
                    stop();

                    if (isCalled)
                        ServerLogHelper.getInstance(this).setManulClick(true);

                    if (isCalled)
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_STOP, currentStreamUrl, "", isContinuous);
                    break;
                case ACTION_VOLUME_SET:
                    // -1 is the default when the extra is missing; only positive gains are
                    // applied. Example: 0.5 fades to half gain, while 0 is ignored.
                    float volume = intent.getFloatExtra(VOLUME_KEY, -1);
                    if (volume > 0) {
                        setVolume(volume, true);
                    }
                    break;
                case ACTION_MUTE:
                    // Sticky mute to 0.001, which makes onAudioFocusChange ignore focus changes
                    // until unmute().
                    mute(true, 0.001f);
                    break;
                case ACTION_UNMUTE:
                    unmute();
                    break;

                case ACTION_SKIP_TO_NEXT:
                    skipTo(ACTION_SKIP_TO_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;

                case ACTION_SKIP_TO_PREVIOUS:
                    skipTo(ACTION_SKIP_TO_PREVIOUS, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
                case ACTION_SLEEPTIMER_START:
                    // Missing extra means 0. The value is passed unchanged to the sleep timer
                    // manager.
                    long time = intent.getLongExtra("sleepTimerTime", 0);
                    SleepTimerManager.getInstance().start(time);
                    break;
                case ACTION__SLEEPTIMER_STOP:
                    SleepTimerManager.getInstance().stop();
                    break;
            }
        } catch (NullPointerException e) {
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            e.printStackTrace();

            stopSelf(startId);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && mMediaSessionUtils != null) {
                mMediaSessionUtils.onStop(true);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Cast listeners are removed first so no cast callback reaches a service that is tearing down.
     * stop() then clears shouldMonitoring, which ends the connectivity poll, and shutdownNow
     * cancels the pending reconnect and stop timer.
     */
    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy");
        if (appVisibilityListener != null || castStateListener != null) {
            try {
                CastContext castContext = CastContext.getSharedInstance(this);
                if (appVisibilityListener != null) {
                    castContext.removeAppVisibilityListener(appVisibilityListener);
                }
                if (castStateListener != null) {
                    castContext.removeCastStateListener(castStateListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            appVisibilityListener = null;
            castStateListener = null;
        }
        stopVolumeMonitoring();
        Logger.logE("ERROR: Call stop() in onDestroy");
        stop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        if (mMediaSessionUtils != null) {
            mMediaSessionUtils.onDestroy();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        Logger.logE("ERROR: PlaybackService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Called once the location client connects, so the first location is stored without waiting
     * for a play request.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        setCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Only ACTION_DOWN events are mapped, so the up event of the same press returns "".
     * HEADSETHOOK maps to PLAY while paused and to "" otherwise. Example: a MEDIA_NEXT down event
     * gives ACTION_SKIP_TO_NEXT.
     */
    private String parseMediaIntent(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
        int keyAction = -1;
        if (keyEvent != null) {
            keyAction = keyEvent.getAction();
        }
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(keyAction));
        if (keyAction == KeyEvent.ACTION_DOWN) {

            int keyCode = keyEvent.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keyCode));
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (isPaused) {
                        return ACTION_PLAY;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    return ACTION_SKIP_TO_NEXT;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return ACTION_SKIP_TO_PREVIOUS;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return ACTION_RESUME;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return ACTION_PAUSE;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return ACTION_STOP;
            }
        }

        return "";
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Location is the only API requested. Callbacks go to this service, whose failure and
        // suspension handlers do nothing.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }


    public static PlaybackService getInstance() {
        return instance;
    }

    /**
     * Plays with autoplay on, unless audio focus is only delayed.
     */
    public void play(final String url) {
        play(url, true);
    }

    /**
     * Checks the forced-stop flag and audio focus before touching the player. FAILED aborts, and
     * DELAYED prepares the player without starting it.
     */
    public void play(final String url, final boolean autoPlay) {
        try {
            if (isForcedStop && !(playerWrapper instanceof NativePlayerWrapper)) {
                Logger.logE("ERROR: Exit from play, because still forced stop - true");
                return;
            }

            int audioFocusResult = requestAudioFocus();
            if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Logger.logD("PlaybackService.play() - Audio focus not granted. Cannot start playing.");
                return;
            }
            boolean doAutoPlay = autoPlay;
            if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                Logger.logD("PlaybackService.play() - Audio focus temporary busy. Should prepare player but not start playing");
                doAutoPlay = false;
            }

            // A successful focus request ends any earlier focus loss, so stop() goes back to
            // abandoning focus and releasing the wrapper.
            isAudioFocusLost = false;

            if (url == null) return;

            // Read before currentStreamUrl is replaced, so it describes the stream that was
            // playing, not the url being requested.
            boolean isPreroll = isPlayingPreroll();
            currentStreamUrl = url;
            // May swap or create the wrapper to match the current Cast state, and returns null
            // only if none could be made.
            PlayerWrapper wrapper = getPlayerWrapper();
            if (wrapper == null) return;
            // && binds before ||, so the player is re-prepared for continuous non-preroll
            // playback, for a new URL, or when it is not PAUSED. Example: an on-demand show paused
            // on the same URL just calls start() and keeps its position.
            if (isContinuous && !isPreroll || !url.equals(wrapper.getDataSource()) ||
                    wrapper.getState() != PlayerWrapper.State.PAUSED) {
                Logger.logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                wrapper.reset();
                wrapper.setDataSource(url);
                wrapper.prepareAsync(doAutoPlay);
            } else {
                Logger.logE("ERROR: player will be start.");
                wrapper.start();
            }

            // On-demand playback starts the five-second position saver. Continuous playback turns
            // it off.
            if (!isContinuous) {
                shouldListen = true;
                Log.d(TAG, "Start position listener");
                playedPositionListener();
            } else {
                shouldListen = false;
            }

            Log.d(TAG, "Play called for [" + wrapper + "]");
            Log.d(TAG, "Original connection is " + ConnectionListener.getInstatnce().getNetworkType(getApplicationContext()));
            isPaused = false;
            mMediaSessionUtils.onPlay();
        } catch (Exception e) {
            // Any exception is reported as ERROR, which may lead to an automatic reconnect in
            // onStateChanged.
            e.printStackTrace();
            onStateChanged(playerWrapper, PlayerWrapper.State.ERROR, null);
        }
    }

    /**
     * With no player, the request is dropped and preference speed position 3 is stored instead.
     */
    public void setPlayerSpeed(float speed, float bassBoost) {
        if (playerWrapper != null) {
            playerWrapper.setPlayingSpeed(speed, bassBoost);
        } else {
            Log.e(TAG, "Cannot handle fastforwarding because player in ull");
            PreferenceSettings.getInstance().setSpeedPosition(3);
        }
    }

    /**
     * The wrapper returns the new timestamp, which is saved as the show's position straight away.
     */
    public void rewindsPlayback(float playbackRatio) {

        if (playerWrapper != null) {
            int timestamp = playerWrapper.rewinds(playbackRatio);
            saveLatestPlayedStation(timestamp);
        }
    }

    public boolean getIsPaused() {
        return isPaused;
    }

    /**
     * Switches the existing wrapper to another show without a full stop: it marks PREPARING for
     * listeners, notifies the server, then hands the URL to the wrapper. skipTo always passes
     * continuous false here.
     */
    public void changePlayedParams(String url, String prerollUrl, boolean shouldContinuous) {

        if (url != null && url.length() > 0) {
            contentStreamUrl = url;
            currentStreamUrl = contentStreamUrl;
        }

        isContinuous = shouldContinuous;
        this.prerollUrl = prerollUrl;
        getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
        new OnPlayRequest().send();
        getPlayerWrapper().changePlayedUrl(url);
    }

    private void sendOnPlayRequest() {
        new OnPlayRequest().send();
    }


    /**
     * Refreshes location, or starts connecting if not yet connected. Only a request with
     * sendPrerollRequest true, outside AdsManager's interval and while not paused waits for the
     * server's preroll reply. The only call here passes false, so content plays at once.
     */
    private void sendOnPlayRequest(final boolean sendPrerollRequest) {

        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        long now = System.currentTimeMillis();
        long adTimeInterval = AdsManager.getAdTimeInterval();
        OnPlayRequest request;
        request = new OnPlayRequest();

        // Example: with an interval of 60000 ms and the last request 30000 ms ago, content plays
        // immediately and the timestamp is not updated.
        if (sendPrerollRequest
                && ((now - mLastPrerollRequestTime) > adTimeInterval)
                && !isPaused) {

            request.setHandler(mOnPlayHandler);
            mLastPrerollRequestTime = now;
            Log.d(TAG, "Send on play request. Waiting for server response");
        } else {
            play(contentStreamUrl);
            Log.d(TAG, "Send on play request without waiting for response");
        }
        request.send();
    }

    /**
     * Answer to a waiting onPlay request. A non-empty preroll URL plays first; a missing preroll
     * or a failure plays the content stream.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model response) {
            preroll = (PrerollModel) response;

            prerollUrl = (preroll != null)?preroll.getAudioUrl():null;

            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl);

            } else {
                Log.d(TAG, "Server response success, but preroll not found. Start playing the original stream");
                play(contentStreamUrl);
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content) {
            Log.d(TAG, "Server response failure. Start playing the original stream");
            play(contentStreamUrl);
        }
    };

    /**
     * Sent only while the app is in the foreground, and only from onStateChanged when a preroll
     * reaches PREPARED or STARTED. The preroll extras are omitted when neither source has a
     * preroll.
     */
    private void sendPrerollBroadcast() {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            Intent intent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(IS_PREROLL_KEY, true);
            // The played show's own preroll, else the one the onPlay reply gave.
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            PrerollModel played = show != null && show.getPreroll() != null ? show.getPreroll() : preroll;
            if (played != null) {
                intent.putExtra(PREROLL_IMAGE_URL_KEY, played.getImageUrl());
                intent.putExtra(PREROLL_CLICK_URL_KEY, played.getClickUrl());
                intent.putExtra(PREROLL_DURATION_KEY, played.getDuration());
                intent.putExtra(PREROLL_TYPE_KEY, played.getType());
            }
            Log.d("Preroll", "Notify Activity, that now playing preroll via sending broadcast");
            sendBroadcast(intent);
        }
    }

    /**
     * Does nothing unless the client is connected. A SecurityException from a missing location
     * permission is logged and no location is stored.
     */
    private void setCurrentLocation() {
        if (mGoogleApiClient.isConnected()) {
            try {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                Utils.setCurrentLocation(location);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored unless playing. The Wi-Fi lock is released and the position saved before isPaused is
     * set, and the session is told last.
     */
    public void pause() {
        Log.d(TAG, "pause called");
        if (!isPlaying()) return;
        unlockWifi();
        getPlayerWrapper().pause();
        shouldListen = false;
        saveLatestPlayedStation();
        isPaused = true;
        mMediaSessionUtils.onPause();
    }

    /**
     * Order matters: the position is saved while the wrapper still exists, then the wrapper is
     * stopped, then focus is abandoned and the wrapper released. The media session's onStop runs
     * even if a step threw.
     */
    public void stop() {
        Log.d(TAG, "stop called");
        try {
            PreferenceSettings.getInstance().clearSpeeedPosition();
            shouldListen = false;
            saveLatestPlayedStation();
            isPaused = false;
            unlockWifi();
            Logger.logE("ERROR: player will be stopped");
            shouldMonitoring = false;

            if (!isForcedStop) {
                getPlayerWrapper().stop();
                Logger.logE("ERROR: Easy stop.");
            } else {
                getPlayerWrapper().forcedStop();
                Logger.logE("ERROR: Forced stop.");
            }

            // After a transient focus loss, the focus request and the wrapper are both kept, so
            // AUDIOFOCUS_GAIN can restart the same stream.
            if (!isAudioFocusLost) {
                abandonAudioFocus();
                releasePlayerWrapper();
            }

            // Only a stop from a media button clears the played show, and never for a live endless
            // show.
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();
                boolean isLiveEndlessShow = currentShow.isLive() && currentShow.isEndless();
                if (!isLiveEndlessShow && isFromMediaButton) {
                    PlaybackDataStore.getInstance().setPlayedShow(null);
                }
            }

            // In the background, stopping also ends a connected Cast session and stops casting on
            // the receiver.
            if (!GcmRegisterUtils.checkAppInForeground(this)
                    && sessionManager != null
                    && sessionManager.getCurrentCastSession() != null
                    && sessionManager.getCurrentCastSession().isConnected()) {
                sessionManager.endCurrentSession(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error occurred in PlaybackService.onStop.", e);
        }
        mMediaSessionUtils.onStop(isStationSwitching);
    }

    /**
     * The listener is detached before reset() so the reset does not call onStateChanged. The next
     * getPlayerWrapper() call builds a new wrapper and restarts volume polling.
     */
    private void releasePlayerWrapper() {
        if (playerWrapper != null) {
            playerWrapper.setStateListener(null);
            Logger.logE("ERROR: player will be reset in releasePlayerWrapper()");
            playerWrapper.reset();
            stopVolumeMonitoring();
            playerWrapper = null;
        }
    }

    /**
     * Returns false when there is no player or when the wrapper throws.
     */
    public boolean isPlaying() {
        boolean playing = false;
        try {
            if (playerWrapper != null) {
                playing = playerWrapper.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return playing;
    }

    public void setVolume(float gain, boolean fade) {
        if (playerWrapper != null) {
            playerWrapper.setVolume(gain, fade);
        }
    }

    /**
     * Full gain 1 is reported when no player exists, so mute() then saves 1 as the level to
     * restore.
     */
    public float getVolume() {
        float volume = 1;
        if (playerWrapper != null) {
            volume = playerWrapper.getVolume();
        }

        return volume;
    }

    /**
     * Discards a wrapper whose class no longer matches the Cast state. With shouldTryGetOld true
     * it never builds a new one and can return null. Example: a Cast session connects while the
     * ExoPlayer wrapper exists, so that wrapper is stopped and released and a CastPlayerWrapper
     * replaces it.
     */
    private PlayerWrapper getPlayerWrapper(boolean shouldTryGetOld) {

        boolean shouldChange = (playerWrapper != null && playerWrapper.getClass() != getWrapperClass());
        if (shouldChange) {
            Log.d(TAG, "Player should be changed. Old player is " + playerWrapper.getClass());
            try {
                playerWrapper.stop();
                playerWrapper.release();
            } catch (Exception pie) {
                pie.printStackTrace();
            }
            playerWrapper = null;
        }

        if (playerWrapper == null && !shouldTryGetOld) {

            if (getWrapperClass() == CastPlayerWrapper.class) {
                // Cast
                if (!(playerWrapper instanceof CastPlayerWrapper)) {
                    if (isPlaying()) {
                        stop();
                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                    }
                }
                // The Cast wrapper is built with the current session manager, so it reaches the
                // connected session.
                playerWrapper = new CastPlayerWrapper(this, sessionManager);
                Log.e(TAG, "Will be used Cast player.");
            } else {
                // Exoplayer
                Log.d(TAG, "Create new instance of Exoplayer");
                playerWrapper = new ExoPlayerWrapper(this);
            }


            // Each newly built wrapper starts the volume poll again.
            startVolumeMonitoring();
        }

        // Existing wrappers get the listener again too, because releasePlayerWrapper clears it.
        if (playerWrapper != null) {
            playerWrapper.setStateListener(this);
        }

        return playerWrapper;
    }

    public boolean isPlayerInitialized() {
        return playerWrapper != null;
    }

    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    public Class getPlaerClass() {
        return getWrapperClass();
    }

    /**
     * Picks the Cast wrapper only when a current Cast session exists and is connected. Errors
     * reading the session count as not connected.
     */
    private Class getWrapperClass() {
        CastSession session = null;
        try {
            if (sessionManager != null) {
                session = sessionManager.getCurrentCastSession();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isConnectedToCast = session != null && session.isConnected();
        if (isConnectedToCast) {
            Log.e(TAG, "getWrapperClass(). Current player is  Cast player for chromecast");
            return CastPlayerWrapper.class;
        } else {
            Log.e(TAG, "getWrapperClass(). Current player is Exoplayer");
            return ExoPlayerWrapper.class;
        }
    }


    /**
     * The lock is not reference counted, so a single release frees it however many states acquired
     * it. It is taken for any state outside the idle-like set in onStateChanged.
     */
    private void lockWifi() throws NullPointerException {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void unlockWifi() {
        if (wifiLock != null) wifiLock.release();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each request resets the duck flag, so an old duck does not cause a volume restore on the
     * next gain.
     */
    private int requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        audioDidDuck = false;
        return CompatFroyo.requestAudioFocus(getAudioManager());
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

    /**
     * Only the gain and the three loss kinds have names. Any other value throws RuntimeException.
     */
    public static String audioFocusChangeToString(int audioFocusChange) {
        switch (audioFocusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Simplified state sent in broadcasts. convert maps PREPARING to LOADING, STARTED to PLAYING
     * and STOPPED to INITIAL, and every unlisted state, such as IDLE, PREPARED or
     * PLAYBACK_COMPLETE, to PAUSED.
     */
    public enum PlaybackState {
        INITIAL,
        LOADING,
        PLAYING,
        PAUSED,
        ERROR,
        REDIRECT;

        public static PlaybackState convert(PlayerWrapper.State state) {
            switch (state) {
                case PREPARING:
                    return LOADING;
                case STARTED:
                    return PLAYING;
                case STOPPED:
                    return INITIAL;
                case ERROR:
                    return ERROR;
                case REDIRECT:
                    return REDIRECT;
                default:
                    return PAUSED;
            }
        }
    }

    /**
     * Never creates a player. A missing wrapper gives INITIAL, and an ERROR while a reconnect is
     * still scheduled is reported as LOADING.
     */
    public PlaybackState getPlaybackState() {
        PlaybackState playbackState = PlaybackState.INITIAL;
        if (instance != null) {

            PlayerWrapper wrapper = getPlayerWrapper(true);
            if (wrapper != null) {
                playbackState = PlaybackState.convert(wrapper.getState());
            }

            if (playbackState == PlaybackState.ERROR && scheduledReconnect != null && !scheduledReconnect.isDone()) {
                playbackState = PlaybackState.LOADING;
            }
        }
        return playbackState;
    }

    /**
     * Pending stop for a continuous stream left paused, run on the executor.
     */
    private ScheduledFuture scheduledStop;

    /**
     * Example: a live stream paused at time t is stopped through the helper at t+30 s unless any
     * other state arrives first and cancels it. Repeated PAUSED states keep the first pending
     * timer.
     */
    private void updateStopTimer(PlayerWrapper.State newState) {
        if (newState == PlayerWrapper.State.PAUSED && isContinuous) {
            if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                Runnable startTask = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD("Stop timer fired");
                        PlaybackServiceHelper.stop(PlaybackService.this, false);
                        scheduledStop = null;
                    }
                };
                Logger.logD("Scheduling stop timer");
                scheduledStop = executor.schedule(startTask, 30, TimeUnit.SECONDS);
            }
        } else {
            if (scheduledStop != null) {
                Logger.logD("Canceling stop timer");
                try {
                    scheduledStop.cancel(false);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
                scheduledStop = null;
            }
        }
    }


    private void startVolumeMonitoring() {
        sampleVolume = true;
        primaryVolumeUpdater();
    }

    /**
     * Each pass reports changes of the system music volume as signed deltas. Example: 7 to 9 sends
     * +2 for the played show. It broadcasts player gain changes and reposts itself every 1000 ms
     * until sampleVolume is false.
     */
    private void primaryVolumeUpdater() {
        if (!sampleVolume) {
            return;
        }
        float volume = getVolume();
        final AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int audioVolume = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (Math.abs(audioVolume - currentAudioStreamVolume) != 0) {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {

                RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(),
                        audioVolume - currentAudioStreamVolume).send();
            }
            currentAudioStreamVolume = audioVolume;
        }
        Logger.logI("Current volume" + currentAudioStreamVolume);
        if (volume != monitoredVolume) {
            notifyVolume(volume);
        }
        monitoredVolume = volume;
        volumeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                primaryVolumeUpdater();
            }
        }, VOLUME_MONITOR_RATE_MS);
    }


    /**
     * True only when an active network exists and reports connected. Any exception counts as
     * offline.
     */
    public boolean checkInternetConnection() {


        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs every 1000 ms while shouldMonitoring holds. Online, it clears the wrapper's
     * internet-lost flag and may resume a Cast route. Offline, it sets the flag and, on the
     * non-ExoPlayer path, counts ticks, shows the loss message once, and pauses and buffers a
     * native player.
     */
    private void startInternetMonitoring() {
        if (!shouldMonitoring) {
            Logger.logE("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer + " or monitoring stopped - " + !shouldMonitoring);
            return;
        }
        // On the non-ExoPlayer path, 30 offline ticks with a reconnect still owed stop playback
        // and end monitoring. The toast shows only for a native wrapper.
        if (!shouldUseExoPlayer && stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect) {
            PlaybackServiceHelper.stop(getApplicationContext(), PlaybackDataStore.getInstance().isPlayedShowLive());
            Logger.logE("ERROR: Stopped playing from InternetMonitoring");
            doReconnect = false;
            shouldMonitoring = false;

            String message = LocaleUtils.getInstance().getString(R.string.connection_error_message);
            if (playerWrapper instanceof NativePlayerWrapper) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        if (checkInternetConnection()) {
            // Connectivity came back while a reconnect was owed: content is restarted from
            // contentStreamUrl and the tick counter is reset.
            if (!shouldUseExoPlayer && doReconnect) {
                if (contentStreamUrl != null) {
                    if (playerWrapper instanceof NativePlayerWrapper) {
                        ((NativePlayerWrapper) getPlayerWrapper()).internetGain();
                    }

                    play(contentStreamUrl);
                    Logger.logE("ERROR: Returned playing in InternetMonitoring. Internet turned on");
                    stopReconnectTimer = 0;
                } else {
                    Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.player_error_general), Toast.LENGTH_LONG).show();
                }
                doReconnect = false;
            }
            if (playerWrapper != null) {
                playerWrapper.setInternetLost(false);
            }

            // Under Cast, a pending resume selects the second MediaRouter route as soon as the
            // network is back.
            if (getWrapperClass().equals(CastPlayerWrapper.class)) {
                if (needContinueToPlay && MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1) {
                    MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                }
            }
        } else {

            if (!shouldUseExoPlayer) {

                boolean beforeTimeOver = stopReconnectTimer < MAXIMUM_RECONNECT_TIMER;

                // The loss message is shown on the first offline tick only, while under the tick
                // limit. Later ticks just count.
                if (!doReconnect & beforeTimeOver) {
                    doReconnect = true;

                    showConnectionLostMessage(this);

                }

                stopReconnectTimer++;
                if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                    pause();
                    getPlayerWrapper().bufferingOnLooseConnection();
                }
            }
            if (playerWrapper != null) {
                playerWrapper.setInternetLost(true);
            }
        }

        // Reschedules itself. The loop ends only when a run finds shouldMonitoring false.
        internetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startInternetMonitoring();
            }
        }, VOLUME_MONITOR_RATE_MS);
    }

    /**
     * Volume broadcasts go out only while the app is in the foreground.
     */
    private void notifyVolume(float volume) {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            Intent volumeChanged = new Intent();
            volumeChanged.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
            volumeChanged.putExtra(VOLUME_KEY, volume);
            sendBroadcast(volumeChanged);
        }
    }

    private void stopVolumeMonitoring() {
        sampleVolume = false;
    }

    // Change Player position
    public void setPosition(int pos) {
        // Ignored when there is no player. A NullPointerException from the wrapper is logged and
        // swallowed.
        if (playerWrapper != null) {
            try {
                playerWrapper.setPosition(pos);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * -1 means no player or a wrapper failure. saveLatestPlayedStation treats -1 as an unknown
     * position.
     */
    public int getPosition() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getPosition();
            } catch (NullPointerException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    public int getDuration() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getDuration();
            } catch (NullPointerException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * For continuous streams: retry under 2 attempts after a success, on Wi-Fi or when cellular
     * reconnects are allowed. Otherwise retry only under 2 attempts after a success, with
     * shouldUseExoPlayer set, while offline. Example: a live stream on Wi-Fi with 1 attempt
     * retries, and with 2 it does not.
     */
    private boolean shouldAutoReconnect() {
        if ((isContinuous) && !(autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS) && hadAnySuccess) {
            return Utils.areWeWifi() || PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular();
        }
        return !(autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS)
                && hadAnySuccess
                && shouldUseExoPlayer
                && !checkInternetConnection();
    }

    /**
     * Error flavour of the state broadcast, sent only while in the foreground. The UI gets
     * PLAYBACK_ERROR_KEY true together with the converted state.
     */
    private void sendErrorMessageBroadcast(PlayerWrapper.State newState) {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            PlaybackState playbackState = PlaybackState.convert(newState);
            Intent state = new Intent();
            state.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            state.putExtra(PLAYBACK_ERROR_KEY, true);
            state.putExtra(PLAYBACK_STATE_KEY, playbackState);
            sendBroadcast(state);


        }
    }

    /**
     * Static so callers without a service can use it. A null context falls back to the application
     * context.
     */
    public static void showConnectionLostMessage(Context context) {
        final String message = LocaleUtils.getInstance().getString(R.string.connection_lost);
        if (context == null) {
            context = SollavoApplication.getAppContext();

        }
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * True when an error should be treated as final rather than retried.
     */
    public boolean getShouldStopFlag() {
        return !shouldAutoReconnect();
    }

    /**
     * Non-interrupting cancel: a reconnect that has already started still posts its play to the
     * main thread.
     */
    private void cancelPendingReconnections() {
        if (scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
            scheduledReconnect.cancel(false);
            scheduledReconnect = null;
        }
    }


    /**
     * Replaces any pending reconnect and counts the attempt before scheduling. Example: the first
     * failure retries after 3 s and the second after 6 s. The task runs on the executor thread and
     * posts play() to the main looper.
     */
    private void attemptReconnect() {
        cancelPendingReconnections();

        autoReconnectAttemptCount++;
        Runnable reconnectTask = new Runnable() {
            @Override
            public void run() {

                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number [" + autoReconnectAttemptCount + "]");

                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logE("ERROR: Will start play from attemptReconnect()");
                        play(currentStreamUrl);
                    }
                });
            }
        };

        scheduledReconnect = executor.schedule(reconnectTask, (autoReconnectAttemptCount * MIN_RECONNECT_DELAY_INTERVAL), TimeUnit.SECONDS);
    }

    /**
     * Saves the current gain before dropping to toVolume without a fade. A second mute() in a row
     * would save the already muted gain.
     */
    public void mute(boolean sticky, float toVolume) {
        previousAudioVolume = getVolume();
        Logger.logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + toVolume);
        setVolume(toVolume, false);
        isMuteSticky = sticky;
        Logger.logD(LOG_TAG + "mute: " + (isMuteSticky ? "Sticky" : "Non-Sticky"));

    }

    /**
     * Restores the saved gain without a fade and ends the sticky mute.
     */
    public void unmute() {
        Logger.logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);
        setVolume(previousAudioVolume, false);
        isMuteSticky = false;
    }

    /**
     * Both null returns false. Otherwise the URLs must match exactly, so a null preroll URL
     * against a set stream URL returns false.
     */
    public boolean isPlayingPreroll() {

        if (prerollUrl == null && currentStreamUrl == null)
            return false;
        return TextUtils.equals(prerollUrl, currentStreamUrl);
    }

    /**
     * Central reaction to wrapper states, in this order: auto-reconnect on error, redirect
     * handling, preroll-to-content handoff and Wi-Fi locking, success bookkeeping, stop timer,
     * broadcast, then either completion handling or a media session update.
     */
    @Override
    public void onStateChanged(final PlayerWrapper playerWrapper,
                               final PlayerWrapper.State newState,
                               final String statusDetails) {

        Logger.logE("ERROR: PlaybackService.onStateChanged() Came state is: " + newState);
        Log.e("MediaSession", "PlaybackService.onStateChanged() Came state is: " + newState);
        // A retryable error does not reach the UI as ERROR. The UI gets one error broadcast per
        // play, then PREPARING through a recursive call, while a retry is scheduled.
        if (newState == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
            if (!lostConnectionHasBeenShowed && shouldSendBroadcast()) {
                sendErrorMessageBroadcast(newState);
                lostConnectionHasBeenShowed = true;
            }
            onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
            attemptReconnect();
            return;
        }

        // A redirect is broadcast as an error, saves the show as listened to the end, and sends an
        // end event with wasPlaying false. It does not update the media session.
        if (newState == PlayerWrapper.State.REDIRECT) {
            PlaybackState playbackState = PlaybackState.convert(newState);
            Intent state = new Intent();
            state.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            state.putExtra(PLAYBACK_ERROR_KEY, true);
            state.putExtra(PLAYBACK_STATE_KEY, playbackState);
            if (shouldSendBroadcast()) {
                sendBroadcast(state);
            }

            setLatestPlayedShow(getPosition(), PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), true);

            boolean wasPlaying = false;
            new OnEndRequest(statusDetails, wasPlaying).send();

            return;
        }

        Log.d(TAG, "onStateChanged: " + newState);
        Log.d("MediaSessionUtils", "onStateChanged: " + newState);
        Logger.logE("ERROR: onStateChanged: newState = " + newState);
        if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE,
                PlayerWrapper.State.PLAYBACK_COMPLETE, PlayerWrapper.State.STOPPED,
                PlayerWrapper.State.PAUSED).contains(newState)) {
            // When a preroll completes or fails, PREPARING is reported and the content starts on
            // the next main-loop turn, outside this callback. A paused or stopped preroll does
            // nothing else.
            if (isPlayingPreroll()) {
                if (newState == PlayerWrapper.State.PLAYBACK_COMPLETE || newState == PlayerWrapper.State.ERROR) {
                    onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logE("ERROR: PlaybackService: onStateChanged. Handler body = play(contentStreamUrl, contentStreamType); ");

                            play(contentStreamUrl);
                        }
                    });
                }

            } else {
                unlockWifi();
                // For ERROR, STOPPED and PAUSED the position saver stops, location refreshes and
                // the server gets an end event. wasPlaying is true only for ERROR.
                if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(newState)) {
                    shouldListen = false;
                    setCurrentLocation();
                    boolean wasPlaying = newState == PlayerWrapper.State.ERROR;
                    new OnEndRequest(statusDetails, wasPlaying).send();
                }
            }
        } else {
            // Any active state, such as PREPARING or STARTED, holds the Wi-Fi lock.
            lockWifi();
        }
        // Reaching PREPARED or STARTED clears the retry count. Local content then seeks forward to
        // the saved position if it is behind: a stored 120000 with current 0 jumps to 120000,
        // while a current position past the stored one is kept.
        if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(newState)) {
            autoReconnectAttemptCount = 0;
            final boolean playingPreroll = isPlayingPreroll();
            if (!playingPreroll && !getPlaerClass().equals(CastPlayerWrapper.class)) {
                // on prepared we have to check if we have to jump into to prev position
                int currentPos = getPosition();
                int pos = getStoredPosition();

                if (currentPos < pos) {
                    setPosition(pos);
                }
            }
            cancelPendingReconnections();
            // Only the content stream, not a preroll, counts as a success that allows later
            // auto-reconnects.
            if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
                hadAnySuccess = true;
            }
            if (playingPreroll) {
                sendPrerollBroadcast();
            }
            // Re-enables on-demand-only saves in saveLatestPlayedStation after each successful
            // start.
            shouldReload = true;
        }
        // Runs for every state, so any state other than a continuous PAUSED cancels the pending
        // stop.
        updateStopTimer(newState);
        PlaybackState playbackState = PlaybackState.convert(newState);
        Intent broadcast = new Intent();
        broadcast.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
        broadcast.putExtra(PLAYBACK_STATE_KEY, playbackState);
        broadcast.putExtra(PLAYBACK_ERROR_KEY, false);
        broadcast.putExtra(PLAYBACK_STATE_EXTRA_KEY, statusDetails);

        Logger.logE("ERROR: PlaybackService.onStateChanged() Will send broadcast with state: " + newState);

        if (shouldSendBroadcast()) {
            sendBroadcast(broadcast);
        }

        // Finished content moves to the next show, except a live endless show, which is replayed
        // on the same URL. In that branch the session update comes through the switcher callback
        // instead of here.
        if (newState == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            boolean isLiveEndlessShow = show != null && show.isEndless() && show.isLive();
            if (!isLiveEndlessShow) {
                skipTo(ACTION_SKIP_TO_NEXT, newState);

            } else {
                Log.e(TAG, "onPlayerStateChanged(). The stream is live. Do not set STATE_COMPLETE.");
                play(currentStreamUrl);
            }
        } else {
            mMediaSessionUtils.onStateChanged(newState);
        }
    }

    /**
     * ShowSwitcherAsync picks the next or previous post, with this service supplying source and
     * position. A new show's position is saved before the switch, and it is played non-continuous
     * through changePlayedParams.
     */
    public void skipTo(String action, PlayerWrapper.State newState) {
        ShowSwitcherAsync showSwitcherAsync = new ShowSwitcherAsync(action, newState, new ShowSwitcherAsync.OnShowChangedListener() {
            @Override
            public void onShowChanged(PostModel post) {
                if (post != null) {
                    ShowModel newShow = post.getShow();
                    if (newShow != null) {

                        saveLatestPlayedStation();
                        PlaybackDataStore.getInstance().setPlayedShow(newShow);
                        PreferenceSettings.getInstance().writePostToRecentList(post);

                        changePlayedParams(newShow.getStreamUrl(), newShow.getPrerollUrl(), false);
                    }
                }
            }

            @Override
            public String onGetSources() {
                return source;
            }

            @Override
            public int onGetPosition() {
                return getPosition();
            }

            @Override
            public void onPositionSet(int position) {
                setPosition(position);
            }

            @Override
            public void onMediaSessionStateChanges(PlayerWrapper.State state) {
                mMediaSessionUtils.onStateChanged(state);
            }
        });
        showSwitcherAsync.execute();
    }

    private boolean shouldSendBroadcast() {
        return GcmRegisterUtils.checkAppInForeground(this);
    }

    /**
     * Static switch: false blocks on-demand-only saves until the next PREPARED or STARTED, or a
     * setShouldReload call.
     */
    static boolean shouldReload = true;

    public static void setShouldReload(boolean reload) {
        PlaybackService.shouldReload = reload;
    }

    /**
     * Any failure reading client features, including missing features, counts as not
     * on-demand-only.
     */
    private boolean isOndemandOnly() {
        try{
            return SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
        }catch(Exception e){
            return false;
        }
    }

    /**
     * @return stored playback position of the played show
     */
    public int getStoredPosition() {
        // On-demand-only apps read the single last-played record, which applies when its URL
        // matches or no URL is set. Otherwise the stored value is looked up by URL, using the
        // local file URI when the download manager reports status 2. Live endless shows and
        // missing shows give 0.
        boolean isOndemandOnly = isOndemandOnly();

        if (isOndemandOnly) {
            PodcastOnlyModel podcastOnlyModel = PreferenceSettings.getInstance().getLastPlayedShow();
            if (podcastOnlyModel != null) {
                if (podcastOnlyModel.getPlayedShow().getStreamUrl().equals(currentStreamUrl)
                        || TextUtils.isEmpty(currentStreamUrl)) {
                    return podcastOnlyModel.getPlayedPosition();
                }
                return 0;
            }
        } else {
            ShowModel currentPlayingShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (currentPlayingShow != null) {
                boolean isLiveEndlessShow = currentPlayingShow.isLive() && currentPlayingShow.isEndless();
                ShowsDownloadManager showsDownloadManager = ShowsDownloadManager.getInstance(this);
                boolean isDownloadComplete = showsDownloadManager.getStatus(currentPlayingShow) == 2;
                if (!isLiveEndlessShow) {
                    if (isDownloadComplete) {
                        return PreferenceSettings.getInstance().getShowPosition(showsDownloadManager.getLocalURI(currentPlayingShow));
                    } else {
                        return PreferenceSettings.getInstance().getShowPosition(currentPlayingShow.getStreamUrl());
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Saves the position currently reported by the player, which is -1 when there is none.
     */
    public void saveLatestPlayedStation() {
        saveLatestPlayedStation(getPosition());
    }

    /**
     * Example: duration 600000 and position 599995 differ by 5, which is under 10, so the show
     * counts as finished and its position is removed. With no player both values are -1, the show
     * counts as finished but doNotClear is false, so nothing is removed.
     */
    public void saveLatestPlayedStation(int timestamp) {
        int position = timestamp;
        int duration = getDuration();
        int ONE = 1;
        boolean doNotClear = position >= 0 || duration >= 0 || isContinuous;

        boolean isListenedToEnd = (duration - position) < ONE * 10;

        // On-demand-only apps keep a single last-played record, and only while shouldReload holds.
        // Per-URL positions are not touched on this path.
        if (isOndemandOnly()) {
            if (shouldReload) {
                setLatestPlayedShow(position, PlaybackDataStore.getInstance().getPlayedShow(),
                        System.currentTimeMillis(), isListenedToEnd);
            }
            return;
        } else {
            // Continuous streams and an empty URL store no position.
            if (TextUtils.isEmpty(currentStreamUrl) || isContinuous) {
                return;
            }
            if (!isListenedToEnd) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                if (show != null) {
                    ShowsDownloadManager showsDownloadManager = ShowsDownloadManager.getInstance(this);
                    String fileUri = showsDownloadManager.getLocalURI(show);

                    // If the show has a download, the position is saved under both the streamed
                    // URL and the file URI. When the file itself is playing, it is saved under the
                    // file and under the show's stream URL, unless those two are the same.
                    if (!TextUtils.isEmpty(fileUri)) {
                        if (!TextUtils.equals(fileUri, currentStreamUrl)) {

                            PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                            PreferenceSettings.getInstance().saveShowPosition(fileUri, position, duration);


                        } else if (!TextUtils.equals(currentStreamUrl, show.getStreamUrl())) {
                            PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                            PreferenceSettings.getInstance().saveShowPosition(show.getStreamUrl(), position, duration);
                        }
                    } else {
                        // Without a download, a local file is keyed by the show's stream URL so
                        // the streamed copy resumes at the same place.
                        if (isLocalFileStream(currentStreamUrl)) {
                            PreferenceSettings.getInstance().saveShowPosition(show.getStreamUrl(), position, duration);
                        } else {
                            PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                        }
                    }
                } else {
                    PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                }
            } else if (doNotClear) {

                PreferenceSettings.getInstance().removeShowPosition(currentStreamUrl);
                Log.d(TAG, "Remove show position because show is finished. Set show finished flag");
                PreferenceSettings.getInstance().setShowFinished(currentStreamUrl, true);
            }
        }
    }

    /**
     * Any scheme other than http or https counts as local, including a URI with no scheme at all.
     */
    private boolean isLocalFileStream(String url){
        String protocol = Uri.parse(url).getScheme();
        return !"http".equals(protocol) && !"https".equals(protocol);
    }

    /**
     * The position is kept only when the show's stream URL matches the stored record. A different
     * show or no record starts at 0. value is the timestamp stored with the record.
     */
    public void setLatestPlayedShow(int position, ShowModel show, long value, boolean isIsListenedToEnd) {
        if (show == null) {
            return;
        }
        try {
            @SuppressWarnings("deprecation")
            PodcastOnlyModel lastPlayedModel = PreferenceSettings.getInstance().getLastPlayedShow();
            PodcastOnlyModel saveModel = null;
            if (lastPlayedModel != null) {
                if (!lastPlayedModel.getPlayedShow().getStreamUrl().equals(show.getStreamUrl())) {
                    saveModel = new PodcastOnlyModel(0, show, value, isIsListenedToEnd);
                } else {
                    saveModel = new PodcastOnlyModel(position, show, value, isIsListenedToEnd);
                }
            } else {
                saveModel = new PodcastOnlyModel(0, show, value, isIsListenedToEnd);
            }
            PreferenceSettings.getInstance().saveShow(saveModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the position every 5 s on the Timer thread and reschedules after each save. Once
     * shouldListen is false, the next call cancels the timer instead.
     */
    private void playedPositionListener() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                saveLatestPlayedStation();
                playedPositionListener();
            }
        };

        if (shouldListen) {
            // The old timer is cancelled before the new one is created, so at most one saving
            // chain stays scheduled.
            timer.cancel();
            timer = new Timer();
            timer.schedule(timerTask, 5000);
        } else {
            timer.cancel();
        }

    }


    /**
     * Lets callers make stop() keep focus and the wrapper for a later AUDIOFOCUS_GAIN.
     */
    public void setAudioFocusLost(boolean isAudioFocusLost) {
        this.isAudioFocusLost = isAudioFocusLost;
    }

    /**
     * Abandons focus when there is no player. A sticky mute ignores every change. Transient loss
     * pauses and remembers the loss, a duckable loss mutes non-sticky, and full loss stops through
     * the helper. Gain restarts after a remembered loss unless a voice stop was issued, then
     * undoes ducking.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        Logger.logI(LOG_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");
        if (playerWrapper == null) {
            abandonAudioFocus();
            Logger.logE(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
            return;
        }

        if (isMuteSticky) {
            Logger.logE(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");
            return;
        }
        // Counts buffering, or the helper's playing flag, as active too, so a loss during
        // buffering still pauses or stops.
        boolean isPlayer = playerWrapper.isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();

        Logger.logE("onAudioFocusChange: CAME FOCUS = " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlayer) {
                    isAudioFocusLost = true;
                    pause();
                    Logger.logE("onAudioFocusChange: Lost focus for a short time");
                } else {
                    Logger.logE("onAudioFocusChange: Player not playing. Nothing to pause");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlayer) {
                    mute(false, 0.001f);
                    audioDidDuck = true;
                    Logger.logE("ERROR: We lost the TRANSIENT audio can duck");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlayer && !isMuteSticky) {
                    // Cleared before stopping, so stop() abandons focus and releases the wrapper
                    // instead of waiting for a gain.
                    isAudioFocusLost = false;
                    PlaybackServiceHelper.stop(this, false);
                    Logger.logE("onAudioFocusChange: We lost the audio focus for an unbounded amount of time");
                } else {
                    Logger.logE("onAudioFocusChange: Player not playing or it's muted. No need to stop playing.");
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes currentStreamUrl only if the player is not already playing. A pending
                // voice stop command clears the remembered loss instead.
                if (isAudioFocusLost) {
                    if (!playerWrapper.isPlaying()) {
                        if (!SpeechToTextUtil.getInstance().isStopCommandCalled()) {
                            play(currentStreamUrl);
                        } else {
                            isAudioFocusLost = false;
                        }
                    }
                }
                SpeechToTextUtil.getInstance().clearStopCommand();
                if (audioDidDuck) {
                    setVolume(previousAudioVolume, true);
                    audioDidDuck = false;
                }
                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    ///////////// Methods for CAR
    //////////////////////////////////////////////////////////////////////////////


    private static final String MEDIA_ID_ROOT = "sollavo.media.root";
    /**
     * Root id given to callers the validator rejects. onLoadChildren answers it with an empty
     * list, so the client stays connected but sees nothing.
     */
    private static final String MEDIA_ID_EMPTY_ROOT = "sollavo.media.root.empty";

    /**
     * Disallowed packages get the empty root rather than null, because a null root stops the
     * browser from connecting at all.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Log.d(TAG, "OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + " ; rootHints=" + rootHints);
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return an empty browser root.
            // If you return null, then the media browser will not be able to connect and
            // no further calls will be made to other media browsing methods.
            Log.w(TAG, "OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
            return new BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }

        CarHelper.isValidCarPackage(clientPackageName);

        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    /**
     * The empty root gets an empty list. Other ids get their items, or an empty list, and a
     * non-null list turns on the session's car autoplay flag. The first load also pushes the last
     * station to the session.
     */
    @Override
    public void onLoadChildren(@NonNull String parentMediaId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);
        if (MEDIA_ID_EMPTY_ROOT.equals(parentMediaId)) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        } else {
            List<MediaBrowserCompat.MediaItem> mediaItems = getMediaItemsById(parentMediaId);
            if (mediaItems != null) {
                mMediaSessionUtils.setAndroidAutoPlay(true);
                result.sendResult(mediaItems);
            } else {
                result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
            }
            if (!mMediaSessionUtils.menegedMetadata) {
                playLastLoadedStation();
            }
        }
    }

    /**
     * Pushes metadata and a PAUSED state to the session once, marking it done so later loads skip
     * this. It does not call play().
     */
    private void playLastLoadedStation(){
        mMediaSessionUtils.callManageMetadata();
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED);
        mMediaSessionUtils.menegedMetadata = true;
    }

    /**
     * The root returns one item per non-null station, falling back to the bundled station logo
     * when none is set. Any other non-empty id is treated as a genre, and an empty id returns an
     * empty list.
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsById(String mediaId) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (MEDIA_ID_ROOT.equalsIgnoreCase(mediaId)) {
            List<StationInfo> stations = SollavoDataStore.getInstance().getStationsInfo();
            for (StationInfo station : stations) {
                if (station != null) {
                    String stationName = station.getName();
                    String stationId = station.getId();
                    String logoPath = !TextUtils.isEmpty(station.getLogoResourceId())?station.getLogoResourceId():ImageUtils.generateLocalPath(R.drawable.logo_station);
                    mediaItems.add(generateBrowseableMediaItemByGenre(stationName, logoPath, stationId));
                }
            }
        } else if (!TextUtils.isEmpty(mediaId)) {
            // Return list of shows by genre
            return getPlayableMediaItemsByGenre(mediaId);
        }

        return mediaItems;
    }

    /**
     * Items are flagged playable, not browsable, so selecting one asks the session to play that
     * station id instead of opening a child list.
     */
    private MediaBrowserCompat.MediaItem generateBrowseableMediaItemByGenre(String name,
                                                                            String  imagePath,
                                                                            String id) {

        Uri uri = ImageUtils.generateLocalUri(imagePath);

        MediaDescriptionCompat mediaDescriptionCompat = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(name)
                .setIconUri(uri)
                .build();

        return new MediaBrowserCompat.MediaItem(mediaDescriptionCompat, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Returns an empty list of playable items for a non-empty genre, null otherwise.
     */
    private List<MediaBrowserCompat.MediaItem> getPlayableMediaItemsByGenre(String genre) {
        // An empty genre returns null, which onLoadChildren turns into an empty result.
        if (TextUtils.isEmpty(genre)) {
            return null;
        }
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        return mediaItems;
    }

}
