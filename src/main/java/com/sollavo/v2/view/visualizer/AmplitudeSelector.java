package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shades the parts of the waveform that a trim will cut off: everything left of the left marker
 * and right of the right marker's edge. Positions are x coordinates in this view, which lies over
 * the visualizer.
 */
public class AmplitudeSelector extends View {

    /**
     * Side codes of setDrawRect, as the trim screen reports them.
     */
    private static final int LEFT_SIDE = 1;
    private static final int RIGHT_SIDE = 2;

    private final Paint shade = new Paint();
    private float left;
    /**
     * Right edge of the kept part; negative while no right trim is set.
     */
    private float right = -1;

    public AmplitudeSelector(Context context) {
        this(context, null);
    }

    public AmplitudeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(Color.argb(110, 0, 0, 0));
        shade.setStyle(Paint.Style.FILL);
    }

    public void setDrawRect(float value, int side) {
        if (side == LEFT_SIDE) {
            left = Math.max(0, value);
        } else if (side == RIGHT_SIDE) {
            right = value;
        }
        invalidate();
    }

    public void clear() {
        left = 0;
        right = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (left > 0) {
            canvas.drawRect(0, 0, Math.min(left, width), height, shade);
        }
        if (right >= 0 && right < width) {
            canvas.drawRect(Math.max(right, left), 0, width, height, shade);
        }
    }
}
