package com.sollavo.core.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.v2.auto.StationSwitcher;
import com.bralevio.v2.rc.R;

/**
 * The playback service's media session and its media notification.
 *
 * The session tells controllers (lock screen, car, wearables, the notification) what plays and in
 * which state, and takes their transport commands: play, pause, stop, next and previous, and
 * playing a station picked from the media browser. Commands go through PlaybackServiceHelper like
 * the app's own buttons; while a car browses the stations, next and previous switch station.
 *
 * Media-button keys are turned into actions by the service alone (onStartCommand with
 * ACTION_MEDIA_BUTTON): the notification's buttons and keys pressed while no session is active reach
 * it through the manifest's MediaButtonReceiver, and the service also hands each such key to the
 * session, which then ignores it. Keys the system delivers straight to the active session are sent
 * on to the service the same way, once.
 */
public class MediaSessionUtils implements DataStore.ModelsListener {
    private static final String TAG = "MediaSessionUtils";

    /**
     * The same id as the service's placeholder foreground notification, which this one replaces.
     */
    private static final int NOTIFICATION_ID = 18650;
    private static final String CHANNEL_ID = "sollavo_playback";

    private static final long SUPPORTED_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    /**
     * Set by the service once the last station's metadata has been shown to a media browser.
     */
    public boolean menegedMetadata = false;

    private final PlaybackService service;
    private final MediaSessionCompat mediaSession;
    private PendingIntent contentIntent;
    private boolean serviceStartedForeground;
    private boolean androidAutoPlay;
    private int sessionState = PlaybackStateCompat.STATE_NONE;
    private KeyEvent lastForwardedKey;
    private KeyEvent previousForwardedKey;

    public MediaSessionUtils(PlaybackService service) {
        this.service = service;
        // Media buttons go to the manifest's MediaButtonReceiver, which hands them to this service.
        mediaSession = new MediaSessionCompat(service, "PlaybackService");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new SessionCallback());
        setSessionState(PlaybackStateCompat.STATE_NONE);
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        contentIntent = pendingIntent;
        mediaSession.setSessionActivity(pendingIntent);
    }

    public void setParams(Bundle extras) {
        mediaSession.setExtras(extras);
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSession.getSessionToken();
    }

    public MediaSessionCompat getmMediaSession() {
        return mediaSession;
    }

    public boolean isServiceStartedForeground() {
        return serviceStartedForeground;
    }

    /**
     * True while a car's media browser drives the player: next and previous then switch station.
     */
    public void setAndroidAutoPlay(boolean androidAutoPlay) {
        this.androidAutoPlay = androidAutoPlay;
    }

    public void onPlay() {
        mediaSession.setActive(true);
        updateMetadata();
        setSessionState(PlaybackStateCompat.STATE_BUFFERING);
    }

    public void onPause() {
        setSessionState(PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * While the station is being switched the session stays active with its metadata, since the
     * next station starts right away.
     */
    public void onStop(boolean isStationSwitching) {
        setSessionState(PlaybackStateCompat.STATE_STOPPED);
        if (!isStationSwitching) {
            mediaSession.setActive(false);
        }
    }

    public void onStateChanged(PlayerWrapper.State state) {
        if (state == null) {
            return;
        }
        switch (state) {
            case INITIALIZED:
            case PREPARING:
                setSessionState(PlaybackStateCompat.STATE_BUFFERING);
                break;
            case PREPARED:
            case STARTED:
                mediaSession.setActive(true);
                setSessionState(PlaybackStateCompat.STATE_PLAYING);
                break;
            case PAUSED:
                setSessionState(PlaybackStateCompat.STATE_PAUSED);
                break;
            case ERROR:
                setSessionState(PlaybackStateCompat.STATE_ERROR);
                break;
            case IDLE:
            case STOPPED:
            case PLAYBACK_COMPLETE:
                setSessionState(PlaybackStateCompat.STATE_STOPPED);
                break;
            case REDIRECT:
                break;
        }
    }

    /**
     * Shows the current station, show and song on the session.
     */
    public void callManageMetadata() {
        updateMetadata();
    }

    public void onDestroy() {
        removeNotification();
        mediaSession.setActive(false);
        mediaSession.release();
    }

    /**
     * New playing songs (registered by StationSwitcher) refresh the metadata.
     */
    @Override
    public void onModelFetched(String keyPath, Object data) {
        if (data instanceof PlayingSongsModel) {
            updateMetadata();
        }
    }

    @Override
    public void onModelFetchFailed(String keyPath, Throwable error) {
        Log.d(TAG, "Playing songs could not be fetched for " + keyPath);
    }

    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return "UNKNOWN(" + action + ")";
        }
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    private void setSessionState(int state) {
        sessionState = state;
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        int current = service.getPosition();
        if (current >= 0) {
            position = current;
        }
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(SUPPORTED_ACTIONS)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
                .build());
        updateNotification();
    }

    private void updateMetadata() {
        try {
            String stationName = SollavoDataStore.getInstance().getCurrentStationName();
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            if (show == null) {
                show = SollavoDataStore.getInstance().getCurrentShow();
            }
            SongModel song = null;
            PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
            if (songs != null && songs.getIsLive() && show != null && show.isLive()) {
                song = songs.getCurrentSong();
            }

            String title = show != null && !TextUtils.isEmpty(show.getName()) ? show.getName() : stationName;
            String subtitle = song != null ? join(song.getTitle(), song.getArtist()) : stationName;
            String imageUrl = song != null && !TextUtils.isEmpty(song.getImageUrl()) ? song.getImageUrl()
                    : show != null && !TextUtils.isEmpty(show.getImageUrl()) ? show.getImageUrl()
                    : AppConfigDataStore.getInstance().getStationLogoUrl();

            MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, stationName);
            if (!TextUtils.isEmpty(imageUrl)) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, imageUrl);
                metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUrl);
            }
            if (show != null && !show.isLive()) {
                long duration = service.getDuration();
                if (duration > 0) {
                    metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                }
            }
            mediaSession.setMetadata(metadata.build());
            updateNotification();
        } catch (RuntimeException e) {
            // Before the client has loaded there is no station to describe.
            Log.d(TAG, "Metadata not available yet", e);
        }
    }

    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return first + " - " + second;
    }

    /**
     * Playing or loading: the notification keeps the service in the foreground. Paused: it stays,
     * but the service may be stopped. Otherwise it is removed.
     */
    private void updateNotification() {
        switch (sessionState) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                service.startForeground(NOTIFICATION_ID, buildNotification());
                serviceStartedForeground = true;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                if (serviceStartedForeground) {
                    service.stopForeground(false);
                    serviceStartedForeground = false;
                }
                NotificationManagerCompat.from(service).notify(NOTIFICATION_ID, buildNotification());
                break;
            default:
                removeNotification();
                break;
        }
    }

    private void removeNotification() {
        // Also takes down the placeholder notification the service may have started with.
        service.stopForeground(true);
        serviceStartedForeground = false;
        NotificationManagerCompat.from(service).cancel(NOTIFICATION_ID);
    }

    private Notification buildNotification() {
        createChannel();
        MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
        boolean playing = sessionState == PlaybackStateCompat.STATE_PLAYING
                || sessionState == PlaybackStateCompat.STATE_BUFFERING;
        String playPauseTitle = service.getString(playing ? R.string.caption_pause : R.string.caption_play);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setDeleteIntent(mediaButton(PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(new NotificationCompat.Action(
                        playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play, playPauseTitle,
                        mediaButton(playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY)))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0));
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        }
        return builder.build();
    }

    /**
     * A media-button intent for the manifest's MediaButtonReceiver, which hands it to the service;
     * the service turns the key into its action.
     */
    private PendingIntent mediaButton(long action) {
        return MediaButtonReceiver.buildMediaButtonPendingIntent(service, action);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.app_message_title), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private StationSwitcher stationSwitcher() {
        StationSwitcher switcher = StationSwitcher.getInstance(this);
        switcher.setOnStationSwitchedListener(new StationSwitcher.StationSwitchListener() {
            @Override
            public void onStationSwitchedSuccess() {
                PlaybackServiceHelper.playLive(service);
            }
        });
        return switcher;
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return false;
            }
            // A key of a real press (the notification's keys carry no event time) reaching the
            // active session comes from the system, not from the service: send it on, once.
            if (mediaSession.isActive() && event.getEventTime() != 0 && !isLastForwarded(event)) {
                previousForwardedKey = lastForwardedKey;
                lastForwardedKey = event;
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setClass(service, PlaybackService.class);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                ContextCompat.startForegroundService(service, intent);
            }
            return true;
        }

        private boolean isLastForwarded(KeyEvent event) {
            return isSameKey(lastForwardedKey, event) || isSameKey(previousForwardedKey, event);
        }

        private boolean isSameKey(KeyEvent key, KeyEvent event) {
            return key != null
                    && key.getEventTime() == event.getEventTime()
                    && key.getKeyCode() == event.getKeyCode()
                    && key.getAction() == event.getAction();
        }

        @Override
        public void onPlay() {
            if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
                PlaybackServiceHelper.resume(service);
            } else {
                PlaybackServiceHelper.playLive(service);
            }
        }

        @Override
        public void onPause() {
            PlaybackServiceHelper.pause(service);
        }

        @Override
        public void onStop() {
            PlaybackServiceHelper.stop(service);
        }

        @Override
        public void onSkipToNext() {
            if (androidAutoPlay) {
                stationSwitcher().switchToStation(1);
            } else {
                PlaybackServiceHelper.nextButtonPressed(service);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (androidAutoPlay) {
                stationSwitcher().switchToStation(-1);
            } else {
                PlaybackServiceHelper.previousButtonPressed(service);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A station picked in the media browser: switching waits for the new station's
            // current show, then plays it live; the current station plays at once.
            if (!stationSwitcher().playSelectedStation(mediaId)) {
                PlaybackServiceHelper.playLive(service);
            }
        }

        /**
         * The system's "play X": a station named in the query plays as if picked in the browser;
         * any other query plays the current station.
         */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            for (StationInfo station : SollavoDataStore.getInstance().getStationsInfo()) {
                if (station != null && !TextUtils.isEmpty(query) && !TextUtils.isEmpty(station.getName())
                        && query.toLowerCase().contains(station.getName().toLowerCase())) {
                    onPlayFromMediaId(station.getId(), extras);
                    return;
                }
            }
            PlaybackServiceHelper.playLive(service);
        }
    }
}
