/*
 * Logs every broadcast it receives, and adds a debug message for the audio-becoming-noisy action,
 * as when headphones are removed; it does not stop playback itself.
 */
package com.sollavo.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {

        Log.d("MusicIntentReceiver", "" + intent);
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Logger.logD("The headphones has been removed. Stop playing");
        }
    }
}
