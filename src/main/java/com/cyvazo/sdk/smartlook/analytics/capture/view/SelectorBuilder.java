/*
 * Builds SelectorEvent records for user interactions and passes each through EventFormatter. A
 * click hit tests the touch point for a clickable view, while focus events use the view they are
 * given. Every event carries the view's bounds and resource name, the activity and view class
 * names, a type, the current time and a duration. showOverlay can put a full-screen, non-touchable
 * popup over the activity that outlines the event's view frame and circles the touch point; one
 * popup at a time is held in a static field.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.TouchPosition;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.settings.EventFormatter;

import java.lang.ref.WeakReference;

public abstract class SelectorBuilder {

    private static PopupWindow popupWindow;

    private SelectorBuilder() {
    }

    /**
     * Returns null when no activity is current or no clickable view lies at the point; the
     * coordinates go to the hit test unchanged.
     */
    public static SelectorEvent createClickEvent(View decorView, TouchPosition touchPosition) {
        Activity activity = LiveSessionManager.getActivity();
        if (activity == null) {
            return null;
        }

        View view = ViewHitTester.findClickableAt(decorView, touchPosition.getX(), touchPosition.getY());
        if (view == null) {
            return null;
        }

        // Click and focus events pass -1 as their duration.
        SelectorEvent selectorEvent = buildEvent(activity, view, "click", -1L);

        EventFormatter.format(selectorEvent);

        return selectorEvent;
    }


    public static SelectorEvent createFocusStartEvent(View view, WeakReference<Activity> activityRef) {
        return createEvent(activityRef, view, "focus_start", -1L);
    }

    public static SelectorEvent createFocusExitEvent(View view, WeakReference<Activity> activityRef) {
        return createEvent(activityRef, view, "focus_exit", -1L);
    }

    /**
     * A null or cleared reference returns null; no hit test is done, and the given view is used as
     * it is.
     */
    public static SelectorEvent createEvent(WeakReference<Activity> weakReference, View view, String eventType, Long duration) {
        Activity activity =  weakReference != null ? weakReference.get() : null;
        if (activity == null) {
            return null;
        }
        SelectorEvent selectorEvent = buildEvent(activity, view, eventType, duration);
        EventFormatter.format(selectorEvent);
        return selectorEvent;
    }

    @NonNull
    private static SelectorEvent buildEvent(Activity activity, View view, String type, Long duration) {
        return new SelectorEvent(ViewHitTester.getBounds(view),
                ViewHitTester.getResourceName2(view), activity.getClass().getSimpleName(),
                view.getClass().getSimpleName(), type, System.currentTimeMillis(), duration);
    }

    /**
     * Positions are set in a posted runnable, after the popup is laid out, so its screen top is
     * known. That top converts screen coordinates into popup coordinates, e.g. a popup top of 80
     * puts a touch at y 500 at 420.
     */
    private static void showOverlay(final Activity activity, final SelectorEvent selectorEvent, final TouchPosition touchPosition) {
        final OverlayView overlayView = new OverlayView(activity);
        final PopupWindow popupWindow = showPopup(overlayView, ViewHitTester.getContentView(activity));
        popupWindow.getContentView().post(new Runnable() {
            @Override
            public void run() {
                final Rect statusBarRect = ViewHitTester.getScreenRect(popupWindow.getContentView());
                overlayView.setHighlight(selectorEvent, statusBarRect.top);
                overlayView.setTouchPoint(touchPosition, statusBarRect.top);
            }
        });
    }

    /**
     * Any earlier popup is dismissed first; if that throws, the field is cleared before being
     * replaced. The new popup fills its parent at (0,0) and is not touchable, so touches pass
     * through to the activity.
     */
    private static PopupWindow showPopup(OverlayView overlayView, View contentView) {
        if (popupWindow != null) {
            try {
                popupWindow.dismiss();
            } catch (Exception e) {
                popupWindow = null;
            }
        }

        popupWindow = new PopupWindow(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(contentView, 0, 0, 0);

        return popupWindow;
    }

    /**
     * Draws the highlighted frame as a green 5-pixel outline and the touch point as a magenta
     * circle of radius 30.
     */
    private static final class OverlayView extends View {
        private Rect highlightRect = null;
        private Point touchPoint = null;
        private Paint borderPaint = new Paint();
        private Paint touchPaint = new Paint();

        public OverlayView(Context context) {
            super(context);
            initPaints();
        }

        public OverlayView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaints();
        }

        public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initPaints();
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (highlightRect != null) {
                canvas.drawRect(highlightRect, borderPaint);
            }

            if (touchPoint != null) {
                canvas.drawCircle(touchPoint.x, touchPoint.y, 30f, touchPaint);
            }
        }

        /**
         * Moves the frame up by the popup's top, then requests a redraw.
         */
        public final void setHighlight(SelectorEvent selectorEvent, int statusBarTop) {
            Rect rect = selectorEvent.view_frame.getRectangle();
            rect.offset(0, -statusBarTop);
            this.highlightRect = rect;
            invalidate();
        }

        private void initPaints() {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(5f);
            borderPaint.setColor(0xff00ff00);

            touchPaint.setStyle(Paint.Style.STROKE);
            touchPaint.setStrokeWidth(5f);
            touchPaint.setColor(0xffff00ff);
        }

        /**
         * Does not invalidate by itself; showOverlay calls setHighlight just before, and that
         * redraw picks this point up.
         */
        public final void setTouchPoint(TouchPosition touchPosition, int statusBarTop) {
            this.touchPoint = new Point(touchPosition.getX(), touchPosition.getY() - statusBarTop);
        }
    }
}
