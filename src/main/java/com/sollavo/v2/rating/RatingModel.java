/*
 * Keeps the rating prompt schedule in PreferenceSettings as a JSON object holding a next-show time
 * in milliseconds and a rated flag, and supplies the dialog's localized texts. Every write
 * replaces the whole object and sets the time three days from now.
 */
package com.sollavo.v2.rating;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingModel {

    /**
     * Epoch milliseconds after which the prompt may appear; zero or absent means no schedule
     * exists yet.
     */
    private static final String TIME_KEY = "appear_time";
    private static final String IS_RATE_KEY = "is_rate";

    public RatingModel() {
    }

    public String getRatingTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_title);
    }

    public String getRatingMessage() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_message);
    }

    public String getRateButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_rate_button);
    }

    public String getNeverButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
    }

    public String getLaterButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_ask_later);
    }

    /**
     * On the first check with no schedule, it writes one three days ahead and returns false, so
     * the prompt never shows on that call. After that, it returns true only when the rated flag is
     * false and the current time has reached the stored time. Example: a "later" press at time T
     * stores T plus three days, so every check before then returns false. A JSON error is logged
     * and gives false.
     */
    boolean canShowRatingDialog() {
        boolean result = false;

        JSONObject rateModel;
        try {
            rateModel = PreferenceSettings.getInstance().getRatingSettings();

            if (rateModel == null || rateModel.optLong(TIME_KEY, 0) == 0) {
                // First time show
                updateRating(getNextRateTime(), false);
                return false;
            }

            if (!rateModel.optBoolean(IS_RATE_KEY) && System.currentTimeMillis() >= rateModel.optLong(TIME_KEY)) {
                result = true;
            }
        } catch (JSONException e) {
            Logger.logE("Rating. ", e);
        }

        return result;
    }

    /**
     * Adds calendar days in the default time zone, so across a daylight-saving change the gap can
     * differ from exactly 72 hours.
     */
    private long getNextRateTime() {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, 3);

        return calendar.getTimeInMillis();
    }

    private JSONObject updateRating(long time, boolean isRated) throws JSONException {
        JSONObject result = new JSONObject();

        result.put(TIME_KEY, time);
        result.put(IS_RATE_KEY, isRated);

        PreferenceSettings.getInstance().setRatingSettings(result);
        return result;
    }

    /**
     * Used by rate, later, never and cancel alike. Each one pushes the time forward, and only
     * isRated true blocks the prompt from then on.
     */
    void updateRating(boolean isRated) {
        try {
            updateRating(getNextRateTime(), isRated);
        } catch (JSONException e) {
            Logger.logE("Rating. ", e);
        }
    }
}
