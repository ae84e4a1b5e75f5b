/*
 * A full-screen car-mode player that shows the current show or song in a hero view, with a
 * play/stop button that swaps with a buffering spinner, a voice button and a close button.
 * onCreate resolves the show from the intent, falling back to the played show and then to the
 * last-played or current show, and may start playback through invokePlay. invokePlay chooses file
 * playback, playback after a link check, a web link, or live playback from the show's tense and
 * the client features. onPlaybackStateChanged updates the button and spinner, while refreshPage
 * and played-show notifications keep the hero view and titles in step with playback. onPause may
 * stop the playback service when the screen is finishing and nothing is playing or buffering.
 */
package com.sollavo.v2.activities;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.NativePlayerWrapper;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.LinkChecker;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.LikeView;
import com.bralevio.v2.rc.R;

import java.util.EnumSet;

/**
 * The View.OnClickListener side handles only the play/stop and voice buttons. The
 * RemindersManager.Listener side only detaches the schedule listener, plus a toast on failure.
 */
public class CarModeActivity extends DrawerBaseActivity implements View.OnClickListener, RemindersManager.Listener {

    private static final String TAG = "ExpandedPlayerActivity";

    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";

    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";

    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";


    /**
     * Intent extras read by this screen. SHOW_MODEL_KEY carries a parcelable ShowModel,
     * ENDLESS_KEY sends invokePlay down the file branch, AUTOPLAY and SHAREDNAME_KEY decide
     * whether playback starts, and BY_SHOWS_KEY is copied into PreferenceSettings.
     */
    public static final String SHOW_MODEL_KEY = "com.sollavo.kiss.showdetails.SHOW_MODEL_KEY";
    public static final String ENDLESS_KEY = "com.sollavo.kiss.showdetails.ENDLESS";
    public static final String AUTOPLAY = "com.sollavo.kiss.showdetails.AUTOPLAY";
    public static final String SHAREDNAME_KEY = "com.sollavo.kiss.showdetails.SHAREDNAME";
    public static final String BY_SHOWS_KEY = "com.sollavo.kiss.showdetails.BYSHOWS";

    private HeroView mHeroView;

    /**
     * Show whose details are shown.
     */
    private ShowModel mShow;

    ImageView playStopButton;

    ImageView closeCarMode;

    ProgressBar mProgressBar;
    TextView seekTitle;
    TextView seekSubTitle;
    ImageView voiceButton;
    TextView exitTitle;

    /**
     * False only when the SHAREDNAME_KEY extra is exactly "hero". It is combined with AUTOPLAY in
     * onCreate.
     */
    boolean shouldStartPlay;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lays the content out behind the system bars so it does not shift when they appear or
        // hide. Set before super.onCreate, together with the fullscreen flag below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The window is given a 32-bit RGBA format before the content view is set.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.format = PixelFormat.RGBA_8888;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_mode_activity);
        mHeroView = (HeroView) findViewById(R.id.showDetailsHeroView);
        // Registering the hero view as a lifecycle observer lets it follow this activity's
        // lifecycle events without being called from each callback.
        getLifecycle().addObserver(mHeroView);
        configureHeroView(mHeroView);

        // May be null when the extra is absent; setupExpandedPlayer then fills it from the data
        // stores.
        mShow = (ShowModel) getIntent().getParcelableExtra(SHOW_MODEL_KEY);

        setupExpandedPlayer();

        // The extra defaults to false, so opening this screen without it resets the preference
        // rather than keeping the earlier value.
        PreferenceSettings.getInstance().setSwitchByShows(getIntent().getBooleanExtra(BY_SHOWS_KEY, false));


        closeCarMode = (ImageView) findViewById(R.id.close_car_mode);

        lockDrawer();

        seekTitle = (TextView) findViewById(R.id.radio_show_name);
        seekSubTitle = (TextView) findViewById(R.id.radio_song_name);
        mProgressBar = (ProgressBar) findViewById(R.id.bufferingAudio);

        // mutate() gives this progress bar its own drawable state, so the white filter does not
        // tint other views that share the same resource drawable.
        Drawable progress_drawable = mProgressBar.getIndeterminateDrawable().mutate();
        progress_drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        mProgressBar.setIndeterminateDrawable(progress_drawable);

        // Closing logs a car-mode event with the PLAYBACK_COMPLETE state after the player is
        // closed.
        closeCarMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeExpandedPlayer();
                AnalyticsHelper.carModeEvent(PlayerWrapper.State.PLAYBACK_COMPLETE);
            }
        });
        playStopButton = (ImageView) findViewById(R.id.car_play_stop_icon);
        playStopButton.setOnClickListener(this);

        voiceButton = (ImageView) findViewById(R.id.voice_recognition_button);
        voiceButton.setOnClickListener(this);
        // The voice button is hidden only when client features are loaded and report voice as
        // disabled; while features are null it stays visible.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            if (!SollavoDataStore.getInstance().getClientFeatures().isVoiceEnabled())
                voiceButton.setVisibility(View.GONE);
        }
        exitTitle = (TextView) findViewById(R.id.exit_car_mode_title);

        getLocaleStrings();
        boolean autoplay = getIntent().getBooleanExtra(AUTOPLAY, false);

        String origin=getIntent().getStringExtra(SHAREDNAME_KEY);
        // Example: no extra gives true, "hero" gives false, and any other string gives true.
        shouldStartPlay = origin == null || !origin.equals("hero");

        // Runs only on first creation, so recreating the activity with saved state never starts
        // playback again.
        if (savedInstanceState == null) {
            // Uses & on two booleans, which gives the same result as && here. Playback starts only
            // when autoplay is requested and the screen was not opened from "hero".
            if (shouldStartPlay&autoplay) {
                PlaybackService.setShouldReload(true);
                invokePlay();
            } else {
                // Without autoplay, the reload flag is cleared only when a saved position above
                // zero exists. With position 0 the flag is left as it was.
                if (getStoredPosition() > 0) {
                    PlaybackService.setShouldReload(false);
                }
            }
        }

    }

    /**
     * Uses the text set in the layout as the lookup value for LocaleUtils and replaces it with the
     * localized string.
     */
    private void getLocaleStrings()
    {
        exitTitle.setText(LocaleUtils.getInstance().getString(exitTitle.getText()));
    }

    /**
     * In on-demand-only mode this returns the last played podcast's position. Otherwise it returns
     * the position saved under the played show's stream URL. A live show that is also endless
     * yields 0, and so does having no played show.
     */
    public int getStoredPosition()
    {
        if (isOnDemandOnly) {
            PodcastOnlyModel currentPlayedShow = PreferenceSettings.getInstance().getLastPlayedShow();
            if(currentPlayedShow != null)
                return currentPlayedShow.getPlayedPosition();
        }else {
            ShowModel currentPlayedShow = PlaybackDataStore.getInstance().getPlayedShow();
            if(currentPlayedShow != null)
            {
                // Despite its name, this flag is true for live endless shows, which have no saved
                // position.
                boolean currentShowNull = currentPlayedShow.isLive() && currentPlayedShow.isEndless();
                if(!currentShowNull) {
                    return PreferenceSettings.getInstance().getShowPosition(currentPlayedShow.getStreamUrl());
                }
            }
        }
        return 0;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.CAR;
    }

    @Override
    protected boolean shouldInflateMenu() {
        // No menu is inflated, and onCreateOptionsMenu returns true with the menu left empty.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // The home (up) button closes the player the same way back and the close icon do.
       switch (item.getItemId()) {
            case android.R.id.home:
                closeExpandedPlayer();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
    }

    /**
     * Turns off the blur, show info and like view before any show is set, then invalidates so the
     * hero redraws with these settings.
     */
    private void configureHeroView(HeroView heroView) {
        heroView.setBlurBackground(false);
        heroView.setShowInfoVisibility(false);
        heroView.setLikeViewVisibility(false);
        heroView.configureHeroImage();
        heroView.invalidate();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so played-show notifications reach
        // notifiedModelFetched only while the screen is visible. The two calls must stay paired.
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected String getTip() {
        // The tip joins three localized strings that match the three commands accepted by
        // isCommandAvailable.
        return LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live) +
                LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) +
                LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page);
    }

    /**
     * Falls back in order: intent extra, then the played show, then the last played show
     * (on-demand-only) or the store's current show. If all are null it only logs; onResume,
     * refreshPage and invokePlay check for null themselves.
     */
    private void setupExpandedPlayer() {
        if (mShow == null) {
            // Fall back to the currently playing show.
            mShow = PlaybackDataStore.getInstance().getPlayedShow();

            if (mShow == null) {
                if (isOnDemandOnly){
                    mShow = getLatestPlayedShow();
                }else{
                    mShow = SollavoDataStore.getInstance().getCurrentShow();
                }
            }
        }

        if (mShow == null) {
            Log.e(TAG, "onCreate. Show is null. Closing activity.");
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no show there is nothing to put in the hero view or check downloads for.
        if (mShow == null) {
            Log.e(TAG, "onResume. Show is null. Closing activity.");
            return;
        }
        Logger.logE("ERROR: in OnCreate heroview success found "+(mHeroView!=null));
        setupHeroView();

        // Download state is skipped while client features are not loaded yet, as in onCreate. It is
        // refreshed only for past shows.
        if (SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            // Download state is refreshed only for shows in the past tense; live and upcoming
            // shows skip it.
            boolean isPast = mShow.getTense() == DateHelper.Tense.PAST;
            if (isPast) {
                refreshDownloadState();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaches the schedule listener so RemindersManager does not call back into a paused
        // screen.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        // The service is stopped only when the activity is actually finishing, not merely paused,
        // and neither playing nor buffering. The single & between the two checks gives the same
        // result as &&.
        if (isFinishing() && !PlaybackServiceHelper.isPlaying() & !PlaybackServiceHelper.isBuffering()) {
            Logger.logE("ERROR: CarModeActivity will stop service");
            // Outside on-demand-only mode, stop's second argument is true unless the screen was
            // opened from a notification. In that case the notification flag is also reset, so it
            // applies to one exit only.
            if (!isOnDemandOnly) {
                if(PreferenceSettings.getInstance().getOpenedFromNotification())
                {
                    PlaybackServiceHelper.stop(this, false);
                    PreferenceSettings.getInstance().setOpenedFromNotification(false);
                }else {
                    PlaybackServiceHelper.stop(this, true);
                }
            }else{
                PlaybackServiceHelper.stop(this, false);
            }
        }


    }



    @Override
    public void onBackPressed() {
        // Back closes the player through closeExpandedPlayer instead of the default finish.
        closeExpandedPlayer();
    }

    /**
     * These three overrides are empty, so base-class retry and error display do nothing on this
     * screen.
     */
    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    protected void showErrorMessage(String message) {

    }

    @Override
    protected void hideErrorContainer() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void notifiedModelFetched(String notification, Object model) {
        super.notifiedModelFetched(notification, model);
        // Compares references, so an equal but different ShowModel instance still replaces mShow
        // and redraws. The cast assumes the played-show notification always carries a ShowModel.
        if (notification.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION) && model != null && mShow != model) {
            mShow = (ShowModel) model;
            setupHeroView();
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notification, Throwable error) {
        if (notification.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
            Logger.logE("Failed to get current show from data store");
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState reason) {
        // PLAYING shows a pause icon, and PAUSED, INITIAL and ERROR show a white play icon.
        // LOADING replaces the button with the spinner. Any other state leaves the views
        // unchanged.
        switch (reason) {
            case PLAYING:
                playStopButton.setImageResource(R.drawable.ic_player_pause);
                playStopButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                break;
            case PAUSED:
            case INITIAL:
            case ERROR:
                playStopButton.setVisibility(View.VISIBLE);
                playStopButton.setImageResource(R.drawable.ic_player_play);
                // The tint is applied after setImageResource, because the filter goes on the
                // drawable that call just loaded.
                playStopButton.setImageDrawable(getDrawableInColor(playStopButton.getDrawable(), Color.WHITE));
                mProgressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                playStopButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private Drawable getDrawableInColor(Drawable drawable) {
        return getDrawableInColor(drawable, ContextCompat.getColor(this, R.color.accent));
    }

    /**
     * Sets a MULTIPLY color filter directly on the given drawable and returns that same instance,
     * so each channel is the source value scaled by the color's value.
     */
    public Drawable getDrawableInColor(Drawable drawable, int color) {
        int tintColor = color;

        drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));

        return drawable;
    }

    /**
     * When no song is playing, the hero shows mShow rather than currentShow. While a song plays it
     * shows the song, or currentShow if the song is null. Titles are always recomputed from the
     * arguments.
     */
    @Override
    protected void refreshPage(ShowModel currentShow, SongModel song, boolean playingSong){
        if (mShow == null) return;

        if (!playingSong)
            mHeroView.setShow(mShow, LikeView.LikeViewState.CAR);
        else  {
            if (song != null)
                mHeroView.setSong(song, LikeView.LikeViewState.CAR);
            else {
                if (currentShow != null) {
                    mHeroView.setShow(currentShow, LikeView.LikeViewState.CAR);
                }
            }
        }

        if (seekTitle != null) {
            seekTitle.setText(getTitle(currentShow, song, playingSong));
        }

        if (seekSubTitle != null) {
            seekSubTitle.setText(getSubtitle(song, currentShow, playingSong));
        }
    }

    /**
     * Example: playingSong true with title "A" gives "A". playingSong false with a show named "B"
     * gives "B". A null or empty result falls back to the current station name.
     */
    private String getTitle(ShowModel currentShow, SongModel song, boolean playingSong) {
        String songTitle = null;
        String showTitle = null;

        if (song != null) {
            songTitle = song.getTitle();
        }

        if (playingSong && songTitle != null) {
            showTitle = songTitle;
        }

        else if (currentShow != null) {
            showTitle = currentShow.getName();
        }

        else {
            showTitle = songTitle;
        }

        if (TextUtils.isEmpty(showTitle))
            showTitle = SollavoDataStore.getInstance().getCurrentStationName();
        return showTitle;
    }

    /**
     * While a song with an artist plays, the subtitle is the station name rather than the artist.
     * Otherwise it is the show summary, or the station name with no show. An empty summary is
     * returned as is.
     */
    private String getSubtitle(SongModel song, ShowModel currentShow, boolean playingSong) {
        String songArtist = null;
        String showSummary = null;

        if (song != null) {
            songArtist = song.getArtist();
        }

        if (playingSong && songArtist != null) {
            showSummary = SollavoDataStore.getInstance().getCurrentStationName();
        }

        else if (currentShow != null) {
            showSummary = currentShow.getSummary();
        }

        else {
            showSummary = SollavoDataStore.getInstance().getCurrentStationName();
        }

        return showSummary;
    }


    /**
     * mShow is replaced even by null, but the hero view is refreshed only for a non-null show.
     */
    @Override
    protected void onNewCurrentShow(ShowModel showModel) {
        super.onNewCurrentShow(showModel);
        mShow = showModel;
        if (mShow != null) {
            Log.d(TAG, "onNewCurrentShow. Show is null. Closing activity.");
            setupHeroView();
        }
    }

    private void setupHeroView() {
        mHeroView.setShow(mShow, LikeView.LikeViewState.CAR);
    }

    /**
     * Starts the service first, then records the show as played, so mini-player refresh and
     * notifications see the new show. It also logs a STARTED car-mode event.
     */
    private void play(ShowModel currentPlayedShow) {
        PlaybackServiceHelper.play(this, currentPlayedShow, getPageSourceValue());
        PlaybackDataStore.getInstance().setPlayedShow(currentPlayedShow);
        refreshMiniPlayer();
        AnalyticsHelper.carModeEvent(PlayerWrapper.State.STARTED);
    }

    /**
     * Expects client features to be loaded; onResume checks that first. Progress is read only when
     * the status is 1, and any other status passes 0.
     */
    private void refreshDownloadState() {
        boolean downloadsEnabledForClient = SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false);
        if (!downloadsEnabledForClient) {
            return;
        }

        ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(this, isDownloadEnabled(false));
        int downloadStatus = downloadManager.getStatus(mShow);
        float downloadProgress = 0.0f;
        if (downloadStatus == 1) {
            downloadProgress = downloadManager.getProgress(mShow);
        }

        setDownloadState(downloadStatus, downloadProgress, null);
    }

    private void setDownloadState(int status, float progress, final String path) {
        boolean downloadsEnabledForClient = SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false);
        if (!downloadsEnabledForClient) {
            return;
        }

    }

    /**
     * Reads the played show before deciding, so a show that is equal and already playing is not
     * restarted.
     */
    private void invokePlay() {
        ShowModel currentPlayedShow = mShow;
        ShowModel alreadyPlayedShow = PlaybackDataStore.getInstance().getPlayedShow();
        // mShow may still be null after setupExpandedPlayer; then there is nothing to play.
        if (currentPlayedShow == null) {
            return;
        }
        // Only the reload flag is set; no new play request is sent.
        if (currentPlayedShow.equals(alreadyPlayedShow) && PlaybackServiceHelper.isPlaying()) {
            // Show is already playing.
            PlaybackService.setShouldReload(true);
        } else {
            // Show is different than currently playing or nothing is playing.
            DateHelper.Tense tense = currentPlayedShow.getTense();
            // Past shows and the ENDLESS_KEY extra take the file branch, and ONGOING shows play
            // live. Any other tense starts nothing.
            if (tense == DateHelper.Tense.PAST || getIntent().getBooleanExtra(CarModeActivity.ENDLESS_KEY, false)) { // Play file.
                // False whenever client features are not loaded yet.
                boolean forceSCWebPage = SollavoDataStore.getInstance().getClientFeatures() != null && SollavoDataStore.getInstance().getClientFeatures().isSCInWebView();
                boolean startLinkChekcer = checkForChecker();
                if (!forceSCWebPage) {
                    if (startLinkChekcer) {
                        // The check runs asynchronously. Its callbacks read mShow when they fire,
                        // and an invalid link opens the law stream URL instead of playing.
                        new LinkChecker(mShow.getStreamUrl(), new LinkChecker.ResponseListener() {
                            @Override
                            public void valid() {
                                play(mShow);
                            }

                            @Override
                            public void invalid() {
                                openSCLink(mShow.getLawStreamUrl());
                            }
                        }).execute();
                    } else
                        play(currentPlayedShow);
                } else {
                    // In web mode, only a past show with a non-empty law stream URL is recorded as
                    // played and opened as a link without the playback service. Endless or
                    // link-less shows still go through play.
                    if (tense == DateHelper.Tense.PAST && !TextUtils.isEmpty(mShow.getLawStreamUrl())) {
                        PlaybackDataStore.getInstance().setPlayedShow(mShow);
                        openSCLink(mShow.getLawStreamUrl());
                    } else {
                        play(currentPlayedShow);
                    }
                }
            } else if (tense == DateHelper.Tense.ONGOING) { // Play live.
                PlaybackServiceHelper.playLive(this);
            }
        }
    }

    /**
     * Returns true when the running service uses NativePlayerWrapper. Otherwise it returns false
     * if features ask for ExoPlayer or the show is live and endless, and true in every other case.
     * Example: no service, features null, non-live show gives true.
     */
    private boolean checkForChecker(){
        boolean forceDefaultPlayer=PlaybackService.getInstance() != null && PlaybackService.getInstance().getPlaerClass() == NativePlayerWrapper.class;
        if (forceDefaultPlayer) {
            return true;
        }
        boolean forceExoplayer = SollavoDataStore.getInstance().getClientFeatures() != null && SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer();
        return !(forceExoplayer || (mShow.isEndless() && mShow.isLive()));
    }

    /**
     * Both schedule callbacks detach the listener, so each registration gets one result; failure
     * also shows a connection error toast.
     */
    @Override
    public void onScheduleLoaded() {
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
    }

    @Override
    public void onScheduleLoadFailed() {
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();

    }

    @Override
    public void onClick(View v) {
        // A null service counts as not playing, so the tap goes to onPlayTapped. Only the pause
        // path logs a STOPPED event here.
        switch (v.getId()) {
            case R.id.car_play_stop_icon:
                PlaybackService service = PlaybackService.getInstance();
                boolean isPaying = service != null && service.isPlaying();
                if (isPaying) {
                    onPauseTapped();
                    AnalyticsHelper.carModeEvent(PlayerWrapper.State.STOPPED);
                } else {
                    onPlayTapped();

                }
                break;
            case R.id.voice_recognition_button:
                onVoiceButtonPressed();
                break;
        }
    }

    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        // Only LIVE, STOP and CLOSE_PAGE are accepted on this screen; every other voice command is
        // reported unavailable.
        EnumSet<SpeechToTextUtil.Command> possibleCommands = EnumSet.of(SpeechToTextUtil.Command.LIVE,
                SpeechToTextUtil.Command.STOP, SpeechToTextUtil.Command.CLOSE_PAGE);
        return possibleCommands.contains(command);
    }

    @Override
    protected String getToolbarTitle() {
        return "";
    }
}
