/*
 * Adapts a SimpleExoPlayer to the PlayerWrapper state machine. setDataSource stores a URL while
 * IDLE. prepareAsync then builds the track selector, load control, OkHttp client and data-source
 * factories, picks a DASH, SmoothStreaming, HLS or plain extractor source from the URL's file
 * extension, and prepares the player. Player callbacks turn ExoPlayer states and errors into
 * wrapper states and send them to the server log. A once-a-second watchdog, started by
 * prepareAsync and cancelled on the first READY or on release, restarts a player stuck buffering
 * and stops live playback after repeated stalls or errors. The internetLost flag steers the
 * watchdog and buffering handling, while internetGone suppresses error handling.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class ExoPlayerWrapper extends PlayerWrapper implements Player.EventListener,
        AnalyticsListener, AudioListener, AudioRendererEventListener,
        MediaSourceEventListener, TrackSelector.InvalidationListener {

    private static final String TAG = "ExoPlayerWrapper";
    /**
     * Shared by every instance and handed to the data-source factories. It is a different meter
     * from the one prepareAsync gives the track selector for adaptive selection.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    public static final String PLAYBACK_ACTION = "playbackAction";
    private MediaCodecRenderer _audioTrackRenderer;
    private SimpleExoPlayer _player;
    private String _streamUrl;
    private float _currentVolume;
    private Handler mainHandler;
    private DataSource.Factory mediaDataSourceFactory;
    private String userAgent;
    private OkHttpClient okHttpClient;
    private DefaultTrackSelector trackSelector;
    /**
     * Consecutive watchdog ticks spent in STATE_BUFFERING. It returns to 0 whenever a tick sees
     * another state, when the player becomes READY, or when an error or lost connection is
     * flagged.
     */
    private int bufferingSecsCount = 0;
    /**
     * Consecutive ticks spent with isError set and the internet present. It is only counted for
     * live shows.
     */
    private int errorBufferingSecCount = 0;
    /**
     * Set by onPlayerError, and by onLoadError for live shows only. Cleared when the player
     * reaches READY.
     */
    private boolean isError = false;
    private boolean internetLost = false;
    /**
     * Automatic restarts done since the last prepareAsync, checked against MIN_RELOAD_COUNT.
     */
    private int reInitCount = 0;
    /**
     * When true, a watchdog run that has already been dequeued returns at once and does not post
     * itself again.
     */
    private boolean isKillListener = false;

    /**
     * These buffer settings are static and not final. The constructor may overwrite them, and an
     * overwritten value then stays in force for every later instance in the process.
     */
    private static int BUFFER_SEGMENT_SIZE = 65536;
    private static int MIN_BUFFER_MS = 15000;
    private static int MAX_BUFFER_MS = 30000;
    private static int BUFFER_SEGMENT_COUNT = 256;
    private static int MIN_LOAD_RETRY_COUNT = 5;
    private static int MIN_RELOAD_COUNT = 1;
    private static int MIN_PLAYABLE_DURATION = 6 * 1000;
    private static int MIN_PLAYABLE_DURATION_AFTER_REBUFFER = 1500;
    /**
     * Evaluated once at class initialization as 6000 * 3 / 1000 = 18 watchdog ticks. A constructor
     * override of MIN_PLAYABLE_DURATION does not change it.
     */
    private static int MIN_BUFFERING_TIME = (MIN_PLAYABLE_DURATION * 3) / 1000;
    /**
     * Watchdog period in ms. With 18 ticks, about 18 seconds of continuous buffering pass before
     * the watchdog acts.
     */
    private static int TIME_INTERVAL = 1000;

    /**
     * Each setting is applied only when positive, so zero or negative values keep the current
     * figure. For example, an ExoMaxBufferMs of 60000 raises MAX_BUFFER_MS from 30000 to 60000 for
     * this and all later instances.
     */
    public ExoPlayerWrapper(Context context) {
        super(context);
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            ClientFeaturesModel.ExoplayerSettings exoplayerSettings = SollavoDataStore.getInstance()
                    .getClientFeatures().getExoplayerSettings();
            if (exoplayerSettings != null) {
                if (exoplayerSettings.getExoMinBufferMs() > 0) {
                    MIN_BUFFER_MS = exoplayerSettings.getExoMinBufferMs();
                }
                if (exoplayerSettings.getExoMaxBufferMs() > 0) {
                    MAX_BUFFER_MS = exoplayerSettings.getExoMaxBufferMs();
                }
                if (exoplayerSettings.getExoBufferForPlaybackMs() > 0) {
                    MIN_PLAYABLE_DURATION = exoplayerSettings.getExoBufferForPlaybackMs();
                }
                if (exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs() > 0) {
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER = exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs();
                }
                if (exoplayerSettings.getExoIndividualAllocationSize() > 0) {
                    BUFFER_SEGMENT_SIZE = exoplayerSettings.getExoIndividualAllocationSize();
                }
                if (exoplayerSettings.getExoInitialAllocationCount() > 0) {
                    BUFFER_SEGMENT_COUNT = exoplayerSettings.getExoInitialAllocationCount();
                }
            }
        }
    }

    @Override
    public void setDataSource(String streamUrl) {
        // A URL can only be set in IDLE; in any other state it is logged and ignored. reset()
        // returns the wrapper to IDLE.
        if (_currentState == State.IDLE) {
            _streamUrl = streamUrl;
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    /**
     * Reuses the current _streamUrl. release() cancels the watchdog, and prepareAsync() schedules
     * it again and zeroes reInitCount. That is why the watchdog increments reInitCount only after
     * this returns.
     */
    private void restartPlayer() {
        Log.d(TAG, "1) Stop current playing");
        stop();
        Log.d(TAG, "2) Release current player");
        release();
        Log.d(TAG, "3) Re-init player");
        prepareAsync();
    }

    /**
     * DefaultDataSourceFactory handles file, asset and content URIs itself and passes http(s) to
     * the base factory given here. It reads okHttpClient and userAgent, so it must run after
     * prepareAsync has set both.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        boolean excludeHttp2 = SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getClientFeatures().isExcludeHttp2();
        return new DefaultDataSourceFactory(_context, useBandwidthMeter ? BANDWIDTH_METER : null,
                excludeHttp2 ? buildOkHttpDataSourceFactory(false) : buildDefaultHttpDataSource());
    }

    private DefaultHttpDataSourceFactory buildDefaultHttpDataSource() {
        // 8000 ms connect and read timeouts; true allows redirects between http and https.
        return new DefaultHttpDataSourceFactory(userAgent, 8000, 8000, true);
    }

    private OkHttpDataSourceFactory buildOkHttpDataSourceFactory(boolean useBandwidthMeter) {
        // Uses the client built in prepareAsync, which is limited to HTTP/1.1 when the client
        // features exclude HTTP/2.
        return new OkHttpDataSourceFactory(okHttpClient, userAgent, useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        prepareAsync(true);
    }

    @Override
    public void prepareAsync(boolean playWhenReady) {
        // A null or empty URL returns before anything is built. No watchdog is scheduled and any
        // existing _player is left as it is.
        if (TextUtils.isEmpty(_streamUrl)) {
            Logger.logE("ExoPlayer: stream url cannot be null");
            return;
        }
        bufferingSecsCount = 0;
        reInitCount = 0;
        isKillListener = false;
        // The watchdog starts ticking before the player exists. Each run checks _player for null
        // before reading its state.
        handler.postDelayed(bufferingListener, TIME_INTERVAL);

        mainHandler = new Handler();

        DefaultBandwidthMeter defaultBandwidthMeterV2 = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactoryV2 =
                new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(trackSelectionFactoryV2);
        // Registers this wrapper as the selector's invalidation listener and gives it its own
        // bandwidth meter for adaptive track selection.
        trackSelector.init(this, defaultBandwidthMeterV2);

        // Falls back to the application context when the wrapper was built with a null context.
        Context context = _context != null ? _context : SollavoApplication.getAppContext();

        // true trims the pool on reset. With the defaults, 256 initial allocations of 65536 bytes
        // each come to 16,777,216 bytes.
        DefaultAllocator defaultAllocator = new DefaultAllocator(true,
                BUFFER_SEGMENT_SIZE, BUFFER_SEGMENT_COUNT);

        // With the defaults, playback starts once 6000 ms are buffered and resumes after a stall
        // at 1500 ms. Loading aims to keep between 15000 and 30000 ms buffered.
        DefaultLoadControl defaultLoadControlV2 = new DefaultLoadControl.Builder()
                .setAllocator(defaultAllocator).setBufferDurationsMs(MIN_BUFFER_MS,
                        MAX_BUFFER_MS, MIN_PLAYABLE_DURATION, MIN_PLAYABLE_DURATION_AFTER_REBUFFER)
                .createDefaultLoadControl();

        ServerLogHelper.getInstance(context).sendExoplayerLog(MIN_BUFFER_MS, MAX_BUFFER_MS, MIN_PLAYABLE_DURATION, MIN_PLAYABLE_DURATION_AFTER_REBUFFER);

        _player = ExoPlayerFactory.newSimpleInstance(
                context, new DefaultRenderersFactory(context), trackSelector, defaultLoadControlV2);
        _player.addListener(this);
        _player.addAudioListener(this);
        _player.addAnalyticsListener(this);
        _player.setPlayWhenReady(playWhenReady);
        // Reset to 1.0 on every prepare. A volume set through setVolume before this call is not
        // applied to the new player.
        _currentVolume = 1.0f;

        // The user agent must be set before any data-source factory is built below.
        userAgent = Util.getUserAgent(context, "ExoPlayerWrapper");

        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .eventListener(new EventListener() {

                    @Override
                    public void responseBodyEnd(Call call, long byteCount) {
                        super.responseBodyEnd(call, byteCount);
                    }
                });

        // Check if client configuration excludes HTTP 2.0
        if (SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getClientFeatures().isExcludeHttp2()) {
            client.protocols(Collections.<Protocol>singletonList(Protocol.HTTP_1_1));
        }
        // Built before buildDataSourceFactory, which wraps this client when HTTP/2 is excluded.
        okHttpClient = client.build();

        // Must exist before buildMediaSource, because the DASH and SmoothStreaming chunk sources
        // read this field.
        mediaDataSourceFactory = buildDataSourceFactory(true);

        MediaSource mediaSource = buildMediaSource(_streamUrl.startsWith("http")
                ? Uri.parse(_streamUrl) : Uri.fromFile(new File(_streamUrl)));

        // Both flags reset the position and state, so playback starts from 0 with the previous
        // timeline cleared.
        _player.prepare(mediaSource, true, true);

        // When playWhenReady is false the state is left unchanged here. onPlayerStateChanged
        // reports PREPARED once the player is ready.
        if (playWhenReady) {
            setState(State.PREPARING, "ExoPlayerWrapperprepareAsync");
        }
    }

    @SuppressWarnings("ConstantConditions")
    private MediaSource buildMediaSource(Uri uri) {
        String lastPath = uri.getLastPathSegment();
        @C.ContentType int type = Util.inferContentType(!TextUtils.isEmpty(lastPath) ? lastPath : "");
        MediaSource mediaSource = null;
        switch (type) {
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(buildDataSourceFactory(false)).
                        createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ExtractorMediaSource.Factory(buildDataSourceFactory(false)).
                        createMediaSource(uri);
                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        return new ConcatenatingMediaSource(mediaSource);
    }

    @Override
    public void setPlayingSpeed(final float speed, final float pitch) {
        // Playback parameters are applied on the main looper, the player's thread (ExoPlayer throws
        // when called from another). _player may be released before it runs, and the
        // NullPointerException catch absorbs that race.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PlaybackParameters playbackParameters = new PlaybackParameters(
                        speed, pitch);
                if (_player != null) {
                    try {
                        _player.setPlaybackParameters(playbackParameters);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Cannot set the new parameters to the player instance", e);
                    }
                }
            }
        });
    }

    @Override
    public int rewinds(float seconds) {
        // seconds is scaled to ms, and negative values move backwards. From 5000 ms, -2 seeks to
        // 3000. From 5000 ms, -10 gives -5000, which is returned without a seek, since the target
        // is not clamped.
        long currentPosition = (long)(_player.getCurrentPosition() + 1000 * seconds);
        if (currentPosition >= 0) {
            _player.seekTo(currentPosition);
        }
        return (int) currentPosition;
    }

    @SuppressWarnings("unused")
    public PlaybackParameters getCurrentPlaybackParameters() {
        // Reads _player without a null check, so it needs a prepared player.
        return _player.getPlaybackParameters();
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Log.d(TAG, "Exoplayer V2. onAudioSessionId");
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Log.d(TAG, "Exoplayer V2. onAudioInputFormatChanged");
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
        _streamUrl = streamUrl;
        // The new URL is stored even when empty. With a live player it reuses the
        // mediaDataSourceFactory from the last prepareAsync, and parses the string directly, so a
        // plain file path is not wrapped with Uri.fromFile here. With no player, or an empty URL,
        // it falls back to prepareAsync, which returns early on an empty URL.
        if (_player != null && !TextUtils.isEmpty(_streamUrl)) {
            MediaSource mediaSource = buildMediaSource(Uri.parse(_streamUrl));
            _player.stop();
            _player.seekTo(0);
            _player.prepare(mediaSource, true, true);
            _player.setPlayWhenReady(true);

            Log.d(TAG, ". Changed ondemand show and as a result, changed played URL.");
            setState(State.PREPARING, "ExoPlayerWrapper. Changed ondemand show and as a result, changed played URL.");
        } else {
            prepareAsync();
        }
    }

    @Override
    public boolean isPlaying() {
        // Buffering counts as not playing, and so does a READY player while the wrapper state is
        // ERROR. onLoadError relies on this to decide whether to report PREPARING.
        return _player != null && _currentState != State.ERROR &&
                _player.getPlaybackState() == Player.STATE_READY && _player.getPlayWhenReady();
    }

    @Override
    public void seekTo(int msec) {
        // Ignored in IDLE, PREPARING, STOPPED and ERROR. Unlike setPosition, STOPPED is excluded
        // here and exceptions are not caught.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(msec);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        // A dynamic window, as with live streams, is reported as not seekable even when the window
        // itself allows seeking.
        Timeline timeline = _player.getCurrentTimeline();
        if (timeline != null) {
            Timeline.Window _mediaTimeline = timeline.getWindow(_player.getCurrentWindowIndex(), new Timeline.Window());
            return !_mediaTimeline.isDynamic && _mediaTimeline.isSeekable;
        }
        return false;
    }

    @Override
    public void pause() {
        // Only STARTED or PAUSED can pause. A PREPARED player keeps its state.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            Log.d(TAG, "playing was paused manually");

            setState(State.PAUSED, "ExoPlayerWrapperplaying was paused manually");
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        // STARTED is set at once rather than on READY. onPlayerStateChanged sets STARTED again
        // when the player actually becomes ready.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.setPlayWhenReady(true);
            setState(State.STARTED);
        }
    }

    @Override
    public void forcedStop() {
        // Unlike stop(), this has no state check and no seek to 0. STOPPED is set even when no
        // player exists.
        if (_player != null) {
            _player.stop();
        }
        setState(State.STOPPED, "ExoPlayerWrapper. Forced stop player.");
    }

    @Override
    public void setInternetLost(boolean internetLost) {
        this.internetLost = internetLost;
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);
        // PREPARING is included so a pending prepare can be stopped. The player is stopped and
        // rewound but not released. The message is built before setState runs, so it records the
        // previous state.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            if (_player != null) {
                _player.stop();
                _player.seekTo(0);
            }
            setState(State.STOPPED, "ExoPlayerWrapper. Was stopped with state" + _currentState);
        }
    }

    @Override
    public void reset() {
        // Releases the player and returns to IDLE, the only state in which setDataSource accepts a
        // URL.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset() the player");
            release();
            setState(State.IDLE, "reset the player");
        }
    }

    private void removeBufferingListener() {
        if (handler != null && bufferingListener != null) {
            // The flag is set as well as removing the callback, so a run already in progress ends
            // at its first check instead of posting itself again.
            isKillListener = true;
            try {
                handler.removeCallbacks(bufferingListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        // The watchdog is cancelled only inside this block, so calling release with no player
        // leaves a running watchdog in place.
        if (_player != null) {
            _player.removeListener(this);
            _player.release();
            Logger.logE("ERROR: ExoPlayer. 'release' Remove buffering position listener");
            _player = null;
            trackSelector = null;
            removeBufferingListener();
        }
        Logger.logD("release()");
    }

    @Override
    public void setPosition(int msec) {
        Logger.logV("MPS setPosition position: " + msec + " player=" + _player + " _currentState=" + _currentState);
        // STOPPED is accepted here, unlike in seekTo, and any exception from the player is only
        // logged.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _player.seekTo(msec);
            } catch (Exception e) {
                Logger.logV("MPS seekTo exception: " + e);
            }
        }
    }

    @Override
    public int getPosition() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            // At PLAYBACK_COMPLETE the full duration is returned, so progress shows the end. If
            // the duration is unknown (-1), it falls back to the current position.
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }
            long position;
            try {
                position = _player.getCurrentPosition();
            } catch (Exception e) {
                return -1;
            }
            // Narrowed to int, so positions beyond Integer.MAX_VALUE ms (about 24.8 days) would
            // wrap. Any exception, or a state outside the list above, gives -1.
            return (int) position;
        }
        return -1;
    }

    @Override
    public int getDuration() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            long duration;
            try {
                duration = _player.getDuration();
            } catch (Exception e) {
                return -1;
            }
            // A long is narrowed to int. An unknown duration from the player is reported as -1.
            if (duration == C.TIME_UNSET) {
                return -1;
            }
            return (int) duration;
        } else {
            return -1;
        }
    }

    @Override
    public void setVolume(float volume, boolean protectedSetting) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        if (_player != null) {
            _player.setVolume(volume);
        }
        // Remembered for getVolume even when no player exists yet.
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    // ExoPlayer callbacks

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.e(TAG, "onLoadingChanged(). Is loading = " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady,
                                     int playbackState) {
        // READY maps to STARTED or PREPARED depending on playWhenReady. It clears the stall
        // counter and error flag and cancels the watchdog, which stays off until the next
        // prepareAsync.
        if (playbackState == Player.STATE_READY) {
            if (playWhenReady) {
                setState(State.STARTED);
                Log.e(TAG, "onPlayerStateChanged() set state to STARTED. Remove buffering listener");
            } else {
                setState(State.PREPARED);
                Log.e(TAG, "onPlayerStateChanged() set state to PREPARED. Remove buffering listener");
            }
            bufferingSecsCount = 0;
            isError = false;
            removeBufferingListener();
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_READY");
        }
        if (playbackState == Player.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE, "ExoPlayerWrapper. Playing complete for " + _streamUrl);
            Log.e(TAG, "onPlayerStateChanged() set state to STATE_ENDED(STATE_COMPLETE");
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_ENDED");
        }
        // The single & on two booleans gives the same result as &&. Buffering while the internet
        // is present is only logged, and buffering after setInternetLost(true) moves the wrapper
        // to PREPARING. Other states pass through the first branch and do nothing.
        if (!(playbackState == Player.STATE_BUFFERING & internetLost)) {
            if (playbackState == Player.STATE_BUFFERING) {
                Log.e(TAG, "onPlayerStateChanged(). playbackState is buffering: true");
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet exists");
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            Log.e(TAG, "onPlayerStateChanged() set state to PREPARING");
            setState(State.PREPARING, "ExoPlayerWrapper is loading the data");
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet gone");
        }
        if (playbackState == Player.STATE_IDLE) {
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_IDLE");
        }
    }

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d(TAG, "ExoPlayerWrapper:  onMediaPeriodCreated");

    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d(TAG, "ExoPlayerWrapper:  onMediaPeriodReleased");

    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d(TAG, "ExoPlayerWrapper:  onReadingStarted");

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.e(TAG, "onTracksChanged" + trackSelections);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);
        // While internetGone is set by bufferingOnLooseConnection, an error is only sent to the
        // server log and the state is left alone.
        if (!internetGone) {
            // The playback service is asked to stop before the wrapper state changes.
            if (PlaybackService.getInstance().getShouldStopFlag()) {
                PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
            }
            if (error != null && !TextUtils.isEmpty(error.getMessage())
                    && error.getMessage().contains("429")) {
                setState(State.REDIRECT, "ExoPlayerWrapper. Should make redirect to WEB. ERROR:" + error.getMessage());
            } else {
                try {
                    String message = "UNKNOWN";
                    if (error != null) {
                        // ExoPlaybackException.getSourceException throws IllegalStateException for
                        // errors that are not source errors. The catch below then falls back to
                        // the exception's string form.
                        message = !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.getSourceException().getMessage();
                    }
                    setState(State.ERROR, "ExoPlayerWrapper. Playing error: " + message);

                } catch (Exception ex) {
                    setState(State.ERROR, "ExoPlayerWrapper. Playing error: " + error);
                }
            }
            Logger.logE("ERROR: Exoplayer got an error " + error.getMessage());
            // Lets the watchdog's error branch count ticks while it is still running.
            isError = true;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.e(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "ExoPlayerWrapper:  onRepeatModeChanged");

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "ExoPlayerWrapper:  onShuffleModeEnabledChanged");

    }

    @Override
    public void onSeekProcessed() {
        Log.d(TAG, "ExoPlayerWrapper:  onSeekProcessed");

    }

    @Override
    public void onTrackSelectionsInvalidated() {
        Log.d(TAG, "ExoPlayerWrapper:  onTrackSelectionsInvalidated()");
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");

    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");

    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");

    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // Called for each failed load, including ones ExoPlayer will retry. The state moves to
        // PREPARING only while not playing.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);
        String message = error != null ? error.getMessage() : "UNKNOWN";
        if (!isPlaying()) {
            setState(State.PREPARING, "ExoPlayerWrapper. Load Error: " + message);
        }
        // Becomes true for live shows and false for on-demand ones, so an on-demand load error
        // also clears an earlier error flag.
        isError = PlaybackDataStore.getInstance().isPlayedShowLive();
        Logger.logE("ExoPlayerWrapper: ExtractorMediaSourcesEvents. onLoadError: " + message);

    }

    @Override
    public void bufferingOnLooseConnection() {
        Logger.logD("Internet connection gone");
        Logger.logE("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());
        // When the state is already PREPARING or ERROR, nothing changes and internetGone stays as
        // it was.
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    @Override
    public void connectionBack() {
        // Only clears the flag. The state stays as it is and nothing is re-prepared.
        internetGone = false;
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");

    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");

    }

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the wrapper. The watchdog runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Each run decides whether to post itself again. Paths that restart or release the player
     * leave reschedule false, so only one chain of runs exists at a time.
     */
    private Runnable bufferingListener = new Runnable() {

        @Override
        public void run() {
            if (isKillListener) {
                return;
            }
            boolean reschedule = false;
            // The stall branch runs only with no error flagged and the internet present. In it a
            // non-buffering tick resets both counters, so a stall has to be continuous.
            if (!isError && !internetLost) {
                errorBufferingSecCount = 0;
                if (_player != null && _player.getPlaybackState() == Player.STATE_BUFFERING) {
                    bufferingSecsCount++;
                } else {
                    bufferingSecsCount = 0;
                    errorBufferingSecCount = 0;
                }

                // With the defaults this fires on the 18th consecutive buffering tick.
                if (bufferingSecsCount >= MIN_BUFFERING_TIME) {
                    // With MIN_RELOAD_COUNT at 1, exactly one automatic restart happens per
                    // prepareAsync. The count is raised after restartPlayer, because prepareAsync
                    // inside it sets reInitCount to 0.
                    if (reInitCount < MIN_RELOAD_COUNT) {
                        // prepareAsync() inside restartPlayer() schedules this listener again
                        Log.d(TAG, "Player in buffering already 10 seconds. Start re-init player.");
                        restartPlayer();
                        reInitCount++;
                        bufferingSecsCount = 0;
                    } else {
                        // A second stall stops and releases a live show and shows the connection
                        // error toast; release ends this chain. For on-demand shows the watchdog
                        // keeps ticking, and since the counter stays at or above the threshold,
                        // every buffering tick lands here again.
                        boolean isLiveContent = PlaybackDataStore.getInstance().isPlayedShowLive();
                        if (isLiveContent) {
                            Log.d(TAG, "No need re-init player any more. Stop it and release");
                            stop();
                            PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.STOP");
                            release();
                            reInitCount = 0;
                            bufferingSecsCount = 0;
                            String text = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                            Toast.makeText(SollavoApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
                        } else {
                            Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                            reschedule = true;
                        }
                    }
                } else {
                    reschedule = true;
                }
            } else {
                // Counters are reset while in error or without internet, so any later stall is
                // counted from zero.
                bufferingSecsCount = 0;
                reInitCount = 0;
                // For a live show with an error and the internet present, 18 consecutive error
                // ticks stop and release the player. A clean tick in the branch above resets
                // errorBufferingSecCount.
                if (isError && !internetLost) {
                    boolean isLiveContent = PlaybackDataStore.getInstance().isPlayedShowLive();
                    if (isLiveContent) {
                        errorBufferingSecCount++;
                        if (errorBufferingSecCount >= MIN_BUFFERING_TIME) {
                            Log.d(TAG, "No need re-init player any more. Stop it and release");
                            stop();
                            PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.STOP");
                            release();
                            errorBufferingSecCount = 0;
                            String text = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                            try {
                                Toast.makeText(SollavoApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            reschedule = true;
                        }
                    } else {
                        Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                        reschedule = true;
                    }
                } else {
                    // While the internet is flagged as lost, the watchdog only waits and checks
                    // again next tick.
                    reschedule = true;
                }
            }
            if (reschedule) {
                handler.postDelayed(this, TIME_INTERVAL);
            }
        }
    };
}
