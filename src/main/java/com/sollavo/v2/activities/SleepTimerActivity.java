/*
 * Lets the user turn a playback sleep timer on or off, choose its length in minutes from presets
 * or a custom hours-and-minutes dialog, and watch the countdown. Turning the switch on converts
 * the stored minutes to milliseconds, saves the end time and asks the playback service to start
 * the timer. Turning it off clears the end time and stops the timer. Between onStart and onStop
 * the activity listens to SleepTimerManager, whose tick and finish callbacks are posted to a
 * Handler that rewrites the countdown text and the switch state. The chosen length is kept in
 * preferences and mirrored as a radio id in the duration caption's tag.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.SleepTimerDialog;
import com.sollavo.v2.dialogs.TimerDurationDialog;
import com.sollavo.v2.utils.SleepTimer;
import com.sollavo.v2.utils.SleepTimerManager;
import com.bralevio.v2.rc.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class SleepTimerActivity extends TrackableActivity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        TimerDurationDialog.OnGetItemListener,
        SleepTimerManager.SleepTimerListener {

    public static final String TAG = "SleepTimerActivity";
    public static final String TIMER_DURATION_KEY = "timer_duration";
    /**
     * Bundle keys for the messages that onTick and onTimerFinished send to UIRefresher;
     * handleMessage reads the same keys back.
     */
    private static final String TIME = "time";
    private static final String IS_TIMER_ENABLED = "is_timer_enabled";
    Switch timerEnabler;
    /**
     * Timer length in minutes; the default of 30 is replaced in onCreate by the saved value, and
     * later by onGetItem or the custom dialog.
     */
    int timerDuration = 30;
    private SleepTimer mTimerCounter;
    /**
     * Pattern applied to the countdown text in handleMessage; as set in onCreate it passes the
     * formatted time through unchanged.
     */
    private String mTimerSummaryFormat;
    /**
     * True while a timer is known to be running, so onTimerSwitch does not start a second one when
     * the switch is checked again, for example by handleMessage on each tick.
     */
    private boolean isTimerAlreadyEnabled;
    private TextView resetTimer;
    private TextView timer;
    private TextView timerDurationTitle;
    private TextView stopTitle;
    private TextView totalDuration;
    private TextView switcherTitle;
    private LinearLayout totalDurationContainer;
    ImageView totalDurationImg;
    /**
     * Static, so it holds whichever HandlerRefresher the most recently created instance made; it
     * is created on the main thread in onCreate, so its messages are handled there.
     */
    private static Handler UIRefresher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        mTimerSummaryFormat = "%1$s";
        timerDuration = PreferenceSettings.getInstance().getTimerDuration();
        initControls();
        // Runs after initControls, whose getLocalisation step replaced this caption with a
        // translation of its layout text, so the caption ends up as the minutes plus the localized
        // unit.
        totalDuration.setText(getCaption(timerDuration));
        // Ticks can only arrive after onStart registers the listener, which is after this handler
        // exists.
        UIRefresher = new HandlerRefresher(this);
    }

    private String getCaption(int duration) {
        // Builds the caption as the number, a space and a localized unit string; for example, 45
        // becomes "45 " followed by that string.
        return String.valueOf(duration) + " " + LocaleUtils.getInstance().getString("::radio_text");
    }

    private void initControls() {
        // Text is right-aligned for right-to-left locales and left-aligned otherwise, and is
        // always centred vertically.
        int gravity = Gravity.CENTER_VERTICAL | (LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT);

        timerEnabler = (Switch) findViewById(R.id.switch_on_off_timer);
        timerEnabler.setOnCheckedChangeListener(this);

        resetTimer = (TextView) findViewById(R.id.timer_reset_duration);
        resetTimer.setOnClickListener(this);

        timer = (TextView) findViewById(R.id.show_timer);
        stopTitle = (TextView) findViewById(R.id.timer_stop_title);

        timerDurationTitle = (TextView) findViewById(R.id.text_duration);
        timerDurationTitle.setGravity(gravity);

        totalDuration = (TextView) findViewById(R.id.timer_duration_title);
        totalDuration.setGravity(gravity);
        // The tag holds the radio id that matches the stored duration; onClick passes it to the
        // duration dialog so the dialog can mark the current choice.
        totalDuration.setTag(getTagValue());

        totalDurationContainer = (LinearLayout) findViewById(R.id.text_duration_container);
        totalDurationContainer.setOnClickListener(this);

        totalDurationImg = (ImageView) findViewById(R.id.total_duration_image);
        // The chevron image is chosen by text direction.
        int resId = LocaleUtils.getInstance().isRtlLocale() ? R.drawable.ic_drawer_chevron : R.drawable.ic_drawer_chevron_rotate;
        totalDurationImg.setImageResource(resId);

        switcherTitle = (TextView) findViewById(R.id.sleep_timer_switcher_title);
        switcherTitle.setGravity(gravity);
        getLocalisation();
    }

    /**
     * Maps the current minutes to a preset radio id: 15, 30, 45, 60, 90 and 120 each have their
     * own id, and any other value, such as 50 or 0, falls through to radio_custom.
     */
    private int getTagValue() {
        switch (timerDuration){
            case 15:
                return R.id.radio_15;
            case 30:
                return R.id.radio_30;
            case 45:
                return R.id.radio_45;
            case 60:
                return R.id.radio_60;
            case 90:
                return R.id.radio_90;
            case 120:
                return R.id.radio_120;
        }
        return R.id.radio_custom;
    }

    private void getLocalisation() {
        // Each view's layout text is used as the lookup key and is replaced with its localized
        // string.
        resetTimer.setText(LocaleUtils.getInstance().getString(resetTimer.getText()));
        timer.setText(LocaleUtils.getInstance().getString(timer.getText()));
        stopTitle.setText(LocaleUtils.getInstance().getString(stopTitle.getText()));
        timerDurationTitle.setText(LocaleUtils.getInstance().getString(timerDurationTitle.getText()));
        totalDuration.setText(LocaleUtils.getInstance().getString(totalDuration.getText()));
        switcherTitle.setText(LocaleUtils.getInstance().getString(switcherTitle.getText()));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so ticks and finish events arrive only while the
        // screen is visible.
        SleepTimerManager.getInstance().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        long time = SleepTimerManager.getInstance().getRemainingTime();

        Log.e(TAG, "OnResume: Left time: " + time);

        // A remaining time of zero means no timer is running, so the switch is cleared and the
        // duration picker is shown; setting an already unchecked switch to false does not call
        // onCheckedChanged.
        if (time == 0){
            timerEnabler.setChecked(false);
            setControllVisivility(false);
        }
    }

    @Override
    protected void onStop() {
        if (mTimerCounter != null) {
            mTimerCounter.cancel();
        }

        // Removing the listener stops further onTick calls from posting to UIRefresher while the
        // screen is hidden.
        SleepTimerManager.getInstance().removeListener(this);

        super.onStop();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.sleep_timer_title));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.e(TAG, "Called checked change " + isChecked);
        if (isChecked){
            // Checking the switch while the manager still reports time left marks the timer as
            // running, so onTimerSwitch keeps the existing timer instead of starting a new one.
            if (SleepTimerManager.getInstance().getRemainingTime() > 0)
                isTimerAlreadyEnabled = true;
        }

        AnalyticsHelper.sleepTimerChanged(isChecked);
        onTimerSwitch(isChecked);
    }

    private void onTimerSwitch(boolean isChecked) {
        if (isChecked) {
            if (!isTimerAlreadyEnabled) {
                // Example: with 30 minutes, time is 1,800,000 ms and the saved end time is the
                // current time plus that amount.
                long time = parseTime(timerDuration);
                long endTime = System.currentTimeMillis() + time;
                PreferenceSettings.getInstance().writeEndTimerTime(endTime);

                Log.e(TAG, "Start new timer with time " + time);

                PlaybackServiceHelper.startSleepTimer(this, time);
                // Set after starting so that later checks of the switch, such as those from
                // handleMessage, do not restart the countdown.
                isTimerAlreadyEnabled = true;
            }
        } else {
            if (mTimerCounter != null) {
                mTimerCounter.cancel();
            }

            // An end time of zero is stored whenever the timer is switched off.
            PreferenceSettings.getInstance().writeEndTimerTime(0L);

            isTimerAlreadyEnabled = false;
            PlaybackServiceHelper.stopSleepTimer(this);
        }
        // Runs in both branches, so the visible views follow the switch even when an existing
        // timer was kept.
        setControllVisivility(isChecked);
    }

    /**
     * Shows either the duration picker with its title, or the countdown with its stop title and
     * reset button, never both groups at once.
     */
    private void setControllVisivility(boolean showTimer){
        if (showTimer){
            totalDurationContainer.setVisibility(View.GONE);
            timerDurationTitle.setVisibility(View.GONE);

            resetTimer.setVisibility(View.VISIBLE);
            timer.setVisibility(View.VISIBLE);
            stopTitle.setVisibility(View.VISIBLE);
        } else {
            totalDurationContainer.setVisibility(View.VISIBLE);
            timerDurationTitle.setVisibility(View.VISIBLE);

            resetTimer.setVisibility(View.GONE);
            timer.setVisibility(View.GONE);
            stopTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_duration_container:
                TimerDurationDialog durationDialog = new TimerDurationDialog();
                Bundle args = new Bundle();
                // Passes the current radio id tag under the key timer_duration; the dialog answers
                // through onGetItem.
                args.putInt("timer_duration", (int) totalDuration.getTag());
                durationDialog.setArguments(args);
                durationDialog.setListener(this);

                durationDialog.show(getSupportFragmentManager(), "durationDialog");
                break;
            case R.id.timer_reset_duration:
                // Clearing the flag makes onTimerSwitch start a fresh timer of the full stored
                // length in place of the running one.
                isTimerAlreadyEnabled = false;
                onTimerSwitch(true);
                break;
        }
    }

    @Override
    public void onGetItem(int itemId) {
        switch (itemId){
            case R.id.radio_15:
                timerDuration = 15;
                break;
            case R.id.radio_30:
                timerDuration = 30;
                break;
            case R.id.radio_45:
                timerDuration = 45;
                break;
            case R.id.radio_60:
                timerDuration = 60;
                break;
            case R.id.radio_90:
                timerDuration = 90;
                break;
            case R.id.radio_120:
                timerDuration = 120;
                break;
            case R.id.radio_custom:

                SleepTimerDialog sleepTimerDialog = new SleepTimerDialog(this, new SleepTimerDialog.OnTimeSelectedListener() {

                    @Override
                    public void onTimeSelected(long timeInMillis) {
                        AnalyticsHelper.sleepTimerTimeChanged(timeInMillis);
                        // Converts to whole minutes and drops the seconds: 5,430,000 ms becomes
                        // 90.
                        timerDuration = (int) TimeUnit.MILLISECONDS.toMinutes(timeInMillis);

                        PreferenceSettings.getInstance().setTimerDuration(timerDuration);
                        totalDuration.setText(getCaption(timerDuration));

                        // When the custom time equals a preset, such as 60 minutes, the tag
                        // switches to that preset's id so the duration dialog marks it.
                        if (getTagValue() != (int)totalDuration.getTag())
                            totalDuration.setTag(getTagValue());
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling keeps the previous minutes and restores the tag from them,
                        // which undoes the custom id written after the switch.
                        PreferenceSettings.getInstance().setTimerDuration(timerDuration);
                        totalDuration.setText(getCaption(timerDuration));
                        totalDuration.setTag(getTagValue());
                    }
                },  23, 59);

                sleepTimerDialog.setDialogTitle(LocaleUtils.getInstance().getString(R.string.custom_sleep_time_title));
                // Prefills the dialog by splitting the minutes into hours and minutes: 90 becomes
                // 1 hour and 30 minutes, and 45 becomes 0 hours and 45 minutes.
                if (timerDuration != 0) {
                    long total = timerDuration;
                        long hours = total / 60;
                        if (hours > 0)
                            total -= hours * 60;
                        else hours = 0;
                    sleepTimerDialog.setHoursValue((int) hours);
                    sleepTimerDialog.setMinutesValue((int) total);
                }
                sleepTimerDialog.start();

                break;
        }
        // Runs for every item, the custom one included; for custom it saves the current minutes
        // and tags the caption with radio_custom.
        PreferenceSettings.getInstance().setTimerDuration(timerDuration);
        totalDuration.setText(getCaption(timerDuration));
        totalDuration.setTag(itemId);
    }

    @Override
    public void onTick(long leftMillis) {
        // The text is handed to UIRefresher rather than set here, and handleMessage applies it on
        // the handler's thread.
        String timeToShow = DateHelper.formatMillisToString(leftMillis);

        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_TIMER_ENABLED, true);
        bundle.putString(TIME, timeToShow);
        message.setData(bundle);

        UIRefresher.sendMessage(message);
    }

    @Override
    public void onTimerFinished() {

        // Sends the disabled flag without a time. If the switch was checked, handleMessage
        // unchecks it, which runs onCheckedChanged and stops the timer through onTimerSwitch.
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_TIMER_ENABLED, false);
        message.setData(bundle);

        UIRefresher.sendMessage(message);
    }

    @Override
    protected boolean shouldInflateMenu() {
        return false;
    }

    /**
     * Example: 1 hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms.
     */
    private long parseTime(int hours, int minutes) {
        long timeToShow = 0;
        timeToShow += TimeUnit.HOURS.toMillis(hours);
        timeToShow += TimeUnit.MINUTES.toMillis(minutes);

        return timeToShow;
    }

    /**
     * Example: 30 minutes gives 1,800,000 ms.
     */
    private long parseTime(int minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive;
     * messages that arrive after the activity is collected are dropped.
     */
    static class HandlerRefresher extends Handler {
        private final WeakReference<SleepTimerActivity> sleepActivity;
        HandlerRefresher(SleepTimerActivity activity){
            sleepActivity = new WeakReference<SleepTimerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SleepTimerActivity activity = sleepActivity.get();

            boolean isEnabled = msg.getData().getBoolean(IS_TIMER_ENABLED);
            if (activity != null) {
                if (isEnabled) {
                    activity.timer.setText(String.format(activity.mTimerSummaryFormat, msg.getData().getString(TIME)));
                }

                // The flag is set before setChecked, so when checking fires onCheckedChanged,
                // onTimerSwitch sees a running timer and does not restart it.
                activity.isTimerAlreadyEnabled = isEnabled;
                activity.timerEnabler.setChecked(isEnabled);

            }
        }

    }

}
