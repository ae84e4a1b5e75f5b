/*
 * Builds the broadcast intent that targets AlarmReceiver for one reminder alarm. It carries the
 * reminder identifier under ALARM_JSON_KEY and the ISO 8601 alarm time under ALARM_TIME_KEY. Its
 * filterEquals override treats two intents as equal only when both are of exactly this class and
 * both carry the same non-null identifier and time strings.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

// this class needed better filterEquals comparison by ALARM_JSON_KEY and ALARM_TIME_KEY
public class AlarmIntent extends Intent {

    public static final String IDENTIFER_KEY = "IDENTIFER_KEY";
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";
    public static final String ALARM_JSON_KEY = "REMINDER_JSON_KEY";
    public static final String ALARM_TIME_KEY = "REMINDER_TIME_KEY";

    public AlarmIntent(Context context, String identifier, String alarmDateIso8601) {
        super(context, AlarmReceiver.class);
        this.putExtra(ALARM_JSON_KEY, identifier);
        this.putExtra(ALARM_TIME_KEY, alarmDateIso8601);
    }

    @Override
    public boolean filterEquals(Intent intent) {
        Log.d("BJ", "into filterEquals");
        // Exact class comparison: a plain Intent or a subclass never matches, even with identical
        // extras.
        boolean filterEquals = (intent.getClass() == getClass());

        if (filterEquals) {
            String extra1 = intent.getStringExtra(ALARM_JSON_KEY);
            String extra3 = intent.getStringExtra(ALARM_TIME_KEY);
            String extra2 = getStringExtra(ALARM_JSON_KEY);
            String extra4 = getStringExtra(ALARM_TIME_KEY);
            // If any of the four strings is null the result is false, e.g. an AlarmIntent built
            // with a null time never equals anything, not even itself.
            filterEquals = (extra1 != null) && (extra2 != null) && (extra3 != null) && (extra4 != null)
                    && (extra1.equals(extra2)) && (extra3.equals(extra4));
        }
        Log.d("BJ", "filterEquals isEqual=" + filterEquals);
        return filterEquals;
    }
}
