/*
 * Builds the rating AlertDialog and acts as its click and cancel listener. Button ids become
 * RatingDialogClickListener calls, and a cancel becomes a not-rated reschedule. createRateIntent
 * marks the user as rated, builds a store intent and hands it to the listener. canShowDialog and
 * scheduleNextLaunch forward to RatingModel.
 */
package com.sollavo.v2.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class RatingPresenter implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    public interface RatingDialogClickListener {
        void onRateButtonClicked(DialogInterface dialog);

        void onLaterButtonClick(DialogInterface dialog);

        void onNeverButtonClick(DialogInterface dialog);

        void handleIntent(Intent rateIntent);
    }

    RatingModel ratingModel;
    RatingDialogClickListener listener;

    public RatingPresenter(RatingDialogClickListener clickListener) {
        listener = clickListener;
        ratingModel = new RatingModel();
    }

    /**
     * Positive is rate, negative is never and neutral is later; onClick must keep the same
     * mapping.
     */
    public AlertDialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(ratingModel.getRatingTitle())
                .setMessage(ratingModel.getRatingMessage())
                .setPositiveButton(ratingModel.getRateButtonTitle(), this)
                .setNegativeButton(ratingModel.getNeverButtonTitle(), this)
                .setNeutralButton(ratingModel.getLaterButtonTitle(), this)
                .setOnCancelListener(this);

        return builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button id is ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                listener.onRateButtonClicked(dialog);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                listener.onNeverButtonClick(dialog);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                listener.onLaterButtonClick(dialog);
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Schedules the next prompt three days out without marking the user as rated.
        ratingModel.updateRating(false);
    }

    public void createRateIntent(Context context) {
        // The user is marked as rated before the intent is even resolved, so the prompt stops even
        // if no activity starts.
        ratingModel.updateRating(true);
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY keeps the store activity off the history stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // Fall back to the web store page when no market app can handle the intent
        if (goToMarket.resolveActivity(context.getPackageManager()) == null) {
            // The web fallback carries none of the flags set above.
            goToMarket = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }

        listener.handleIntent(goToMarket);
    }

    /**
     * True stops later prompts, while false only pushes the next one three days ahead.
     */
    public void scheduleNextLaunch(boolean isRated) {
        ratingModel.updateRating(isRated);
    }

    public boolean canShowDialog() {
        return ratingModel.canShowRatingDialog();
    }
}
