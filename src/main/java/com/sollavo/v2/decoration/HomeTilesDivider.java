package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralevio.v2.rc.R;

/**
 * Gaps between the tiles of the home grid: each tile gets half a gap on every side, so neighbouring
 * tiles are a full gap apart. Rows that span the whole grid (headers, the hero) get no gaps.
 */
public class HomeTilesDivider extends RecyclerView.ItemDecoration {

    private final int mHalfSpace;
    private final int mSpanCount;

    public HomeTilesDivider(Context context, int spanCount) {
        int space = context.getResources().getDimensionPixelSize(R.dimen.very_small_padding);
        mHalfSpace = Math.max(1, space / 2);
        mSpanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanSize = 1;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            spanSize = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize();
        }
        if (spanSize >= mSpanCount) {
            outRect.setEmpty();
        } else {
            outRect.set(mHalfSpace, mHalfSpace, mHalfSpace, mHalfSpace);
        }
    }
}
