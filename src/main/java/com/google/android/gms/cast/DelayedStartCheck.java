/*
 * Runnable that, when run, checks the service's zzcc flag. If the flag is false it passes a
 * message to access$3500 and calls stopSelf.
 */
package com.google.android.gms.cast;

final class DelayedStartCheck implements Runnable {
    private final CastRemoteDisplayLocalService service;

    DelayedStartCheck(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    public final void run() {
        // The capacity of 59 is only the builder's starting size, and appending the flag grows it
        // as needed.
        CastRemoteDisplayLocalService.access$3200(this.service, new StringBuilder(59).append("onCreate after delay. The local service been started: ").append(this.service.zzcc).toString());
        if (!this.service.zzcc) {
            CastRemoteDisplayLocalService.access$3500(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
