/*
 * Runs the two-step server handshake for a session. initialize posts the SDK key, visitor id and
 * custom user data, applies the returned config and stores it in either the analytics or the
 * recording session manager. findSession then reads that stored config back to request recording
 * info. The isAnalytics flag picks which manager is read and written at every step, so both calls
 * must get the same value. Both requests are asynchronous; on any failure the analytics path moves
 * its queue on, while the recording path schedules a delayed recheck.
 */
package com.cyvazo.sdk.smartlook.network;

import android.os.Handler;

import com.cyvazo.sdk.smartlook.model.InitModel;
import com.cyvazo.sdk.smartlook.model.RecordingInfo;
import com.cyvazo.sdk.smartlook.model.RecordingInitModel;
import com.cyvazo.sdk.smartlook.model.SdkConfig;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.settings.RemoteConfigApplier;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class SessionStorage {

    /**
     * Gets session settings from server and then looks up the recording.
     *
     * @param isAnalytics selects the analytics session manager instead of the recording one
     */
    public static void initialize(final boolean isAnalytics) {

        // Built fresh from the current SdkSettings on each call, so a user id or properties set
        // before calling are the ones sent.
        InitModel initModel = new InitModel(
                SdkSettings.getSdkKey(),
                SdkSettings.getSdkVid(),
                SdkSettings.getCustomUserId(),
                SdkSettings.getCustomUserProps()
        );


        // enqueue returns at once; everything after this runs later in the Retrofit callback,
        // which on Android arrives on the main thread by default.
        ApiClient.postInit(initModel).enqueue(new Callback<SdkConfig>() {
            @Override
            public void onResponse(Call<SdkConfig> call, Response<SdkConfig> response) {
                SdkConfig sdkConfig = response.body();

                // A reply counts as failed unless all three hold: HTTP 200, a parsed body, and the
                // body's own ok flag. For example, an HTTP 500, or a 200 whose body reports not
                // ok, both go to handleFailure.
                if (response.code() != 200 || sdkConfig == null || !sdkConfig.isOk()) {

                    handleFailure();
                    return;
                }

                // The config is applied and identify is started before the config is stored;
                // identify checks its own conditions and does not wait for its reply.
                RemoteConfigApplier.applyRemoteConfig(sdkConfig);

                EventReporter.identify();

                // Storing must come before findSession, which reads the config back from the same
                // manager and returns without a request if it is absent.
                if (!isAnalytics) {
                    LiveSessionManager.setInitUserResponse(sdkConfig);
                } else {
                    SessionManager.saveSessionSettings(sdkConfig);
                }
                // The session id handed on here is always "0"; findSession stores the recording
                // info under it and uses it in its own delayed recheck.
                final String sessionId = "0";
                findSession(isAnalytics, sessionId);
            }

            @Override
            public void onFailure(Call<SdkConfig> call, Throwable t) {

                handleFailure();
            }

            // Shared by both callback methods, so an HTTP-level failure and a transport failure
            // end the same way.
            private void handleFailure() {
                if (isAnalytics) {
                    SessionManager.processNext();
                    return;
                }
                // The recheck is scheduled only when a session exists and none is waiting to be
                // saved, and the same test runs again after 4000 ms because either condition can
                // change in the meantime.
                if (LiveSessionManager.getSession("") != null && !LiveSessionManager.hasUnsavedSessions()) {
                    // new Handler() binds to the looper of the current thread, so this needs a
                    // thread with a Looper, such as the main thread Retrofit uses for callbacks by
                    // default.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (LiveSessionManager.getSession("") != null && !LiveSessionManager.hasUnsavedSessions()) {
                                LiveSessionManager.checkSessionVideo("0");
                            }
                        }
                    }, 4000);
                }
            }
        });
    }

    /**
     * Looks up the recording for the current session settings.
     *
     * @param isAnalytics selects the analytics session manager instead of the recording one
     * @param sessionId   id handed on with the recording info
     */
    public static void findSession(final boolean isAnalytics, final String sessionId) {

        // Returns without any request when the chosen manager holds no config yet, for example
        // when initialize failed or its reply has not arrived.
        if (isAnalytics) {
            if (SessionManager.getSessionSettings() == null) {
                return;
            }
        } else {
            if (LiveSessionManager.getInitUserResponse() == null) {
                return;
            }
        }
        String pid = isAnalytics ? SessionManager.getSessionSettings().getPid() : LiveSessionManager.getInitUserResponse().getPid();
        // The previous recording id from the same manager is sent along with the lookup.
        String oldRid = isAnalytics ? SessionManager.getRecordingSid() : LiveSessionManager.getRecordingSid();
        String writerHost = isAnalytics ? SessionManager.getSessionSettings().getRecording().getWriterHost() : LiveSessionManager.getInitUserResponse().getRecording().getWriterHost();
        RecordingInitModel rec = new RecordingInitModel(pid, SdkSettings.getSdkVid(), writerHost);

        // The event name passed is always the literal "find".
        ApiClient.postFind(rec, "find", oldRid).enqueue(new Callback<RecordingInfo>() {
            @Override
            public void onResponse(Call<RecordingInfo> call, Response<RecordingInfo> response) {

                RecordingInfo recordingInfo = response.body();

                // Same three-part success test as in initialize: status 200, a body, and its ok
                // flag.
                if (response.code() != 200 || recordingInfo == null || !recordingInfo.isOk()) {
                    handleFailure();
                    return;
                }

                // Session info is applied first, then the recording info is saved under sessionId
                // in the manager chosen by isAnalytics.
                RemoteConfigApplier.applySessionInfo(recordingInfo);


                if (!isAnalytics) {
                    LiveSessionManager.setRecordingResponse(recordingInfo, sessionId);
                } else {
                    SessionManager.saveRecordingInfo(recordingInfo, sessionId);
                }
            }

            @Override
            public void onFailure(Call<RecordingInfo> call, Throwable t) {

                handleFailure();
            }

            // Mirrors initialize's failure handling, but the delayed recheck uses the caller's
            // sessionId instead of "0".
            private void handleFailure() {
                if (isAnalytics) {
                    SessionManager.processNext();
                    return;
                }
                if (LiveSessionManager.getSession("") != null && !LiveSessionManager.hasUnsavedSessions()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (LiveSessionManager.getSession("") != null && !LiveSessionManager.hasUnsavedSessions()) {
                                LiveSessionManager.checkSessionVideo(sessionId);
                            }
                        }
                    }, 4000);
                }
            }
        });
    }
}
