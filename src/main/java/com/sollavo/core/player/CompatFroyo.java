/*
 * Manages audio focus through one static listener and, on API 26 and later, one static
 * AudioFocusRequest built around that listener. Requesting and abandoning focus reuse these same
 * objects. createAudioFocus builds them, and requestAudioFocus builds them on first use.
 * abandonAudioFocus does nothing until they exist.
 */
package com.sollavo.core.player;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Audio focus for the playback service, asked with the request object on Android 8 and later and
 * with the stream call before. Focus changes go to the running PlaybackService.
 */
class CompatFroyo {

    private static AudioManager.OnAudioFocusChangeListener focusListener;
    private static AudioFocusRequest focusRequest;

    private CompatFroyo() {
    }

    /**
     * Prepares the focus request for the service that is starting (PlaybackService.getInstance()).
     */
    static void createAudioFocus() {
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // The service is looked up on each change, so no service reference is held, and a
                // change that arrives while no instance exists is dropped.
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.onAudioFocusChange(focusChange);
                }
            }
        };
        // Abandoning focus on these versions needs this same request object, which is why it is
        // kept in a static field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Media usage with music content; setWillPauseWhenDucked(false) lets the system lower
            // the volume itself on a duck.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
    }

    /**
     * @return AudioManager.AUDIOFOCUS_REQUEST_GRANTED when the focus was granted
     */
    @SuppressWarnings("deprecation")
    static int requestAudioFocus(AudioManager audioManager) {
        // Builds the listener and request here when createAudioFocus has not been called yet.
        if (focusListener == null) {
            createAudioFocus();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return audioManager.requestAudioFocus(focusRequest);
        }
        return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @SuppressWarnings("deprecation")
    static void abandonAudioFocus(AudioManager audioManager) {
        // With no listener built, focus was never requested, so there is nothing to give up.
        if (focusListener == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
    }
}
