package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.RepeatDaysAdapter;
import com.bralevio.v2.rc.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

/**
 * Lets the user pick the weekdays on which the alarm repeats. Rows are the week from Sunday to
 * Saturday, so row i is the Calendar day i + 1 (the numbering the alarm manager reads); the saved
 * days come checked. The positive button hands the checked days, in ascending order, to the
 * listener.
 */
public class RepeatDialog extends DialogFragment {

    private OnRepeatDaysListener daysListener;
    private ListView daysList;

    public interface OnRepeatDaysListener {
        void onGetDays(ArrayList<Integer> daysArray);
    }

    public void setDaysListener(OnRepeatDaysListener listener) {
        daysListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] weekdays = new DateFormatSymbols(LocaleUtils.getInstance().getLocale()).getWeekdays();
        // getWeekdays() is indexed by Calendar day (1 = Sunday); index 0 is empty.
        String[] days = new String[7];
        System.arraycopy(weekdays, 1, days, 0, 7);

        daysList = new ListView(getActivity());
        daysList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        RepeatDaysAdapter<String> adapter = new RepeatDaysAdapter<>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, days);
        adapter.setSelectListener(new RepeatDaysAdapter.onSelectDayListener() {
            @Override
            public void setChecked(int i, boolean b) {
                daysList.setItemChecked(i, b);
            }
        });
        daysList.setAdapter(adapter);

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE && daysListener != null) {
                    daysListener.onGetDays(getCheckedDays());
                }
                dialog.dismiss();
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setView(daysList)
                .setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button), onClick)
                .setNegativeButton(LocaleUtils.getInstance().getString(R.string.dialog_negative_button), onClick)
                .create();
    }

    private ArrayList<Integer> getCheckedDays() {
        ArrayList<Integer> days = new ArrayList<>();
        SparseBooleanArray checked = daysList.getCheckedItemPositions();
        for (int position = 0; position < 7; position++) {
            if (checked != null && checked.get(position)) {
                days.add(position + 1);
            }
        }
        return days;
    }
}
