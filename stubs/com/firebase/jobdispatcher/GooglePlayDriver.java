// Stand-in for Firebase JobDispatcher's GooglePlayDriver (com.firebase.jobdispatcher), which no
// registry serves. No Play services are here: the driver only holds the context the stand-in
// dispatcher runs its jobs with.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
