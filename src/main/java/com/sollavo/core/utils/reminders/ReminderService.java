package com.sollavo.core.utils.reminders;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.concurrent.TimeUnit;

public class ReminderService extends JobService implements DataStore.ModelsListener {
    private JobParameters runningJob;

    @Override
    public boolean onStartJob(JobParameters job) {

        // Assume available unless the loaded pages show otherwise
        boolean slideAvailable = true;

        // First, we need to check, is page with type Reminders available in this app
        final ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if(clientFeaturesModel != null) {
            final PagesModel model = clientFeaturesModel.getPagesModel();
            if(model != null && model.getPages() != null && model.getPages().size() > 0) {
                slideAvailable = false;
                // Loop through the tabs and check for type
                for(PageModel page : model.getPages()) {
                    if(page.getType() == PageModel.Type.REMINDERS) {
                        slideAvailable = true;
                        break;
                    }
                }
            }
        }


        // If slide available, start listening it
        if (slideAvailable) {
            Log.d(RemindersListener.TAG, "Job has been started. Register listener and call all list of the shows");
            runningJob = job;
            // The listener key must match the string checked in both callbacks below. The "null"
            // literal is part of the key.
            SollavoDataStore.getInstance().registerListener(this, "SHOWS_NOTIFICATIONnull");
            SollavoDataStore.getInstance().getShows(true, "null");
        } else {
            Log.d(RemindersListener.TAG, "Job has been started, but Reminder page not found. Skip next reminder checks");
        }

        // While the shows are fetched the job is still running: a callback below finishes it
        return slideAvailable;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

    @Override
    public void onModelFetched(String key, Object model) {
        // Only a non-null model ends the cycle. A null model keeps the listener registered and
        // schedules nothing.
        if ("SHOWS_NOTIFICATIONnull".equals(key)) {
            if (model != null) {
                SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATIONnull");
                checkRemindersAndSetupIfNeeded((ShowsModel) model);

                // we need to change last check time and setup new check after 12hrs
                scheduleNewCheck();
                jobFinished(runningJob, false);
            }
        }
    }

    @Override
    public void onModelFetchFailed(String key, Throwable e) {
        if ("SHOWS_NOTIFICATIONnull".equals(key)) {
            Log.d(RemindersListener.TAG, "ShowsModel fetch failed");
            // Fails without rescheduling, so periodic checks stop until something else schedules a
            // job.
            SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATIONnull");
            jobFinished(runningJob, false);
        }
    }

    private void scheduleNewCheck() {
        // Save time when next reminders check will be performed
        long nextCheck = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12);
        PreferenceSettings.getInstance().setSchedulerTime(nextCheck);

        // Schedule new job after 12 HRS
        RemindersListener instance = RemindersListener.getInstance(this);
        // The existing job is cancelled first, so only one pending check remains under this tag.
        instance.cancelWithTag(RemindersListener.TAG);
        Log.d(RemindersListener.TAG, "Scheduled new Job after 12 hours from now");
        instance.scheduleListenerByHours(12);
    }

    private void checkRemindersAndSetupIfNeeded(final ShowsModel shows) {
        // re-init reminders in a new thread
        if (shows != null && shows.getAllShows() != null) {
            final Thread reminderThread = new Thread(
                    new Runnable() {
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                            // if reminders exists, try to re-check them and re-init reminders if needed
                            if (RemindersManager.getInstance().getReminders() != null && !RemindersManager.getInstance().getReminders().isEmpty()) {
                                Log.d(RemindersListener.TAG, "Reminders Exists. Re-check all of them and re-init if needed");
                                for(ShowModel showModel : shows.getAllShows()) {
                                    // re-init reminder for this ShowModel
                                    // only if Reminder for this model already exists
                                    if(RemindersManager.getInstance().hasReminder(showModel)) {
                                        RemindersManager.getInstance().removeReminders(showModel);
                                        RemindersManager.getInstance().scheduleReminder(showModel, false);
                                    }
                                }
                            } else {
                                // we doesn't have any reminders here
                                // so skip this step
                                Log.d(RemindersListener.TAG, "Reminders not found. Skip this step");
                            }
                        }
                    }
            );

            reminderThread.start();
        }
    }
}
