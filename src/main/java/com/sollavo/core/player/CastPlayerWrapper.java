/*
 * Drives playback on a Cast receiver through the PlayerWrapper contract. Local calls become
 * RemoteMediaClient requests, and receiver status reports become wrapper states. The show to play
 * comes from PlaybackDataStore: prepareAsync picks a start position, then startRemotePlaying
 * builds the MediaInfo through createMediaInfo and issues a load whose callback settles the state.
 * The internalLoading flag is shared by the load callback, pause, stop and onStatusUpdated, so an
 * idle report during a load is treated as preparing. Session ending, suspension and start or
 * resume failures call forcedStop, and setDataSource only takes effect while the wrapper is IDLE.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.EnumSet;

/**
 * Registers itself as both a session listener and a remote media client listener, so it receives
 * session lifecycle events and receiver status changes.
 */
public class CastPlayerWrapper extends PlayerWrapper implements SessionManagerListener<Session>, RemoteMediaClient.Listener {

    private static final String TAG = "CastPlayerWrapper";

    /**
     * Set through setDataSource while IDLE or replaced by changePlayedUrl; it is the load URL, and
     * its path extension picks the content type.
     */
    private String _streamUrl;
    private SessionManager _sessionManager;
    private RemoteMediaClient _remoteMediaClient;
    /**
     * Holds the last requested volume rather than the receiver's; prepareAsync resets it to 1.0.
     */
    private float _currentVolume;
    private Context context;

    /**
     * True from the moment a load is issued until its callback runs, and while the receiver
     * reports buffering; onStatusUpdated reads it to keep an idle report from dropping the state
     * to IDLE mid-load.
     */
    private boolean internalLoading = false;

    /**
     * Takes the remote media client once, from the cast session current at construction, and keeps
     * it for the wrapper's lifetime, so sessionManager is expected to have a current cast session
     * here.
     */
    public CastPlayerWrapper(Context context, SessionManager sessionManager) {
        super(context);
        this.context = context;
        _sessionManager = sessionManager;
        if (_sessionManager != null) {
            _sessionManager.addSessionManagerListener(this);
        }
        _remoteMediaClient = sessionManager.getCurrentCastSession().getRemoteMediaClient();
        _remoteMediaClient.addListener(this);
        internalLoading = false;
    }

    /**
     * A non-null listener registers the session callbacks and a null one removes them, so a
     * wrapper without a listener no longer reacts to session end or suspension.
     */
    @Override
    public void setStateListener(StateListener stateListener) {
        super.setStateListener(stateListener);

        if (stateListener == null) {
            if (_sessionManager != null) {
                _sessionManager.removeSessionManagerListener(this);
            }
        }
        else {
            if (_sessionManager != null) {
                _sessionManager.addSessionManagerListener(this);
            }
        }
    }

    @Override
    public void setDataSource(String streamUrl) {
        // Outside IDLE the URL is only logged and left unchanged; call reset first, or use
        // changePlayedUrl, which loads the new URL directly.
        if (_currentState == State.IDLE) {
            _streamUrl = streamUrl;
        }
        else {
            Log.d(TAG, "Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public void bufferingOnLooseConnection() {
        // Only sets the flag inherited from PlayerWrapper; no request goes to the receiver.
        internetGone = true;
    }

    @Override
    public void connectionBack() {
        internetGone = false;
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
    public void prepareAsync(boolean autostart) {
        if (_streamUrl == null || _sessionManager == null || _sessionManager.getCurrentCastSession() == null) {
            if(_streamUrl==null){
                Log.e(TAG,"Stream url cannot be null");
            }
            if(_sessionManager == null){
                Log.e(TAG,"Chromecast does not connected. SasstionManager is null.");
            }
            if(_sessionManager.getCurrentCastSession() == null){
                Log.e(TAG,"Chromecast does not connected. Current session is null. Please make connection");
            }
            return;
        }
        try {
            _currentVolume = 1.0f;
            if (_remoteMediaClient == null) {
                return;
            }
            // The show comes from the shared store rather than from _streamUrl, which serves only
            // as the URL handed to the receiver.
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

            if (playedShow != null) {
                boolean isEndlessLive = playedShow.isEndless() && playedShow.isLive();

                // Endless live shows start at 0. Other shows resume at the position saved under
                // the show's stream URL, or at the receiver's approximate position if that is
                // larger: a saved 30000 with the receiver at 45000 starts at 45000.
                int startPlayingPosition = 0;
                if (!isEndlessLive) {
                    startPlayingPosition = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());

                    if (_remoteMediaClient.getMediaInfo() != null) {
                        try {
                            if (_remoteMediaClient.getApproximateStreamPosition() > startPlayingPosition) {
                                startPlayingPosition = (int) _remoteMediaClient.getApproximateStreamPosition();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Could not get position from remote player");
                        }
                    }
                }

                startRemotePlaying(playedShow, startPlayingPosition, autostart);
            } else {
                setState(State.STOPPED);
            }
        }catch (Exception ex){
            Log.e(TAG,"prepareAsync() error - " + ex);
            internalLoading = false;
            setState(State.STOPPED);
        }
    }

    /**
     * Loads the show on the receiver, with autoplay and the start position taken from the
     * arguments; the load callback later sets STARTED or PAUSED according to autostart, or STOPPED
     * on failure.
     */
    private void startRemotePlaying(ShowModel playedShow, int startPlayingPosition, boolean autostart) {
        MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder()
                .setAutoplay(autostart)
                .setPlayPosition(startPlayingPosition)
                .build();
        PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult = _remoteMediaClient.load(createMediaInfo(playedShow), mediaLoadOptions);

        // Set as soon as the load is issued, so status updates that arrive while it runs see that
        // a load is pending.
        internalLoading = true;
        pendingResult.setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult result) {
                Log.d(TAG,"Chromecast connected successfully");
                setState(autostart ? State.STARTED : State.PAUSED);
                   // Records PLAY as the last action only for autostarted loads and only when it
                   // is not already the last action.
                   if(autostart && !PlaybackServiceHelper.getLastAction().equals("com.sollavo.core.player.action.PLAY"))
                PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY");
                internalLoading = false;
            }

            @Override
            public void onFailure(@NonNull Status status) {
                Log.e(TAG, "Chromecast connection failed." + status.getStatusMessage());
                internalLoading = false;
                setState(State.STOPPED);
            }
        });

        // Marks the wrapper as preparing once the load has been issued and its callback attached.
        setState(State.PREPARING);
    }

    /**
     * Endless live shows get the LIVE stream type with the station name, strapline and logo. Other
     * shows are BUFFERED and use their own name and image, with the summary as subtitle, falling
     * back to the description when the summary is empty.
     */
    private MediaInfo createMediaInfo(ShowModel playedShow) {
        boolean isEndlessLive = playedShow.isEndless() && playedShow.isLive();
        int streamType = isEndlessLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

        String imageUrl= "";
        String title = SollavoDataStore.getInstance().getCurrentStationName();
        String subtitle = SollavoDataStore.getInstance().getCurrentStationInfo().getStrapline();

        // A failed logo lookup is printed and ignored, so building the media info still goes on.
        try {
            imageUrl = AppConfigDataStore.getInstance().getStationLogoUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isEndlessLive) {
            if (playedShow != null) {
                imageUrl = playedShow.getImageUrl();
            } else {
                imageUrl = AppConfigDataStore.getInstance().getStationLogoUrl();
            }
            title = playedShow.getName();
            subtitle = TextUtils.isEmpty(playedShow.getSummary()) ? playedShow.getDescription() : playedShow.getSummary();
        }
        String contentType;
        // Checks the URI path, so a query string does not affect the extension:
        // "/live/index.m3u8?t=1" gives "m3u8". A path with no dot gives lastIndexOf -1, the whole
        // path is kept and the content type becomes audio/mpeg.
        String path = Uri.parse(_streamUrl).getPath();
        if (path == null) {
            path = _streamUrl;
        }
        String lastChar = path.substring(path.lastIndexOf(".") + 1);

        if(lastChar.equals("m3u8"))
            contentType = "application/x-mpegURL";
        else
            contentType = "audio/mpeg";

        // Title and subtitle are also written as album artist and album title.
        MediaMetadata mediaMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetaData.putString(MediaMetadata.KEY_TITLE, title);
        mediaMetaData.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        mediaMetaData.putString(MediaMetadata.KEY_ALBUM_ARTIST, title);
        mediaMetaData.putString(MediaMetadata.KEY_ALBUM_TITLE, subtitle);
        mediaMetaData.addImage(new WebImage(Uri.parse(imageUrl)));
        mediaMetaData.addImage(new WebImage(Uri.parse(imageUrl)));
        return new MediaInfo.Builder(_streamUrl)
                .setContentType(contentType)
                .setStreamType(streamType)
                .setMetadata(mediaMetaData)
                .build();
    }

    @Override
    public boolean isPlaying() {
        // Asks the receiver only when the session is connected, the client and session exist and
        // the state is not ERROR; otherwise the result is false.
        boolean isPlaying = isConnected() && _remoteMediaClient != null && _sessionManager != null &&
                _sessionManager.getCurrentCastSession() != null && _currentState != State.ERROR;
        if(isPlaying){
            isPlaying = _remoteMediaClient.isPlaying();
        }
        return isPlaying;
    }

    @Override
    public void seekTo(int position) {
        // Seeks only when media is loaded; in IDLE, PREPARING, STOPPED or ERROR the call is
        // ignored. The position is in milliseconds.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.seek(position);
        }
    }

    @Override
    public int rewinds(float seconds) {
        int currentPosition = getPosition();
        int newPosition = currentPosition;
        return newPosition;
    }

    @Override
    public void pause() {
        try {
            // Acts only from STARTED or PAUSED. When the receiver has no media session, the played
            // show is reloaded without autoplay instead, and the state becomes PAUSED either way.
            if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
                if (_remoteMediaClient.hasMediaSession()) {
                    _remoteMediaClient.pause();
                    internalLoading = false;
                } else {
                    prepareAsync(false);
                }
                Log.d(TAG, "pause pressed");
                setState(State.PAUSED);
            }
        }catch (Exception e){
            Log.e(TAG,"pause error - " + e);
        }
    }

    /**
     * Connected means a current cast session exists and reports itself connected; every check is
     * logged.
     */
    public boolean isConnected(){
        boolean connected = _sessionManager != null && _sessionManager.getCurrentCastSession() != null &&
                _sessionManager.getCurrentCastSession().isConnected();
        Log.d(TAG,"Is Case Connected = " + connected);
        return connected;
    }

    @Override
    public void start() {
        Log.d(TAG, "start() with State = " + _currentState);
        // Resumes receiver playback rather than loading; from IDLE, PREPARING or STOPPED nothing
        // happens, so prepareAsync must run first.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.play();
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        // Pauses the receiver rather than ending its media session. When not connected only the
        // local state changes, and the loading flag is cleared on every path.
        if (isConnected()) {
            Log.d(TAG, "Cast player wrapper. stop()");
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE,State.PREPARING).contains(_currentState)) {
                _remoteMediaClient.pause();
                Log.d(TAG, "CastPlayerWrapper.stop() with State = " + _currentState);
                setState(State.STOPPED);
            }
        } else {
            setState(State.STOPPED);
        }
        internalLoading = false;
    }


    /**
     * Replaces the URL in any state, bypassing setDataSource's IDLE rule, and reloads with
     * autoplay. The start position comes only from saved preferences, not from the receiver, and a
     * played show is expected to be in the store.
     */
    @Override
    public void changePlayedUrl(String url) {
        Log.d(TAG, "Change stream url");
        _streamUrl = url;
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        boolean isEndlessLive = playedShow.isEndless() && playedShow.isLive();
        int startPlayingPosition = 0;
        if (!isEndlessLive) {
            startPlayingPosition = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
        }
        startRemotePlaying(playedShow, startPlayingPosition, true);
    }

    /**
     * Always ends in STOPPED with STOP recorded as the last action; the receiver is paused only if
     * it is still connected.
     */
    @Override
    public void forcedStop() {
        if (_remoteMediaClient != null && isConnected()) {
            _remoteMediaClient.pause();
        }
        Log.e(TAG, "Forced stop");
        setState(State.STOPPED);

            PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.STOP");
    }

    @Override
    public void reset() {
        // Returns to IDLE so that setDataSource accepts a new URL; does nothing when already IDLE.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset()");
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        Log.d(TAG, "release()");
    }

    @Override
    public void setPosition(int msec) {
        Log.d(TAG,"MPS setPosition position: " + msec + " player=" + _remoteMediaClient + " _currentState=" + _currentState);

        if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _remoteMediaClient.seek(msec);
            } catch (Exception e) {
                Log.e(TAG,"MPS seekTo exception: " + e);
            }
        }
        seekTo(msec);
    }

    @Override
    public void setInternetLost(boolean lost) {
        //not implemented
    }

    /**
     * Returns -1 when there is no client, when the state is outside the listed ones, or when the
     * receiver lookup fails. After completion it returns the total duration if that is
     * non-negative, and otherwise the receiver's approximate position in milliseconds.
     */
    @Override
    public int getPosition() {
        int streamTotalDuration;
        if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            streamTotalDuration = getDuration();
            if (_currentState == State.PLAYBACK_COMPLETE && streamTotalDuration >= 0) {
                return streamTotalDuration;
            }

            try {
                return (int) _remoteMediaClient.getApproximateStreamPosition();
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int getDuration() {
        // Returns -1 outside the listed states or when the receiver lookup throws.
        if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                return (int) _remoteMediaClient.getStreamDuration();
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public void setVolume(float volume, boolean flag) {
        // The flag is ignored; the stored value lets getVolume return the last requested volume.
        _remoteMediaClient.setStreamVolume(volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }
    @Override
    public void setPlayingSpeed(float speed,float pitch) {
        //this feature not supported in cast
    }

    // -------------- MEDIA REMOTE CLIENT EVENTS -----------------
    @Override
    public void onAdBreakStatusUpdated() {

    }

    @Override
    public void onMetadataUpdated() {
        Log.e(TAG, "onMetadataUpdated = " + _remoteMediaClient.getMediaInfo());
    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    /**
     * Maps receiver states to wrapper states. Any receiver state not listed leaves the wrapper
     * unchanged.
     */
    @Override
    public void onStatusUpdated() {
        switch (_remoteMediaClient.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                setState(State.IDLE);
                Log.d(TAG,"Current State is UNKNOWN");
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // An idle report while PREPARING is ignored. Otherwise it means IDLE only when the
                // playback service is neither buffering nor playing and no load is pending; if any
                // of these holds, the state becomes PREPARING.
                if (getState() != State.PREPARING) {
                        if (!PlaybackServiceHelper.isBuffering() && !PlaybackServiceHelper.isPlaying() && !internalLoading) {
                            setState(State.IDLE);
                            Log.d(TAG,"Current State is IDLE");
                            break;
                        } else {
                            setState(State.PREPARING);
                            Log.d(TAG,"Current State is PREPARING");
                        }
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                    setState(State.STARTED);
                Log.d(TAG,"Current State is PLAYING");
                break;
            // Receiver pauses, including ones started from another sender, are also recorded as
            // the last action.
            case MediaStatus.PLAYER_STATE_PAUSED:
                Log.d(TAG, "Current Cast state is PAUSED");
                    setState(State.PAUSED);
                        PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PAUSE");
                    Log.d(TAG, "Current player state is PAUSED");
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                setState(State.PREPARING);
                // Marks a load as pending, so a following idle report keeps PREPARING until the
                // load callback, pause or stop clears the flag.
                internalLoading = true;
                Log.d(TAG,"Current State is PREPARING");
                break;
        }
    }

    // -------------- EVENTS FROM CHROMECAST SESSION MANAGER -------------------
    @Override
    public void onSessionEnded(@NonNull Session session, int i) {

    }

    @Override
    public void onSessionEnding(@NonNull Session session) {
        // Stops playback as the session ends, pausing the receiver only while it still reports
        // connected.
        forcedStop();
    }

    @Override
    public void onSessionResumeFailed(@NonNull Session session, int i) {
        // A failed resume leaves no usable session, so playback is forced to STOPPED.
        forcedStop();
    }

    @Override
    public void onSessionResumed(@NonNull Session session, boolean b) {

    }

    @Override
    public void onSessionResuming(@NonNull Session session, String s) {

    }

    @Override
    public void onSessionStartFailed(@NonNull Session session, int i) {
        // A failed start is handled the same way as a failed resume.
        forcedStop();
    }

    @Override
    public void onSessionStarted(@NonNull Session session, String s) {

    }

    @Override
    public void onSessionStarting(@NonNull Session session) {

    }

    @Override
    public void onSessionSuspended(@NonNull Session session, int i) {
        // Suspension is treated like ending, so playback stops rather than waiting for the session
        // to come back.
        forcedStop();
    }

    @Override
    public boolean isSeekEnabled() {
        // Reports seeking as enabled for every stream, including endless live ones.
        return true;
    }
}
