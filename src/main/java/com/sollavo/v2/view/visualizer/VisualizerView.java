/*
 * A scrolling level meter that draws recent volume samples as vertical bars. Samples reach receive
 * from any thread and are posted to the main looper. There each one is wrapped in an Amplitude
 * with accent colours, appended to a list sized to the view width, and the view is redrawn. onDraw
 * walks the list left to right, drawing an upper bar above the vertical middle and a shorter
 * translucent bar below it. Left and right offsets, converted from pixels to list indices, pick
 * the entries drawn in mRenderColor instead of their own colours. The list is created by whichever
 * comes first: the first size change or the first sample.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends FrameLayout {

    /**
     * Serves both as stroke width and as the horizontal step between bars, so the list holds about
     * width / LINE_WIDTH entries.
     */
    private static final int LINE_WIDTH = 5;
    /**
     * A bar's height is amplitude / LINE_SCALE (integer division) + MIN_LINE_HEIGHT; for example
     * 3000 gives 200 + 100 = 300 px.
     */
    private static final int LINE_SCALE = 15;
    private static final int MIN_LINE_HEIGHT = 100;
    private static final int DEFAULT_NUM_COLUMNS = 20;

    /**
     * Possible values of mRenderRange, read from the second styleable attribute with top as the
     * default.
     */
    private static final int RENDAR_RANGE_TOP = 0;
    private static final int RENDAR_RANGE_BOTTOM = 1;
    private static final int RENDAR_RANGE_TOP_BOTTOM = 2;
    private float mColumnWidth;
    private float mSpace;
    private Canvas mCanvas;
    private Bitmap mCanvasBitmap;
    private Rect mRect = new Rect();
    private Paint mPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint mFadePaint = new Paint();
    private int mRenderColor;
    private int mBaseY;
    private int mRenderRange;
    float curX = 0;
    private int width;
    private int height;
    private List<Amplitude> amplitudes;
    private int amplitudeListSize;
    boolean isRecording = true;
    private int leftOffset = 0;
    private int rightOffset = 0;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

        mPaint.setColor(mRenderColor);
        mPaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setStrokeWidth(LINE_WIDTH);
        // The lower bar uses the render colour at alpha 110 of 255.
        linePaint.setColor(Color.argb(110, Color.red(mRenderColor), Color.green(mRenderColor), Color.blue(mRenderColor)));
        leftOffset = 0;
        rightOffset = 0;
    }

    /**
     * The percentage is taken with integer division before scaling; for example width 1000, 200
     * entries and offset 250 give 25%, then 25 * 200 / 100 = 50.
     */
    public void setLeftOffset(int leftOffset) {
        // Converts a pixel offset into an index in the amplitude list
        this.leftOffset = Math.round((float) ((leftOffset * 100) / width) * amplitudes.size() / 100.0F);
        callInvalidate();
    }

    public void setRightOffset(int rightOffset) {
        // The parameter counts pixels from the right edge; for example width 1000, 200 entries and
        // offset 100 give 90%, then 180, and the field below becomes 200 - 180 = 20.
        rightOffset = Math.round((float)(((width - rightOffset) * 100) / width) * amplitudes.size() / 100);
        this.rightOffset = amplitudes.size() - rightOffset;
        callInvalidate();
    }

    public void clearOffsets() {
        // Index positions stay below width, because the list keeps size * LINE_WIDTH under width,
        // so after this no entry is drawn in render colour at the right. Nothing is redrawn until
        // invalidate is called.
        rightOffset = width;
        leftOffset = 0;
    }

    public void setBaseY(int baseY) {
        mBaseY = baseY;
    }

    public void callInvalidate() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int y = height / 2;
        float startX = 0;
        for (Amplitude amplitude : amplitudes) {
            int upColor = amplitude.getUpColor();
            int downColor = amplitude.getDownColor();
            // Amplitude does not override equals, so indexOf finds the entry by identity. The
            // leftOffset > 0 guard keeps index 0 in its own colour when no left offset is set.
            if (((leftOffset > 0) && (amplitudes.indexOf(amplitude) <= leftOffset)) || (amplitudes.indexOf(amplitude) >= rightOffset)) {
                upColor = mRenderColor;
                downColor = Color.argb(110, Color.red(mRenderColor), Color.green(mRenderColor), Color.blue(mRenderColor));
            }
            int value = amplitude.getAmplitude();
            float upLineHeight = (value / LINE_SCALE) + MIN_LINE_HEIGHT;
            // The clamp stops the upper bar 50 px below the top; for example height 400 gives y
            // 200, and a value of 6000 gives 500, so the bar becomes (200 - 50) * 2 = 300.
            if ((upLineHeight / 2) > y) {
                upLineHeight = (y - 50) * 2;
            }
            // x advances before drawing, so the first bar sits at x = 5.
            startX = startX + LINE_WIDTH;
            mPaint.setColor(upColor);
            linePaint.setColor(downColor);
            canvas.drawLine(startX, y, startX, y - (upLineHeight / 2), this.mPaint);
            // The lower bar extends a fifth of the bar height below the middle.
            canvas.drawLine(startX, y + (upLineHeight / 5), startX, y, this.linePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        // Only the first size change sets the dimensions; later resizes keep the original width
        // and list capacity.
        if (amplitudes == null) {
            width = w;
            height = h;
            rightOffset = width;
            amplitudeListSize = width / LINE_WIDTH;
            amplitudes = new ArrayList<>(amplitudeListSize);
        }
    }

    /**
     * Falls back to the screen width when the view has no size yet, and never returns less than 1.
     */
    public int getAmplitydeListSize() {
        if (amplitudeListSize <= 0) {
            amplitudeListSize = getContext().getResources().getDisplayMetrics().widthPixels / LINE_WIDTH;
        }
        return (amplitudeListSize > 0) ? amplitudeListSize : 1;
    }

    public void clear() {
        amplitudes.clear();
    }

    public void addAmplitude(Amplitude amplitude) {
        // Before layout the measured width may be 0; then the trim below removes each new sample
        // at once, and the list stays empty.
        if (amplitudes == null) {
            amplitudes = new ArrayList<>();
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            rightOffset = width;
            amplitudeListSize = width / LINE_WIDTH;
        }
        amplitudes.add(amplitude); // add the new one

        // Keeps size * LINE_WIDTH below width, dropping the oldest entry; for example width 1000
        // holds at most 199 entries.
        if (amplitudes.size() * LINE_WIDTH >= width)
            amplitudes.remove(0);
    }



    protected void receive(final int volume) {
        // Posting to the main looper lets this path change the list and invalidate on the UI
        // thread, whatever thread calls receive.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Amplitude amplitude = new Amplitude();
                amplitude.setAmplitude(volume);
                int color = ContextCompat.getColor(getContext(), R.color.accent);
                amplitude.setUpColor(color);
                amplitude.setDownColor(Color.argb(110, Color.red(color), Color.green(color), Color.blue(color)));
                addAmplitude(amplitude);
                callInvalidate();
            }
        });
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    private void init(Context context, AttributeSet attrs){
        // Index 0 (colour, default white) and index 1 (render range) follow the order of the
        // VisualizerView styleable attributes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VisualizerView);
        mRenderColor = typedArray.getColor(0, Color.WHITE);
        mRenderRange = typedArray.getInteger(1, RENDAR_RANGE_TOP);
        typedArray.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Holds one sample and its two bar colours; each received sample gets a new instance.
     */
    private class Amplitude {
        private int amplitude;
        private int upColor;
        private int downColor;

        public void setAmplitude(int amplitude) {
            this.amplitude = amplitude;
        }

        public int getAmplitude() {
            return amplitude;
        }

        public void setUpColor(int color) {
            this.upColor = color;
        }

        public int getUpColor() {
            return upColor;
        }

        public void setDownColor(int color) {
            this.downColor = color;
        }

        public int getDownColor() {
            return downColor;
        }
    }
}
