// Stand-in for the Cast framework's RemoteMediaClient (com.google.android.gms.cast.framework.media).
// No Cast receiver is here: the client plays a simulated one that takes each request at once.
// A load starts at the asked position, playing or paused as asked; play, pause and seek change
// the player state and position, which advances with the clock while playing. Listeners hear of
// each change on the main thread, and requests complete with a success status.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private long positionSetAt;
    private double volume = 1.0;

    /** Made by the stand-in's CastSession. */
    public RemoteMediaClient() {
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public PendingResult<MediaChannelResult> load(MediaInfo info, MediaLoadOptions options) {
        notifySendingRequest();
        mediaInfo = info;
        setPosition(options.getPlayPosition());
        playerState = options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onMetadataUpdated();
                }
            }
        });
        notifyStatusUpdated();
        return succeeded();
    }

    public PendingResult<MediaChannelResult> play() {
        notifySendingRequest();
        if (mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            setPosition(position);
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
            notifyStatusUpdated();
        }
        return succeeded();
    }

    public PendingResult<MediaChannelResult> pause() {
        notifySendingRequest();
        if (mediaInfo != null && playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setPosition(getApproximateStreamPosition());
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
            notifyStatusUpdated();
        }
        return succeeded();
    }

    public PendingResult<MediaChannelResult> seek(long positionMs) {
        notifySendingRequest();
        if (mediaInfo != null) {
            setPosition(Math.max(0, positionMs));
            notifyStatusUpdated();
        }
        return succeeded();
    }

    public PendingResult<MediaChannelResult> setStreamVolume(double volume) {
        notifySendingRequest();
        // The value is clamped to 0 to 1, and NaN passes through unchanged (Math.min and Math.max
        // both return NaN), whereas the real client throws IllegalArgumentException for an
        // infinite or NaN volume.
        this.volume = Math.max(0.0, Math.min(1.0, volume));
        notifyStatusUpdated();
        return succeeded();
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    public long getApproximateStreamPosition() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            // The position gains one millisecond per elapsed millisecond without limit, because
            // the simulated receiver never reaches the end of a stream; the real client also
            // scales by playback rate.
            return position + (SystemClock.elapsedRealtime() - positionSetAt);
        }
        return position;
    }

    /** The simulated receiver reads no stream, so the duration stays unknown (-1). */
    public long getStreamDuration() {
        return -1;
    }

    /** Called by the stand-in's SessionManager: ending the session with stopCasting stops the receiver. */
    public void stopReceiver() {
        if (mediaInfo != null) {
            setPosition(getApproximateStreamPosition());
            mediaInfo = null;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            notifyStatusUpdated();
        }
    }

    private void setPosition(long positionMs) {
        position = positionMs;
        positionSetAt = SystemClock.elapsedRealtime();
    }

    private void notifySendingRequest() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSendingRemoteMediaRequest();
        }
    }

    private void notifyStatusUpdated() {
        post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onStatusUpdated();
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static PendingResult<MediaChannelResult> succeeded() {
        PendingResult<MediaChannelResult> result = new PendingResult<>();
        final Status status = new Status(0, "OK");
        result.setResult(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
        return result;
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        /**
         * This stub never calls the queue, preload or ad break callbacks; only the status,
         * metadata and sending-request callbacks fire.
         */
        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }
}
