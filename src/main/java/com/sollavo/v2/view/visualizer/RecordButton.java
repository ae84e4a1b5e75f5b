/*
 * Draws a filled circle in the accent colour with a white glyph chosen by the current RecordState.
 * setButtonState stores the state and redraws, and downscale and upscale animate the view's scale
 * between 0.7 and full size over 200 ms. The state only changes the drawing: the caller sets it
 * and reads it back with getButtonState, and taps reach the caller as ordinary clicks because the
 * view is clickable.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.bralevio.v2.rc.R;

/**
 * The big round button of the voice recorder. Its state is the recorder's state, and the glyph
 * inside shows what a tap does next: record (a dot), pause (two bars), play (a triangle); while
 * uploading it shows an arc and once sent a tick. The button is shown smaller while a recording is
 * on screen (downscale) and full size again on the empty screen (upscale).
 */
public class RecordButton extends View {

    /**
     * Each state picks one glyph in onDraw: INITIAL and RECORD_PAUSED a dot, RECORDING and
     * PLAYING_EDIT two bars, PAUSED_EDIT a triangle, UPLOADING an arc, UPLOADED a tick.
     */
    public enum RecordState {
        INITIAL,
        RECORDING,
        RECORD_PAUSED,
        PAUSED_EDIT,
        PLAYING_EDIT,
        UPLOADING,
        UPLOADED
    }

    private static final float SMALL_SCALE = 0.7f;
    private static final long SCALE_DURATION_MS = 200;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF bounds = new RectF();
    private RecordState state = RecordState.INITIAL;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.accent));
        glyphPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    public RecordState getButtonState() {
        return state;
    }

    public void setButtonState(RecordState state) {
        this.state = state;
        invalidate();
    }

    public void downscale() {
        animate().scaleX(SMALL_SCALE).scaleY(SMALL_SCALE).setDuration(SCALE_DURATION_MS).start();
    }

    public void upscale() {
        animate().scaleX(1f).scaleY(1f).setDuration(SCALE_DURATION_MS).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // A view with no size yet, as before layout, draws nothing.
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Glyph half-size, 40 percent of the radius: a 200 px button has radius 100 and g 40, so
        // each pause bar is 24 px wide and 80 px tall, the left one spanning cx minus 32 to cx
        // minus 8 and the right one mirrored.
        float g = radius * 0.4f;
        // Reset on every draw because the upload states switch the paint to STROKE; without this,
        // a dot drawn after the tick would come out as an outline.
        glyphPaint.setStyle(Paint.Style.FILL);
        switch (state) {
            case INITIAL:
            case RECORD_PAUSED:
                canvas.drawCircle(cx, cy, g, glyphPaint);
                break;
            case RECORDING:
            case PLAYING_EDIT:
                float barWidth = g * 0.6f;
                canvas.drawRect(cx - g * 0.8f, cy - g, cx - g * 0.8f + barWidth, cy + g, glyphPaint);
                canvas.drawRect(cx + g * 0.8f - barWidth, cy - g, cx + g * 0.8f, cy + g, glyphPaint);
                break;
            case PAUSED_EDIT:
                path.reset();
                path.moveTo(cx - g * 0.6f, cy - g);
                path.lineTo(cx + g, cy);
                path.lineTo(cx - g * 0.6f, cy + g);
                path.close();
                canvas.drawPath(path, glyphPaint);
                break;
            case UPLOADING:
                glyphPaint.setStyle(Paint.Style.STROKE);
                glyphPaint.setStrokeWidth(g * 0.25f);
                bounds.set(cx - g, cy - g, cx + g, cy + g);
                // Starts at the top (-90 degrees) and sweeps 270 degrees clockwise, a ring with a
                // quarter missing; nothing here animates it.
                canvas.drawArc(bounds, -90, 270, false, glyphPaint);
                break;
            case UPLOADED:
                glyphPaint.setStyle(Paint.Style.STROKE);
                glyphPaint.setStrokeWidth(g * 0.25f);
                path.reset();
                path.moveTo(cx - g, cy);
                path.lineTo(cx - g * 0.3f, cy + g * 0.7f);
                path.lineTo(cx + g, cy - g * 0.7f);
                canvas.drawPath(path, glyphPaint);
                break;
        }
    }
}
