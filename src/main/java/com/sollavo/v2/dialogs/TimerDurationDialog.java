package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * The sleep timer's choice of length: 15, 30, 45, 60, 90 or 120 minutes, or a custom time. The
 * "timer_duration" argument names the option that comes checked; picking an option hands its id
 * to the listener and closes the dialog.
 */
public class TimerDurationDialog extends DialogFragment {

    private static final int[] OPTION_IDS = {R.id.radio_15, R.id.radio_30, R.id.radio_45,
            R.id.radio_60, R.id.radio_90, R.id.radio_120, R.id.radio_custom};
    private static final int[] OPTION_MINUTES = {15, 30, 45, 60, 90, 120};

    private OnGetItemListener listener;

    public interface OnGetItemListener {
        void onGetItem(int itemId);
    }

    public void setListener(OnGetItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int checkedId = getArguments() != null ? getArguments().getInt("timer_duration", R.id.radio_30) : R.id.radio_30;

        RadioGroup group = new RadioGroup(getActivity());
        group.setPadding(48, 24, 48, 0);
        String minutesCaption = LocaleUtils.getInstance().getString("::radio_text");
        for (int i = 0; i < OPTION_IDS.length; i++) {
            RadioButton option = new RadioButton(getActivity());
            option.setId(OPTION_IDS[i]);
            if (i < OPTION_MINUTES.length) {
                option.setText(OPTION_MINUTES[i] + " " + minutesCaption);
            } else {
                option.setText(LocaleUtils.getInstance().getString(R.string.custom_sleep_time_title));
            }
            // A click, not a check change, so picking the checked option (the custom time) again
            // still reaches the listener.
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGetItem(v.getId());
                    }
                    dismiss();
                }
            });
            group.addView(option);
        }
        group.check(checkedId);

        return new AlertDialog.Builder(getActivity())
                .setTitle(LocaleUtils.getInstance().getString(R.string.sleep_timer_title))
                .setView(group)
                .create();
    }
}
