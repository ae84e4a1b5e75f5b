/*
 * Runs a voice-recording screen. It checks and requests storage and microphone permissions,
 * records through RecordingHelper with a one-second on-screen timer, and lets the user trim the
 * take with two draggable markers over a waveform view. It plays either the whole file through
 * MediaPlayer or only the trimmed span through AudioTrack, and can convert and upload the
 * recording with a short message. Taps arrive through handleRecordButtonClick,
 * handlePlayRevertButton, handleEditApplyButton and handleHomeButtonClick, and every UI change
 * goes back out through the RecordVoiceListener that the hosting Context implements.
 * PlayRevertState, ApplyEditState and the listener's RecordButton state together form one state
 * machine, which audio-focus changes can also drive. RecordVoiceModel supplies paths, captions and
 * file operations, and calls back into askToCalculatePosition and cut.
 */
package com.sollavo.v2.presenters;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.RecordedFilesUploader;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.models.RecordVoiceModel;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.RecordingHelper;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives audio-focus changes so recording and playback pause when another app takes focus, and
 * serves as the model's callback for trim positions and cutting.
 */
public class RecordVoicePresenter implements AudioManager.OnAudioFocusChangeListener, RecordVoiceModel.VoiceModelListener {
    private static final String TAG = "RecordVoicePresenter";
    /**
     * Sent with the system permission request; handlePermissionsResponse ignores any result that
     * carries a different code.
     */
    private static final int PERMISSION_REQUEST_CODE = 111222;
    private Context context;
    private RecordingHelper recordingHelper;
    private RecordVoiceListener listener;
    private RecordVoiceModel voiceModel;
    private VisualizerView mVisualizerView;
    private EditMarkerView leftSideCutter;
    private EditMarkerView rightSideCutter;
    private TextInputEditText editText;

    /**
     * Written by getPermissionsToAskWithRationale as a second output, and read by
     * askForPermissions right after that call to choose between the rationale dialog and the
     * system request.
     */
    private boolean showRationale = false;

    /**
     * Checked by the record-mode ticker before it reschedules itself; setting it to true stops the
     * per-second count even if a tick is already running.
     */
    private boolean shouldStopTimer = false;
    /**
     * Keeps the playback ticker reposting itself; it is cleared when playback is stopped or
     * completes.
     */
    private boolean isPlayingRecord = false;
    /**
     * Read by the background AudioTrack loop in playEditedFile after each chunk; clearing it from
     * the UI ends trimmed playback after the chunk in progress.
     */
    private volatile boolean isPlayingCut = false;
    /**
     * Created by initPlayer and released and nulled by releasePlayer, so each use either checks
     * for null or re-creates the player first.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Bound to the Looper of the thread that builds the presenter, so every timer tick runs on
     * that thread.
     */
    private Handler timeTicker;
    /**
     * Holds the most recent Runnable from startTimer so it can be removed; each startTimer call
     * replaces it.
     */
    private Runnable ticker;
    /**
     * Counts elapsed recording seconds, not a clock time. startRecord resets it to zero, but a
     * resume does not, so the cap applies to the total length of a take.
     */
    private long startRecordTime;
    private PlayRevertState playRevertState;
    private ApplyEditState applyEditState;

    /**
     * The marker fields follow one pattern: Start is the marker's X at touch-down, Delta is the
     * gap between that X and the finger, and Stop is the clamped position after a move.
     */
    private float xLeftStart;
    private float xLeftDelta;
    private float xLeftStop;
    private float xRightStart;
    private float xRightDelta;
    private float xRightStop;
    private AudioTrack audioTrack;
    /**
     * The thread started by handlePauseEdit to play the trimmed span.
     */
    private Thread cutPlaybackThread;
    /**
     * When false, a prepared MediaPlayer only shows its position and duration without starting;
     * displayRecordedAmplitude clears it and the PAUSE branch of the play button sets it.
     */
    private boolean autoplay = true;
    /**
     * Set to true on a transient focus loss while recording and to false on a permanent loss; on
     * focus gain it decides whether recording resumes by itself.
     */
    private boolean shouldResumeRecording;

    /**
     * The listener is set only when the Context implements RecordVoiceListener, and most methods
     * call it without a null check, so the hosting screen is expected to implement it.
     */
    public RecordVoicePresenter(Context context) {
        voiceModel = new RecordVoiceModel(context, this);
        if (context instanceof RecordVoiceListener)
            listener = (RecordVoiceListener) context;
        this.context = context;
        // Both buttons start in fixed states, and each handler moves them from here.
        playRevertState = PlayRevertState.PLAY;
        applyEditState = ApplyEditState.EDIT;
        timeTicker = new Handler();
        shouldResumeRecording = false;
        // Creates a player up front; preparePlayerToPlay releases it and builds a fresh one each
        // time anyway.
        initPlayer();
    }

    public void attachVisualizer(VisualizerView view) {
        mVisualizerView = view;
    }

    public void attachEditSelectors(EditMarkerView leftSideCutter, EditMarkerView rightSideCutter) {
        this.leftSideCutter = leftSideCutter;
        this.rightSideCutter = rightSideCutter;
    }

    /**
     * Called only from destroy, after the recording helper has been released.
     */
    private void detachViews() {
        mVisualizerView = null;
        leftSideCutter = null;
        rightSideCutter = null;
    }

    private boolean writePermissionDenied() {
        return checkPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean readPermissionDenied() {
        return checkPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private boolean audioRecordPermissionDenied() {
        return checkPermissionDenied(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Treats any result other than PERMISSION_GRANTED as denied.
     */
    private boolean checkPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * For each of the three permissions that is denied, either raises showRationale (when
     * checkRationale is true and the system wants an explanation) or adds the permission to the
     * returned list. Example: write denied with rationale and read denied without one gives a list
     * holding only READ_EXTERNAL_STORAGE, with showRationale set to true. Granted permissions
     * never appear in the list.
     */
    private List<String> getPermissionsToAskWithRationale(boolean checkRationale) {
        // Reset first so a flag from an earlier call cannot carry over.
        showRationale = false;
        List<String> list = new ArrayList<>();
        // Each else pairs with the inner if, so a denied permission always ends up either flagged
        // or listed, never both.
        if (writePermissionDenied())
            if (shouldShowWriteExternalRationale() && checkRationale) {
                showRationale = true;
            } else
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readPermissionDenied())
            if (shouldShowReadExternalRationale() && checkRationale) {
                showRationale = true;
            } else
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (audioRecordPermissionDenied())
            if (shouldShowRecordAudioRationale() && checkRationale) {
                showRationale = true;
            } else
                list.add(Manifest.permission.RECORD_AUDIO);

        return list;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkForPermissionsGranted() {
        // Before API 23 permissions are granted at install time, so only newer devices are checked
        // at runtime.
        if (Build.VERSION.SDK_INT >= 23)
            return !(writePermissionDenied() ||
                    readPermissionDenied() ||
                    audioRecordPermissionDenied());
        return true;
    }

    /**
     * Implemented by the hosting screen. The presenter keeps no views of its own apart from the
     * attached visualizer and markers, and pushes all other UI changes through these calls.
     */
    public interface RecordVoiceListener {
        @TargetApi(23)
        void callPermissionsRequest(String[] permissions, int requestCode);

        void permissionsGranted(boolean isGranted);

        void setButtonState(RecordButton.RecordState state);

        Activity getViewActivity();

        void showToast(String text, boolean longToast);

        void updateAmplitudeSelector(float amplitudeSelector, int fileSide);

        void showCutScreen();

        void updateTimeText(String text);

        void applyEditCallback(int resId, String buttonText, boolean isEnabled);

        void playRevertCallback(int resId, String buttonText);

        void displayRecordAmplitude();

        boolean isLiveActivity();

        RecordButton.RecordState getButtonState();

        void revertToInitial();

        void onSuccessUpload();

        void onFailedUpload();

        void closePage();

        void stopPlayer();
    }

    /**
     * Copies the list in order into an array of the same size, the form the permission request
     * call takes.
     */
    private String[] listToArray(List<String> stringList) {
        String[] strings = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            strings[i] = stringList.get(i);
        }
        return strings;
    }

    /**
     * With true, the rationale is checked first. The dialog's positive button calls back here with
     * false, so on the second pass every denied permission goes straight into the system request.
     * When all three are granted, nothing happens.
     */
    @TargetApi(23)
    public void askForPermissions(boolean shouldShowRationale) {
        List<String> permissions = getPermissionsToAskWithRationale(shouldShowRationale);
        // A pending rationale takes priority: if any permission needs one, no system request is
        // made on this pass, even for permissions that were listed.
        if (permissions.size() > 0 && !showRationale) {
            callPermissionsRequest(listToArray(permissions));
        } else if (showRationale) {
            showRationaleDialog();
        }

    }

    /**
     * Does nothing below API 23, where runtime requests do not exist.
     */
    private void callPermissionsRequest(String[] stringList) {
        if (Build.VERSION.SDK_INT >= 23) {
            listener.callPermissionsRequest(stringList, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * The dialog has only a positive button, and it re-asks without the rationale check. It is
     * shown only when the listener reports a live activity; otherwise the call does nothing.
     */
    public void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(voiceModel.getRationaleTitle());
        builder.setMessage(voiceModel.getRationaleMessage());
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    askForPermissions(false);
                }
                dialog.dismiss();

            }
        };
        builder.setPositiveButton(voiceModel.getPositiveTitle(), callback);
        if (listener != null && listener.isLiveActivity()) {
            builder.show();
        }
    }

    /**
     * These three rationale checks all go through listener.getViewActivity(), so they need a
     * listener.
     */
    @TargetApi(23)
    private boolean shouldShowWriteExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(23)
    private boolean shouldShowReadExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

    }

    @TargetApi(23)
    private boolean shouldShowRecordAudioRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The request counts as a success only when at least one result came back and all were
     * granted, so an empty array (a cancelled request) counts as a denial. On success, recording
     * starts at once, without another tap.
     */
    public void handlePermissionsResponse(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean success = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }
            listener.permissionsGranted(success);
            if (success) {
                initVoiceListener();
                startRecord();
            }
        }

    }

    /**
     * Builds the RecordingHelper only once; while one exists, later calls do nothing. Once
     * initialized, the helper is given the visualizer, so attachVisualizer should be called before
     * the first recording.
     */
    private void initVoiceListener() {
        if (recordingHelper == null) {
            Logger.logD("RecordVoicePresenter initVoiceListener. init recordingSampler");
            recordingHelper = new RecordingHelper();
            if (recordingHelper.isInitialized()) {
                recordingHelper.setSamplingInterval(100);
                recordingHelper.attachVisualizer(mVisualizerView);
                recordingHelper.setPath(voiceModel.getOutputFilePath());
                try {
                    // startRecord calls initFile(false) again right after this; resumeRecording
                    // passes true instead.
                    recordingHelper.initFile(false);
                } catch (FileNotFoundException e) {
                    Logger.logE("RecordVoicePresenter: Could not get file to write with path = " + voiceModel.getOutputFilePath(), e);
                }
            } else {
                Log.e(TAG, "Cannot start recording. Audio recorder isn't initialized");
                listener.showToast(LocaleUtils.getInstance().getString(R.string.shoutout_not_available),true);
            }
        }

    }

    /**
     * Needs recordingHelper to exist, so initVoiceListener must run first. It takes audio focus,
     * re-creates the output file, starts capture, and restarts the seconds count from zero with a
     * 1000 ms tick.
     */
    private void startRecord() {
        requestAudioFocus();
        try {
            recordingHelper.initFile(false);
        } catch (Exception e) {
            e.printStackTrace();
            abandonAudioFocus();
            listener.showToast(LocaleUtils.getInstance().getString(R.string.shoutout_not_available), true);
            listener.revertToInitial();
            return;
        }
        recordingHelper.startRecording();
        shouldStopTimer = false;
        startRecordTime = 0;
        startTimer(true, 1000);
    }

    /**
     * Continues the existing take with initFile(true) and restarts capture. Starting the timer and
     * restoring audio focus are left to the caller, handleRecordPausedState.
     */
    public void resumeRecording() {
        if (recordingHelper != null) {
            try {
                recordingHelper.initFile(true);
                recordingHelper.startRecording();
            } catch (FileNotFoundException e) {
                Logger.logE("RecordVoicePresenter: Could not resume recording. cannot get file to write");
            }
        }
    }

    private void pauseRecording() {
        if (recordingHelper != null)
            recordingHelper.stopRecording();
    }

    /**
     * Runs after a successful upload: it clears the waveform, points the helper at the model's
     * output path again, and tells the listener to show the initial screen.
     */
    private void restartRecording() {
        if (recordingHelper == null) {
            Logger.logE("RecordVoicePresenter restartRecording. recordingHelper is null for some reason");
            return;
        }
        mVisualizerView.clear();

        recordingHelper.setPath(voiceModel.getOutputFilePath());
        listener.revertToInitial();
    }

    /**
     * The view's tag must be an Integer, because the unboxing cast fails on anything else. Tag 0
     * gets the header caption and 1 the record-button caption; 2 and 3 get the play/revert and
     * edit/apply captions, but only in the INITIAL state. Any other tag leaves the text unchanged.
     */
    public void setRecordHint(TextView textView, RecordButton.RecordState state) {
        switch ((int) textView.getTag()) {
            case 0:
                textView.setText(voiceModel.getStateCaptions(state).getHeaderCaption());
                break;
            case 1:
                textView.setText(voiceModel.getStateCaptions(state).getRecordButtonString());
                break;
            case 2:
                if (state == RecordButton.RecordState.INITIAL)
                    textView.setText(voiceModel.getStateCaptions(state).getPlayRevertCaption());
                break;
            case 3:
                if (state == RecordButton.RecordState.INITIAL)
                    textView.setText(voiceModel.getStateCaptions(state).getEditApplyCaption());
                break;
        }
    }

    /**
     * In record mode, each tick adds one second, shows it, and reposts after 1000 ms whatever the
     * interval. Trace: the first tick comes at 1 s and the count reaches 31 on the tick at 31 s;
     * the next tick sees 31 > 30 and pauses the recording through handleRecordButtonClick. In
     * playback mode, the tick refreshes the position text and reposts with the same interval for
     * as long as isPlayingRecord holds.
     */
    private void startTimer(final boolean recordMode, final int interval) {

        ticker = new Runnable() {
            public void run() {
                if (recordMode) {
                    // recording is limited to about 30 seconds
                    if (startRecordTime <= 30) {
                        if (!shouldStopTimer) {
                            startRecordTime++;
                            // Elapsed seconds are turned into milliseconds since the epoch so a
                            // date formatter can render them; for example, 5 becomes 5000 ms.
                            SimpleDateFormat recordTimeFormat = new SimpleDateFormat(voiceModel.getRecordTimeFormat(), Locale.getDefault());
                            recordTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            listener.updateTimeText(recordTimeFormat.format(new Date(startRecordTime * 1000)));
                            timeTicker.postDelayed(this, 1000);
                        }

                    } else {
                        handleRecordButtonClick(RecordButton.RecordState.RECORDING);
                    }

                } else {
                    if (isPlayingRecord) {
                        playerPositionUpdater();
                        timeTicker.postDelayed(this, interval);
                    }
                }
            }
        };
        // The first tick waits one full interval; with the 0 used for playback, it runs on the
        // next pass of the looper.
        timeTicker.postDelayed(ticker, interval);
    }

    /**
     * Only when a helper exists does it release the helper, delete every recorded file and drop
     * the view references; the helper field is nulled either way.
     */
    public void destroy() {
        if (recordingHelper != null) {
            Logger.logD("RecordVoicePresenteronDestroy. Release recordSampler and set it null");
            recordingHelper.release();
            stopCutPlayback();
            voiceModel.removeAllRecordedFiles();
            detachViews();
        }
        recordingHelper = null;
    }

    /**
     * Meant for the screen's stop event. While recording, it pauses capture and redraws the
     * waveform so the take so far can be played. It always gives up audio focus and stops the
     * record ticker. When the screen is finishing, it also frees the player and detaches the
     * visualizer, but leaves releasing the helper to destroy.
     */
    public void stop(boolean isFinishing) {
        Log.d(TAG, "RecordVoiceActivity on Stop called. Record state is " + listener.getButtonState());
        if (recordingHelper != null) {
            if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                Log.d(TAG, "In RECORDING state. Pause recording");
                pauseRecording();
                Log.d(TAG, "Display amplitude");
                displayRecordedAmplitude(false);
                Log.d(TAG, "Display amplitude - SUCCESS");
            }
            Log.d(TAG, "Abandon audio focus");
            abandonAudioFocus();
            Log.d(TAG, "Abandon audio focus- SUCCESS");

            shouldStopTimer = true;
            // In PLAYING_EDIT the ticker's callbacks are left in place; only the flag above is
            // set.
            if (listener.getButtonState() != RecordButton.RecordState.PLAYING_EDIT)
                if (ticker != null) {
                    Log.d(TAG, "Remove timer's callback");
                    timeTicker.removeCallbacks(ticker);
                }

            if (isFinishing) {
                Log.d(TAG, "activity is finishing. Clear all objects.");
                releasePlayer();
                recordingHelper.detachVisualizer();
            }
        }
    }

    /**
     * The state passed in is the button's current state, and each handler moves the screen on to
     * the next one. States not listed here, such as UPLOADING, are ignored. Exceptions are logged
     * and swallowed so a tap cannot crash the screen.
     */
    public void handleRecordButtonClick(RecordButton.RecordState state) {
        AnalyticsHelper.shoutoutRecordClick(state);
        try {
            switch (state) {
                case INITIAL:
                    handleInitialState();
                    break;
                case RECORDING:
                    handleRecordingState();
                    break;
                case RECORD_PAUSED:
                    handleRecordPausedState();
                    break;
                case PLAYING_EDIT:
                    handlePlayingEdit();
                    break;
                case PAUSED_EDIT:
                    handlePauseEdit();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Oops, something happened, when record button was pressed", e);
        }
    }

    /**
     * PLAY means playback is running: the tap stops it and shows the paused button. PAUSE means
     * idle: the tap takes focus and prepares a fresh player with autoplay on, and the button is
     * updated later in onPrepared. REVERT appears only in edit mode and asks whether to discard
     * the changes.
     */
    public void handlePlayRevertButton() {
        AnalyticsHelper.shoutoutPlayRevertClick(playRevertState);
        switch (playRevertState) {
            case PLAY:
                playRevertState = PlayRevertState.PAUSE;
                stopPlay();
                listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
                break;
            case PAUSE:
                playRevertState = PlayRevertState.PLAY;
                requestAudioFocus();
                autoplay = true;
                preparePlayerToPlay();
                break;
            case REVERT:
                cancelChanges();
                break;
        }
    }

    /**
     * EDIT opens trimming: the cut screen is shown, the record button moves to PAUSED_EDIT, and
     * play/revert becomes REVERT. APPLY stops any playback, lets the model apply the trim, redraws
     * from the .wav file and returns to RECORD_PAUSED. Both buttons are refreshed afterwards, and
     * edit/apply is enabled only while in APPLY.
     */
    public void handleEditApplyButton() {
        AnalyticsHelper.shoutoutEditDoneClick(applyEditState);
        switch (applyEditState) {
            case EDIT:
                listener.showCutScreen();
                listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
                playRevertState = PlayRevertState.REVERT;
                applyEditState = ApplyEditState.APPLY;
                break;
            case APPLY:
                if (playRevertState == PlayRevertState.PLAY) {
                    stopPlay();
                }
                stopCutPlayback();
                voiceModel.applyFileChanges();
                // Runs while applyEditState is still APPLY, so displayRecordedAmplitude also calls
                // listener.displayRecordAmplitude(); moving the state reset above this line would
                // skip that call.
                displayRecordedAmplitude(true);
                listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
                playRevertState = PlayRevertState.PAUSE;
                applyEditState = ApplyEditState.EDIT;

                break;

        }
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
        listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState), voiceModel.getApplyEditCaption(applyEditState), applyEditState == ApplyEditState.APPLY);
    }


    /**
     * Outside edit mode, it stops playback and offers to delete the recording and close the page;
     * in edit mode, it only offers to discard the trim.
     */
    public void handleHomeButtonClick() {
        if (applyEditState != ApplyEditState.APPLY) {
            if (playRevertState == PlayRevertState.PLAY) {
                stopPlay();
            }

            deleteRecordedFile();
        } else {
            cancelChanges();
        }
    }

    /**
     * Asks the hosting screen to stop its own player before recording begins.
     */
    private void stopStreamPlayback() {
        listener.stopPlayer();
    }

    /**
     * PLAY means playback is in progress, PAUSE means none is, and REVERT means the button
     * discards trim changes.
     */
    public enum PlayRevertState {
        PLAY,
        PAUSE,
        REVERT
    }

    /**
     * EDIT means the edit/apply button opens the trim screen; APPLY means it commits the trim.
     */
    public enum ApplyEditState {
        EDIT,
        APPLY
    }

    /**
     * Stops other playback first, then either starts recording at once or starts the permission
     * flow; on success, the permission response starts recording itself.
     */
    private void handleInitialState() {
        stopStreamPlayback();
        if (checkForPermissionsGranted()) {
            listener.permissionsGranted(true);
            initVoiceListener();
            startRecord();
            Logger.logD("RecordVoicePresenter:RecordButton.handleInitialState() - start recording");
        } else {
            askForPermissions(true);
        }
    }

    /**
     * Pauses capture and releases focus. The stop flag and the callback removal together make sure
     * neither a queued nor a running tick reschedules. The waveform is then redrawn from the
     * recorded PCM and a player is prepared without autoplay.
     */
    private void handleRecordingState() {
        pauseRecording();
        abandonAudioFocus();
        shouldStopTimer = true;
        if (ticker != null) {
            timeTicker.removeCallbacks(ticker);
        }
        displayRecordedAmplitude(false);
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        Logger.logD("RecordVoicePresenter:RecordButton.handleRecordingState() - stop recording");
    }

    /**
     * Resumes the same take without resetting startRecordTime, so the 30-second cap counts across
     * pauses.
     */
    private void handleRecordPausedState() {
        resumeRecording();
        requestAudioFocus();
        shouldStopTimer = false;
        startTimer(true, 1000);
        listener.setButtonState(RecordButton.RecordState.RECORDING);
        voiceModel.removeTempPCM();
        Logger.logD("RecordVoicePresenter:RecordButton.handleRecordPausedState() - resume recording");
    }


    /**
     * Clearing the flag makes the loop in playEditedFile stop after its current chunk.
     */
    private void handlePlayingEdit() {
        isPlayingCut = false;
        listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
        Logger.logD("RecordVoicePresenter:RecordButton.handlePlayingEdit() - pause edit");
    }

    /**
     * The flag is set before the thread starts so the loop runs past its first chunk. Reading the
     * file and writing to AudioTrack happen off the calling thread because stream-mode writes
     * block.
     */
    private void handlePauseEdit() {
        isPlayingCut = true;
        listener.setButtonState(RecordButton.RecordState.PLAYING_EDIT);
        cutPlaybackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Logger.logD("RecordVoicePresenter:RecordButton.handlePlayingEdit() - play edit");
                playEditedFile();
            }
        });
        cutPlaybackThread.start();
    }

    /**
     * Clears the flag and waits for the trimmed-playback thread to finish its current chunk.
     */
    private void stopCutPlayback() {
        isPlayingCut = false;
        if (cutPlaybackThread != null) {
            try {
                cutPlaybackThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            cutPlaybackThread = null;
        }
    }

    /**
     * AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE exists only from API 19, so older devices ask for plain
     * AUDIOFOCUS_GAIN.
     */
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } else {
            getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        getAudioManager().abandonAudioFocus(this);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A permanent loss pauses recording with no later resume. A transient or duckable loss pauses
     * it and marks it for resuming when AUDIOFOCUS_GAIN arrives in RECORD_PAUSED. In both cases,
     * trimmed playback is stopped and full playback moves to PAUSE.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logD("RecordVoicePresenterAudio focus changed. New focus is " + PlaybackService.audioFocusChangeToString(focusChange));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (listener.getButtonState() == RecordButton.RecordState.RECORD_PAUSED) {
                    if (shouldResumeRecording)
                        handleRecordPausedState();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = false;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));

                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = true;
                    // Pauses like handleRecordingState but keeps the focus request, so that
                    // AUDIOFOCUS_GAIN is still delivered.
                    pauseRecording();
                    shouldStopTimer = true;
                    if (ticker != null) {
                        timeTicker.removeCallbacks(ticker);
                    }
                    displayRecordedAmplitude(false);
                    listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));

                }
                break;
        }
    }

    /**
     * Plays only the trimmed span of the model's file. File size is in bytes, and the start and
     * stop positions are in two-byte units. Example with 4000-byte chunks and a start of 3000:
     * after the first read the position is 2000, so nothing is written. After the second read it
     * is 4000, so startOffset = 4000 - 1000 * 2 = 2000, and bytes 6000 to 7999 of the file are
     * written. The loop ends at end of file, at the stop position, or once isPlayingCut is
     * cleared.
     */
    private void playEditedFile() {
        FileInputStream fIn = null;
        AudioTrack track = null;
        try {

            int minBufferSize = AudioTrack.getMinBufferSize(recordingHelper.getSamplerate(), AudioFormat.CHANNEL_OUT_MONO, recordingHelper.getAudioEncoder());
            fIn = new FileInputStream(
                    voiceModel.getFile());
            int size = (int) fIn.getChannel().size();
            int startPlayPosition = calculateStartPlayPosition(size);
            // round the start position up to an even number
            if (startPlayPosition % 2 == 1) {
                startPlayPosition++;
            }
            int stopPlayPosition = calculateStopPlayPosition(size);

            // Rounds the stop position down to an even value, mirroring the start rounding above.
            if (stopPlayPosition % 2 == 1) {
                stopPlayPosition--;
            }

            // Uses the recording's sample rate and encoding in mono, in stream mode, with the
            // smallest buffer the platform allows.
            audioTrack = track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    recordingHelper.getSamplerate(), AudioFormat.CHANNEL_OUT_MONO,
                    recordingHelper.getAudioEncoder(), minBufferSize,
                    AudioTrack.MODE_STREAM);

            audioTrack.play();
            // Each read tries to fill one minimum-size chunk, and the position count assumes every
            // read fills it completely.
            byte[] buffer = new byte[minBufferSize];
            int actualPosition = 0;
            boolean start = false;
            boolean stop = false;
            int startOffset, lengthOffset;
            int read;
            while ((read = fIn.read(buffer)) != -1) {
                // each read advances the position by half the buffer length
                actualPosition += buffer.length / 2;
                // The first chunk that reaches the start position is written only from the start
                // offset onward; with no left trim, it is written whole.
                if (actualPosition >= startPlayPosition && !start) {
                    if (startPlayPosition > 0) {
                        startOffset = buffer.length - (actualPosition - startPlayPosition) * 2;
                    } else {
                        startOffset = 0;
                    }
                    lengthOffset = buffer.length - startOffset;
                    if (stopPlayPosition > 0 && actualPosition >= stopPlayPosition) {
                        stop = true;
                        lengthOffset = Math.max(0, buffer.length - (actualPosition - stopPlayPosition) * 2 - startOffset);
                    }
                    start = true;
                } else if (stopPlayPosition <= 0 || actualPosition < stopPlayPosition) {
                    startOffset = 0;
                    lengthOffset = buffer.length;

                } else {
                    startOffset = 0;
                    lengthOffset = buffer.length - (actualPosition - stopPlayPosition) * 2;
                    stop = true;
                }
                if (start) {
                    // The last read may not fill the buffer; what lies past it is left from before.
                    audioTrack.write(buffer, startOffset, Math.min(lengthOffset, read - startOffset));
                }
                if (stop) {
                    break;
                }
                // Continues only while the flag is set; a cleared flag ends playback after the
                // chunk just written.
                if (isPlayingCut)
                    continue;
                break;
            }
            // Resets the flag and returns the button to PAUSED_EDIT when the loop ended by itself;
            // whoever cleared the flag has already moved the button on.
            if (isPlayingCut) {
                isPlayingCut = false;
                listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
            }
            fIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (track != null) {
                track.release();
            }
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * On touch-down, stores the gap between the marker's X and the finger so the marker does not
     * jump under the finger. Example: a marker at 120 touched at 130 gives a delta of -10, so a
     * finger at 200 places it at 190. It also records the other marker's X as the limit for this
     * drag.
     */
    public void startEditRecord(EditMarkerView editMarkerView, float x) {
        if (editMarkerView == leftSideCutter) {
            xLeftStart = editMarkerView.getX();
            xLeftDelta = xLeftStart - x;
            xRightStop = rightSideCutter.getX();
        } else {
            xRightStart = editMarkerView.getX();
            xRightDelta = xRightStart - x;
            xLeftStop = leftSideCutter.getX();
        }
    }

    public void moveEditRecord(EditMarkerView editMarkerView, float x) {
        if (editMarkerView == leftSideCutter) {
            // The left marker is kept between 0 and the right limit minus the right marker's
            // width, and is reported to the listener as side 1.
            xLeftStop = x + xLeftDelta;
            //dont't allow to move beyond left side of visualizer
            if (xLeftStop < 0)
                xLeftStop = 0;
            //left selector can't move beyond right side
            //selector minus it's width
            if (xLeftStop > (xRightStop - rightSideCutter.getWidth()))
                xLeftStop = (xRightStop - rightSideCutter.getWidth());

            editMarkerView.setX(xLeftStop);
            listener.updateAmplitudeSelector(xLeftStop, 1);
            mVisualizerView.setLeftOffset((int) xLeftStop);

        } else {
            // The right marker is kept between the left marker's X plus its width and the
            // visualizer's right edge minus its own width.
            xRightStop = x + xRightDelta;
            //right selector can't move beyond left side +  it's width.
            if (xRightStop < (xLeftStop + leftSideCutter.getWidth()))
                xRightStop = (xLeftStop + leftSideCutter.getWidth());
            //can't move beyond right side - it's width
            if (xRightStop > (mVisualizerView.getRight() - rightSideCutter.getWidth()))
                xRightStop = (mVisualizerView.getRight() - rightSideCutter.getWidth());

            editMarkerView.setX(xRightStop);

            // From here on, xRightStop holds the right marker's right edge rather than its X; that
            // edge is what gets reported as side 2 and given to the visualizer.
            xRightStop = xRightStop + rightSideCutter.getWidth();
            listener.updateAmplitudeSelector(xRightStop, 2);
            mVisualizerView.setRightOffset((int) xRightStop);
        }
    }

    /**
     * Turns the left marker's X into a percentage of the visualizer width, applies it to the file
     * size in bytes, and halves the result into two-byte units. Example: width 1000, X 250 and
     * 80000 bytes give 25%, then 20000 bytes, then 10000. A marker at 0 means no left trim.
     */
    private int calculateStartPlayPosition(int size) {
        if (xLeftStop > 0) {
            float startPercentage = xLeftStop * 100 / mVisualizerView.getWidth();
            return Math.round(size * startPercentage / 100f / 2f);
        }
        return 0;
    }

    /**
     * Works out how many bytes lie to the right of the selection and returns what remains, in
     * two-byte units. The right marker's own X is read, as xRightStop holds its right edge after a
     * drag of it. Example: width 1000, marker X 700 and a marker width of 50 give a last
     * position of 750 and an integer 25%. With 80000 bytes that is 20000 bytes, so it returns
     * (80000 - 20000) / 2 = 30000. Zero means no right trim.
     */
    private int calculateStopPlayPosition(int size) {
        if (xRightStop > 0) {
            int lastSelectorPosition = (int) rightSideCutter.getX() + rightSideCutter.getWidth();
            int rightPercentage = (int) ((mVisualizerView.getWidth() - lastSelectorPosition) * 100 / mVisualizerView.getWidth());
            int stopPosition = Math.round((float) rightPercentage * size / 100f);
            if (stopPosition > 0) {
                return (size - stopPosition) / 2;
            }
        }
        return 0;
    }

    /**
     * The partial wake lock keeps the CPU running while audio plays with the screen off; this
     * needs the WAKE_LOCK permission.
     */
    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }
    }

    /**
     * Clearing isPlayingRecord also ends the playback ticker on its next pass.
     */
    private void stopPlay() {
        abandonAudioFocus();
        isPlayingRecord = false;
        releasePlayer();
    }

    /**
     * The listeners are detached first so no callback reaches a released player; stop is called
     * only while the player is actually playing.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

        }
    }

    /**
     * Does nothing while the trim screen is in APPLY. With autoplay on, it refreshes the play
     * button, starts the zero-interval position ticker and begins playback. Either way, it shows
     * the current position and duration.
     */
    MediaPlayer.OnPreparedListener onPrepearedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (applyEditState != ApplyEditState.APPLY) {
                if (autoplay) {
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                    isPlayingRecord = true;
                    startTimer(false, 0);
                    mp.start();
                }
                playerPositionUpdater();
            }
        }
    };

    /**
     * On natural completion it releases focus, returns the button to PAUSE and lets the position
     * ticker lapse.
     */
    MediaPlayer.OnCompletionListener onComplationListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            abandonAudioFocus();
            playRevertState = PlayRevertState.PAUSE;
            listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
            isPlayingRecord = false;
        }
    };

    /**
     * Always builds a fresh player on the model's path plus ".wav". Preparation is asynchronous,
     * so playback starts only in onPrepared.
     */
    private void preparePlayerToPlay() {
        releasePlayer();
        try {
            initPlayer();
            mediaPlayer.setDataSource(voiceModel.getOutputFilePath() + ".wav");
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(onPrepearedListener);
            mediaPlayer.setOnCompletionListener(onComplationListener);
        } catch (IOException e) {
            Logger.logE("RecordVoicePresenter: preparePlayerToPlay(). Could not open recorded file", e);
        }
    }

    /**
     * Position and duration are rounded to whole seconds. Short clips override the model's format:
     * a duration of 7.4 s at position 3 shows "00:03 / 00:07", and a 25 s clip at position 5 shows
     * "00:05 / 00:25". Longer positions use the model's format.
     */
    private void playerPositionUpdater() {
        if (mediaPlayer != null) {
            String timeFormat = voiceModel.getTimeFormat();
            int timeNow = Math.round(mediaPlayer.getCurrentPosition() / 1000f);
            int songDuration = Math.round(mediaPlayer.getDuration() / 1000f);
            if (songDuration < 10) {
                timeFormat = "00:0%1$d / 00:0%2$d";
            } else if (timeNow < 10) {
                timeFormat = "00:0%1$d / 00:%2$d";
            }
            listener.updateTimeText(String.format(Locale.getDefault(), timeFormat, timeNow, songDuration));
        }
    }

    /**
     * Sets the UPLOADING state, then on a new thread converts the recorded PCM with wavToMp3 and
     * uploads the resulting .mp3 with the user's text. A conversion failure is logged and reported
     * as a failed upload, and the upload is skipped.
     */
    private void sendRecordToServer(final String userMessage) {
        listener.setButtonState(RecordButton.RecordState.UPLOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    recordingHelper.wavToMp3(voiceModel.getOutputFilePath() + ".pcm");
                } catch (IOException e) {
                    Logger.logE("RecordVoicePresenter: sendEditedFileToServer. Error convert Wav to Mp3");
                    listener.showToast(voiceModel.getUploadFailedMessage(), false);
                    listener.onFailedUpload();
                    return;
                }

                RecordedFilesUploader uploader = new RecordedFilesUploader(voiceModel.getOutputFilePath() + ".mp3", userMessage);
                uploader.setOnResponseListener(new RecordedFilesUploader.OnResponseListener() {
                    @Override
                    public void onSuccess() {
                        listener.showToast(voiceModel.getUploadSuccessMessage(), false);
                        listener.onSuccessUpload();
                        // Blocks the thread that delivers the success callback for two seconds
                        // before the files are deleted and the screen resets.
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Logger.logE("RecordVoicePresenter:sendRecordToServer().  cannot sleep thread", e);
                        }
                        voiceModel.removeAllRecordedFiles();
                        restartRecording();
                    }

                    @Override
                    public void onFailure() {
                        listener.showToast(voiceModel.getUploadFailedMessage(), false);
                        listener.onFailedUpload();
                    }
                });
                uploader.send();
            }
        }).start();
    }

    /**
     * Asks the user to confirm discarding the edit changes.
     */
    private void cancelChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // This local listener shadows the presenter's field, which is why the field is reached
        // through RecordVoicePresenter.this below.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Runs while applyEditState is still APPLY, so the recorded amplitude is
                        // shown again. The waveform is rebuilt from the model's PCM rather than
                        // the .wav file, and only then is the state set back to EDIT.
                        displayRecordedAmplitude(false);
                        applyEditState = ApplyEditState.EDIT;
                        RecordVoicePresenter.this.listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState),
                                voiceModel.getApplyEditCaption(applyEditState), applyEditState == ApplyEditState.APPLY);
                        dialog.dismiss();
                        break;
                }
            }
        };
        builder.setTitle(voiceModel.cancelChangesMessage());
        builder.setPositiveButton(voiceModel.getDeletePositive(), listener);
        builder.setNegativeButton(voiceModel.getDeleteNegative(), listener);
        if (RecordVoicePresenter.this.listener.isLiveActivity()) {
            builder.show();
        }
    }

    /**
     * Always leaves the record button in RECORD_PAUSED and play/revert in PAUSE. With apply true,
     * the waveform is built from the trimmed .wav file; otherwise, from the PCM extension the
     * model picks. A player is then prepared so the time text shows the clip's duration.
     */
    private void displayRecordedAmplitude(boolean apply) {
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        playRevertState = PlayRevertState.PAUSE;
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
        if (applyEditState == ApplyEditState.APPLY) {
            listener.displayRecordAmplitude();
        }
        try {
            String wavExtension = apply ? ".wav" : voiceModel.getCorrectPCMExtension();
            recordingHelper.generateWaveFromRecorded(wavExtension);
            // Cleared before preparing so onPrepared only updates the time text and does not start
            // playback.
            autoplay = false;
            preparePlayerToPlay();
        } catch (IOException e) {
            Log.e(TAG, "Display amplitude error: ", e);
        }
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);

    }

    /**
     * With no recording on disk, the page closes at once; otherwise, deleting needs confirmation,
     * and only the positive button clears the waveform, removes the files and closes.
     */
    private void deleteRecordedFile() {
        if (voiceModel.checkForAnyRecordExists()) {
            DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mVisualizerView.clear();
                        voiceModel.removeAllRecordedFiles();
                        listener.closePage();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(voiceModel.getDeleteMessage())
                    .setPositiveButton(voiceModel.getDeletePositive(), deleteListener)
                    .setNegativeButton(voiceModel.getDeleteNegative(), deleteListener);
            if (listener.isLiveActivity()) {
                builder.show();
            }
        } else listener.closePage();
    }

    /**
     * Closes the soft keyboard using the given view's window token.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it open.
     */
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Builds the send dialog. The editText field lets the click handler read the typed message; it
     * is nulled after either button, so the field is valid only while the dialog is open. The
     * local listener shadows the field, so the hosting screen is reached as this.listener.
     */
    public void openMessageDialog() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    sendRecordToServer(editText.getText().toString());
                    AnalyticsHelper.shoutoutSendItemClick();
                }
                hideKeyboard(editText);
                editText = null;
                dialog.dismiss();
            }
        };

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog provides the container through setView.
        View rootView = inflater.inflate(R.layout.send_recording, null, false);
        editText = (TextInputEditText) rootView.findViewById(R.id.message_to_send);
        TextInputLayout textInputLayout = (TextInputLayout) rootView.findViewById(R.id.message_to_send_layout);
        textInputLayout.setHint(voiceModel.getSendDialogTitle());
        if (editText.requestFocus()) {
            showKeyboard(editText);
        }
        final TextView charactersCounter = (TextView) rootView.findViewById(R.id.characters_counter);
        // The counter starts at 0 of a 50-character maximum.
        charactersCounter.setText(String.format(Locale.getDefault(), voiceModel.getSendFormat(), 0, 50));
        handleEditTextEvent(editText, charactersCounter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(rootView)
                .setTitle(voiceModel.getTypeYourMessageCation())
                .setPositiveButton(voiceModel.getSendPositive(), listener)
                .setNegativeButton(voiceModel.getSendNegative(), listener);
        if (this.listener.isLiveActivity()) {
            builder.show();
        }
    }

    /**
     * Keeps the counter in step with the typed length, but updates it only while the text is at
     * most 50 characters.
     */
    private void handleEditTextEvent(final TextInputEditText editText, final TextView charactersCounter) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() <= 50 && charSequence.length() >= 0) {
                    charactersCounter.setText(String.format(Locale.getDefault(), voiceModel.getSendFormat(), charSequence.length(), 50));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Only the menu item's title is set, using the model's caption.
     */
    public void translateTitle(MenuItem send) {
        send.setTitle(voiceModel.getPostCaption());
    }

    @Override
    public int askToCalculatePosition(int size, int side) {
        int startPlayPosition;
        switch (side) {
            case 0:
                startPlayPosition = calculateStartPlayPosition(size);
                break;
            default:
                startPlayPosition = calculateStopPlayPosition(size);
                break;
        }
        return startPlayPosition;
    }

    @Override
    public void cut() {
        try {
            recordingHelper.getCutWavAudio(voiceModel.getOutputFilePath() + "_temp.pcm");
        } catch (IOException e) {
            Logger.logE("RecordVoicePresenter: Cannot cut record.", e);
        }
    }

}
