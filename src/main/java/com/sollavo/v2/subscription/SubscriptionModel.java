/*
 * Decides whether the subscription prompt may appear, and supplies its localized texts. The prompt
 * is allowed only when three things hold: the client features list a page of subscription type,
 * the stored subscription token does not mark the user as subscribed, and the stored firing time
 * has passed. The firing time is kept in preference settings and is pushed forward by the
 * rescheduling methods.
 */
package com.sollavo.v2.subscription;

import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.Calendar;

public class SubscriptionModel {

    public String getDialogTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscription_page_title);
    }

    public String getMessage() {
        return LocaleUtils.getInstance().getString(R.string.subscription_description);
    }

    String getPositiveButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscribe_button_title);
    }

    String getNegativeButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
    }

    /**
     * The checks short-circuit in this order, so the firing-time check, which may write a new
     * schedule, runs only when a subscription page exists and the user is not subscribed.
     */
    boolean canShowSubscriptionDialog() {
        return isSubscriptionAvailable() && !isSubscribed() && !isItEarlyToShow();
    }

    private boolean isSubscribed() {
        String subsToken = PreferenceSettings.getInstance().getSubsToken();
        // A null or empty token counts as not subscribed, as does one starting with the
        // not-subscribed text.
        return !TextUtils.isEmpty(subsToken) && !subsToken.startsWith("You are not subscribed yet");
    }

    private boolean isSubscriptionAvailable() {
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel != null && clientFeaturesModel.getPagesModel() != null) {
            for (PageModel pageModel : clientFeaturesModel.getPagesModel().getPages()) {
                if (pageModel.getType() == PageModel.Type.SUBSCRIPTION) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isItEarlyToShow() {
        long dialogFiringTime = PreferenceSettings.getInstance().getDialogFiringTime();
        // Zero means nothing was scheduled yet, so a time three days ahead is stored and the
        // prompt is blocked for now.
        if(dialogFiringTime == 0) {
            reScheduleDialog();
            return true;
        }
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(PreferenceSettings.getInstance().getDialogFiringTime());
        // A negative result means now is before the stored time, so it is still too early to show.
        return now.compareTo(date) < 0;
    }

    void reScheduleDialog() {
        reScheduleDialog(3);
    }

    void reScheduleDialog(int daysCount) {
        Calendar date = Calendar.getInstance();
        // Whole days are added to the current moment, keeping its hour and minute; e.g. 3 days
        // from Monday 10:15 gives Thursday 10:15.
        date.add(Calendar.DATE, daysCount);
        PreferenceSettings.getInstance().setDialogFiringTime(date.getTimeInMillis());
    }
}
