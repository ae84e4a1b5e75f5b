/*
 * Shows a seek bar dialog for the alarm volume, scaled to the music stream's maximum step count.
 * onAttach must run before onCreateDialog because it stores the context used to inflate the view
 * and query AudioManager, and it takes the listener from the host when that is an
 * AlarmSettingsActivity. The positive button saves the raw step to preferences and reports it to
 * the listener as a percentage, and either button closes the dialog.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

public class VolumeDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Argument key for the starting seek bar position; the stored int is applied directly as
     * progress.
     */
    public final static String PERCENT = "percent";
    private Context context;
    TextView dialogTitle;
    Button positiveButton;
    Button negativeButton;
    SeekBar sBar;
    onSaveVolumeListener listener;
    /**
     * Music stream step count, used as both the seek bar maximum and the divisor in
     * volumeToPercent.
     */
    int maxVolume;

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstance){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        View vol_view = View.inflate(context, R.layout.dialog_volume_control, null);
        initControls(vol_view);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        sBar.setMax(maxVolume);

        if (getArguments() != null) {
            int percent = getArguments().getInt(PERCENT);
            sBar.setProgress(percent);
        }
        alertDialog.setView(vol_view);

        return alertDialog.create();
    }

    private void initControls(View view) {
        positiveButton = (Button)view.findViewById(R.id.volume_dialog_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = (Button)view.findViewById(R.id.volume_dialog_negative);
        negativeButton.setOnClickListener(this);
        sBar = (SeekBar)view.findViewById(R.id.volumeSeekBar);
        dialogTitle = (TextView)view.findViewById(R.id.volume_dialog_title);
        getLocalisation();
    }

    /**
     * Each label's layout text is the lookup key for LocaleUtils, so this must run after the views
     * are found and before their text changes.
     */
    private void getLocalisation() {
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.volume_dialog_positive:
                // Preferences get the raw step but the listener gets a percentage, e.g. step 9 of
                // 15 gives 900/15 = 60.
                PreferenceSettings.getInstance().writeAlarmVolume(sBar.getProgress());
                listener.OnGetVolume(volumeToPercent(sBar.getProgress(), maxVolume));
                break;
        }
        // Runs for every clicked view, so the negative button closes without saving.
        dismiss();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        if(context instanceof AlarmSettingsActivity)
        {
            listener = (AlarmSettingsActivity)context;
        }
    }

    @SuppressWarnings("unused")
    private int percentToVolume(int percent, int maxVolume)
    {
        // Example: maximum 15 at 40 percent gives 600/100 = 6; a result of 0 is raised to 1.
        int amount = (int)Math.round(maxVolume*percent)/100;
        return amount == 0 ? 1 : amount;
    }

    private int volumeToPercent(int volume, int maxVolume)
    {
        // Integer division truncates: step 2 of 15 gives 200/15 = 13.
        return Math.round(volume * 100)/maxVolume;
    }

    public void setVolumeListener(onSaveVolumeListener listener)
    {
        this.listener = listener;
    }

    public interface onSaveVolumeListener
    {
        void OnGetVolume(int volume);
    }
}
