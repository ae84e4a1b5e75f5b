/*
 * Records a keyboard show, hide or change with the keyboard frame, stamped with wall-clock time
 * when built.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

public final class KeyboardEvent {

    public static final String KEYBOARD_VISIBLE = "show";
    public static final String KEYBOARD_HIDDEN = "hide";
    public static final String KEYBOARD_CHANGED = "change";

    /**
     * Epoch millis at first; SessionNormalizer later rewrites it relative to the video start.
     */
    public long time;

    public String type;
    public Bounds frame;

    // Timestamp is an actual milliseconds from the epoch
    public KeyboardEvent(String type, Bounds frame) {
        this.type = type;
        this.frame = frame;
        this.time = System.currentTimeMillis();
    }
}
