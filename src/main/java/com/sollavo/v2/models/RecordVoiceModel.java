/*
 * Supports a voice recording screen: it supplies localized captions and icons for each recorder
 * and toolbar state, and manages one recording's files on disk. All files share a base path chosen
 * once in the constructor, a millisecond timestamp in a per-package folder under the public Music
 * directory. They differ only by suffix: .wav, .pcm, _temp.pcm, .mp3 and a short-lived .temp.
 * Trimming reads _temp.pcm if present, else .pcm, and asks the listener for start and stop
 * positions. It writes the kept bytes to .temp, then copies them over both PCM files before
 * calling cut on the listener.
 */
package com.sollavo.v2.models;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.bralevio.v2.rc.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordVoiceModel {

    /**
     * Holds the four texts for one recorder state; getStateCaptions fills only those that apply to
     * that state.
     */
    public class Captions {


        private String editApplyCaption;
        private String playRevertCaption;
        private String headerCaption;
        private String recordButtonString;

        public String getRecordButtonString() {
            return recordButtonString;
        }

        public void setRecordButtonString(String recordButtonString) {
            this.recordButtonString = recordButtonString;
        }

        public String getHeaderCaption() {
            return headerCaption;
        }

        public void setHeaderCaption(String headerCaption) {
            this.headerCaption = headerCaption;
        }

        public String getEditApplyCaption() {
            return editApplyCaption;
        }

        public void setEditApplyCaption(String editApplyCaption) {
            this.editApplyCaption = editApplyCaption;
        }

        public String getPlayRevertCaption() {
            return playRevertCaption;
        }

        public void setPlayRevertCaption(String playRevertCaption) {
            this.playRevertCaption = playRevertCaption;
        }
    }

    /**
     * askToCalculatePosition maps the total byte length and START or STOP to a cut position, and
     * cut is called once a trim has been written.
     */
    public interface VoiceModelListener {
        void cut ();
        int askToCalculatePosition(int characterPoint, int position);
    }

    private VoiceModelListener listener;
    /**
     * Base path with no extension; every file name here is this plus a suffix.
     */
    private String outputFile;
    private static final String TAG = "RecordVoiceModel";
    /**
     * Passed to askToCalculatePosition to say which end of the cut is wanted.
     */
    public static final int START = 0;
    public static final int STOP = 1;
    private Context context;

    public RecordVoiceModel(Context context, VoiceModelListener listener){
        this.context = context;
        this.listener = listener;
        // The path is fixed for the model's life, so one model instance addresses one recording.
        this.outputFile = generatePath();
    }


    public Captions getStateCaptions (RecordButton.RecordState state) {
        Captions captions = new Captions();
        // Only INITIAL sets the play and edit captions; the other states leave them null.
        switch (state) {
            case INITIAL:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_start));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_record_time));
                captions.setPlayRevertCaption(LocaleUtils.getInstance().getString(R.string.caption_play));
                captions.setEditApplyCaption(LocaleUtils.getInstance().getString(R.string.caption_edit));
                break;
            case RECORDING:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_recording));
                break;
            case RECORD_PAUSED:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_resume));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_recorded));
                break;
            case PAUSED_EDIT:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_play));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_editing));
                break;
            case PLAYING_EDIT:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause_playback));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_editing));
                break;

        }
        return captions;
    }

    public String getRationaleTitle () {
        return LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_title);
    }

    public String getRationaleMessage () {
        return LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_message);
    }

    public String getPositiveTitle () {
        return LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button);
    }

    public @NonNull String getDeleteMessage() {
        return LocaleUtils.getInstance().getString(R.string.message_delete_record);
    }


    public String getDeletePositive(){
        return LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
    }

    public String getDeleteNegative(){
        return LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
    }

    public String getSendPositive() {
        return LocaleUtils.getInstance().getString(R.string.send_dialog_positive_title);
    }

    public String getSendNegative () {
        return LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title);
    }

    public String getUploadFailedMessage(){
        return LocaleUtils.getInstance().getString(R.string.uploader_failure_response);
    }

    public String getUploadSuccessMessage(){

        return LocaleUtils.getInstance().getString(R.string.uploader_success_response);
    }

    public String cancelChangesMessage() {
        return LocaleUtils.getInstance().getString(R.string.caption_cancel_editing);
    }

    public String getPostCaption() {
        return LocaleUtils.getInstance().getString(R.string.caption_tap_to_post);
    }

    public String getSendDialogTitle() {
        return LocaleUtils.getInstance().getString(R.string.name_file_to_post);
    }

    public String getTypeYourMessageCation(){

        return LocaleUtils.getInstance().getString(R.string.type_your_message_here);
    }

    /**
     * Icons show the action the button takes next: in PLAY state it shows pause, and in PAUSE it
     * shows play. The default covers any other value with play.
     */
    public @DrawableRes int getPlayRevertSource (RecordVoicePresenter.PlayRevertState state) {
        int source;
        switch (state) {
            case PLAY:
                source = R.drawable.pause_tool;
                break;
            case PAUSE:
                source = R.drawable.play_tool;
                break;
            case REVERT:
                source = R.drawable.cancel_editing;
                break;
            default:
                source = R.drawable.play_tool;
                break;
        }
        return source;
    }

    /**
     * Follows the same mapping as getPlayRevertSource, but the default here is the pause caption,
     * not play.
     */
    public String getPlayRevertCaption (RecordVoicePresenter.PlayRevertState state) {
        String caption;
        switch (state) {
            case PLAY:
                caption = LocaleUtils.getInstance().getString(R.string.caption_pause);
                break;
            case PAUSE:
                caption = LocaleUtils.getInstance().getString(R.string.caption_play);
                break;
            case REVERT:
                caption = LocaleUtils.getInstance().getString(R.string.action_cancel_editing);
                break;
            default:
                caption = LocaleUtils.getInstance().getString(R.string.caption_pause);
                break;
        }
        return caption;
    }

    /**
     * APPLY shows the apply icon; EDIT and any other value show the edit icon.
     */
    public @DrawableRes int getApplyEditSource (RecordVoicePresenter.ApplyEditState state) {
        int source;
        switch (state) {
            case APPLY:
                source = R.drawable.apply_editing;
                break;
            case EDIT:
                source = R.drawable.edit_tool;
                break;
            default:
                source = R.drawable.edit_tool;
                break;
        }
        return source;
    }

    public String getApplyEditCaption (RecordVoicePresenter.ApplyEditState state) {
        String caption;
        switch (state) {
            case EDIT:
                caption = LocaleUtils.getInstance().getString(R.string.caption_edit);
                break;
            case APPLY:
                caption = LocaleUtils.getInstance().getString(R.string.action_apply_editing);
                break;
            default:
                caption = LocaleUtils.getInstance().getString(R.string.caption_edit);
                break;
        }
        return caption;
    }

    /**
     * Deletes every form the recording may take. Each result is only logged, and false means that
     * file was absent or could not be deleted. The .temp file is not touched here, since
     * applyFileChanges removes it itself.
     */
    public void removeAllRecordedFiles() {
        File file = new File(outputFile + ".wav");
        boolean deleted = file.delete();
        Log.d(TAG, ": deleting .wav result = " + deleted);

        file = new File(outputFile + ".pcm");
        deleted = file.delete();
        Log.d(TAG, ": deleting .pcm result = " + deleted);

        file = new File(outputFile + "_temp" + ".pcm");
        deleted = file.delete();
        Log.d(TAG, ": deleting _temp.pcm result = " + deleted);

        file = new File(outputFile + ".mp3");
        deleted = file.delete();
        Log.d(TAG, ": deleting .mp3 result = " + deleted);
    }

    /**
     * Removing the trimmed copy makes getFile and getCorrectPCMExtension fall back to the plain
     * .pcm.
     */
    public void removeTempPCM (){
        File file = new File(getOutputFilePath() + "_temp.pcm");
        file.delete();
    }

    /**
     * checks for any recorded file exists on disk
     * @return true if any file exists
     */
    public boolean checkForAnyRecordExists () {
        // Checks the suffixes in order and stops at the first file found.
        File wavFile = new File(outputFile + ".wav");
        boolean exists = wavFile.exists();
        if (!exists) {
            wavFile = new File(outputFile + ".pcm");
            exists = wavFile.exists();
        }
        if (!exists) {
            wavFile = new File(outputFile + "_temp" + ".pcm");
            exists = wavFile.exists();
        }
        if(!exists){
            wavFile = new File(outputFile + "" + ".mp3");
            exists = wavFile.exists();
        }
        return exists;
    }

    private String generatePath(){
        // The folder is named after the package and created on first use. The mkdirs result is
        // ignored; if it fails, later writes to this path throw.
        String dirPath = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        File dir = new File(dirPath + "/" + context.getPackageName());
        if (!dir.exists()){
            dir.mkdirs();
        }


        // The timestamp stem keeps each model's base path apart from earlier recordings in the
        // same folder.
        return new File(dir.getAbsolutePath() + "/" + System.currentTimeMillis()).getAbsolutePath();

    }

    public String getOutputFilePath(){
        return outputFile;
    }

    public String getRecordTimeFormat (){
        // Minutes are fixed as 00, and only the ss seconds field varies.
        return "00:ss";
    }

    public String getSendFormat (){
        // Positional format: 3 and 10 give "3 / 10".
        return "%1$d / %2$d";
    }

    public File getFile (){
        File out;

        // Prefers the trimmed _temp.pcm, else the raw .pcm, which may not exist either; a File is
        // returned either way.
        out = new File(getOutputFilePath() + "_temp" + ".pcm");
        if(!out.exists()){
            out = new File(getOutputFilePath() + "" + ".pcm");
        }
        return out;
    }


    public String getTimeFormat(){
        // Seconds are not zero-padded: 5 and 30 give "00:5 / 00:30".
        return "00:%1$d / 00:%2$d";
    }

    public String getCorrectPCMExtension(){
        File file = new File(outputFile + "_temp" + ".pcm");
        // Suffix of the PCM file that getFile would pick, for callers that build the path
        // themselves.
        return file.exists() ? "_temp.pcm" : ".pcm";
    }

    /**
     * Will cut out file from entered prefix to suffix
     */
    public void applyFileChanges(){
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(getFile());

            File tempFile = new File(getOutputFilePath() + ".temp");
            fileOutputStream = new FileOutputStream(tempFile);


            // The file size in bytes, cast to int, is what the listener turns into start and stop
            // positions.
            int totalTemAudioLen = (int) fileInputStream.getChannel().size();


            int startingCutPositionFromUI = listener.askToCalculatePosition(totalTemAudioLen, START);
            // Positions are doubled into byte offsets, so both are even.
            startingCutPositionFromUI *= 2;
            if(startingCutPositionFromUI % 2 == 1){
                startingCutPositionFromUI ++;
            }
            // An end of 0 or less means no end cut, and the copy runs to the end of the file.
            int endingCutPositionFromUI = listener.askToCalculatePosition(totalTemAudioLen, STOP);
            endingCutPositionFromUI *= 2;
            if(endingCutPositionFromUI % 2 == 1){
                endingCutPositionFromUI --;
            }

            int bytesReaded = 0;
            byte[] data = new byte[5 * 1024];
            boolean started = false;
            boolean cuted = false;
            // Offsets are tracked by adding the full 5120-byte buffer length per read. Trace with
            // start 6000 and end 12000: the first chunk ends at 5120, before start, and is
            // skipped. The second ends at 10240, so writing begins at index 880, covering offsets
            // 6000 to 10239. The third ends at 15360, past end, so only its first 1760 bytes go
            // out, ending at 11999, and the loop stops.
            int read;
            while ((read = fileInputStream.read(data)) != -1){

                bytesReaded += data.length;
                int i;
                int iLen;
                // Chunks before the start and every chunk after writing began take this branch;
                // only the chunk that contains the start takes the else branch.
                if(bytesReaded < startingCutPositionFromUI || started){
                    if(endingCutPositionFromUI > 0 && bytesReaded >= endingCutPositionFromUI){
                        cuted = true;
                        iLen = data.length - (bytesReaded - endingCutPositionFromUI);
                        if(iLen < 0){
                            iLen = data.length;
                        }
                        i = 0;
                    } else {
                        iLen = data.length;
                        i = 0;
                    }
                } else {
                    started = true;
                    // A start of 0 writes the first chunk from index 0.
                    i = startingCutPositionFromUI > 0 ? (data.length - (bytesReaded - startingCutPositionFromUI)) : 0;
                    iLen = data.length - i;
                    if(endingCutPositionFromUI > 0 && bytesReaded >= endingCutPositionFromUI){
                        cuted = true;
                        iLen = Math.max(0, data.length - (bytesReaded - endingCutPositionFromUI) - i);
                    }
                }
                if(started){
                    // The last read may not fill the buffer; what lies past it is left from before.
                    fileOutputStream.write(data, i, Math.min(iLen, read - i));
                }
                if(cuted){
                    break;
                }
            }

            fileInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            // Order matters: the trimmed bytes reach both PCM files before cut notifies the
            // listener, and .temp is deleted only after copying.
            copyTempFiles();
            listener.cut();
            tempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(fileOutputStream);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Overwrites both _temp.pcm and .pcm with the .temp contents, so after a trim the raw and
     * trimmed PCM are identical and a later trim starts from the trimmed audio.
     */
    private void copyTempFiles() throws IOException {
        FileInputStream fileInputStream = new FileInputStream(new File(getOutputFilePath() + ".temp"));
        FileOutputStream outputTempFileStream = null;
        FileOutputStream outputFileStream = null;
        try {
            File oldTemp = new File(getOutputFilePath() + "_temp" + ".pcm");
            if(oldTemp.exists()){
                oldTemp.delete();
            }

            outputTempFileStream = new FileOutputStream( new File(getOutputFilePath() + "_temp" + ".pcm"));
            outputFileStream = new FileOutputStream(new File(getOutputFilePath() + ".pcm"));

            // The whole .temp file is loaded into one array sized to its length.
            byte[] bytes = new byte[(int) fileInputStream.getChannel().size()];
            int count = fileInputStream.read(bytes);
            outputTempFileStream.write(bytes, 0, count);
            outputFileStream.write(bytes, 0, count);

            outputTempFileStream.flush();
            outputFileStream.flush();
            outputTempFileStream.close();
            fileInputStream.close();
            outputFileStream.close();
        } finally {
            closeQuietly(outputTempFileStream);
            closeQuietly(fileInputStream);
            closeQuietly(outputFileStream);
        }
    }


}
