/*
 * Runnable that captures a service and a NotificationSettings object at construction and, when
 * run, passes both to CastRemoteDisplayLocalService.access$4000.
 */
package com.google.android.gms.cast;

final class NotificationSettingsRunnable implements Runnable {
    private final CastRemoteDisplayLocalService service;
    /**
     * Only the reference is stored, so changes made to the object before run are what access$4000
     * receives.
     */
    private final CastRemoteDisplayLocalService.NotificationSettings settings;

    NotificationSettingsRunnable(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    public final void run() {
        CastRemoteDisplayLocalService.access$4000(this.service, this.settings);
    }
}
