package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Image view whose height follows its width by a ratio (width / height), such as 16/9 for a hero
 * image. With useMeasuredDimention(true) the ratio is ignored and the view keeps the size its
 * layout gives it.
 */
public class RatioImageView extends SimpleDraweeView {

    private float imageRatio;
    private boolean useMeasuredDimension;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RatioImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public void setImageRatio(float ratio) {
        if (ratio != imageRatio) {
            imageRatio = ratio;
            requestLayout();
        }
    }

    public void useMeasuredDimention(boolean useMeasured) {
        if (useMeasured != useMeasuredDimension) {
            useMeasuredDimension = useMeasured;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!useMeasuredDimension && imageRatio > 0) {
            int width = getMeasuredWidth();
            if (width > 0) {
                setMeasuredDimension(width, Math.round(width / imageRatio));
            }
        }
    }
}
