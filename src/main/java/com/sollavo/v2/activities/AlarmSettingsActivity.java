/*
 * Lets the user edit a single wake-up alarm: its on/off switch, start time, how long it plays,
 * repeat weekdays, volume and, in the full radio app, the station it plays. fillControls reads
 * values from PreferenceSettings into labels. It runs once when controls are built, again on
 * resume if the SollavoClient is LOADED, and again when stateChanged reports LOADED. Picker
 * dialogs call back into this activity, which updates the labels and the alarmTimeDuration field.
 * Repeat days are written to preferences as soon as they are picked, while time, duration and
 * station are written only when the apply button is pressed, which then schedules or stops the
 * alarm through AlarmWakeUpManager and finishes.
 */
package com.sollavo.v2.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.RepeatDialog;
import com.sollavo.v2.dialogs.SleepTimerDialog;
import com.sollavo.v2.dialogs.VolumeDialog;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.bralevio.v2.rc.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Listens to its own buttons and rows, to client state, and to the repeat, duration and volume
 * dialogs, so every edit comes back through a method of this class.
 */
public class AlarmSettingsActivity extends TrackableActivity implements
        View.OnClickListener, SollavoClient.StateListener, RepeatDialog.OnRepeatDaysListener,
        SleepTimerDialog.OnTimeSelectedListener, VolumeDialog.onSaveVolumeListener {


    /**
     * Public key under which the current station model is written when an enabled alarm is applied
     * in the full radio app.
     */
    public final static String      ALARM_STATION = "alarm_station";
    private final static String     TAG = AlarmSettingsActivity.class.getName();
    private TextView                alarmStationName;
    private TextView                alarmDuration;
    private TextView                alarmRepeat;
    private TextView                alarmTime;
    private TextView                alarmVolume;
    private CheckBox                alarmEnabler;
    private TextView                alarmDurationTitle;
    private TextView                alarmRepeatTitle;
    private TextView                alarmTimeTitle;
    private TextView                alarmVolumeTitle;
    private TextView                switcherTitle;
    private Button                 positiveButton;
    private Button                 negativeButton;
    /**
     * Format with two numeric slots, filled with hours then minutes wherever the duration label is
     * set.
     */
    private String                  alarmDurationFormat;
    /**
     * Mirrors the on/off checkbox; apply reads this field, not the checkbox, to choose between
     * scheduling and stopping the alarm.
     */
    private boolean                 isTimerEnabled;
    /**
     * True between onSaveInstanceState and the next restore or resume; while set, the repeat, time
     * and volume rows open no dialog, since showing a fragment after state is saved can throw
     * IllegalStateException.
     */
    boolean                         isSavedInstance = false;
    private LinearLayout            alarmDurationContainer;
    private LinearLayout            alarmRepeatContainer;
    private LinearLayout            alarmTimeContainer;
    private LinearLayout            alarmVolumeContainer;
    private LinearLayout            alarmOnOffContainer;
    /**
     * Holds the last set returned by RepeatDialog; onGetDays replaces its contents before storing
     * it.
     */
    ArrayList<Integer>              daysArray;
    /**
     * Alarm play length in milliseconds; fillControls and onTimeSelected both turn a zero into one
     * minute, so neither leaves it at zero.
     */
    long                             alarmTimeDuration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);
        // The format must be loaded before initControls, whose fillControls call formats the
        // duration label with it.
        alarmDurationFormat = LocaleUtils.getInstance().getString(R.string.alarm_duration_format);
        isSavedInstance = false;
        initControls();
        LocaleUtils.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here on fragment dialogs must not be shown until the activity is restored or
        // resumed.
        isSavedInstance = true;
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isSavedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming means the state is live again, so dialogs may be shown.
        isSavedInstance = false;
        // Station names come from SollavoDataStore, so controls are only filled once the client has
        // LOADED. Otherwise this waits for stateChanged.
        if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
            Log.e(TAG, "AlarmSettingsActivity onResume. Sollavo Client has state LOADED");
            // Rebuilds labels from preferences each time the screen returns, then syncs
            // isTimerEnabled and the enabled look of the rows with the checkbox.
            getLocalisation();
            fillControls();
            isTimerEnabled = alarmEnabler.isChecked();
            setEnabledControls(alarmEnabler.isChecked());
        } else {
            // Passes this activity, which implements SollavoClient.StateListener, to
            // configureStations; stateChanged repeats the LOADED branch above when it sees LOADED.
            configureStations(this);
        }
    }

    private void initControls(){
        // Labels are vertically centred and aligned right in right-to-left locales, left
        // otherwise; the same gravity goes on every label below.
        int textGravity = Gravity.CENTER_VERTICAL;
        if (LocaleUtils.getInstance().isRtlLocale()) {
            textGravity |= Gravity.RIGHT;
        } else {
            textGravity |= Gravity.LEFT;
        }

        positiveButton = (Button) findViewById(R.id.button_apply_alarm);
        positiveButton.setOnClickListener(this);
        negativeButton =  (Button) findViewById(R.id.button_cancel_alarm);
        negativeButton.setOnClickListener(this);

        alarmStationName = (TextView) findViewById(R.id.alarm_for_station);
        alarmStationName.setGravity(textGravity);
        alarmDuration = (TextView) findViewById(R.id.alarm_duration_subtext);
        alarmDuration.setGravity(textGravity);
        alarmRepeat = (TextView) findViewById(R.id.alarm_repeat_subtext);
        alarmRepeat.setGravity(textGravity);
        alarmTime = (TextView) findViewById(R.id.alarm_time);
        alarmTime.setGravity(textGravity);
        alarmVolume = (TextView) findViewById(R.id.alarm_volume);
        alarmVolume.setGravity(textGravity);
        switcherTitle = (TextView) findViewById(R.id.switch_on_off_alarm);
        switcherTitle.setGravity(textGravity);
        alarmDurationTitle = (TextView) findViewById(R.id.alarm_duration);
        alarmDurationTitle.setGravity(textGravity);
        alarmRepeatTitle = (TextView) findViewById(R.id.is_alarm_repeat);
        alarmRepeatTitle.setGravity(textGravity);
        alarmTimeTitle = (TextView) findViewById(R.id.alarm_time_title);
        alarmTimeTitle.setGravity(textGravity);
        alarmVolumeTitle = (TextView) findViewById(R.id.alarm_volume_title);
        alarmVolumeTitle.setGravity(textGravity);
        daysArray = new ArrayList<Integer>();

        alarmEnabler = (CheckBox) findViewById(R.id.alarm_enabler);
        // The switch starts checked on every creation; once onResume or stateChanged copies it
        // into isTimerEnabled, applying without touching it schedules the alarm.
        alarmEnabler.setChecked(true);


        alarmDurationContainer = (LinearLayout) findViewById(R.id.alarm_duration_container);
        alarmDurationContainer.setOnClickListener(this);

        alarmRepeatContainer = (LinearLayout) findViewById(R.id.alarm_repeat_container);
        alarmRepeatContainer.setOnClickListener(this);

        alarmTimeContainer = (LinearLayout) findViewById(R.id.alarm_time_container);
        alarmTimeContainer.setOnClickListener(this);

        alarmVolumeContainer = (LinearLayout) findViewById(R.id.alarm_volume_container);
        alarmVolumeContainer.setOnClickListener(this);
        // The on/off row is the only container setEnabledControls leaves enabled, so the alarm can
        // always be switched back on.
        alarmOnOffContainer = (LinearLayout) findViewById(R.id.alarm_on_off_container);
        alarmOnOffContainer.setOnClickListener(this);
        // First fill; onResume and stateChanged fill again once the client is LOADED.
        getLocalisation();
        fillControls();
    }

    /**
     * Each title and button passes its current text to LocaleUtils.getString and shows the result,
     * so the layout text serves as the lookup value.
     */
    private void getLocalisation(){

        switcherTitle.setText(LocaleUtils.getInstance().getString(switcherTitle.getText()));
        alarmDurationTitle.setText(LocaleUtils.getInstance().getString(alarmDurationTitle.getText()));
        alarmRepeatTitle.setText(LocaleUtils.getInstance().getString(alarmRepeatTitle.getText()));
        alarmTimeTitle.setText(LocaleUtils.getInstance().getString(alarmTimeTitle.getText()));
        alarmVolumeTitle.setText(LocaleUtils.getInstance().getString(alarmVolumeTitle.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
    }
    private void fillControls(){

        // In the full radio app the label shows the current station model's display name, or the
        // empty-field text when there is none; otherwise it shows the data store's current station
        // name.
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            if (SollavoDataStore.getInstance().getStationModel() != null) {
                alarmStationName.setText(SollavoDataStore.getInstance().getStationModel().getDisplayName());
            } else {
                alarmStationName.setText(LocaleUtils.getInstance().getString(R.string.station_empty_field));
            }
        } else {
            alarmStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());

        }

        // Duration is stored in milliseconds. Dividing by 1000 and then by 60 gives whole minutes,
        // split into hours and remaining minutes: 5,400,000 ms gives 5400, then 90, then 1 h 30
        // min. Under 60 minutes hours stays 0.
        alarmTimeDuration = PreferenceSettings.getInstance().readAlarmDuration();
        if (alarmTimeDuration != 0) {
            long totalMills = (alarmTimeDuration / 1000);
            long totalSecs = totalMills / 60;
            long mins = totalSecs;
            long hours = 0;
            if (totalSecs >= 60) {
                hours = totalSecs / 60;
                mins = totalSecs - (hours * 60);
            }

            alarmDuration.setText(String.format(alarmDurationFormat, hours, mins));
        } else {
            // A stored zero is shown and kept as one minute, 60000 ms, so the value apply writes
            // is not zero.
            alarmTimeDuration = TimeUnit.MINUTES.toMillis(1);
            alarmDuration.setText(String.format(alarmDurationFormat, 0, 1));
        }
        // Sets the repeat label from the days stored in preferences.
        getRepaetDays();
        // With a stored alarm its saved time string is shown; otherwise the current time in
        // 24-hour HH:mm, which apply would save unchanged.
        if (isAlarmExists()) {
            String time = PreferenceSettings.getInstance().readAlarmTime();
            alarmTime.setText(time);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date dt = new Date(System.currentTimeMillis());
            alarmTime.setText(sdf.format(dt));
        }


        // The stored volume is treated as a music-stream level and shown as a percentage.
        int volume = PreferenceSettings.getInstance().readAlarmVolume(this);
        int percent = volumeToPercent(volume);
        alarmVolume.setText(String.format(LocaleUtils.getInstance().getLocale(), "%1$d%%", percent));
    }

    private int volumeToPercent(int volume) {
        // Integer arithmetic: level times 100, divided by the music stream maximum, truncated.
        // Level 7 of 15 gives 700 / 15 = 46.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = Math.round(volume * 100) / maxVolume;
        return volume;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        // The toolbar title is set once the content view exists, using the localised alarm
        // settings title.
        setToolbarTitle(LocaleUtils.getInstance().getString(this, R.string.alarm_settings_title));
    }

    /**
     * Greys out value labels, titles and the four setting rows together.
     */
    private void setEnabledControls(boolean isEnabled){
        alarmDuration.setEnabled(isEnabled);
        alarmRepeat.setEnabled(isEnabled);
        alarmTime.setEnabled(isEnabled);
        alarmVolume.setEnabled(isEnabled);
        alarmDurationTitle.setEnabled(isEnabled);
        alarmRepeatTitle.setEnabled(isEnabled);
        alarmTimeTitle.setEnabled(isEnabled);
        alarmVolumeTitle.setEnabled(isEnabled);
        // When enabled the station label is restored the same way fillControls sets it; when
        // disabled it shows the alarm-off text instead of a station.
        if (isEnabled) {
            String daysRepeat = LocaleUtils.getInstance().getString(R.string.station_empty_field);
            if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                if (SollavoDataStore.getInstance().getStationModel() != null) {
                    daysRepeat = SollavoDataStore.getInstance().getStationModel().getDisplayName();
                }
                alarmStationName.setText(daysRepeat);
            } else {
                alarmStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
            }
        } else {
          alarmStationName.setText(LocaleUtils.getInstance().getString(R.string.alarm_off));
        }
        alarmDurationContainer.setEnabled(isEnabled);
        alarmRepeatContainer.setEnabled(isEnabled);
        alarmTimeContainer.setEnabled(isEnabled);
        alarmVolumeContainer.setEnabled(isEnabled);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.button_apply_alarm:
                // Logs the switch state, then either saves time, duration and, in the full radio
                // app, the station before scheduling, or stops any alarm and clears the saved time
                // and repeat days. Volume is not written here, and repeat days were already stored
                // by onGetDays.
                AnalyticsHelper.onAlarmEnablingChanged(isTimerEnabled);
                if(isTimerEnabled) {
                    PreferenceSettings.getInstance().writeAlarmTime(alarmTime.getText().toString());
                    PreferenceSettings.getInstance().writeAlarmDuration(alarmTimeDuration);
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                        PreferenceSettings.getInstance().writeStation(ALARM_STATION, SollavoDataStore.getInstance().getStationModel());
                    }
                    // Chooses between the two scheduling calls by whether any repeat day is
                    // stored.
                    if (PreferenceSettings.getInstance().getRepeatAlarmDays().size() == 0) {
                        AlarmWakeUpManager.getInstance().setupAlarm();
                    } else {
                        AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
                    }
                    Log.d(TAG, "Apply changes for current Alarm");
                } else {
                    AlarmWakeUpManager.getInstance().stopExistsAlarm();
                    // After stopping, the saved time is emptied and the repeat day list reset to
                    // an empty list.
                    PreferenceSettings.getInstance().writeAlarmTime("");
                    PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<Integer>());
                    Log.d(TAG, "Cancel Alarm ");
                }
                finish();
                break;
            case R.id.button_cancel_alarm:
                // Cancel shares the back-key path, which also drops repeat days picked for an
                // alarm that does not exist yet.
                onBackPressed();
                break;
            case R.id.alarm_duration_container:
                // The picker is preset from alarmTimeDuration with the same hours-and-minutes
                // split as fillControls; its result arrives in onTimeSelected, or onCancel
                // restores the label.
                SleepTimerDialog dialog =  new SleepTimerDialog(this, this, 23, 59);
                if (alarmTimeDuration != 0) {
                    long totalMills = (alarmTimeDuration / 1000);
                    long totalSecs = totalMills / 60;
                    long mins = totalSecs;
                    long hours = 0;
                    if (totalSecs >= 60) {
                        hours = totalSecs / 60;
                        mins = totalSecs - (hours * 60);
                    }
                    dialog.setHoursValue((int) hours);
                    dialog.setMinutesValue((int) mins);
                }

                dialog.start();

                break;
            case R.id.alarm_repeat_container:
                Log.d(TAG, "Alarm repeat dates pressed ");
                if (!isSavedInstance) {
                    // The picked days come back through onGetDays.
                    RepeatDialog daysDialog = new RepeatDialog();
                    daysDialog.setDaysListener(this);

                    daysDialog.show(getSupportFragmentManager(), "repeat_dialog");
                } break;
            case R.id.alarm_time_container:
                Log.d(TAG, "Alarm time pressed ");
                if (!isSavedInstance) {
                    // The current label, in HH:mm, presets the picker: "07:45" splits into hour 7
                    // and minute 45; an empty part becomes 0.
                    String tmpTime = alarmTime.getText().toString();
                    String[] hrs = tmpTime.split(":");
                    int currentHour = TextUtils.isEmpty(hrs[0]) ? 0 : Integer.parseInt(hrs[0]);
                    int currentMinute = TextUtils.isEmpty(hrs[1]) ? 0 : Integer.parseInt(hrs[1]);

                    TimePickerDialog mTimePicker;
                    // The picked hour and minute are set on a calendar for today only to log a
                    // timestamp and to format the label back to HH:mm; nothing is saved until
                    // apply.
                    mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY, selectedHour);
                            cal.set(Calendar.MINUTE, selectedMinute);
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            AnalyticsHelper.onAlarmTimeChanged(cal.getTimeInMillis());
                            alarmTime.setText(sdf.format(cal.getTime()));
                        }
                    }, currentHour, currentMinute, true);
                    // The picker is not shown once the activity is finishing.
                    if (!isFinishing()) {
                        mTimePicker.show();
                    }

                } break;
            case R.id.alarm_volume_container:
                Log.d(TAG, "Alarm volume pressed ");
                if (!isSavedInstance) {
                    // The raw stored volume goes to the dialog under the key "percent"; the chosen
                    // value returns in OnGetVolume.
                    VolumeDialog volumeDialog = new VolumeDialog();
                    volumeDialog.setVolumeListener(this);
                    Bundle percentArgs = new Bundle();
                    int volume = PreferenceSettings.getInstance().readAlarmVolume(this);
                    percentArgs.putInt("percent", volume);
                    volumeDialog.setArguments(percentArgs);
                    volumeDialog.show(getSupportFragmentManager(), "volume_dialog");
                }
                break;
            case R.id.alarm_on_off_container:
                // Flips the switch from its current state, keeps isTimerEnabled in step, then
                // updates which rows are active.
                isTimerEnabled = !alarmEnabler.isChecked();
                alarmEnabler.setChecked(isTimerEnabled);
                Log.d(TAG, "Alarm on/off container clicked. isEnabled = " + isTimerEnabled);
                setEnabledControls(alarmEnabler.isChecked());

                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Repeat days are stored the moment they are picked, so leaving without an existing alarm
        // clears them again.
        if (!isAlarmExists()) {
            PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<Integer>());
        }
        finish();
    }


    /**
     * Loads the stored repeat days and shows them on the label.
     */
    private void getRepaetDays(){
        fillRepeatDays(PreferenceSettings.getInstance().getRepeatAlarmDays());
    }

    private boolean isRepeatExists(){
        return PreferenceSettings.getInstance().getRepeatAlarmDays().size() > 0;
    }
    private boolean isAlarmExists(){
        return PreferenceSettings.getInstance().isAlarmExists();
    }

    /**
     * Days index the short weekday names of DateFormatSymbols, which follow Calendar constants
     * from 1 for Sunday to 7 for Saturday, with index 0 empty. In an English locale [2, 4] builds
     * "Mon,Wed,", trimmed to "Mon,Wed"; an empty list gives an empty string.
     */
    public static String getShortDaysRepeat(ArrayList<Integer> daysArray){
        String outStr = "";
        DateFormatSymbols dfs = new DateFormatSymbols(LocaleUtils.getInstance().getLocale());
        String[] daysNames  = dfs.getShortWeekdays();
        for (int day : daysArray){
            outStr+=daysNames[day]+",";
        }
        if (outStr.length() > 0) {
            return outStr.substring(0, outStr.length()-1);
        }
        return "";
    }
    /**
     * An empty day list shows the empty-repeat text instead.
     */
    private void fillRepeatDays(ArrayList<Integer> daysArray){
        String daysRepeat = getShortDaysRepeat(daysArray);

        if (daysRepeat.length() > 0){
            alarmRepeat.setText(daysRepeat);
        }else{
            alarmRepeat.setText(LocaleUtils.getInstance().getString(R.string.empty_repeat));
        }
    }

    @Override
    protected int getNavigationResId() {
        return 0;
    }

    @Override
    public void onGetDays(ArrayList<Integer> daysArray) {
        // The label and analytics use the dialog's list directly, before it is copied into
        // daysArray.
        AnalyticsHelper.onAlarmRepeatChanged(convertArrayToSingleLine(daysArray));
        fillRepeatDays(daysArray);
        // The dialog hands over its whole checked set: it replaces the days collected in this
        // activity, and is stored.
        this.daysArray.clear();
        this.daysArray.addAll(daysArray);
        PreferenceSettings.getInstance().setRepeatAlarmDays(this.daysArray);
    }

    /**
     * Appends each day number's digits into one long: [2, 4, 6] gives 246; an empty list gives 0.
     */
    private long convertArrayToSingleLine(ArrayList<Integer> daysArray) {
        StringBuilder outStr = new StringBuilder();
        for (int day : daysArray){
            outStr.append(day);
        }
        if (!TextUtils.isEmpty(outStr.toString())) {
            return Long.valueOf(outStr.toString());
        }
        return 0;
    }

    @Override
    public void OnGetVolume(int percent) {

        AnalyticsHelper.onAlarmVolumeChanged(percent);
        // Only the label and analytics change here; the percent is shown as given, followed by a %
        // sign.
        alarmVolume.setText(String.format(LocaleUtils.getInstance().getLocale(), "%1$d%%", percent));
    }

    @Override
    public void stateChanged(SollavoClient client) {
        SollavoClient.ClientState state = client.getState();
        if (state == SollavoClient.ClientState.LOADED) {
            getLocalisation();
            fillControls();
            isTimerEnabled = alarmEnabler.isChecked();
            setEnabledControls(alarmEnabler.isChecked());
        }
    }

    @Override
    public void onTimeSelected(long time) {
        // time is in milliseconds and split like fillControls: 9,000,000 ms gives 150 minutes,
        // shown as 2 h 30 min. Zero is shown and kept as one minute.
        AnalyticsHelper.onAlarmDurationChanged(time);

        long totalMills = (time / 1000);
        long totalSecs = totalMills / 60;
        long mins = totalSecs;
        long hours = 0;
        if (totalSecs >= 60) {
            hours = totalSecs / 60;
            mins = totalSecs - (hours * 60);
        }
        if (time == 0) {
            mins = 1;
        }
        alarmDuration.setText(String.format(alarmDurationFormat, hours, mins));
        alarmTimeDuration = time == 0 ? TimeUnit.MINUTES.toMillis(1) : time;
    }

    /**
     * toHours and toMinutes modulo 60 give the same split as elsewhere: 5,400,000 ms shows 1 and
     * 30.
     */
    @Override
    public void onCancel() {
        // Cancelling the duration dialog shows the label for alarmTimeDuration again, which
        // keeps its previous value.
        alarmDuration.setText(String.format(alarmDurationFormat,
                TimeUnit.MILLISECONDS.toHours(alarmTimeDuration),
                TimeUnit.MILLISECONDS.toMinutes(alarmTimeDuration) % 60));
    }
}
