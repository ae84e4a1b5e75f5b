/*
 * Installs a new CrashReporter as the process-wide default uncaught-exception handler.
 */
package com.cyvazo.sdk.smartlook.analytics.crash;

public final class CrashHandlerSetup {

    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
    }
}
