/*
 * Works out how far into a video the given position lies and shows it as a progress percentage.
 * The background step prepares a throwaway MediaPlayer on the URL passed to execute, only to read
 * its duration. onPostExecute turns position and duration into a whole percent for the listener,
 * or hides the progress.
 */
package com.sollavo.v2.asynctasks;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.math.BigDecimal;

public class VideoCellPlayedAsync extends AsyncTask<String, Void, Integer> {

    private VideoAsyncListener listener;
    private int position;
    private boolean isShowFinished;

    public interface VideoAsyncListener{
        void setCalculatedProgress(int calculatedProgress);
        void setProgressVisibility(int visibility);
        Context getExternalContext();
    }

    public VideoCellPlayedAsync(int position, boolean isShowFinished, VideoAsyncListener listener) {
        super();

        this.position = position;
        this.isShowFinished = isShowFinished;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String[] strings) {
        int mediaSessionDuration = 0;
        MediaPlayer mp = new MediaPlayer();
        try {
            // Only the first argument is read. It is parsed as a URI and prepared synchronously on
            // this worker thread.
            mp.setDataSource(listener.getExternalContext(), Uri.parse(strings[0]));
            mp.prepare();
            mediaSessionDuration = mp.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Frees the player whether or not preparing worked.
            mp.release();
        }
        return mediaSessionDuration;
    }

    @Override
    protected void onPostExecute(Integer totalDuration) {
        super.onPostExecute(totalDuration);

        // Needs a positive duration and position: position 45000 of 120000 gives 37.5, rounded
        // half up to 38. Otherwise the progress is hidden, unless the show is finished, in which
        // case visibility is left as it is.
        if (totalDuration > 0  && position > 0) {

            float percent = position*100.0f / totalDuration;
            int progress = (int) roundTo(percent, 0);

            listener.setCalculatedProgress(progress);
            listener.setProgressVisibility(View.VISIBLE);
        } else if (!isShowFinished) {
            listener.setProgressVisibility(View.INVISIBLE);
        }
    }

    private float roundTo(float value, int decimals) {
        // With 0 decimals and HALF_UP, 37.5 becomes 38 and 37.49 becomes 37.
        return new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
