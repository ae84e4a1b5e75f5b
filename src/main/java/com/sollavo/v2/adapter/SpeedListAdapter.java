/*
 * Lists a fixed array of items as single TextViews and highlights one chosen position with accent
 * text on the selected-drawer background, while the other rows are black on white. The caller sets
 * the highlighted index with setSelectedPosition, and getView reads it each time a row is bound,
 * so the highlight moves once the list rebinds.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralevio.v2.rc.R;

public class SpeedListAdapter<T> extends BaseAdapter {
    /**
     * Starts at 0, so the first row is highlighted until another index is set.
     */
    private int selectedPosition;
    private T[] data;
    private int resourceId;
    private Context ctx;

    public SpeedListAdapter(@NonNull Context ctx, int resourceId, @NonNull T[] data) {
        this.data = data;
        this.resourceId = resourceId;
        this.ctx = ctx;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public T getItem(int i) {
        return data[i];
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public @NonNull View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // The layout given as resourceId must have a TextView as its root, because both recycled
        // and newly inflated views are cast to one; items are cast to String when shown.
        TextView tv = (TextView) view;
        if (tv == null) {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            tv = (TextView) inflater.inflate(resourceId, viewGroup, false);
        }

        tv.setText((String) data[i]);

        // Both branches set text and background colors, so a recycled row that was highlighted is
        // reset when it shows another position.
        if (i == selectedPosition) {
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.accent));
            tv.setBackgroundColor(ContextCompat.getColor(ctx, R.color.drawer_bg_selected));
        } else {
            tv.setTextColor(Color.BLACK);
            tv.setBackgroundColor(Color.WHITE);
        }
        return tv;
    }
}
