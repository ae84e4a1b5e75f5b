/*
 * Decides, on the Timer thread that runs it, whether to show the rating dialog over the given
 * TabsBaseActivity, reading and writing that activity's fields. Nothing is shown while an ad is
 * displayed, and the dialog is created only on first need and then kept on the activity. The
 * dialog itself decides whether it may show. The actual showing runs on the UI thread: any copy
 * already up is dismissed and any fragment tagged "rating_dialog" removed first, so the same
 * instance is not added twice.
 */
package com.sollavo.v2.activities;

import android.support.v4.app.Fragment;

import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.rating.RatingDialog;

import java.util.TimerTask;

class RatingPromptTask extends TimerTask {
	final TabsBaseActivity activity;

	RatingPromptTask(TabsBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!activity.isAdvisible) {
			if (activity.ratingDialog == null) {
				activity.ratingDialog = new RatingDialog();
			}

			if (activity.ratingDialog.canShowRatingDialog()) {
				if (activity.presenter != null && activity.presenter.canBeShown()) {
					activity.presenter.rescheduleDialog(1);
				}

				// Fragment transactions must run on the UI thread, not on the Timer thread.
				activity.runOnUiThread(() -> {
					Logger.logD("TabBaseActivity: requestRatingDialog. Can show rating dialog.");
					// The state-loss variants are used because the activity may already have saved
					// its state when this runs.
					if (activity.ratingDialog != null && (activity.ratingDialog.isVisible() || activity.ratingDialog.isAdded())) {
						Logger.logD("TabBaseActivity: requestRatingDialog. Rating dialog already exists. Dismiss it.");
						activity.ratingDialog.dismissAllowingStateLoss();
					}

					Fragment f = activity.getSupportFragmentManager().findFragmentByTag("rating_dialog");

					if (f != null) {
						Logger.logD("TabBaseActivity: requestRatingDialog. Fragment with tag 'rating_dialog' already exists. Remove it from Fragment manager");
						activity.getSupportFragmentManager()
								.beginTransaction()
								.remove(f)
								.commitAllowingStateLoss();
					}

					// The activity may have finished, gone to the background or been hidden since
					// the task was scheduled.
					if (!activity.isFinishing() && GcmRegisterUtils.checkAppInForeground(activity) && activity.isActivityVisible) {
						activity.ratingDialog.show(activity.getSupportFragmentManager(), "rating_dialog");
					}
				});
			} else {
				Logger.logD("TabBaseActivity: requestRatingDialog. Cannot show rating dialog. Already rated or Never ask selected, or first launch");
			}
		} else {
			Logger.logD("TabBaseActivity: requestRatingDialog. Cannot show rating dialog. Ad is displaying");
		}
	}
}
