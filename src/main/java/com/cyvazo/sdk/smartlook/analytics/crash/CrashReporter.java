/*
 * Acts as the default uncaught-exception handler: constructing one records the current default
 * handler and registers itself in its place. On a crash it renders the stack trace as text, queues
 * it as a "CrashEvent" custom event through EventTracker, and stops capture monitoring. It then
 * passes the exception on to the handler that was default before.
 */
package com.cyvazo.sdk.smartlook.analytics.crash;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.capture.CaptureState;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter() {
        // Read before registering this instance, so the crash is forwarded to the earlier handler
        // rather than back to this one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {

        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));


        try {
            Gson gson = new Gson();
            // Gson turns the payload into a JSON string, which is parsed again into the org.json
            // object that trackCustomEvent takes.
            JSONObject jsonObject = new JSONObject(gson.toJson(new CrashPayload(stringWriter.toString())));
            EventTracker.trackCustomEvent("CrashEvent", jsonObject);
        } catch (Exception e) {
            // ignore
        } finally {
            // Runs even when building or queueing the event throws, so monitoring is stopped on
            // every crash path.
            CaptureState.stopMonitoring(true);
        }

        defaultHandler.uncaughtException(thread, exception);
    }

    private final class CrashPayload {

        // serialized under the key "a"
        @SerializedName("a")
        String stackTrace;

        public CrashPayload(String stackTrace) {
            this.stackTrace = stackTrace;
        }
    }
}
