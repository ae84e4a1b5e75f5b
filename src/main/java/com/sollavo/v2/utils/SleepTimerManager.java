package com.sollavo.v2.utils;

import android.content.Context;
import android.os.SystemClock;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.sollavo.core.utils.SleepTimerService;
import com.sollavo.core.utils.SollavoApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The running sleep timer. start() schedules the "taskTimer" job, which stops playback when the
 * time is up (SleepTimerService), and counts the time down once a second for the listeners (the
 * sleep timer screen). Only one timer runs: a new start replaces the previous one.
 */
public class SleepTimerManager implements SleepTimer.OnTimerListener {

    static final String JOB_TAG = "taskTimer";

    private static SleepTimerManager instance;

    private final List<SleepTimerListener> listeners = new ArrayList<>();
    private SleepTimer countDown;
    /**
     * SystemClock.elapsedRealtime() at which the timer runs out; 0 while no timer runs.
     */
    private long endElapsedTime;

    public interface SleepTimerListener {
        void onTick(long leftMillis);

        void onTimerFinished();
    }

    private SleepTimerManager() {
    }

    public static synchronized SleepTimerManager getInstance() {
        if (instance == null) {
            instance = new SleepTimerManager();
        }
        return instance;
    }

    public void addListener(SleepTimerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SleepTimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Milliseconds left until playback stops, or 0 when no timer runs.
     */
    public long getRemainingTime() {
        if (endElapsedTime == 0) {
            return 0;
        }
        return Math.max(0, endElapsedTime - SystemClock.elapsedRealtime());
    }

    public void start(long timeMillis) {
        cancelTimer();
        if (timeMillis <= 0) {
            return;
        }
        endElapsedTime = SystemClock.elapsedRealtime() + timeMillis;
        scheduleStopJob(timeMillis);
        countDown = new SleepTimer(timeMillis, this);
        countDown.start();
    }

    public void stop() {
        boolean wasRunning = endElapsedTime != 0;
        cancelTimer();
        if (wasRunning) {
            for (SleepTimerListener listener : new ArrayList<>(listeners)) {
                listener.onTimerFinished();
            }
        }
    }

    @Override
    public void onTimerTick(long timerValue) {
        long left = getRemainingTime();
        for (SleepTimerListener listener : new ArrayList<>(listeners)) {
            listener.onTick(left);
        }
    }

    @Override
    public void onTimerFinish() {
        endElapsedTime = 0;
        countDown = null;
        for (SleepTimerListener listener : new ArrayList<>(listeners)) {
            listener.onTimerFinished();
        }
    }

    private void cancelTimer() {
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
        if (endElapsedTime != 0) {
            getDispatcher().cancel(JOB_TAG);
        }
        endElapsedTime = 0;
    }

    private void scheduleStopJob(long timeMillis) {
        // The dispatcher counts in whole seconds and needs at least one.
        int seconds = (int) Math.max(1, TimeUnit.MILLISECONDS.toSeconds(timeMillis));
        FirebaseJobDispatcher dispatcher = getDispatcher();
        Job job = dispatcher.newJobBuilder()
                .setService(SleepTimerService.class)
                .setTag(JOB_TAG)
                .setReplaceCurrent(true)
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(Math.max(0, seconds - 1), seconds))
                .build();
        dispatcher.mustSchedule(job);
    }

    private static FirebaseJobDispatcher getDispatcher() {
        Context context = SollavoApplication.getAppContext();
        return new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }
}
