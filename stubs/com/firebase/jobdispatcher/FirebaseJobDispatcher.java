// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (com.firebase.jobdispatcher), which
// no registry serves. Jobs are kept in memory by tag, for the whole application, and each runs on
// the main thread's Handler when its execution window closes (a recurring job again one window
// later). A job scheduled under a pending job's tag replaces it only when it asks to.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseJobDispatcher {
    private static final Map<String, Runnable> pending = new HashMap<>();
    private static Context pendingContext;
    private static Handler handler;

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        synchronized (pending) {
            if (pendingContext != context || handler == null || handler.getLooper() != Looper.getMainLooper()) {
                // Another application (a new test run): its jobs are not this one's.
                pending.clear();
                pendingContext = context;
                handler = new Handler(Looper.getMainLooper());
            }
            Runnable current = pending.get(job.tag);
            if (current != null) {
                if (!job.replaceCurrent) {
                    return;
                }
                handler.removeCallbacks(current);
            }
            post(job);
        }
    }

    public int cancel(String tag) {
        synchronized (pending) {
            Runnable current = pending.remove(tag);
            if (current != null && handler != null) {
                handler.removeCallbacks(current);
            }
        }
        return 0;
    }

    public int cancelAll() {
        synchronized (pending) {
            if (handler != null) {
                for (Runnable runnable : pending.values()) {
                    handler.removeCallbacks(runnable);
                }
            }
            pending.clear();
        }
        return 0;
    }

    private void post(final Job job) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    if (pending.get(job.tag) != this) {
                        return;
                    }
                    pending.remove(job.tag);
                    if (job.recurring) {
                        post(job);
                    }
                }
                JobService.run(context, job);
            }
        };
        pending.put(job.tag, runnable);
        handler.postDelayed(runnable, job.trigger.windowEnd * 1000L);
    }
}
