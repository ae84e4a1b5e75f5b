package com.sollavo.core.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {

    /** Reads and writes ISO 8601 dates, as the app stores its alarms' times. */
    public static final Iso8601 iso8601 = new Iso8601();

    public static class Iso8601 {
        /** The date as "2026-12-18T10:00:00+0200", in the calendar's zone; calendar() reads it back. */
        public String fromCalendar(Calendar calendar) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setTimeZone(calendar.getTimeZone());
            return format.format(calendar.getTime());
        }

        public Calendar getCalendar(String iso8601) throws ParseException {
            return calendar(iso8601);
        }
    }

    /**
     * A span of time as a countdown shows it: "1:05:09" with hours, "05:09" without.
     */
    public static String formatMillisToString(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }

    /**
     * The day of an ISO 8601 date as a schedule heads it: "Today" (when relative and it is today),
     * otherwise the weekday's name in the app's language. A date that does not parse gives "".
     */
    public static String dayName(Context context, String iso8601, boolean relative) {
        try {
            Calendar date = calendar(iso8601);
            if (relative && DateUtils.isToday(date.getTimeInMillis())) {
                return LocaleUtils.getInstance().getString(context, R.string.today);
            }
            return new SimpleDateFormat("EEEE", LocaleUtils.getInstance().getLocale()).format(date.getTime());
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Where a time span stands relative to now.
     */
    public enum Tense {
        PAST,
        ONGOING,
        FUTURE
    }

    /**
     * Parses an ISO 8601 date and time such as "2026-12-18T10:00:00+02:00",
     * "2026-12-18T08:00:00Z" or "2026-12-18T08:00:00.250Z". A time without a zone is read in the
     * device's zone. Text that is not such a date throws ParseException.
     */
    public static Calendar calendar(String iso8601) throws ParseException {
        String text = iso8601.trim()
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):?(\\d\\d)$", "$1$2")
                .replaceFirst("\\.\\d+(?=([+-]\\d{4})?$)", "");
        boolean hasZone = text.matches(".*[+-]\\d{4}$");
        SimpleDateFormat format = new SimpleDateFormat(hasZone ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(text));
        return calendar;
    }

    /**
     * The label followed by how long ago (or how soon) the date is, at the given resolution and
     * format flags of DateUtils. A missing date, or one more than maxTime in the past, gives the
     * label alone.
     */
    public static String relativeDate(Calendar date, long minResolution, int flags, long maxTime, String label) {
        if (date == null) {
            return label;
        }
        long now = System.currentTimeMillis();
        long time = date.getTimeInMillis();
        if (now - time > maxTime) {
            return label;
        }
        CharSequence relative = DateUtils.getRelativeTimeSpanString(time, now, minResolution, flags);
        return label + " · " + relative;
    }
}
