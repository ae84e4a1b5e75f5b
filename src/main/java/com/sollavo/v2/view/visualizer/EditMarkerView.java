/*
 * Draws a trim marker and forwards its touch stream to one listener: a press starts a drag, moves
 * report the finger's screen x, and a lift or cancel ends it. Without a listener the view handles
 * touches as a plain View.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bralevio.v2.rc.R;

/**
 * A draggable trim marker over the waveform: a vertical line with a round handle at the bottom.
 * Drags are reported to the EditMarkerListener with the finger's screen x; the listener moves the
 * marker (setX) itself, so it can keep it within bounds.
 */
public class EditMarkerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only one listener is held at a time; setting another replaces it, and null turns drag
     * reporting off.
     */
    private EditMarkerListener markerListener;

    public interface EditMarkerListener {
        void markerTouchStart(EditMarkerView marker, float x);

        void markerTouchMove(EditMarkerView marker, float x);

        void markerTouchEnd(EditMarkerView marker);
    }

    public EditMarkerView(Context context) {
        this(context, null);
    }

    public EditMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.accent));
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Overloads View.setOnTouchListener by parameter type rather than overriding it.
     */
    public void setOnTouchListener(EditMarkerListener listener) {
        markerListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (markerListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from taking the gesture over, for example as a scroll, while
                // the marker is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Raw x is in screen coordinates, so it does not shift when the listener moves
                // this view with setX; event.getX would.
                markerListener.markerTouchStart(this, event.getRawX());
                return true;
            case MotionEvent.ACTION_MOVE:
                markerListener.markerTouchMove(this, event.getRawX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                markerListener.markerTouchEnd(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        // The handle's radius is half the smaller side: for a 20 by 200 px view the radius is 10,
        // and the line runs down to y 190, the handle's centre.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawLine(centerX, 0, centerX, getHeight() - radius, paint);
        canvas.drawCircle(centerX, getHeight() - radius, radius, paint);
    }
}
