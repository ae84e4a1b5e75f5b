/*
 * Base of the screens that follow the player. While started it listens to the data store for the
 * live show and the playing songs, and to the player's state broadcasts, and hands both to the
 * subclass hooks. refreshMiniPlayer works out what is on air the same way BaseFragment does.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.Logger;

public abstract class PlayerBaseActivity extends TrackableActivity implements DataStore.ModelsListener {

    protected static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    protected static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";

    protected ShowModel mLiveShow;
    protected PlayingSongsModel mPlayingSongs;

    private final BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The preroll notice carries no state of its own; an image preroll shows on its screen.
            if (intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false)) {
                if (!TextUtils.isEmpty(intent.getStringExtra(PlaybackService.PREROLL_IMAGE_URL_KEY))) {
                    startActivity(new Intent(PlayerBaseActivity.this, PrerollImageActivity.class).putExtras(intent));
                }
                return;
            }
            PlaybackService.PlaybackState state = (PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
            if (state != null) {
                onPlaybackStateChanged(state);
            }
        }
    };

    protected abstract void notifiedModelFetched(String notification, Object model);

    protected abstract void notifiedModelFetchFailed(String notification, Throwable error);

    protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState state);

    protected abstract void refreshPage(ShowModel show, SongModel song, boolean isLive);

    protected abstract void retryMainModelRequest();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLiveShow = SollavoDataStore.getInstance().getCurrentShow();
        mPlayingSongs = SollavoDataStore.getInstance().getPlayingSongs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SollavoDataStore.getInstance().registerListeners(this, CURRENT_SHOW_NOTIFICATION, PLAYING_SONGS_NOTIFICATION);
        IntentFilter filter = new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED);
        // The player's broadcasts come from this app only.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(playbackStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playbackStateReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SollavoDataStore.getInstance().unregisterListeners(this, CURRENT_SHOW_NOTIFICATION, PLAYING_SONGS_NOTIFICATION);
        unregisterReceiver(playbackStateReceiver);
    }

    /**
     * Keeps the live show and the playing songs before the subclass hears about the change.
     */
    @Override
    public void onModelFetched(String notification, Object model) {
        if (PLAYING_SONGS_NOTIFICATION.equals(notification)) {
            mPlayingSongs = (PlayingSongsModel) model;
            refreshMiniPlayer();
        } else if (CURRENT_SHOW_NOTIFICATION.equals(notification)) {
            mLiveShow = (ShowModel) model;
        }
        notifiedModelFetched(notification, model);
    }

    @Override
    public void onModelFetchFailed(String notification, Throwable error) {
        notifiedModelFetchFailed(notification, error);
    }

    /**
     * The played show, else the live one. A song is on air only while the live show is played and
     * the songs say they are live.
     */
    protected void refreshMiniPlayer() {
        ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();
        if (currentShow == null) {
            currentShow = mLiveShow;
        }
        boolean isLive = currentShow != null && currentShow.equals(mLiveShow) && currentShow.isLive();
        SongModel currentSong = null;
        if (mPlayingSongs != null) {
            currentSong = mPlayingSongs.getCurrentSong();
            if (currentSong != null) {
                isLive &= mPlayingSongs.getIsLive();
            }
        }
        refreshPage(currentShow, currentSong, isLive);
    }

    /**
     * Plays the station's live stream.
     */
    protected void playNow() {
        Logger.logD("PlayerBaseActivity: play the live stream");
        PlaybackServiceHelper.playLive(this);
    }

    /**
     * The page source this screen was opened for, or the text "null" when there is none, as in
     * BaseFragment.
     */
    protected String getPageSourceValue() {
        String source = getIntent().getStringExtra("source");
        return TextUtils.isEmpty(source) ? "null" : source;
    }

    /**
     * Opens a screen reached from this one. With countForAds the opening counts toward the
     * interstitial that is shown every third time, unless audio is playing.
     */
    public void startActivity(Intent intent, Bundle options, boolean countForAds, boolean finishAfter, boolean clearTop) {
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent, options);
        if (countForAds) {
            AdsManager.getInstance(this).showInterstitialIfNeeded(3, PlaybackServiceHelper.isPlaying());
        }
        if (finishAfter) {
            finish();
        }
    }

    public void setFilterItemVisibility(boolean visibility) {
    }

    public android.support.v7.widget.SearchView getSearchViewFoFragments() {
        return null;
    }

    public void startPodcastsResult(String searchString) {
    }
}
