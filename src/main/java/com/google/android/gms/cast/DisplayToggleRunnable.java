/*
 * Runnable that keeps a boolean chosen at construction and, when run, passes it with the service
 * to CastRemoteDisplayLocalService.access$3900.
 */
package com.google.android.gms.cast;

final class DisplayToggleRunnable implements Runnable {
    /**
     * Final, so every run passes the same value.
     */
    private final boolean enabled;
    private final CastRemoteDisplayLocalService service;

    DisplayToggleRunnable(CastRemoteDisplayLocalService service, boolean enabled) {
        this.service = service;
        this.enabled = enabled;
    }

    public final void run() {
        CastRemoteDisplayLocalService.access$3900(this.service, this.enabled);
    }
}
