package com.sollavo.core.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {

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
