/*
 * Binds a PostModel to a VideoCellView, shows played progress when the post has a show, and
 * forwards row clicks after reporting an analytics event for the post type.
 */
package com.sollavo.v2.viewholder;

import android.util.Log;
import android.view.View;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.VideoCellView;

public class VideosHolder extends GenericViewHolder<PostModel> {
    private final String TAG = getClass().getSimpleName();

    public VideosHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);

        // Attached once; getItem and the position are read at click time, so they follow the
        // latest bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // A negative position, such as RecyclerView.NO_POSITION, is clamped to 0 before it
                // reaches the listener.
                if (position < 0)
                    position = 0;
                PostModel postModel = getItem();
                // The analytics event is reported before the listener runs.
                AnalyticsHelper.reportOpenPostWithType(postModel.getType());
                listener.onItemClick(postModel, v, position);
            }
        });
    }

    @Override
    public void onBindView(final PostModel item, boolean isLastItem) {
        super.onBindView(item, isLastItem);
        // Progress needs the post's show; posts without one only log at debug level.
        if (item.getShow() != null) {
            boolean showProgressView = true;
            ((VideoCellView) itemView).showListenedProgress(showProgressView, item.getShow());
        } else {
            Log.d(TAG, "This is a video post. Cannot display played progress");
        }

        ((VideoCellView) itemView).configure(item);
    }
}
