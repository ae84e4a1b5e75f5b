/*
 * Shows a wake-up screen over the lock screen that plays the current show's audio for a preset
 * time and offers stop and a one-minute snooze. onCreate sets the window flags, releases the wake
 * lock and binds the views. onStart starts playback, either at once or after fetching the current
 * show, then sets the music volume and starts the ring timer. updateDefaultHomePage fills the
 * title, subtitle and hero image, then blurs that image into the pulsing background. The
 * isProrogue flag and the enabled state of the shut-down button are shared by onStart, onClick and
 * the timer callbacks to tell a ringing alarm from a snoozed or expired one.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.SleepTimer;
import com.sollavo.v2.utils.WakeLocker;
import com.sollavo.v2.view.RatioImageView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;

import java.util.concurrent.TimeUnit;

public class AlarmActivity extends PlayerBaseActivity implements View.OnClickListener, SollavoClient.StateListener, SleepTimer.OnTimerListener {

    /**
     * Kept as a field so setBackgroundBlurImage fetches the same request the hero controller
     * loaded; each updateDefaultHomePage call replaces it.
     */
    ImageRequest imageRequest;
    ImageView exitButton;
    TextView prorogueButton;
    TextView shutDownButton;
    LinearLayout buttonsContainer;
    private ImageView imgBachground;
    private RatioImageView showImage;
    private TwitterTextView title;
    private TwitterTextView subtitle;
    /**
     * At most one timer calls back into this activity at a time: configureStopTimer cancels the
     * old one, and stopAlarm sets this to null.
     */
    private SleepTimer timer;
    /**
     * True only while the snooze countdown runs; it switches what onTimerTick and onTimerFinish
     * do.
     */
    private boolean isProrogue = false;
    private boolean shouldStartPlay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These flags turn the screen on, keep it on, dismiss the keyguard and show this window
        // over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // The window flags now keep the screen on, so the shared wake lock is released here and
        // again in onResume.
        WakeLocker.getInstance().release();
        initControls();

        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            // In the full radio app, the station is switched to the one keyed "alarm_station"
            // before onStart runs, so the current-show request uses that station's id.
            SollavoDataStore.getInstance().configureCurrentStation("alarm_station");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("TEST_ACTIONS", "AlarmActivity.onStart(): Check for current show is nullify");
        // If the current show is already known, play immediately; otherwise fetch it first, and
        // the success handler starts playback. A failed request leaves the alarm silent but still
        // shows the timer and buttons.
        // Nothing is replayed once the alarm was snoozed or already stopped by its timer.
        boolean alarmActive = !isProrogue && shutDownButton.isEnabled();
        // onTimerFinish disables shutDownButton when the ring time runs out, and onClick sets
        // isProrogue on snooze; either makes this false when the screen starts again.
        if (alarmActive) {
            if (SollavoDataStore.getInstance().getCurrentShow() != null) {
                playNow();
            } else {
                callCurrentShowRequest();
            }
        }

        // Runs even when no show is known yet; the title then falls back to the station name.
        setDefaultHomePage();
        // Volume and next-alarm scheduling run on every start, whether or not the alarm is still
        // active.
        configAlarmVolume();
        if (alarmActive) {
            configureStopTimer();
        }
        // A false result from setupNextAlarmIfNeed clears the stored flag that an alarm exists.
        if(!AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed()) {
            PreferenceSettings.getInstance().setAlarmExists(false);
        }

    }

    @Override
    protected void onStop() {
        // Clears Fresco's caches, so the next onStart loads the hero image through the pipeline
        // again.
        Fresco.getImagePipeline().clearCaches();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WakeLocker.getInstance().release();
    }

    /**
     * Sets STREAM_MUSIC, not the alarm stream, to the stored alarm volume; flag 0 shows no system
     * volume UI.
     */
    private void configAlarmVolume() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // set alarm volume
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                PreferenceSettings.getInstance().readAlarmVolume(this), 0);
    }

    private void configureStopTimer() {
        // Uses the stored ring duration for a normal ring, including after a snooze ends.
        configureStopTimer(PreferenceSettings.getInstance().readAlarmDuration());
    }

    /**
     * Cancelling first stops an older timer from calling back later; for example, a snooze
     * replaces the ring timer with one of 60000 ms.
     */
    private void configureStopTimer(long millis) {

        if (this.timer != null) {
            this.timer.cancel();
        }

        this.timer = new SleepTimer(millis, this);
        this.timer.start();
    }

    @Override
    protected void refreshPage(ShowModel showParams, SongModel song, boolean isLive) {
        setDefaultHomePage(showParams, song, isLive);
    }

    private void callCurrentShowRequest() {
        // A failed request does nothing, so the alarm stays silent while its timer and buttons
        // keep working.
        CurrentShowRequest showRequest = new CurrentShowRequest(SollavoDataStore.getInstance().getCurrentStationId());
        showRequest.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model result) {
                // The show is stored before the page refresh and playNow so that both see it.
                SollavoDataStore.getInstance().setCurrentShow((ShowModel) result);
                setDefaultHomePage();
                playNow();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable cause, String response) {
            }
        });
        showRequest.send();
    }

    /**
     * Used by refreshPage, which passes the show, song and live state it already has instead of
     * reading them from the data stores.
     */
    protected void setDefaultHomePage(ShowModel showParams, SongModel song, boolean isNowPlayingView) {
        // Set default home page
        updateDefaultHomePage(showParams, song, isNowPlayingView);
    }

    /**
     * Uses the played show, or else the live show. The now-playing view needs that show to equal
     * the live show and be live, and the songs to be live when song data exists. Example: no
     * played show, a live mLiveShow, but getIsLive false gives false, so the title is the show
     * name.
     */
    protected void setDefaultHomePage() {
        ShowModel showParams = PlaybackDataStore.getInstance().getPlayedShow();
        if (showParams == null) {
            showParams = mLiveShow;
        }
        boolean isNowPlayingView = showParams != null && showParams.equals(mLiveShow) && showParams.isLive();
        SongModel song = null;
        if (mPlayingSongs != null) {
            song = mPlayingSongs.getCurrentSong();
            isNowPlayingView = isNowPlayingView & mPlayingSongs.getIsLive();
        }
        updateDefaultHomePage(showParams, song, isNowPlayingView);
    }

    /**
     * Without a show or song image URL, the station logo is used; a null logo gives an empty Uri.
     */
    private void updateDefaultHomePage(ShowModel showParams, SongModel song, boolean isLive) {
        title.setText(getTitle(showParams, song, isLive));
        subtitle.setText(getSubtitle(song, isLive));
        String uri = getImageUrl(showParams, song, isLive);
        Uri imageUri;
        if (!TextUtils.isEmpty(uri)) {
            imageUri = Uri.parse(uri);
        } else {
            getResources();
            final String logoUrl = SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId();

            imageUri = Uri.parse(logoUrl != null ? logoUrl : "");
        }
        imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri).build();

        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                // With no image info there is nothing to blur; a failure below still tries the
                // blur.
                if (imageInfo == null) {
                    return;
                }
                setBackgroundBlurImage();
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                Log.d("AlarmActivity", "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                setBackgroundBlurImage();
            }
        };


        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setAutoPlayAnimations(true)
                .setImageRequest(imageRequest)
                .build();

        showImage.setController(controller);
    }

    /**
     * getResult is read at once without waiting, so a bitmap is found only if the pipeline already
     * has it decoded; otherwise the background stays as it was.
     */
    private void setBackgroundBlurImage() {
        DataSource<CloseableReference<CloseableImage>> dataSource = null;
        CloseableReference<CloseableImage> imageRef = null;
        try {
            //Get Bitmap
            dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, getApplicationContext());

            imageRef = dataSource.getResult();
            if (imageRef != null) {
                Bitmap bitmap = ((CloseableBitmap) imageRef.get()).getUnderlyingBitmap();
                if (bitmap != null) {
                    final ImageUtils iu = new ImageUtils(AlarmActivity.this);
                    // The blur runs on an immutable copy, so the bitmap held by the pipeline is
                    // not changed.
                    Bitmap bitmapBlurred = iu.getBlurredBackground(bitmap.copy(bitmap.getConfig(), false), 40, 30);
                    ImageUtils.setBackground(imgBachground, bitmapBlurred);
                }
            }
        } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
            Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
            e.printStackTrace();
        } finally {
            // Both the image reference and the data source are released on every path, so the
            // pipeline can free the decoded bitmap.
            CloseableReference.closeSafely(imageRef);
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * The song image is kept only when live and present; otherwise the show image wins. Example:
     * not live, song URL set, show null gives the song URL, because the show branch is skipped.
     */
    private String getImageUrl(ShowModel showParams, SongModel song, boolean isLive) {
        String title = null;
        if (song != null) {
            title = song.getImageUrl();
        }

        if (!isLive || title == null) {
            if (showParams != null) {
                title = showParams.getImageUrl();
            }
        }
        return title;
    }

    /**
     * The song title is used only when live and non-empty; otherwise the show name is used, or the
     * station name when there is no show.
     */
    private String getTitle(ShowModel showParams, SongModel song, boolean isLive) {
        String title = null;
        if (isLive && song != null) {
            title = song.getTitle();
        }

        return TextUtils.isEmpty(title) ? getShowTitle(showParams) : title;
    }

    private String getShowTitle(ShowModel showParams) {
        if (showParams != null) {
            return showParams.getName();
        }

        return SollavoDataStore.getInstance().getCurrentStationName();
    }

    /**
     * The artist is used only when live and non-null, so an empty artist string from a live song
     * gives an empty subtitle.
     */
    private String getSubtitle(SongModel song, boolean isLive) {
        String artist = null;
        if (song != null) {
            artist = song.getArtist();
        }

        if (!isLive || artist == null) {
            artist = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return artist;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
        //do nothing
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable cause) {
        //do nothing
    }

    @Override
    protected void notifiedModelFetched(final String notificationName, Object model) {
        // Audio starts on the current-show notification only if nothing is playing yet and
        // shouldStartPlay is set.
        if (notificationName.equals("CURRENT_SHOW_NOTIFICATION")) {
            // start play audio
            if ((PlaybackService.getInstance() == null || !PlaybackService.getInstance().isPlaying()) && shouldStartPlay) {
                playNow();
            }
        }
    }

    @Override
    protected void retryMainModelRequest() {
        //do nothing
    }

    /**
     * The background pulse starts here, before any image is loaded.
     */
    private void initControls() {
        exitButton = (ImageView) findViewById(R.id.close_alarm);
        exitButton.setOnClickListener(this);
        prorogueButton = (TextView) findViewById(R.id.alarm_button_prorogue);
        prorogueButton.setOnClickListener(this);
        shutDownButton = (TextView) findViewById(R.id.alarm_button_shut_down);
        shutDownButton.setOnClickListener(this);
        buttonsContainer = (LinearLayout) findViewById(R.id.alarm_button_container);

        imgBachground = (ImageView) findViewById(R.id.blure_background_image);
        imgBachground.startAnimation(getBackgroundAnim());

        showImage = (RatioImageView) findViewById(R.id.default_hero_image);
        title = (TwitterTextView) findViewById(R.id.default_station_name);
        subtitle = (TwitterTextView) findViewById(R.id.default_station_summary);
        getLocalisation();
    }

    /**
     * Each view's layout text is used as a lookup key and replaced with the localized string.
     */
    private void getLocalisation() {
        prorogueButton.setText(LocaleUtils.getInstance().getString(prorogueButton.getText()));
        shutDownButton.setText(LocaleUtils.getInstance().getString(shutDownButton.getText()));
        title.setText(LocaleUtils.getInstance().getString(title.getText()));
        subtitle.setText(LocaleUtils.getInstance().getString(subtitle.getText()));
    }

    /**
     * Alpha goes from 1.0 to 0.5 over 1000 ms, then reverses without end, so one full pulse lasts
     * 2000 ms.
     */
    private Animation getBackgroundAnim() {
        Animation anim = new AlphaAnimation(1.0f, 0.5f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        return anim;
    }

    /**
     * Stops the timer, the pulse and playback; timer is set to null so a later stop skips the
     * cancel.
     */
    private void stopAlarm() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        imgBachground.clearAnimation();
        stopPlay();
    }

    private void stopPlay() {
        // The second argument is true when the played show is not live.
        PlaybackServiceHelper.stop(this, !PlaybackDataStore.getInstance().isPlayedShowLive());
    }

    @Override
    public void finish() {
        // After the activity finishes, the splash screen is opened when the stored launched flag
        // is false; the full radio app also passes the alarm station key.
        super.finish();
        if (!checkForAppLaunched()) {
            // start splash activity only if package detected that app isn't launched before
            Intent intent = new Intent(this, SplashActivity.class);
            if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                intent.putExtra("station_to_load", "alarm_station");
            }
            startActivity(intent);
        }
    }

    private boolean checkForAppLaunched() {
        Log.e("ALARM_ACTIVITY", "Does app launched - " + PreferenceSettings.getInstance().isActivityLaunched());
        return PreferenceSettings.getInstance().isActivityLaunched();
    }

    @Override
    public void stateChanged(SollavoClient client) {
    }

    @Override
    public void onClick(View v) {
        // Close and shut-down share one path. Snooze calls stopAlarm first, which sets timer to
        // null, then starts a 60000 ms timer and greys out the button so snooze cannot be pressed
        // again during the countdown.
        switch (v.getId()) {
            case R.id.close_alarm:
            case R.id.alarm_button_shut_down:
                isProrogue = false;
                stopAlarm();
                finish();
                break;
            case R.id.alarm_button_prorogue:
                stopAlarm();
                isProrogue = true;
                configureStopTimer(TimeUnit.MINUTES.toMillis(1));
                prorogueButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
                prorogueButton.setEnabled(false);
                break;
        }
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
        // During a snooze, each tick rewrites the button label with the time left; ticks while
        // ringing change nothing.
        if (isProrogue) {
            String title = LocaleUtils.getInstance().getString(R.string.alarm_prorogued_timer_title);
            prorogueButton.setText(String.format(title, DateHelper.formatMillisToString(millisUntilFinished)));
        }
    }

    @Override
    public void onTimerFinish() {
        // When the ring time ends, audio stops and both buttons are disabled, which also makes
        // onStart skip replay. When a snooze ends, the code takes the wake lock again, replays,
        // restarts the pulse and restores the label. isProrogue is cleared before the ring timer
        // restarts, so the next finish takes the stop branch.
        if (!isProrogue) {
            stopAlarm();
            prorogueButton.setEnabled(false);
            prorogueButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
            shutDownButton.setEnabled(false);
            shutDownButton.setTextColor(ContextCompat.getColor(this, R.color.gray5));
        } else {
            WakeLocker.getInstance().acquire(this);
            playNow();
            imgBachground.startAnimation(getBackgroundAnim());
            prorogueButton.setText(LocaleUtils.getInstance().getString(R.string.alarm_prorogue_title));
            prorogueButton.setEnabled(true);
            prorogueButton.setTextColor(ContextCompat.getColor(this, R.color.cardview_light_background));
            isProrogue = false;
            configureStopTimer();
        }
    }
}
