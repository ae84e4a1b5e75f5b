/*
 * Records the screen as a series of JPEG frames taken by a scheduled task, groups them into
 * batches, and writes for each batch a list that pairs each image with how long it was shown.
 * startRecording decides whether a screen change continues the current batch or closes it through
 * finishSession, which stops capture, saves the session and writes the frame lists before a new
 * batch is scheduled. All state is static and shared between the caller and the capture task: the
 * recording flag, frame counter, batch start time and frame list. finalizeSequence later either
 * uploads a finished batch or deletes its images.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.CaptureState;
import com.cyvazo.sdk.smartlook.analytics.events2.Bounds;
import com.cyvazo.sdk.smartlook.analytics.capture.tracking.RecordingTracker;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.network.EventReporter;
import com.cyvazo.sdk.smartlook.settings.FileUtils;
import com.cyvazo.sdk.smartlook.settings.Logger;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoRecorder {
    /**
     * One captured frame: a and b are serialized by Gson, while the transient timestamp is kept
     * only so the next frame's duration can be computed from it.
     */
    public static final class FrameInfo {

        // Field names a and b are the JSON keys written to config_raw.txt
        public String a;
        public long b;
        public transient long timestamp;

        public FrameInfo(String name, long duration, long time) {
            this.a = name;
            this.b = duration;
            this.timestamp = time;
        }
    }

    /**
     * Once stopRecording shuts this pool down, scheduleFrameCapture replaces it, because a
     * shut-down executor rejects new tasks.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);

    private static String currentScreen = null;
    /**
     * Zero means no batch has started; otherwise it drives both the 5-second continuation window
     * and the batch length limit.
     */
    public static long batchStartMillis = 0;
    /**
     * Set from the first scaled frame in rotateAndScale and not changed afterwards.
     */
    public static int videoHeight, videoWidth;
    private static int frameCounter = 0;

    /**
     * The capture task keeps running when this is false but writes nothing.
     */
    private static AtomicBoolean recording = new AtomicBoolean(false);
    private static ArrayList<FrameInfo> frames = new ArrayList<>();

    private static VideoSize dimensions;
    private static ArrayList<Future> futures = new ArrayList<>();
    private static Bitmap blankBitmap = null;
    private static RecordingTracker recordingTracker = new RecordingTracker();

    public static void startRecording(String screen, boolean finish) {

        if (dimensions == null) {
            dimensions = VideoSize.fromScreen();
        }

        Logger.debug(" : startNewRecording : currentRecordedScreen : " + currentScreen);
        Logger.debug(" : startNewRecording : screenName : " + screen);

        boolean continueInTheSameRecording = false;

        // A screen change within 5 seconds of the batch start stays in the same recording
        if (batchStartMillis == 0) {
            batchStartMillis = System.currentTimeMillis();
        } else {
            // Example: a batch started at 10000 ms and a call at 13000 gives 3000 < 5000, so
            // recording continues; a call at 16000 starts a new batch.
            continueInTheSameRecording = (System.currentTimeMillis() - batchStartMillis) < 5000;
        }


        if (continueInTheSameRecording) {
            currentScreen = screen;
            // With the executor shut down the task must be scheduled again; otherwise turning the
            // flag back on lets the running task resume.
            if (executor.isShutdown()) {
                scheduleFrameCapture();
            } else {
                recording.set(true);
            }
            return;
        }

        // Cleared first so the capture task stops writing frames before the batch is closed.
        recording.set(false);

        frameCounter = 0;
        batchStartMillis = System.currentTimeMillis();

        // finishSession stops the executor, saves the session and writes the frame lists gathered
        // so far.
        if (currentScreen != null && !currentScreen.equals(screen) || finish) {
            finishSession(false, LiveSessionManager.getSessionName(), false);
        }

        if (currentScreen != null && (!currentScreen.equals(screen) || finish)) {
            frameCounter  = 0;
            frames = new ArrayList<>();
        }

        currentScreen = screen;

        // Proceeds because recording was cleared above, unless the session may not record.
        scheduleFrameCapture();
    }

    private static void scheduleFrameCapture() {

        // Prevents a second capture task while one is active.
        if (recording.get() || !LiveSessionManager.canRecord()) {
            return;
        }

        recording.set(true);

        if (executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(2);
        }

        // File names restart at 0.jpg for every scheduled batch.
        frameCounter = 0;
        frames = new ArrayList<>();

        Runnable capturingThread = new Runnable() {
            @Override
            public void run() {
                if (recording.get()) {
                    try {
                        // Example: frame 3 with record counter 2 is written to the session's
                        // /video_images/2/3.jpg.
                        String path = FileUtils.getSessionPath("/video_images/" + LiveSessionManager.getRecordCounter() + "/", LiveSessionManager.getSessionName()) + frameCounter + ".jpg";
                        Logger.debug(" : recording : captureVideoSequenceIfPossible path : " + path);

                        Bitmap screenshotBitmap;
                        // In sensitive mode a cached black bitmap is stored instead of the screen.
                        if (!CaptureState.sensitiveMode.get()) {
                            View rootView = LiveSessionManager.getRootView();
                            // The drawing cache is turned on only while a frame is taken and is
                            // turned off again after it, even if an exception is thrown in
                            // between.
                            rootView.setDrawingCacheEnabled(true);
                            try {
                                // Rects are painted black on the raw screenshot before rotating
                                // and scaling, so they are in unscaled screen coordinates.
                                ArrayList<Bounds> rects = collectViewRects(rootView);

                                screenshotBitmap =
                                    rotateAndScale(
                                        drawViewRects(
                                            WindowCapture.captureActivity(LiveSessionManager.getActivity()), rects
                                        ), dimensions.getWidth(), dimensions.getHeight()
                                    );
                            } finally {
                                rootView.setDrawingCacheEnabled(false);
                            }
                        } else {
                            screenshotBitmap = getBlankBitmap();
                        }
                        File file = new File(path);
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            // JPEG quality 30; the stream is closed in finally even if compress or
                            // flush throws.
                            screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        if (frameCounter == 0) {
                            LiveSessionManager.ensureVideoCheck();
                        }

                        long end = System.currentTimeMillis();

                        // Example: batch start 1000, frames at 1200 and 1450 give durations 200
                        // and 250 ms; the first frame is measured from batch start, later ones
                        // from the previous frame.
                        if (frames.size() == 0) {
                            frames.add(new FrameInfo(frameCounter + ".jpg", end - batchStartMillis, end));
                        } else {
                            FrameInfo last = frames.get(frames.size() - 1);
                            frames.add(new FrameInfo(frameCounter + ".jpg", end - last.timestamp, end));
                        }

                        injectCrashlyticsSessionUrl();

                        frameCounter = frameCounter + 1;

                        // Batch length limit in ms; values below 5 become 15000. Once exceeded,
                        // startRecording with finish set closes this batch, shutting down this
                        // executor and scheduling capture on a new one.
                        long down = SdkSettings.getDuration();
                        if (down < 5) {
                            down = 15000;
                        }

                        if (System.currentTimeMillis() - batchStartMillis > down) {
                            startRecording(currentScreen, true);
                        }

                    } catch (Exception error) {
                    }
                }
            }
        };

        // Period is 1000 / fps in integer ms, e.g. fps 3 gives 333 ms; an fps of zero throws
        // ArithmeticException. Futures are kept so stopRecording can cancel them.
        futures.add(executor.scheduleAtFixedRate(capturingThread, 0, 1000 / SdkSettings.getFps(), TimeUnit.MILLISECONDS));
    }

    /**
     * Looks up a crash-reporting class by reflection so no compile-time dependency is needed; if
     * the class or method is absent the exception is ignored.
     */
    private static void injectCrashlyticsSessionUrl() {
        if (!SdkSettings.isCrashlyticsEnabled() || SdkSettings.getSdkPlayUrl() == null) {
            return;
        }

        try
        {
            Class crashlyticsClazz = Class.forName("com.crashlytics.android.Crashlytics");
            Method crashlyticsSetStringMethod = crashlyticsClazz.getMethod("setString", String.class, String.class);

            crashlyticsSetStringMethod.invoke(null, "Smartlook session URL: ", SdkSettings.getSdkPlayUrl());
        } catch (Exception e) {
        }
    }

    /**
     * Only sensitive views still referenced are hit-tested; cleared references and views with no
     * bounds are skipped. A root that is not a ViewGroup throws ClassCastException, which the
     * capture task's catch absorbs, so no frame is saved.
     */
    private static ArrayList<Bounds> collectViewRects(View rootView) {
        ArrayList<Bounds> rects = new ArrayList<>();

        for (WeakReference<View> viewRef : LiveSessionManager.getSensitiveViews()) {
            View view = viewRef.get();
            if (view != null) {
                Bounds bounds =
                        ViewHitTester.findBounds((ViewGroup) rootView, view);

                if (bounds != null) {
                    rects.add(bounds);
                }
            }
        }

        // With the webview setting off, web view bounds are also masked.
        if (!SdkSettings.isWebviewEnabled()) {
            ViewHitTester.collectWebViewBounds((ViewGroup) rootView, rects);
        }

        return rects;
    }

    private static Bitmap drawViewRects(Bitmap screenshotBitmap, ArrayList<Bounds> rects) {
        Canvas canvas = new Canvas(screenshotBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        for (Bounds bounds : rects) {
            // Canvas.drawRect takes left, top, right, bottom, so getW and getH are used as the
            // right and bottom edges.
            canvas.drawRect(bounds.getX(), bounds.getY(), bounds.getW(), bounds.getH(), paint);
        }

        return screenshotBitmap;
    }

    /**
     * Rotates for 90 or 270 degrees, then fits into width by height keeping aspect. Example:
     * 1080x1920 into 360x640 has aspect 0.5625, so h = 360 / 0.5625 = 640, then w rounds to 352
     * and h stays 640.
     */
    private static Bitmap rotateAndScale(Bitmap bitmap, int width, int height) {
        int rotation = LiveSessionManager.getOrientationDegrees();
        if (rotation == 90 || rotation == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        final float aspect = bitmap.getWidth() / (float) bitmap.getHeight();
        int w = width, h = height;
        if (w / (float) h > aspect) {
            w = (int) (h * aspect);
        } else {
            h = (int) (w / aspect);
        }
        // Odd sizes are made even before flooring to multiples of 16, e.g. 361 becomes 362, then
        // 352.
        w = w % 2 == 1 ? w + 1 : w;
        h = h % 2 == 1 ? h + 1 : h;

        // Round width and height down to multiples of 16
        w = w - w % 16;
        h = h - h % 16;

        // Only the first frame's size becomes the stored video and surface size.
        if (videoHeight == 0) {
            videoHeight = h;
            videoWidth = w;

            SdkSettings.setSurfaceHeight(h);
            SdkSettings.setSurfaceWidth(w);
        }

        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Cancels pending runs and interrupts a running one; the flag and counter are reset even if
     * the executor was already shut down.
     */
    public static void stopRecording() {

        if (!executor.isShutdown()) {
            executor.shutdownNow();

            for (Future future : futures) {
                future.cancel(true);
            }

            futures = new ArrayList<>();
        }

        recording.set(false);
        frameCounter = 0;
    }

    public static void deleteVideoImages(String sessionId) {
        FileUtils.deleteDirectory(FileUtils.getSessionPath("/video_images/", sessionId));
    }

    /**
     * Removes one sequence directory, while deleteVideoImages removes every sequence of the
     * session.
     */
    public static void deleteSequenceImages(String sessionId, int sequenceNumber) {
        FileUtils.deleteDirectory(FileUtils.getSessionPath("/video_images/" + sequenceNumber + "/", sessionId));
    }

    public static void trackSequence(@NonNull String sessionId, boolean ended, int sequenceNumber) {
        recordingTracker.track(sessionId, ended, sequenceNumber);
    }

    /**
     * If the session may record, events are flushed unless finalize is set, the session is saved
     * and the frame lists are written into directory record counter minus one; an unsuccessful
     * close tracks that sequence as not ended. Otherwise all images are deleted.
     */
    public static void finishSession(boolean closeSuccessful, String sessionId, boolean finalize) {

        stopRecording();

        if (LiveSessionManager.getSession(sessionId).canRecord()) {
            if (!finalize) {
                EventTracker.closeAndFlush(finalize, closeSuccessful, sessionId);
            }

            LiveSessionManager.getSession(sessionId).saveSession(finalize);

            writeConcatConfig(sessionId);

            if (!closeSuccessful) {
                recordingTracker.track(sessionId, false, LiveSessionManager.getSession(sessionId).getRecordCounter() - 1);
            }

        } else {
            deleteVideoImages(sessionId);
        }
    }

    /**
     * Disabled sequences lose their images and local files; ready ones are uploaded; pending ones
     * delete all session images; any other state does nothing.
     */
    public static void finalizeSequence(@NonNull String sessionId, boolean videoSequenceEnabled, int sequenceNumber) {
        if (!videoSequenceEnabled) {
            deleteSequenceImages(sessionId, sequenceNumber);
            EventReporter.clearLocalFiles(sessionId);

            return;
        }

        if (LiveSessionManager.getSession(sessionId).isRecordingReadyAt(sequenceNumber)) {
            reportSequenceEnd(sessionId, sequenceNumber);
        } else if (LiveSessionManager.getSession(sessionId).isRecordingPendingAt(sequenceNumber)) {
            deleteVideoImages(sessionId);
            EventReporter.clearLocalFiles(sessionId);
        }
    }

    private static void reportSequenceEnd(@NonNull String sessionId, int sequenceNumber) {
        EventReporter.uploadRecording(sessionId, false, String.valueOf(sequenceNumber));
    }

    private static void writeConcatConfig(@NonNull String sessionId) {
        String config = "";

        // The list is swapped first so frames appended by the capture task go to the new list, not
        // the one being written.
        ArrayList<FrameInfo> oldFrames = new ArrayList<>(frames);
        frames = new ArrayList<>();

        for (FrameInfo frame : oldFrames) {
            // Milliseconds become seconds, e.g. 250 gives 0.25.
            String durationSeconds = String.valueOf(frame.b / 1000f);
            config = config + "\nfile '" + frame.a + "'\n" + "duration " + durationSeconds + " \n";
        }

        FileUtils.writeFile(config, FileUtils.getSessionPath("/video_images/" + (LiveSessionManager.getSession(sessionId).getRecordCounter() - 1) + "/", sessionId) + "config.txt");
        // Gson writes only a and b; timestamp is transient and omitted.
        FileUtils.writeFile(new Gson().toJson(oldFrames), FileUtils.getSessionPath("/video_images/" + (LiveSessionManager.getSession(sessionId).getRecordCounter() - 1) + "/", sessionId) + "config_raw.txt");
    }

    // Black frame used while the screen must not be captured
    private static Bitmap getBlankBitmap() {
        // Created once at the first requested size and reused for every sensitive frame.
        if (blankBitmap == null) {
            blankBitmap = Bitmap.createBitmap(dimensions.getWidth(), dimensions.getHeight(), Bitmap.Config.ARGB_8888);
            blankBitmap.eraseColor(Color.BLACK);
        }
        return blankBitmap;
    }

}
