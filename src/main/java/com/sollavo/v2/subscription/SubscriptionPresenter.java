/*
 * Shows the subscription prompt as an alert dialog after a random delay, leaving eligibility and
 * scheduling to the model. A request first cancels any pending timer and closes an open dialog,
 * then schedules a one-shot task on a new timer. When the task fires with the app in the
 * foreground and the model allowing it, the dialog is built and shown on the main looper. Any
 * button press or cancel pushes the next firing three days ahead, and the positive button also
 * notifies the listener.
 */
package com.sollavo.v2.subscription;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sollavo.core.push.GcmRegisterUtils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SubscriptionPresenter {

    private SubscriptionModel model = new SubscriptionModel();
    private DialogInterface.OnClickListener dialogListener;
    private OnSubscriptionEventsListener listener;
    private Context context;
    private AlertDialog dialog;
    private Timer fireDialogTimer;
    private TimerTask timerTask;

    public SubscriptionPresenter(Context context, OnSubscriptionEventsListener listener) {
        this.listener = listener;
        this.context = context;
    }

    private void removeDialogIfExists() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean canBeShown() {
        return model.canShowSubscriptionDialog();
    }

    public void rescheduleDialog(int daysCount) {
        abortFiringTheDialog();
        model.reScheduleDialog(daysCount);
    }

    /**
     * nextInt(45000) returns 0 to 44999, so the delay falls between 15000 and 59999 milliseconds.
     */
    private int generateRandomTime(){
        int minMillis = 15000;
        int millisRandomRange = 45000;
        return new Random().nextInt(millisRandomRange) + minMillis ;
    }

    public void RequestToShowDialogIfNeeded() {
        // abortFiringTheDialog nulls the timer, so the check below always creates a fresh Timer; a
        // cancelled Timer cannot take new tasks.
        abortFiringTheDialog();
        if(fireDialogTimer == null)
            fireDialogTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // This check runs on the timer's background thread; only building and showing the
                // dialog are posted to the main looper, where Android UI work has to run.
                if (GcmRegisterUtils.checkAppInForeground(context) && canBeShown()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(context);
                            dialog.show();
                        }
                    });
                }
            }
        };

        fireDialogTimer.schedule(timerTask, generateRandomTime());

    }

    public void abortFiringTheDialog() {
        // A showing dialog is dismissed as well, so rescheduling also closes a prompt already on
        // screen.
        removeDialogIfExists();
        if(fireDialogTimer != null) {
            fireDialogTimer.cancel();
            fireDialogTimer.purge();
            fireDialogTimer = null;
        }
    }

    private void createDialog(Context context) {
        createDialogListener();
        dialog = new AlertDialog.Builder(context)
                .setTitle(model.getDialogTitle())
                .setMessage(model.getMessage())
                .setPositiveButton(model.getPositiveButtonTitle(), dialogListener)
                .setNegativeButton(model.getNegativeButtonTitle(), dialogListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        model.reScheduleDialog();
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private void createDialogListener(){
        dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons reschedule with the default three days, but only the positive one
                // reaches the listener.
                if (DialogInterface.BUTTON_POSITIVE == which && listener != null) {
                    listener.onSubscribePressed();
                }
                model.reScheduleDialog();
                dialog.dismiss();
            }
        };
    }

    public interface OnSubscriptionEventsListener {

        void onSubscribePressed();

    }
}
