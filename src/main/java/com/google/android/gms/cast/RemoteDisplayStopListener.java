/*
 * Completion listener for a Task<Void> that reports the outcome to the service. On success it
 * passes a stopped message to access$3200. On failure it passes a failure message and, if zzbr
 * holds a Callbacks object, reports a session error with Status(2202). Either way it then calls
 * access$5000 with null.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class RemoteDisplayStopListener implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    RemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$3200(this.service, "remote display stopped");
        } else {
            CastRemoteDisplayLocalService.access$3200(this.service, "Unable to stop the remote display, result unsuccessful");
            // zzbr.get() can return null, so the error callback runs only when a Callbacks object
            // is present.
            if (this.service.zzbr.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.zzbr.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        CastRemoteDisplayLocalService.access$5000(this.service, null);
    }
}
