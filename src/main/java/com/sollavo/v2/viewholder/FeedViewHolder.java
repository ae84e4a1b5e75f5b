/*
 * Binds a PostModel to a FeedCardView row and sends the listener a position for a row click or a
 * touch-up on the playlist image. The position is recorded at bind time and also stored in both
 * views' tags. The handlers prefer the tag when it is set.
 */
package com.sollavo.v2.viewholder;

import android.view.MotionEvent;
import android.view.View;

import com.sollavo.core.models.PostModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.FeedCardView;

public class FeedViewHolder extends GenericViewHolder<PostModel> {
    public FeedViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
        // This tag is replaced at the end of each onBindView.
        itemView.setTag(getAdapterPosition());
    }

    @Override
    public void onBindView(final PostModel postModel, boolean isLastItem) {
        super.onBindView(postModel, isLastItem);

        position = getAdapterPosition();
        final int boundPosition = position;

        FeedCardView view = (FeedCardView) getView();
        view.getHeroView().hideChooserViewIfVisible();
        view.setDetails(postModel);

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int position = boundPosition;
                    try {
                        // Uses the tag when it is non-null and differs from boundPosition,
                        // otherwise boundPosition; a failed cast is caught and leaves
                        // boundPosition.
                        position = (v.getTag() != null) ? (boundPosition != (int)v.getTag()) ? (int)v.getTag() : boundPosition : boundPosition;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.onItemClick(getItem(), position);

                }
            }
        });

        view.getHeroView().getPlaylistImage().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Fires on touch-up only and consumes the touch, so a scroll (which cancels the
                // gesture) does not fire it and the row's click does not fire it again.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int position = boundPosition;
                    try {
                        position = (v.getTag() != null) ? (boundPosition != (int)v.getTag()) ? (int)v.getTag() : boundPosition : boundPosition;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike the row click, this path calls the listener without a null check, so
                    // this holder needs a listener.
                    listener.onItemClick(getItem(), position);
                }
                return true;
            }
        });
        // Tags are written after the handlers are attached, so both handlers read the position
        // from the latest bind.
        itemView.setTag(position);
        view.getHeroView().getPlaylistImage().setTag(position);
    }
}
