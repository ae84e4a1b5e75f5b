/*
 * Binds a SongModel to a SongCellView and forwards row clicks with the item, the view and the
 * current adapter position.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.SongModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.SongCellView;

public class SongsViewHolder extends GenericViewHolder<SongModel> {

    public SongsViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
    }

    @Override
    public void onBindView(final SongModel item, boolean isLastItem) {
        super.onBindView(item, isLastItem);

        // Each bind replaces the listener, so a click reports the item from the latest bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, v, getAdapterPosition());
            }
        });

        ((SongCellView) itemView).configure(item);
    }
}
