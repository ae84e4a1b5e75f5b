/*
 * Hosts the rating prompt as a DialogFragment whose AlertDialog is built by RatingPresenter. Each
 * button press comes back through a click-listener method that logs an analytics event, updates
 * the schedule through the presenter, and dismisses the dialog. The rate path ends in
 * handleIntent, which starts the store intent on the parent activity. The parent activity comes
 * from the constructor or from onAttach, and it is needed both to show the dialog and to launch
 * the intent.
 */
package com.sollavo.v2.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;

public class RatingDialog extends DialogFragment implements RatingPresenter.RatingDialogClickListener {

    AppCompatActivity parentActivity;

    public RatingDialog() {
        // Every instance gets its own presenter, including one the system recreates through this
        // no-argument constructor.
        ratingPresenter = new RatingPresenter(this);
    }

    public RatingDialog(AppCompatActivity parentActivity) {
        this();
        this.parentActivity = parentActivity;
    }

    RatingPresenter ratingPresenter;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return ratingPresenter.createDialog(getContext());
    }

    /**
     * The fragment takes over the dialog's cancel listener, so the presenter hears of a cancel here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel without a button press reschedules the prompt as not rated.
        ratingPresenter.onCancel(dialog);
    }

    @Override
    public void onRateButtonClicked(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("rate_now");
        ratingPresenter.createRateIntent(getContext());
        dialog.dismiss();
    }

    @Override
    public void onLaterButtonClick(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("later");
        ratingPresenter.scheduleNextLaunch(false);
        dialog.dismiss();
    }

    @Override
    public void onNeverButtonClick(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("not_thanks");
        ratingPresenter.scheduleNextLaunch(true);
        dialog.dismiss();
    }

    @Override
    public void handleIntent(Intent rateIntent) {
        Logger.logD("RatingDialog: Handling intent");

        if (parentActivity != null) {
            // Without a parent activity, the intent is dropped with no error.
            parentActivity.startActivity(rateIntent);
        }
    }

    public boolean canShowRatingDialog() {
        return ratingPresenter.canShowDialog();
    }

    /**
     * Shows the dialog on the parent activity when the schedule allows it.
     */
    public void tryCallDialog() {
        // canShowRatingDialog may write a first schedule as a side effect. The isAdded check stops
        // one fragment from being shown twice, and no show is tried on a finishing activity.
        if (canShowRatingDialog() && parentActivity != null && !parentActivity.isFinishing() && !isAdded()) {
            show(parentActivity.getSupportFragmentManager(), "rating_dialog");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof AppCompatActivity) {
            // Sets the parent reference on attach to an AppCompatActivity, which covers instances
            // built with the no-argument constructor.
            parentActivity = (AppCompatActivity) context;
        }
    }
}
