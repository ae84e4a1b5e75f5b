/*
 * The full player of one show: its hero image, title and summary, with a play/pause button that
 * follows the player's state; an on-demand show also has a 10-second rewind and a speed list. A
 * live show follows the station's current show and song. Opened
 * with CLOSE_OPENED_ACTIVITY it closes at once (the tabs use this to close a player left open);
 * opened as home it stands for the main screen. getVideoIntent opens a video in the YouTube app
 * through this screen.
 */
package com.sollavo.v2.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.v2.adapter.SpeedListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.LikeView;
import com.bralevio.v2.rc.R;

import java.util.EnumSet;

/**
 * Most of the screen's behaviour hangs on the launching intent: onCreate routes the close and
 * video extras to early exits, and otherwise loads a show and builds the player. The
 * DrawerBaseActivity hooks (onPlaybackStateChanged, refreshPage, onNewCurrentShow) then keep the
 * button and texts current while the screen is up.
 */
public class ExpandedPlayerActivity extends DrawerBaseActivity implements View.OnClickListener {

    private static final String TAG = "ExpandedPlayerActivity";
    /**
     * Every extra name starts with this prefix, so the keys cannot clash with extras of the same
     * name from other screens that are copied into the same intent.
     */
    private static final String KEY_PREFIX = "com.sollavo.activities.expanded.";
    public static final String SHOW_MODEL_KEY = KEY_PREFIX + "SHOW_MODEL_KEY";
    public static final String AUTOPLAY = KEY_PREFIX + "AUTOPLAY";
    public static final String ENDLESS_KEY = KEY_PREFIX + "ENDLESS";
    public static final String ISPLAYABLE_KEY = KEY_PREFIX + "ISPLAYABLE";
    public static final String BY_SHOWS_KEY = KEY_PREFIX + "BYSHOWS";
    public static final String CAN_BE_USED_AS_HOME = KEY_PREFIX + "CAN_BE_USED_AS_HOME";
    public static final String CLOSE_OPENED_ACTIVITY = KEY_PREFIX + "CLOSE_OPENED_ACTIVITY";
    /**
     * The three video keys are private, so getVideoIntent is the only way to set them; onCreate
     * checks them before building any view.
     */
    private static final String VIDEO_URL_KEY = KEY_PREFIX + "VIDEO_URL";
    private static final String VIDEO_TITLE_KEY = KEY_PREFIX + "VIDEO_TITLE";
    private static final String VIDEO_SUMMARY_KEY = KEY_PREFIX + "VIDEO_SUMMARY";

    private HeroView mHeroView;
    private TextView mTitle;
    private TextView mSubtitle;
    private ImageView mPlayButton;
    private View mProgressBar;
    private View mOnDemandControls;
    /**
     * The show this screen is about.
     */
    private ShowModel mShow;

    /**
     * A video, by YouTube id or address, with its title and summary.
     */
    public static Intent getVideoIntent(Context context, String videoUrl, String title, String summary,
                                        boolean allowLandscape, boolean showMenuButton, boolean canBeUsedAsHome) {
        // The landscape and menu-button flags use WebActivity's keys. This screen never reads them
        // before it finishes in onCreate.
        Intent intent = new Intent(context, ExpandedPlayerActivity.class);
        intent.putExtra(VIDEO_URL_KEY, videoUrl);
        intent.putExtra(VIDEO_TITLE_KEY, title);
        intent.putExtra(VIDEO_SUMMARY_KEY, summary);
        intent.putExtra(WebActivity.ALLOW_LANDSCAPE_KEY, allowLandscape);
        intent.putExtra(WebActivity.SHOW_MENU_BUTTON_KEY, showMenuButton);
        intent.putExtra(CAN_BE_USED_AS_HOME, canBeUsedAsHome);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A close request ends the screen before any view or show is set up, so nothing else in
        // onCreate runs for it.
        if (getIntent().getBooleanExtra(CLOSE_OPENED_ACTIVITY, false)) {
            finish();
            return;
        }
        String videoUrl = getIntent().getStringExtra(VIDEO_URL_KEY);
        // A video request is handed on and the screen finishes at once; without the return,
        // setContentView and the show setup would still run.
        if (!TextUtils.isEmpty(videoUrl)) {
            openVideo(videoUrl);
            finish();
            return;
        }
        setContentView(R.layout.expanded_player_activity);
        mHeroView = (HeroView) findViewById(R.id.expanded_player_hero);
        // The hero view is registered as a lifecycle observer, so it gets this screen's lifecycle
        // events.
        getLifecycle().addObserver(mHeroView);
        mTitle = (TextView) findViewById(R.id.expanded_player_title);
        mSubtitle = (TextView) findViewById(R.id.expanded_player_subtitle);
        mPlayButton = (ImageView) findViewById(R.id.expanded_player_play);
        mPlayButton.setOnClickListener(this);
        mProgressBar = findViewById(R.id.expanded_player_buffering);
        mOnDemandControls = findViewById(R.id.expanded_player_on_demand);
        findViewById(R.id.expanded_player_rewind).setOnClickListener(this);
        findViewById(R.id.expanded_player_speed).setOnClickListener(this);

        // The show is chosen in three steps: the one passed in the intent, else the show the
        // player last played, else a fallback. The fallback is getLatestPlayedShow when
        // isOnDemandOnly holds, and otherwise the station's current show. mShow can still be null
        // after all three, which setupShow and onClick both check for.
        mShow = (ShowModel) getIntent().getParcelableExtra(SHOW_MODEL_KEY);
        if (mShow == null) {
            mShow = PlaybackDataStore.getInstance().getPlayedShow();
        }
        if (mShow == null) {
            mShow = isOnDemandOnly ? getLatestPlayedShow() : SollavoDataStore.getInstance().getCurrentShow();
        }
        // Written on every creation, so an intent without BY_SHOWS_KEY stores false.
        PreferenceSettings.getInstance().setSwitchByShows(getIntent().getBooleanExtra(BY_SHOWS_KEY, false));
        setupShow();

        // Either of the two autoplay extras turns autoplay on.
        boolean autoplay = getIntent().getBooleanExtra(AUTOPLAY, false) || getIntent().getBooleanExtra(AUTOPLAY_KEY, false);
        // A null savedInstanceState limits autoplay to the first creation, so recreating the
        // screen (for example after a rotation) does not restart playback. ISPLAYABLE_KEY defaults
        // to true, so only an explicit false blocks it.
        if (savedInstanceState == null && autoplay && getIntent().getBooleanExtra(ISPLAYABLE_KEY, true) && mShow != null) {
            invokePlay();
        }
        // The player only broadcasts changes, so the current state is read once here to set the
        // play button on first display.
        onPlaybackStateChanged(PlaybackServiceHelper.getPlaybackState());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent still returns the original intent, because setIntent is not called. A reused
        // screen therefore keeps its home-screen flag and show, and only a close request in the
        // new intent has any effect.
        if (intent.getBooleanExtra(CLOSE_OPENED_ACTIVITY, false)) {
            finish();
        }
    }

    /**
     * Hands the video to the YouTube app: an address as it is, an id as a YouTube link.
     */
    private void openVideo(String videoUrl) {
        Uri uri = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
                ? Uri.parse(videoUrl) : Uri.parse("vnd.youtube:" + videoUrl);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the URI, the failure is only logged; the caller still
            // finishes the screen.
            Log.e(TAG, "No app plays the video " + videoUrl);
        }
    }

    private void setupShow() {
        // Logging and returning leaves the layout's default texts and keeps the null show away
        // from the hero view.
        if (mShow == null) {
            Log.e(TAG, "No show to display");
            return;
        }
        mHeroView.setShow(mShow, LikeView.LikeViewState.HOME);
        mTitle.setText(mShow.getName());
        mSubtitle.setText(mShow.getSummary());
        // Live shows hide the rewind and speed controls, since only an on-demand show has them.
        mOnDemandControls.setVisibility(mShow.isLive() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(SollavoDataStore.getInstance().getCurrentStationName());
    }

    @Override
    protected int getNavigationResId() {
        return 0;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    @Override
    protected boolean isMainScreen() {
        // Read from the launching intent, so the same screen is the home screen only when opened
        // that way; closeExpandedPlayer depends on it.
        return getIntent().getBooleanExtra(CAN_BE_USED_AS_HOME, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow and the back key both go through closeExpandedPlayer, so both
        // behave the same.
        if (item.getItemId() == android.R.id.home) {
            closeExpandedPlayer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        closeExpandedPlayer();
    }

    /**
     * A player that is the home screen goes to the background; any other closes.
     */
    @Override
    protected void closeExpandedPlayer() {
        if (isMainScreen()) {
            // The true argument moves the task back even when this is not its root screen, so the
            // home player stays alive behind other apps instead of being destroyed.
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    /**
     * Plays the show unless it is already playing: an ongoing show live, a past or endless one
     * from its file.
     */
    private void invokePlay() {
        // Tapping play for the show already playing does nothing, so the stream is not restarted.
        if (mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) && PlaybackServiceHelper.isPlaying()) {
            return;
        }
        // Only a show that is both ongoing and live joins the live stream, and that path does not
        // record a played show. A past live show, or any on-demand show, is played from its own
        // source with this screen's page source, then recorded as the played show.
        if (mShow.getTense() == DateHelper.Tense.ONGOING && mShow.isLive()) {
            PlaybackServiceHelper.playLive(this);
        } else {
            PlaybackServiceHelper.play(this, mShow, getPageSourceValue());
            PlaybackDataStore.getInstance().setPlayedShow(mShow);
        }
    }

    @Override
    public void onClick(View v) {
        // Rewind moves playback by -10 and is skipped when no player service exists. Rewind and
        // speed taps then reach the play check below and return there.
        if (v.getId() == R.id.expanded_player_rewind && PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().rewindsPlayback(-10);
        } else if (v.getId() == R.id.expanded_player_speed) {
            showSpeeds();
        }
        if (v.getId() != R.id.expanded_player_play || mShow == null) {
            return;
        }
        // While playing or buffering, a tap pauses. When stopped on the show already loaded, it
        // goes to onPlayTapped. Any other show starts a new play through invokePlay.
        if (PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering()) {
            onPauseTapped();
        } else if (mShow.equals(PlaybackDataStore.getInstance().getPlayedShow())) {
            onPlayTapped();
        } else {
            invokePlay();
        }
    }

    /**
     * The playback speeds with the kept one highlighted; a pick is kept and set on the player.
     */
    private void showSpeeds() {
        final String[] speeds = getResources().getStringArray(R.array.screens_player_speeds);
        SpeedListAdapter<String> adapter = new SpeedListAdapter<>(this, android.R.layout.simple_list_item_1, speeds);
        // The highlighted entry is the stored position, not one read from the player.
        adapter.setSelectedPosition(PreferenceSettings.getInstance().getSpeedPosition());
        new AlertDialog.Builder(this).setAdapter(adapter, (dialog, which) -> {
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) {
                // The choice is stored only when the player service exists, so a pick made with no
                // player leaves the stored speed unchanged.
                PreferenceSettings.getInstance().setSpeedPosition(which);
                // The label's "x" is stripped before parsing, so "1.5x" gives 1.5f.
                service.setPlayerSpeed(Float.parseFloat(speeds[which].replace("x", "")), 1f);
            }
        }).show();
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
        // The views are unset when onCreate returned before setContentView; states that arrive
        // then are ignored.
        if (mPlayButton == null || state == null) {
            return;
        }
        switch (state) {
            case PLAYING:
                mPlayButton.setImageResource(R.drawable.ic_player_pause);
                mPlayButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                break;
            // While loading, the spinner takes the button's place, so nothing can be tapped.
            case LOADING:
                mPlayButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            // Every state other than playing and loading shows the play icon.
            default:
                mPlayButton.setImageResource(R.drawable.ic_player_play);
                mPlayButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A live show shows the song on air while there is one.
     */
    @Override
    protected void refreshPage(ShowModel currentShow, SongModel song, boolean isLive) {
        // Only a live show reacts. isLive comes from refreshMiniPlayer and is true only while the
        // live show is played and the songs say they are live.
        if (mShow == null || mHeroView == null || !mShow.isLive()) {
            return;
        }
        if (isLive && song != null) {
            mHeroView.setSong(song, LikeView.LikeViewState.HOME);
            mTitle.setText(song.getTitle());
            mSubtitle.setText(song.getArtist());
        } else {
            // With no song on air, the show's own hero image, name and summary come back.
            setupShow();
        }
    }

    /**
     * A live show follows the station's current show.
     */
    @Override
    protected void onNewCurrentShow(ShowModel show) {
        super.onNewCurrentShow(show);
        // An on-demand show stays put when the station's show changes. A live or missing show is
        // replaced and redrawn.
        if (show != null && mHeroView != null && (mShow == null || mShow.isLive())) {
            mShow = show;
            setupShow();
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notification, Throwable error) {
    }

    @Override
    protected void retryMainModelRequest() {
    }

    /**
     * A live show takes live, stop and close page; an on-demand show also next, previous and
     * resume.
     */
    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        // A null show counts as live, so for example NEXT is refused until an on-demand show is
        // loaded.
        boolean isLive = mShow == null || mShow.isLive();
        EnumSet<SpeechToTextUtil.Command> allowedCommands = isLive
                ? EnumSet.of(SpeechToTextUtil.Command.LIVE, SpeechToTextUtil.Command.STOP, SpeechToTextUtil.Command.CLOSE_PAGE)
                : EnumSet.of(SpeechToTextUtil.Command.NEXT, SpeechToTextUtil.Command.PREVIOUS, SpeechToTextUtil.Command.STOP,
                SpeechToTextUtil.Command.RESUME, SpeechToTextUtil.Command.CLOSE_PAGE);
        return allowedCommands.contains(command);
    }
}
