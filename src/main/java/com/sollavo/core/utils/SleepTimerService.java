/*
 * Ends the sleep timer as a scheduled job: a job tagged "taskTimer" clears the stored end and tick
 * times and stops playback, while other tags do nothing. The job reports no remaining work and
 * asks for no retry.
 */
package com.sollavo.core.utils;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.PreferenceSettings;

public class SleepTimerService extends JobService{
    private static final String TAG = SleepTimerService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters job) {

        String tag = job.getTag();
        switch (tag) {
            case "taskTimer":
                Log.d(TAG, "onStartJob has been called. Stop playing");
                PreferenceSettings.getInstance().writeEndTimerTime(0);
                PreferenceSettings.getInstance().writeTickTime(0);
                PlaybackServiceHelper.stop(SleepTimerService.this);
                break;
        }
        // False is correct here because all work finishes inside this method, so no later
        // jobFinished call is needed.
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false; // Answers the question: "Should this job be retried?"
    }

}
