// Stand-in for Firebase JobDispatcher's JobService (com.firebase.jobdispatcher), which no registry
// serves. The stand-in dispatcher makes the service, gives it the application context, and calls
// onStartJob on the main thread; a service that answers false (no work left) is then destroyed,
// one that answers true once it calls jobFinished (whose needsReschedule is not acted on).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /** The work that onStartJob left running is over: the service is destroyed. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs the job in a new instance of its service. */
    static void run(Context context, Job job) {
        JobService service;
        try {
            service = job.service.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot make " + job.service.getName(), e);
        }
        service.attachBaseContext(context);
        service.onCreate();
        if (!service.onStartJob(job)) {
            service.onDestroy();
        }
    }
}
