/*
 * Owns one stored session folder and drives its upload pipeline. The constructor reloads the
 * cached SdkConfig and every per-recording RecordingInfo. start then either calls
 * SessionStorage.initialize or checks for pending uploads. Each call uploads at most one item:
 * uploadVideo hands the first folder without session_record.mp4 to VideoRecorder, or else sends
 * one finished video. When video is not allowed or none exists it moves to uploadAnalytics, which
 * sends the first non-empty batch. When nothing is left, the folder is deleted and SessionManager
 * starts the next session. Further progress depends on these methods being called again from
 * outside, for example through saveRecordingInfo.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.os.Build;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoRecorder;
import com.cyvazo.sdk.smartlook.network.EventReporter;
import com.cyvazo.sdk.smartlook.network.SessionStorage;
import com.cyvazo.sdk.smartlook.model.EventBatch;
import com.cyvazo.sdk.smartlook.model.RecordingInfo;
import com.cyvazo.sdk.smartlook.model.SdkConfig;
import com.cyvazo.sdk.smartlook.settings.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class SessionStore {

    private String sessionId;
    private SdkConfig sessionSettings;
    /**
     * Keyed by recording directory name. checkPendingUploads assumes the same names appear under
     * /session_setting/, /video_images/ and /analytics/.
     */
    private HashMap<String, RecordingInfo> recordingInfos = new HashMap<>();
    /**
     * Names of the video and analytics folders; as a Set, a name found in both counts once. It is
     * only ever added to, never cleared.
     */
    private Set<String> pendingUploads = new HashSet<>();
    /**
     * Set only by saveRecordingInfo, so recordings restored from the cache leave it null.
     */
    private String recordingSid = null;

    public SessionStore(String sessionId) {
        this.sessionId = sessionId;

        loadCachedSettings();
    }

    public void start() {
        // Without cached settings, nothing is uploaded; SessionStorage.initialize(true) is called
        // instead.
        if (sessionSettings == null) {
            SessionStorage.initialize(true);
        } else {
            checkPendingUploads();
        }
    }

    private void loadCachedSettings() {
        sessionSettings = FileUtils.loadObjectFromCache("/session_setting/session_init_info.txt", sessionId, SdkConfig.class);
        File setupDir = new File(FileUtils.getSessionPath("/session_setting/", sessionId));
        // Every entry not ending in txt, which excludes session_init_info.txt, is treated as a
        // recording directory.
        File[] recordingDirs = setupDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.getName().endsWith("txt");
            }
        });

        // listFiles returns null when the folder is missing, and that counts as zero recordings.
        int recs = recordingDirs == null ? 0 : recordingDirs.length;
        for (int i = 0; i < recs; i++) {
            RecordingInfo recInfo = FileUtils.loadObjectFromCache("/session_setting/" + recordingDirs[i].getName() + "/session_recording_info.txt", sessionId, RecordingInfo.class);
            // Directories without a readable info file are left out of the map, so their uploads
            // later trigger a lookup in checkPendingUploads.
            if (recInfo != null) {
                recordingInfos.put(recordingDirs[i].getName(), recInfo);
            }
        }
    }

    private void checkPendingUploads() {
        if (FileUtils.hasSessionFiles("/video_images/", sessionId)) {
            File[] files = new File(FileUtils.getSessionPath("/video_images/", sessionId)).listFiles();
            int vidImages = files == null ? 0 : files.length;
            for (int i = 0; i < vidImages; i++) {
                pendingUploads.add(files[i].getName());
            }
        }

        if (FileUtils.hasSessionFiles("/analytics/", sessionId)) {
            File[] files = new File(FileUtils.getSessionPath("/analytics/", sessionId)).listFiles();
            int caches = files == null ? 0 : files.length;
            for (int i = 0; i < caches; i++) {
                pendingUploads.add(files[i].getName());
            }
        }

        // check that every pending upload has its recording info
        boolean nextSession = false;
        // Only the first folder missing its recording info triggers SessionStorage.findSession,
        // and no upload starts in that call. Uploading waits until saveRecordingInfo supplies the
        // info and runs this check again.
        for (String dirId : pendingUploads) {
            if (!recordingInfos.containsKey(dirId)) {
                SessionStorage.findSession(true, dirId);
                nextSession = true;
                break;
            }
        }

        if (!nextSession) {
            uploadVideo();
        }
    }

    public void uploadVideo() {
        // Video needs both permission and API level 18 (JELLY_BEAN_MR2) or higher. Without either
        // one, or with no video folders, the frames are deleted and the analytics step runs
        // instead.
        if (!isRecordingAllowedNow() || !FileUtils.hasSessionFiles("/video_images/", sessionId)) {
            deleteVideoImages();
            uploadAnalytics();
            return;
        }

        File[] files = new File(FileUtils.getSessionPath("/video_images/", sessionId)).listFiles();

        int length = files == null ? 0 : files.length;
        boolean uploading = false;
        // First pass: the first folder without session_record.mp4 is handed to
        // VideoRecorder.trackSequence, and nothing is uploaded in this call. Folder names must be
        // integers, or parseInt throws.
        for (int i = 0; i < length; i++) {
            int order = Integer.parseInt(files[i].getName());
            if (!FileUtils.sessionExists("/video_images/" + order + "/session_record.mp4", sessionId)) {
                VideoRecorder.trackSequence(sessionId, true, order);
                uploading = true;
                break;
            }
        }

        if (!uploading) {
            // Runs only when every folder already has its video, and sends just the first one
            // listed. For example, with folders 3 and 5 both holding an mp4, only the first listed
            // goes up now.
            for (int i = 0; i < length; i++) {
                String folder = files[i].getName();
                if (!FileUtils.sessionExists("/video_images/" + folder + "/session_record.mp4", sessionId)) {
                    continue;
                }

                EventReporter.uploadRecording(sessionId, true, folder);

                break;
            }
        }
    }


    public void uploadAnalytics() {
        // Without permission, or with no analytics files, the whole session folder is removed,
        // which also advances SessionManager to the next session.
        if (!isAnalyticsAllowedNow() || !FileUtils.hasSessionFiles("/analytics/", sessionId)) {
            deleteSession();
            return;
        }

        File[] files = new File(FileUtils.getSessionPath("/analytics/", sessionId)).listFiles();
        int caches = files == null ? 0 : files.length;
        boolean uploading = false;

        for (int i = 0; i < caches; i++) {
            String analyticsDir = "/analytics/" + files[i].getName() + "/";

            ArrayList<AnalyticsEvent> analyticsList = FileUtils.loadCachedEvents(sessionId, analyticsDir);

            String cacheUrl = FileUtils.getSessionPath(analyticsDir, sessionId);
            // Empty caches are skipped. The first non-empty one is sent together with its folder
            // path and name, and the loop stops there.
            if (analyticsList.size() > 0) {
                EventReporter.uploadEvents(cacheUrl, null, new EventBatch(analyticsList), true, files[i].getName());
                uploading = true;
                break;
            }
        }

        // Every cache was empty, so the session ends here.
        if (!uploading) {
            deleteSession();
        }
    }

    public void deleteVideoImages() {
        // Removes only the frames folder; settings and analytics remain on disk.
        FileUtils.deleteSafely(FileUtils.getSessionPath("/video_images/", sessionId));
    }

    public void deleteSession() {
        // Removes the whole session folder, then asks SessionManager to start the next queued
        // session, if there is one.
        FileUtils.deleteSafely(FileUtils.getSessionPath("/", sessionId));

        SessionManager.processNextSession();
    }

    public void saveSessionSettings(SdkConfig setupModel) {
        // Kept in memory and written as JSON to session_init_info.txt, the file loadCachedSettings
        // reads back.
        sessionSettings = setupModel;
        FileUtils.writeFile(new Gson().toJson(setupModel),
                FileUtils.getSessionPath("/session_setting/", sessionId) + "session_init_info.txt");
    }

    public void saveRecordingInfo(RecordingInfo recordingInfo, String dirId) {
        // Stores the info under its directory and makes its sid the current one. It then saves the
        // info where loadCachedSettings looks and runs checkPendingUploads again, which may start
        // an upload.
        recordingInfos.put(dirId, recordingInfo);
        recordingSid = recordingInfo.getSid();

        FileUtils.writeFile(new Gson().toJson(recordingInfo),
                FileUtils.getSessionPath("/session_setting/" + dirId + "/", sessionId) + "session_recording_info.txt");

        checkPendingUploads();
    }

    public SdkConfig getSessionSettings() {
        return sessionSettings;
    }

    public RecordingInfo getRecordingInfo(String uuid) {
        return recordingInfos.get(uuid);
    }

    public String getRecordingSid() {
        return recordingSid;
    }

    private boolean isRecordingAllowedNow() {
        // Null settings count as allowed, so video from a session whose config was never saved can
        // still be sent.
        return (sessionSettings == null || sessionSettings.isRecordingAllowed()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private boolean isAnalyticsAllowedNow() {
        // Same null rule as for video, but with no API level check.
        return sessionSettings == null || sessionSettings.isAnalyticsAllowed();
    }
}
