/*
 * Turns a stream of Android MotionEvents into tap, scroll, pointer-down and release reports, which
 * subclasses deliver through four abstract callbacks. handleEvent dispatches on the masked action.
 * ACTION_DOWN resets all per-gesture state. Moves add each pointer's travel into one shared
 * accumulatedDistance and may emit scrolls, and ACTION_UP or ACTION_CANCEL ends the gesture as
 * either a tap or a final scroll. Positions are kept local to the view and turned into screen
 * coordinates only when TouchPoints are built, using an offset captured at ACTION_DOWN. An
 * ACTION_DOWN must come before any ACTION_POINTER_DOWN, because only it creates startPointers and
 * lastPointers.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.touch;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.TouchPoint;
import com.cyvazo.sdk.smartlook.settings.DeviceScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TouchGestureDetector {

    /**
     * Accumulated pointer movement beyond which the gesture is no longer a tap candidate.
     */
    private static final float tapSlop = DeviceScreen.getScreenDiagonal() * 0.03f;

    /**
     * Accumulated pointer movement at which a scroll is reported.
     */
    private static final float swipeThreshold = DeviceScreen.getScreenDiagonal() * 0.07f;

    /**
     * Positions keyed by pointer id. startPointers holds where each pointer first touched and
     * feeds the tap report; lastPointers holds the latest position, so each move adds only the new
     * step.
     */
    private Map<Integer, Pointer> startPointers;
    private Map<Integer, Pointer> lastPointers;

    /**
     * Summed travel of all pointers together since ACTION_DOWN or the last reported scroll; it is
     * reset to zero each time a scroll is reported.
     */
    private float accumulatedDistance;

    /**
     * Difference between the raw screen position and the view-local position of the first pointer
     * at ACTION_DOWN; it is added to every reported point.
     */
    private float offsetX;
    private float offsetY;

    /**
     * True from ACTION_DOWN until the accumulated travel reaches tapSlop; resetting the distance
     * after a scroll does not make it true again.
     */
    private boolean tapCandidate;

    private final class Pointer {
        Pointer(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float x;
        public float y;
    }

    protected abstract void onTap(MultiTouchEvent event);

    protected abstract void onScroll(MultiTouchEvent event);

    protected abstract void onPointerDown(MultiTouchEvent event);

    protected abstract void onRelease(MultiTouchEvent event);

    protected void handleEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so multi-pointer actions match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP; any other action is ignored.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                onSecondPointerDown(event);
                break;

            case MotionEvent.ACTION_UP:
            // A cancel ends the gesture the same way a lift does, so a cancelled gesture can still
            // be reported as a tap.
            case MotionEvent.ACTION_CANCEL:
                onActionUp(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(event);
                break;

            case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                break;
        }
    }

    @SuppressLint("UseSparseArrays")
    private void onActionDown(MotionEvent event) {
        final int primaryPointerId = event.getPointerId(0);

        final float localX = event.getX(0);
        final float localY = event.getY(0);

        this.offsetX = event.getRawX() - localX;
        this.offsetY = event.getRawY() - localY;

        // Fresh maps for each gesture, so pointer ids left over from an earlier gesture are
        // dropped.
        this.startPointers = new HashMap<>();
        this.lastPointers = new HashMap<>();

        this.startPointers.put(primaryPointerId, new Pointer(localX, localY));
        this.lastPointers.put(primaryPointerId, new Pointer(localX, localY));

        this.accumulatedDistance = 0.f;

        this.tapCandidate = true;
    }

    private void onActionMove(MotionEvent event) {
        // process each pointer individually
        for (int i = 0; i < event.getPointerCount(); i += 1) {

            // Created if missing, so a move with no prior ACTION_DOWN only records positions and
            // adds no distance.
            if (this.lastPointers == null) {
                this.lastPointers = new HashMap<>();
            }

            final int pointerId = event.getPointerId(i);
            final Pointer currentPosition = new Pointer(event.getX(i), event.getY(i));
            final Pointer previousPosition = this.lastPointers.get(pointerId);

            // A pointer seen for the first time contributes no distance on this move.
            if (null != previousPosition) {
                accumulatedDistance += distanceBetween(previousPosition, currentPosition);
            }

            if (this.tapCandidate && this.accumulatedDistance >= tapSlop) {
                this.tapCandidate = false;
            }

            // Example: with a threshold of 140 and 130 already accumulated, a step of 15 gives
            // 145, so a scroll with all current pointers is reported and counting restarts at
            // zero. The check runs once per pointer, so it can fire before the remaining pointers
            // of this event are recorded.
            if (this.accumulatedDistance >= swipeThreshold) {

                this.accumulatedDistance = 0.f;

                this.onScroll(new MultiTouchEvent(eventPointers(event)));
            }

            this.lastPointers.put(pointerId, currentPosition);
        }
    }

    private void onActionUp(MotionEvent event) {
        // A tap reports where the pointers first touched down, not where they lifted.
        if (this.tapCandidate) {
            this.onTap(new MultiTouchEvent(mapPointers(this.startPointers)));
        } else {
            this.onScroll(new MultiTouchEvent(eventPointers(event)));
        }
    }

    private void onSecondPointerDown(MotionEvent event) {
        // Takes the pointer at the action index as the one that just went down.
        final int index = event.getActionIndex();
        final int secondPointerId = event.getPointerId(index);

        final Pointer pointer = new Pointer(event.getX(index), event.getY(index));

        // The same Pointer instance goes into both maps. Later moves put new Pointer objects into
        // lastPointers rather than changing this one, so the start position stays as it was.
        this.startPointers.put(secondPointerId, pointer);
        this.lastPointers.put(secondPointerId, pointer);

        this.onPointerDown(new MultiTouchEvent(eventPointers(event)));
    }

    private void onSecondPointerUp(MotionEvent event) {
        // The reported event still lists the pointer being lifted, and its map entries remain
        // until the next ACTION_DOWN.
        this.onRelease(new MultiTouchEvent(eventPointers(event)));
    }

    private float distanceBetween(Pointer start, Pointer end) {
        // Euclidean length of the step; for example, moving from (0,0) to (3,4) gives 5.
        return (float) Math.hypot(
                Math.abs(end.x - start.x),
                Math.abs(end.y - start.y));
    }

    private List<TouchPoint> eventPointers(MotionEvent event) {
        final List<TouchPoint> touchPoints = new ArrayList<>();

        for (int i = 0; i < event.getPointerCount(); i += 1) {
            final int pointerId = event.getPointerId(i);

            // The int cast truncates toward zero, so 10.9 becomes 10.
            touchPoints.add(new TouchPoint(
                    (int) (event.getX(i) + this.offsetX),
                    (int) (event.getY(i) + this.offsetY),
                    pointerId));
        }

        return touchPoints;
    }

    private List<TouchPoint> mapPointers(Map<Integer, Pointer> pointerMap) {
        final List<TouchPoint> touchPoints = new ArrayList<>();

        // Points come out in HashMap iteration order, which is not guaranteed to follow pointer
        // id.
        for (Map.Entry<Integer, Pointer> entry : pointerMap.entrySet()) {
            final int pointerId = entry.getKey();
            final Pointer pointer = entry.getValue();

            // Entries whose value is null are skipped rather than reported.
            if (pointer != null) {
                touchPoints.add(new TouchPoint(
                        (int) (pointer.x + this.offsetX),
                        (int) (pointer.y + this.offsetY),
                        pointerId));
            }
        }

        return touchPoints;
    }
}
