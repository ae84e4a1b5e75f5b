/*
 * Wakes the device and turns the screen on for up to five seconds when it sits at the lock screen,
 * using one wake lock held by a singleton. acquire replaces any lock still held, and release drops
 * the reference so the next acquire creates a new one.
 */
package com.sollavo.v2.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.sollavo.core.utils.Logger;

public class WakeLocker {
    private static WakeLocker instance;

    private PowerManager.WakeLock wakeLock;

    public static WakeLocker getInstance() {
        if (instance == null)
            instance = new WakeLocker();
        return instance;
    }

    /**
     * Reports true whenever the keyguard restricts input, which also covers a lock screen showing
     * on a lit display.
     */
    private boolean isScreenOff(Context context) {
        boolean isScreenOff = false;
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            isScreenOff = true;
        }
        return isScreenOff;
    }

    /**
     * Does nothing unless the keyguard is active. A held lock is released first so only one is
     * held at a time.
     */
    public void acquire(Context context) {
        if (isScreenOff(context)) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "bralevio:wakelocker");
                if (wakeLock != null) {
                    try {
                        // The timed acquire releases itself after 5000 ms; ON_AFTER_RELEASE lets
                        // the screen stay on briefly after that.
                        wakeLock.acquire(5000L);
                    } catch (Exception e) {
                        e.printStackTrace();

                        Logger.logE("WakeLocker.acquire(), Failed to call acquire method. Release wakeLocker", e);
                        release();
                    }
                }
            }
        }
    }

    /**
     * Releases the lock only if it is held, but always clears the reference; exceptions are logged
     * and not rethrown.
     */
    public void release() {
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        } catch (Exception e) {
            Logger.logE("Cannot release wake locker", e);
        }
    }
}
