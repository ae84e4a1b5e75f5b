/*
 * Binds a ShowReminderModel into a ShowReminderCellView row and reports clicks on the row to the
 * adapter's listener.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.ShowReminderCellView;

public class ReminderViewHolder extends GenericViewHolder<ShowReminderModel> {

    public ReminderViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
    }

    @Override
    public void onBindView(final ShowReminderModel item, boolean isLastItem) {
        super.onBindView(item, isLastItem);

        // The click listener is set again on every bind so that a recycled holder reports the item
        // it now shows, not one bound earlier.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read when the click happens, so it reflects later moves in
                    // the list.
                    listener.onItemClick(item, v, getAdapterPosition());
                }
            }
        });

        ((ShowReminderCellView) itemView).configure(item);
    }
}
