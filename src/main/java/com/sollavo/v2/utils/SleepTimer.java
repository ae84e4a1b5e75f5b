/*
 * Counts down a sleep period once per second and forwards each tick, and then the finish, to a
 * listener.
 */
package com.sollavo.v2.utils;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

public class SleepTimer extends CountDownTimer {
    private static final long INTERVAL = TimeUnit.SECONDS.toMillis(1);

    private long millisUntillFinish;
    private OnTimerListener listener;

    public SleepTimer(long millisInFuture, OnTimerListener listener) {
        // The countdown runs one interval longer than requested: for example, 60000 ms becomes a
        // 61000 ms timer ticking every 1000 ms.
        super(millisInFuture + INTERVAL, INTERVAL);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTimerTick(millisUntilFinished);
        millisUntillFinish = millisUntilFinished;
    }

    @Override
    public void onFinish() {
        listener.onTimerFinish();
    }

    public interface OnTimerListener {
        void onTimerTick(long timerValue);

        void onTimerFinish();
    }

}
