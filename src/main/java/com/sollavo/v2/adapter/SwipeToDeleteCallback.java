/*
 * Lets RecyclerView rows be swiped away to delete them, drawing an accent-colored strip with a
 * delete icon behind the row as it slides. The swipe direction is chosen once at construction from
 * the locale, and drags are refused. A finished swipe passes the row's adapter position to the
 * SwipeListener. Swiping can be switched off and on at runtime through setSwipeEnabled, which
 * ItemTouchHelper reads through isItemViewSwipeEnabled.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private SwipeListener listener;
    private final ColorDrawable background;
    private Drawable deleteIcon;
    private boolean isSwipeEnabled = true;

    public SwipeToDeleteCallback(Context ctx, SwipeListener listener) {
        // No drag directions are given, and the only swipe direction is left in right-to-left
        // locales and right otherwise.
        super(0, LocaleUtils.getInstance().isRtlLocale() ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
        this.listener = listener;
        background = new ColorDrawable(ctx.getResources().getColor(R.color.accent));
        deleteIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_delete);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The position is read from the holder when the swipe completes, and removing the item is
        // left to the listener.
        listener.onDeleteItem(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The superclass applies the row's translation by dX before the strip and icon are
        // positioned.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // Extra width in pixels that the strip extends beyond the distance swiped.
        int bgPaddingRight = 20;
        View reminderView = viewHolder.itemView;
        int reminderHeight = reminderView.getHeight();
        // Centers the icon vertically, and the same margin is used to inset it from the row edge.
        // Example: a row 100 tall with an icon 24 tall gives a margin of 38, so the icon spans row
        // top + 38 to row top + 62.
        int margin = (reminderHeight - deleteIcon.getIntrinsicHeight()) / 2;
        int top = reminderView.getTop() + margin;
        int bottom = top + deleteIcon.getIntrinsicHeight();

        // Positive dX means the row moves right: the icon sits at the left edge and the strip runs
        // from the row's left to left + dX + 20. Negative dX mirrors this at the right edge.
        if (dX > 0) {
            int left = reminderView.getLeft() + margin;
            int right = left + deleteIcon.getIntrinsicWidth();
            deleteIcon.setBounds(left, top, right, bottom);
            background.setBounds(reminderView.getLeft(), reminderView.getTop(), reminderView.getLeft() + (int) dX + bgPaddingRight, reminderView.getBottom());
        } else if (dX < 0) {
            int right = reminderView.getRight() - margin;
            int left = right - deleteIcon.getIntrinsicWidth();
            deleteIcon.setBounds(left, top, right, bottom);
            background.setBounds(reminderView.getRight() + (int) dX - bgPaddingRight, reminderView.getTop(), reminderView.getRight(), reminderView.getBottom());
        } else {
            // With no offset the strip collapses to zero size, and the icon's bounds are left as
            // they were.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        deleteIcon.draw(c);
    }

    public void setSwipeEnabled(boolean isEnabled) {
        isSwipeEnabled = isEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return isSwipeEnabled;
    }

    /**
     * Receives the adapter position of a fully swiped row.
     */
    public interface SwipeListener {
        void onDeleteItem(int position);
    }
}
