// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): a result
// that reaches its callback later, on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    /** Made by the stand-ins that answer a request; the result comes with setResult. */
    public PendingResult() {
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliverIfReady();
    }

    /** Completes the request; the callback hears of it on the main thread. */
    public void setResult(R result) {
        this.result = result;
        deliverIfReady();
    }

    private void deliverIfReady() {
        if (result == null || callback == null) {
            return;
        }
        final R delivered = result;
        final ResultCallback<? super R> target = callback;
        callback = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onResult(delivered);
            }
        });
    }
}
