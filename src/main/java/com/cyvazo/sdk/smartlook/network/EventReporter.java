/*
 * Uploads a finished session's video and event batches and sends identify and referrer-update
 * calls, reading ids and hosts from whichever session manager the analytics flag selects. Each
 * upload first checks connectivity, then reads local files and stored server replies, then calls
 * updateSession before enqueueing the request. Outcomes flow back through the managers: on the
 * analytics path failures call SessionManager.processNext and successes resume or flush, while the
 * recording path removes local files through clearLocalFiles. Every request is asynchronous, so
 * these methods return before the server replies.
 */
package com.cyvazo.sdk.smartlook.network;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.events2.RecordData;
import com.cyvazo.sdk.smartlook.analytics.events2.SessionNormalizer;
import com.cyvazo.sdk.smartlook.model.EventBatch;
import com.cyvazo.sdk.smartlook.model.GeneralResponse;
import com.cyvazo.sdk.smartlook.model.IdentifyModel;
import com.cyvazo.sdk.smartlook.model.SessionUpdateModel;
import com.cyvazo.sdk.smartlook.settings.FileUtils;
import com.cyvazo.sdk.smartlook.settings.Logger;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class EventReporter {

    public static void uploadRecording(final String sessionId, final boolean analytics, final String sessionDuration) {

        // Uploading goes ahead when the mobile-data setting allows it or a connected Wi-Fi network
        // is present; otherwise the analytics path moves its queue on and the recording path
        // returns, leaving the files on disk for a later attempt.
        boolean canUploadData = SdkSettings.isMobileDataEnabled()
                || ConnectivityChecker.isNetworkAvailable();

        if (!canUploadData) {
            if (analytics) {
                SessionManager.processNext();
            }
            return;
        }
        // the recording folder path
        String videoFolderPath = FileUtils.getSessionPath("/video_images/" + sessionDuration + "/", sessionId);
        // Video and session data live in separate folders, each keyed by the sessionDuration
        // value, and the file names inside them are fixed.
        String videoFilePath = videoFolderPath + "session_record.mp4";

        // the session folder path
        final String sessionFolderPath = FileUtils.getSessionPath("/session/" + sessionDuration + "/", sessionId);

        // check files
        File video = new File(videoFilePath);
        // A parse exception is swallowed and leaves sessionInfo null, so a missing or malformed
        // session.txt is handled by the check below.
        String sessionInfoJson = FileUtils.readFile(sessionFolderPath + "session.txt");
        SessionNormalizer sessionInfo = null;
        try {
            sessionInfo = new Gson().fromJson(sessionInfoJson, SessionNormalizer.class);
        } catch (Exception e) {
        }

        // Without session info there is nothing to upload: the recording path removes the session
        // directory if nothing else is stored in it, and the analytics path resumes the session
        // with true.
        if (sessionInfoJson == null || sessionInfo == null) {
            if (!analytics) {
                clearLocalFiles(sessionId);
            } else {
                SessionManager.resumeSession(true);
            }
            return;
        }

        //get video file
        RequestBody requestReader = RequestBody.create(MediaType.parse("multipart/form-data"), video);
        // The video goes as form part "video_data" under its own file name; OkHttp reads the file
        // while writing the request, not here.
        MultipartBody.Part part = MultipartBody.Part.createFormData("video_data", video.getName(), requestReader);

        //get session info file
        RequestBody sessionInfoReader = RequestBody.create(MediaType.parse("multipart/form-data"), sessionInfoJson);

        //get recording meta data
        RecordData recordData = new RecordData(
                sessionDuration,
                sessionInfo.getSession_start(),
                sessionInfo.getSession_duration()
        );


        // Recording metadata combines the sessionDuration key with the start time and duration
        // read from session.txt, sent as a JSON form part.
        RequestBody recordDataBody = RequestBody.create(MediaType.parse("multipart/form-data"), new Gson().toJson(recordData));

        // the duration stored next to the video
        String durationMillis = FileUtils.readFile(videoFolderPath + "config_duration.txt");
        // A missing or empty config_duration.txt ends the upload the same way as missing session
        // info.
        if (durationMillis == null || durationMillis.equals("")) {
            if (!analytics) {
                clearLocalFiles(sessionId);
            } else {
                SessionManager.resumeSession(true);
            }
            return;
        }

        // The file must hold a plain number: surrounding whitespace is trimmed, but any other text
        // makes parseLong throw NumberFormatException out of this method.
        long timeDuration = Long.parseLong(durationMillis.trim());

        String writerHost;
        String storeGroup;
        String rid;
        String vid;
        if (analytics) {
            // The analytics path needs both the stored settings and the recording info for this
            // sessionDuration; without either it resumes the session instead of uploading.
            if (SessionManager.getSessionSettings() == null || SessionManager.getRecordingInfo(sessionDuration) == null) {
                SessionManager.resumeSession(true);
                return;
            }
            writerHost = SessionManager.getSessionSettings().getRecording().getWriterHost();
            storeGroup = SessionManager.getSessionSettings().getOptions().getStoreGroup();
            rid = SessionManager.getRecordingInfo(sessionDuration).getRid();
            vid = SessionManager.getSessionSettings().getVid();
        } else {
            // The recording path reads everything from the session instance for sessionId, whereas
            // the analytics path reads the manager's current state.
            if (LiveSessionManager.getSession(sessionId).getInitUserResponse() == null
                    || LiveSessionManager.getSession(sessionId).getRecordingResponse(sessionDuration) == null) {
                clearLocalFiles(sessionId);
                return;
            }
            writerHost = LiveSessionManager.getSession(sessionId).getInitUserResponse().getRecording().getWriterHost();
            storeGroup = LiveSessionManager.getSession(sessionId).getInitUserResponse().getOptions().getStoreGroup();
            rid = LiveSessionManager.getSession(sessionId).getRecordingResponse(sessionDuration).getRid();
            vid = LiveSessionManager.getSession(sessionId).getInitUserResponse().getVid();
        }

        // Starts the referrer update first; it is a separate request and is not awaited.
        updateSession();
        // The write URL is built from the writer host named in the server's init reply, so uploads
        // go wherever that reply points.
        String url = ApiClient.urlProvider.getScheme() + "://" + writerHost + "/write";

        // The manager host and the parsed duration travel alongside the three form parts.
        ApiClient.postVideo(part, sessionInfoReader, recordDataBody, url, storeGroup, rid, vid, ApiClient.urlProvider.getHost(), timeDuration).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // files uploaded, clean up a session
                FileUtils.deleteSafely(videoFolderPath);
                // Both folders are removed before clearLocalFiles runs, so its check no longer
                // sees this upload's video files.
                FileUtils.deleteSafely(sessionFolderPath);

                Logger.log("UploadApiCallsHandler", "videoFolderPath=[" + videoFolderPath + "]", new Object[0]);

                if (!analytics) {
                    clearLocalFiles(sessionId);
                    // After cleanup, stored analytics sessions are loaded only when a visitor id
                    // is known.
                    if (SdkSettings.getSdkVid() != null) {
                        SessionManager.loadSessions();
                    }
                } else {
                    SessionManager.resumeSession(false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A failed recording upload deletes nothing, so its files stay for another
                // attempt.
                if (analytics) {
                    SessionManager.processNext();
                }
            }
        });
    }

    /**
     * Uploads the given event batch to the analytics writer host.
     */
    public static void uploadEvents(final String sessionId, final File[] filesToDelete, @NonNull EventBatch eventBatch, final boolean analytics, final String sessionDuration) {

        // Same connectivity gate as uploadRecording: mobile data allowed or Wi-Fi connected.
        boolean canUploadData = SdkSettings.isMobileDataEnabled()
                || ConnectivityChecker.isNetworkAvailable();

        if (!canUploadData) {
            if (analytics) {
                SessionManager.processNext();
            }
            return;
        }


        String writerHost;
        String storeGroup;
        String rid;
        String vid;
        String sid;
        String pid;
        if (analytics) {
            // Both paths need stored settings plus the recording info for sessionDuration; the
            // writer host here is the analytics one, not the recording one.
            if (SessionManager.getSessionSettings() == null || SessionManager.getRecordingInfo(sessionDuration) == null) {
                try {
                    // sessionId is used as a file path here; deletion errors are ignored so the
                    // flush below still runs.
                    FileUtils.deleteSafely(sessionId);
                } catch (Exception e) {
                }
                SessionManager.flushAnalytics();
                return;
            }
            writerHost = SessionManager.getSessionSettings().getAnalytics().getWriterHost();
            storeGroup = SessionManager.getSessionSettings().getOptions().getStoreGroup();
            rid = SessionManager.getRecordingInfo(sessionDuration).getRid();
            vid = SessionManager.getSessionSettings().getVid();
            sid = SessionManager.getRecordingInfo(sessionDuration).getSid();
            pid = SessionManager.getSessionSettings().getPid();
        } else {
            // The recording path reads LiveSessionManager's current replies rather than a per-session
            // instance, and returns without cleanup when either is missing.
            if (LiveSessionManager.getInitUserResponse() == null || LiveSessionManager.getRecordingResponse(sessionDuration) == null) {
                return;
            }
            writerHost = LiveSessionManager.getInitUserResponse().getAnalytics().getWriterHost();
            storeGroup = LiveSessionManager.getInitUserResponse().getOptions().getStoreGroup();
            rid = LiveSessionManager.getRecordingResponse(sessionDuration).getRid();
            vid = LiveSessionManager.getInitUserResponse().getVid();
            sid = LiveSessionManager.getRecordingResponse(sessionDuration).getSid();
            pid = LiveSessionManager.getInitUserResponse().getPid();
        }

        updateSession();

        // Only the batch's events list is sent, not the whole batch object.
        ApiClient.postEvents(
                eventBatch.events,
                ApiClient.urlProvider.getScheme() + "://" + writerHost + "/rec/events/android",
                rid, sid, vid, pid, storeGroup
        ).enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                // Only the status code decides success here; the body's ok flag is not read.
                if (response.code() == 200) {
                    if (analytics) {
                        FileUtils.deleteSafely(sessionId); // remove sessionId file
                        SessionManager.flushAnalytics();
                    } else {
                        // On the recording path sessionId names a batch file or directory to
                        // delete; when it is null the given files are deleted instead.
                        if (sessionId != null) {
                            FileUtils.deleteFileOrDirectory(sessionId);
                        } else {
                            FileUtils.deleteFiles(filesToDelete);
                        }
                    }
                    return;
                }

                handleFailure();
            }

            @Override
            public void onFailure(Call<GeneralResponse> call, Throwable t) {
                handleFailure();
            }

            // The recording path does nothing on failure, so the batch files stay on disk.
            private void handleFailure() {
                if (analytics) {
                    SessionManager.processNext();
                }
            }
        });
    }

    public static void identify() {

        // Sends nothing unless a visitor id and custom user id are set, identify has not yet
        // succeeded, and the consent setting allows it.
        if (TextUtils.isEmpty(SdkSettings.getSdkVid()) || TextUtils.isEmpty(SdkSettings.getCustomUserId()) ||
                SdkSettings.isIdentifyAlreadyDone() || !SdkSettings.isConsentApi()) {

            return;
        }

        IdentifyModel identifyModel = new IdentifyModel(SdkSettings.getSdkVid(), SdkSettings.getCustomUserId(), SdkSettings.getCustomUserProps());

        ApiClient.postIdentify(identifyModel).enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                GeneralResponse generalResponse = response.body();

                // Both flags are set only on full success, so any failure leaves identify to run
                // again on its next call.
                if (response.code() == 200 && generalResponse != null && generalResponse.isOk()) {
                    SdkSettings.setIdentifyAlreadyDone(true);
                    SdkSettings.setIdentifySent(true);
                }
            }

            @Override
            public void onFailure(Call<GeneralResponse> call, Throwable t) {
            }
        });
    }

    public static void updateSession() {

        // Runs only while the force flag is set; the flag is cleared only after a successful
        // reply, so every upload retries the update until one succeeds.
        if (!SdkSettings.isReferrerUpdateForce()) {
            return;
        }

        // Uses the session LiveSessionManager returns for null; without that session, its init reply,
        // a recording sid or a visitor id, no update is sent.
        final SessionInstance session = LiveSessionManager.getSession(null);
        if (session == null || session.getInitUserResponse() == null) return;

        final String sid = session.getRecordingSid();
        final String vid = session.getInitUserResponse().getVid();

        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(vid)) {
            return;
        }

        SessionUpdateModel updateModel = new SessionUpdateModel(vid, sid, SdkSettings.getReferrerValue(), SdkSettings.getReferrerSource());

        ApiClient.postUpdate(updateModel).enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                GeneralResponse generalResponse = response.body();

                if (response.code() == 200 && generalResponse != null && generalResponse.isOk()) {
                    SdkSettings.setReferrerUpdateForce(false);
                }
            }

            @Override
            public void onFailure(Call<GeneralResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Deletes local file if there are not any other stored.
     */
    public static void clearLocalFiles(String sessionId) {
        // The whole session directory is deleted only when neither its analytics nor its
        // video_images subfolder still holds files, so pending data of the other kind survives.
        if (!FileUtils.hasSessionFiles("/analytics/", sessionId)
                && !FileUtils.hasSessionFiles("/video_images/", sessionId)) {
            FileUtils.deleteSafely(FileUtils.getSessionPath("/", sessionId));
        }
    }
}
