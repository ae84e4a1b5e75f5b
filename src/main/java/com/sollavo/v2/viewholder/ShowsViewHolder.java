/*
 * Binds a ShowModel to a ShowCellView, forwards row clicks with the current adapter position, and
 * shows listened progress for some shows.
 */
package com.sollavo.v2.viewholder;

import android.text.TextUtils;
import android.view.View;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.ShowCellView;

public class ShowsViewHolder extends GenericViewHolder<ShowModel> {

    public ShowsViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
    }

    @Override
    public void onBindView(final ShowModel item, boolean isLastItem) {
        super.onBindView(item, isLastItem);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind time.
                listener.onItemClick(item, v, getAdapterPosition());
            }
        });

        ((ShowCellView) itemView).configure(item);

        // Progress is shown only for shows that are not endless and have a non-empty stream URL.
        boolean showProgressView = !item.isEndless() && !TextUtils.isEmpty(item.getStreamUrl());
        ((ShowCellView) itemView).showListenedProgress(showProgressView, item.getStreamUrl());
    }
}
