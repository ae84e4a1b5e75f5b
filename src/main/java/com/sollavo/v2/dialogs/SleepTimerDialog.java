/*
 * Builds an AlertDialog around two NumberPickers side by side for hours and minutes, each ranging
 * from 0 to its maximum and preset from the values given to the setters. Call setDialogTitle and
 * the value setters before start, because start reads the fields only once, while it builds the
 * pickers. On the positive button the picked values are written back into the fields and sent to
 * the listener as one millisecond total. Any other way of closing the dialog reaches onCancel
 * through the dismiss listener.
 */
package com.sollavo.v2.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.concurrent.TimeUnit;

/**
 * Asks for a length of time as hours and minutes, each picked up to the maximum given to the
 * constructor. The positive button reports the picked time in milliseconds; the negative button,
 * or dismissing the dialog, reports a cancel.
 */
public class SleepTimerDialog {

    private final Context context;
    private final OnTimeSelectedListener listener;
    private final int maxHours;
    private final int maxMinutes;
    private int hours;
    private int minutes;
    private String title;

    public interface OnTimeSelectedListener {
        void onTimeSelected(long timeInMillis);

        void onCancel();
    }

    public SleepTimerDialog(Context context, OnTimeSelectedListener listener, int maxHours, int maxMinutes) {
        this.context = context;
        this.listener = listener;
        this.maxHours = maxHours;
        this.maxMinutes = maxMinutes;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setHoursValue(int hours) {
        // Clamps into the picker's range 0..maxHours; with maxHours 12, a value of 15 becomes 12
        // and -3 becomes 0.
        this.hours = Math.max(0, Math.min(hours, maxHours));
    }

    public void setMinutesValue(int minutes) {
        this.minutes = Math.max(0, Math.min(minutes, maxMinutes));
    }

    public void start() {
        final NumberPicker hoursPicker = newPicker(maxHours, hours);
        final NumberPicker minutesPicker = newPicker(maxMinutes, minutes);

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);
        pickers.addView(hoursPicker);
        TextView separator = new TextView(context);
        separator.setText(":");
        separator.setPadding(16, 0, 16, 0);
        pickers.addView(separator);
        pickers.addView(minutesPicker);

        // A one-element array lets the anonymous listeners share a flag they can change. The
        // dismiss listener also runs after the positive button, and this flag stops it from
        // reporting a cancel as well.
        final boolean[] answered = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(pickers)
                .setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                answered[0] = true;
                                // Clearing focus commits a value typed into a picker's text field
                                // before getValue reads it.
                                hoursPicker.clearFocus();
                                minutesPicker.clearFocus();
                                hours = hoursPicker.getValue();
                                minutes = minutesPicker.getValue();
                                if (listener != null) {
                                    // Example: 1 hour and 30 minutes gives 3,600,000 + 1,800,000 =
                                    // 5,400,000 ms.
                                    listener.onTimeSelected(TimeUnit.HOURS.toMillis(hours)
                                            + TimeUnit.MINUTES.toMillis(minutes));
                                }
                            }
                        })
                .setNegativeButton(LocaleUtils.getInstance().getString(R.string.dialog_negative_button), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!answered[0] && listener != null) {
                            listener.onCancel();
                        }
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        // Each call builds fresh pickers and shows a new dialog.
        builder.show();
    }

    private NumberPicker newPicker(int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Pads each value to two digits in the app's locale, so 5 shows as 05.
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(LocaleUtils.getInstance().getLocale(), "%02d", value);
            }
        });
        return picker;
    }
}
