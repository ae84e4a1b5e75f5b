/*
 * Watches an activity's content view for layout passes and reports when the soft keyboard appears
 * or disappears, with the keyboard's screen rectangle. observe installs a global layout listener
 * and keeps only a weak reference to it in a static field, so a single listener is tracked at a
 * time and stopObserving detaches whatever that field holds. On each layout the listener compares
 * the visible display frame with the root view height and calls back only when visibility flips.
 */
package com.cyvazo.sdk.smartlook.analytics.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cyvazo.sdk.smartlook.analytics.events2.Bounds;
import com.cyvazo.sdk.smartlook.analytics.events2.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.capture.view.ViewHitTester;

import java.lang.ref.WeakReference;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;

public abstract class KeyboardVisibility {

    /**
     * Last keyboard rectangle seen while visible; a hide event reports this same object, so it
     * shows where the keyboard was.
     */
    private static Bounds frame;

    private static WeakReference<ViewTreeObserver.OnGlobalLayoutListener> ref;

    private KeyboardVisibility() {
    }

    /**
     * Returns 0 once listening, 1 for a null activity, 2 when the window's softInputMode is not
     * exactly one of the three accepted values, and 3 when no content view is found.
     */
    public static int observe(Activity activity, @NonNull final KeyboardCallback callback) {
        if (activity == null)
            return 1;

        int softInputMode = activity.getWindow()
                .getAttributes().softInputMode;

        if (SOFT_INPUT_ADJUST_RESIZE != softInputMode &&
                SOFT_INPUT_STATE_UNSPECIFIED != softInputMode &&
                SOFT_INPUT_IS_FORWARD_NAVIGATION != softInputMode)
            return 2;

        final View contentView = ViewHitTester.getContentView(activity);
        if (contentView == null)
            return 3;

        ViewTreeObserver.OnGlobalLayoutListener listener = createLayoutListener(callback, contentView);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        // Only a weak reference is stored; the view tree observer holds the listener itself, and
        // stopObserving fetches it back from here.
        ref = new WeakReference<>(listener);

        return 0;
    }

    /**
     * Does nothing when no listener is recorded; otherwise it detaches the listener from the given
     * activity's content view if one exists and forgets the reference in both cases.
     */
    public static void stopObserving(Activity activity) {
        if (ref == null)
            return;

        ViewTreeObserver.OnGlobalLayoutListener listener = ref.get();

        View contentView = ViewHitTester.getContentView(activity);
        if (contentView != null)
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);

        ref.clear();
        ref = null;
    }

    @NonNull
    private static ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final KeyboardCallback callback,
                                                                                final View contentView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowFrame = new Rect();
            private boolean keyboardVisible = false;

            @Override
            public void onGlobalLayout() {
                contentView.getWindowVisibleDisplayFrame(windowFrame);

                // The keyboard counts as shown when more than 15% of the root height lies outside
                // the visible frame, e.g. root 2000 and visible height 1200 leave 800, above 300.
                final int screenHeight = contentView.getRootView().getHeight();

                // Heuristic to determine if the keyboard is visible or not
                boolean nowVisible = screenHeight - windowFrame.height() > screenHeight * .15;
                // keyboardVisible starts false, so layouts with the keyboard hidden report nothing
                // until it first appears.
                if (nowVisible == keyboardVisible) {
                    // No change
                    return;
                }

                keyboardVisible = nowVisible;

                callback.onKeyboardChanged(stateName(nowVisible), computeFrame(screenHeight, windowFrame, nowVisible));
            }
        };
    }

    /**
     * When visible, the keyboard is the strip below the visible frame: left edge, frame bottom,
     * frame width and root height minus bottom, e.g. left 0, right 1080, bottom 1200 and root 2000
     * give 0, 1200, 1080 and 800. A copy of the stored rectangle is returned on show; on hide the
     * stored object itself is returned, or an empty Bounds if nothing was stored yet.
     */
    private static Bounds computeFrame(int screenHeight, Rect windowFrame, boolean nowVisible) {
        if (nowVisible) {
            frame = new Bounds(
                    windowFrame.left,
                    windowFrame.bottom,
                    windowFrame.right - windowFrame.left,
                    screenHeight - windowFrame.bottom
            );

            return new Bounds(frame);
        } else if (frame == null)
            return new Bounds();

        return frame;
    }

    private static String stateName(boolean nowVisible) {
        return nowVisible ? KeyboardEvent.KEYBOARD_VISIBLE : KeyboardEvent.KEYBOARD_HIDDEN;
    }

    public interface KeyboardCallback {
        void onKeyboardChanged(String state, Bounds bounds);
    }
}
