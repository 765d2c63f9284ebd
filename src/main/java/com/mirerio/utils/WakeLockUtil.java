/*
 * Holds one screen-bright wake lock tied to the context that last called keepCreenWake. A call
 * from a different context releases the old lock if it is held and creates a new one. A repeat
 * call from the same context only acquires the lock again when it is no longer held.
 */
package com.mirerio.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on for the screen that asked last; a new screen takes the lock over.
 */
public class WakeLockUtil {
    private static WakeLockUtil instance;
    private PowerManager.WakeLock wakeLock;
    /**
     * Compared by identity, so a new instance of the same screen counts as a new owner.
     */
    private Context owner;

    private WakeLockUtil() {
    }

    public static synchronized WakeLockUtil getInstance() {
        if (instance == null) {
            instance = new WakeLockUtil();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public void keepCreenWake(Context context) {
        if (owner != context) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ON_AFTER_RELEASE keeps the screen lit a little longer once the lock is released.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "mirerio:capture");
            owner = context;
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }
}
