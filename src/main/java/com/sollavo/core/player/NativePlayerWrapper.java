/*
 * Adapts Android's MediaPlayer to the PlayerWrapper state machine. Each command checks
 * _currentState against the states it allows, and MediaPlayer callbacks move the state forward
 * (PREPARED, STARTED, PLAYBACK_COMPLETE, ERROR). getPlayer() creates the MediaPlayer lazily and
 * release() discards it, so the next getPlayer() call builds a fresh instance. The usual order is
 * setDataSource() while IDLE, then prepareAsync(); the prepared listener then sets PREPARED and
 * may start playback. When _useResolver is true, prepareAsync() hands the URL to RedirectResolver
 * instead, and OnFinished() sets the source and prepares.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.RedirectResolver;

import java.io.IOException;
import java.util.EnumSet;

public class NativePlayerWrapper extends PlayerWrapper implements RedirectResolver.OnRedirectHandler {
    private static final float GRANULARITY = 100.f;
    /**
     * Null after release(). seekTo, pause, stop, forcedStop, setVolume and release use the field
     * directly instead of getPlayer(), so those calls never create a player.
     */
    private MediaPlayer _player;
    /**
     * Reset to 1 whenever getPlayer() builds a new MediaPlayer, matching that player's starting
     * volume.
     */
    private float _currentVolume;
    /**
     * Set back to true by reset() and cleared by MEDIA_INFO_NOT_SEEKABLE in onInfo().
     */
    private boolean _seekable;
    /**
     * Last path given to setDataSource or changePlayedUrl. It is returned by getDataSource(),
     * handed to the resolver, and used as the fallback in OnFinished when the URI is null.
     */
    private String _initialPath;
    private RedirectResolver _resolver;
    /**
     * Always this; the anonymous listeners call back through it.
     */
    private NativePlayerWrapper _wrapper;
    /**
     * When true, setDataSource only records the path, and the MediaPlayer gets its source later in
     * OnFinished.
     */
    private boolean _useResolver = false;

    /**
     * Read by the prepared listener to decide whether to start playback right after preparation.
     */
    private boolean shouldAutoPlay;

    @Override
    public void setDataSource(String path) {
        // Calls made in any state other than IDLE are ignored without error.
        if (_currentState == State.IDLE) {
            try {
                _initialPath = path;
                if (!_useResolver) {
                    // Resets first because MediaPlayer accepts setDataSource only in its own idle
                    // state.
                    getPlayer().reset();
                    getPlayer().setDataSource(path);
                }
                // INITIALIZED is also set when the resolver path skipped setting a source on the
                // player.
                setState(State.INITIALIZED);
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                e.printStackTrace();
                setState(State.ERROR);
            }
        }
    }

    @Override
    public String getDataSource() {
        return _initialPath;
    }

    @Override
    public void prepareAsync(boolean shouldAutoPlay) {
        prepareAsync();
        // Must come after the call, because prepareAsync() itself sets the flag back to true.
        this.shouldAutoPlay = shouldAutoPlay;
    }

    @Override
    public void prepareAsync() {
        shouldAutoPlay = true;
        Logger.logD("prepareAsync()");
        // Only INITIALIZED or STOPPED can be prepared; a call in any other state does nothing,
        // including the autostop timer.
        if (EnumSet.of(State.INITIALIZED, State.STOPPED).contains(_currentState)) {
            // A player freshly built by getPlayer() has no listeners, so they are attached before
            // preparation can report back.
            registerListeners(getPlayer());
            setState(State.PREPARING);
            startAutoStopper();
            internetGone = false;
            if (_useResolver) {
                _resolver = new RedirectResolver(Uri.parse(_initialPath));
                _resolver.setOnRedirectHandler(this);
                _resolver.start();
            } else {
                // Safe to use the field here: with the resolver off, setDataSource already created
                // the player through getPlayer().
                _player.prepareAsync();
            }
        }
    }

    // Stops a preparation that is still pending after 5 seconds without an internet connection
    private void startAutoStopper() {
        // The Handler binds to the calling thread's Looper, so the runnable runs there 5000 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked only when the timer fires. With a working connection, preparation keeps
                // running with no further check.
                if (_currentState == State.PREPARING) {
                    if (!PlaybackService.getInstance().checkInternetConnection()) {
                        getPlayer().reset();
                        setState(State.ERROR);
                    }
                }
            }
        }, 5000);
    }

    @Override
    public int rewinds(float value) {
        // Ignores value and just reports the current position.
        return getPosition();
    }

    @Override
    public boolean isPlaying() {
        Logger.logD("isPlaying()");
        // ERROR is excluded before MediaPlayer.isPlaying() is called, so a failed player reports
        // false.
        return _player != null && _currentState != State.ERROR && _player.isPlaying();
    }

    @Override
    public void seekTo(int miliseconds) {
        Logger.logD("seekTo()");
        // Unlike setPosition, a seek outside these states throws instead of being ignored.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            {
                _player.seekTo(miliseconds);
            }
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    public boolean isSeekEnabled() {
        return _seekable;
    }

    @Override
    public void pause() {
        Logger.logD("pause()");
        // PAUSED is accepted, so calling pause twice just pauses again.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            {
                _player.pause();
                setState(State.PAUSED);
            }
        }
    }

    @Override
    public void start() {
        Logger.logD("start()");
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            {
                // Registers the same listener objects again. This covers a player rebuilt since
                // the last registration.
                registerListeners(getPlayer());
                getPlayer().start();
                setState(State.STARTED);
                internetGone = false;
            }
        }
    }

    @Override
    public void forcedStop() {
        Logger.logD("forcedStop()");
        // No state check. The call goes straight to MediaPlayer.stop() and forces STOPPED.
        _player.stop();
        setState(State.STOPPED);
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        // PREPARING is also accepted by the state check. IDLE and
        // ERROR are skipped.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            {
                _player.stop();
                setState(State.STOPPED);
            }
        }
    }

    @Override
    public void changePlayedUrl(String path) {
        // A null or empty path is only logged; the current player and state are left unchanged.
        if (!TextUtils.isEmpty(path)) {
            _initialPath = path;
            // The order matters: stop, then release (which also cancels the resolver and drops
            // _player). The next getPlayer() then builds a fresh MediaPlayer, so the new source
            // goes onto a clean instance. _currentState is only changed here if the new source fails.
            getPlayer().stop();
            release();
            try {
                getPlayer().setDataSource(path);
                // Listeners go onto the new instance, so its onPrepared still sets PREPARED and
                // honours the current shouldAutoPlay.
                registerListeners(getPlayer());
                getPlayer().prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                setState(State.ERROR);
            }

        } else {
            Log.e("NativePlayerWrapper", "Change the show, but stream in empty or null");
        }
    }

    @Override
    public void reset() {
        // Restored even when the state is already IDLE; in that case the player itself is kept.
        _seekable = true;
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        // Listeners are detached first, so the released player cannot push a late state change.
        unregisterListeners(_player);
        {
            _player.release();
            _player = null;
            if (_resolver != null) {
                // Also cancels a pending redirect resolution, whose OnFinished would otherwise
                // prepare a player after release.
                _resolver.cancel();
            }
            Logger.logD("release()");
        }
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        // Out-of-state calls and seek exceptions are only logged, never thrown.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _player.seekTo(position);
            } catch (Exception e) {
                Logger.logV("MPS seekTo exception: " + e);
            }
        }
    }

    @Override
    public int getPosition() {
        try {
            // internetGone lets the position still be read after bufferingOnLooseConnection has
            // forced the state to PREPARING.
            if (_player != null && (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState) || internetGone)) {
                int duration = getDuration();
                // A finished 180000 ms track reports 180000 rather than getCurrentPosition(). A
                // duration of -1 falls through to the player's position.
                if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                    return duration;
                } else {
                    int t;
                    try {
                        t = _player.getCurrentPosition();
                    } catch (Exception e) {
                        t = -1;
                    }
                    return t;
                }
            } else {
                // Any state outside the allowed set logs an empty message and returns -1.
                Logger.logE("");
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getDuration() {
        try {
            // Returns -1 when there is no player, the state is outside these five, or
            // getDuration() throws.
            if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                int t;
                try {
                    t = _player.getDuration();
                } catch (Exception e) {
                    t = -1;
                }
                return t;
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return -1;
    }

    public NativePlayerWrapper(Context context) {
        super(context);
        _wrapper = this;
        // The constructor creates the MediaPlayer at once, so the first getPlayer() in
        // setDataSource reuses it.
        registerListeners(getPlayer());
    }

    public void onPrepared(MediaPlayer mp) {

    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Once seen, seeking stays reported as disabled until reset(). Returning false marks the
        // info as not handled.
        if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            _seekable = false;
        }
        return false;
    }

    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void setVolume(float volume, boolean animated) {
        Logger.logD("NativePlayer setVolume volume=" + volume);
        // The same level goes to both channels. The animated flag is ignored.
        _player.setVolume(volume, volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        ;
    }

    private boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public void internetGain() {
        // Changes only the wrapper state; MediaPlayer itself is not told to pause.
        setState(State.PAUSED);
    }

    @Override
    public void bufferingOnLooseConnection() {
        Logger.logD("Internet connection gone");
        Logger.logE("ERROR: Native player. Internet connection gone. Player state: " + _wrapper.getState());
        // Skipped while already PREPARING or ERROR. Otherwise the state becomes PREPARING without
        // touching the player, and internetGone keeps getPosition working.
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(_wrapper.getState())) {
            internetGone = true;
            _wrapper.setState(State.PREPARING);
        }
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    @Override
    public void setInternetLost(boolean internetLost) {

    }

    @Override
    public void setPlayingSpeed(float value, float other) {

    }

    private void registerListeners(MediaPlayer player) {
        {
            player.setOnPreparedListener(mOnPreparedListener);
            player.setOnCompletionListener(mOnCompletionListener);
            player.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            player.setOnErrorListener(mOnErrorListener);
            player.setOnInfoListener(mOnInfoListener);
        }
    }

    private void unregisterListeners(MediaPlayer player) {
        {
            // Allows release() or other callers to pass a player that was already dropped.
            if (player == null)
                return;
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
        }
    }

    private MediaPlayer getPlayer() {
        if (_player == null) {
            _player = new MediaPlayer();
            // A partial wake lock keeps the CPU running while audio plays with the screen off.
            _player.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);
            _currentVolume = 1;
        }
        return _player;
    }

    @Override
    public boolean shouldFollow(Uri uri) {
        // Every redirect is followed.
        return true;
    }

    @Override
    public void OnFinished(Uri uri) {
        try {
            // A null URI falls back to the original path. Otherwise the path comes from
            // getRealPathFromURI, which yields an empty string on failure.
            String path = uri == null ? _initialPath : getRealPathFromURI(_context, uri);
            getPlayer().setDataSource(path);
            getPlayer().prepareAsync();
        } catch (IOException | IllegalStateException e) {
            // The failure is only logged; the state stays PREPARING.
            Logger.logE("Failed to set data source to MediaPlayer", e);
        }
    }

    @Override
    public void OnRedirect(Uri from, Uri to, int code) {
    }

    /**
     * Reads the MediaStore DATA column of the first row for the URI. It closes the cursor on every
     * path and returns an empty string if the query, read or close throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) throws NullPointerException {
        Cursor cursor = null;
        String path;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The moveToFirst result is not checked. With no rows, getString throws and the catch
            // returns an empty string.
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (Exception e) {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
                return "";
            }
            e.printStackTrace();
            return "";
        }
        try {
            if (cursor != null) {
                cursor.close();
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            Logger.logD("on prepared");
            // PREPARED is set before the onPrepared hook and any auto-start, so listeners see that
            // order.
            setState(State.PREPARED);
            _wrapper.onPrepared(mp);
            internetGone = false;
            // shouldAutoPlay is left true by prepareAsync(), so preparation starts playback unless
            // prepareAsync(false) cleared it after the shared body ran.
            if (shouldAutoPlay) {
                // STARTED is set only after MediaPlayer.start() returns.
                _player.start();
                _wrapper.setState(State.STARTED);
            }            
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            Logger.logD("on completion");
            _wrapper.onCompletion(mp);
            _wrapper.setState(State.PLAYBACK_COMPLETE);
        }
    };

    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Logger.logD("on buffering update");
            _wrapper.onBufferingUpdate(mp, percent);
        }
    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.logE(String.format("Native player failed [%d]:[%d]", what, extra));

            String error = null;

            // A -38 code, either as what or as extra with MEDIA_ERROR_UNKNOWN, is passed to
            // setState with the "silent" tag; all other errors pass null.
            if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -38) || (what == -38)) {
                error = "silent";
            }

            _wrapper.onError(mp, what, extra);
            _wrapper.setState(State.ERROR, error);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.logD(String.format("on info, what: [%d], extra: [%d]", what, extra));
            // Forwards to onInfo, whose return value tells MediaPlayer whether the info was
            // handled.
            return _wrapper.onInfo(mp, what, extra);
        }
    };
}
