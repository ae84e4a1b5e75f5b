/*
 * Shows a list of days through ArrayAdapter and, as each row is built, reports rows whose day is
 * in the stored repeat-alarm set to a listener so the caller can mark them checked. The stored
 * days are read once, in the constructor that takes an array, and are compared one-based against
 * the zero-based list positions.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;

public class RepeatDaysAdapter<T> extends ArrayAdapter {
    /**
     * Day numbers read from preferences and compared against position + 1, so day 1 matches row 0.
     */
    private ArrayList<Integer> selected;
    onSelectDayListener listener;

    public RepeatDaysAdapter(Context context, int resource) {
        super(context, resource);
    }

    public RepeatDaysAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
        selected = PreferenceSettings.getInstance().getRepeatAlarmDays();
    }

    public RepeatDaysAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public RepeatDaysAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    public RepeatDaysAdapter(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public @NonNull View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Example: if selected holds 3, binding the row at position 2 calls setChecked(2, true).
        // Only CheckedTextView rows are reported, and the report repeats each time the row is
        // bound.
        if (view instanceof CheckedTextView && selected.contains(position + 1)) {
            listener.setChecked(position, true);
        }
        return view;
    }

    public void setSelectListener(onSelectDayListener listener) {
        this.listener = listener;
    }

    /**
     * Receives a zero-based row position and the checked state to apply to it.
     */
    public interface onSelectDayListener {
        void setChecked(int i, boolean b);
    }
}
