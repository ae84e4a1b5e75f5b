/*
 * Shows a list of posts as feed cards on top of the ad-capable adapter base. setFeed replaces the
 * whole list and refreshes. Each row is a FeedCardView wrapped in a FeedViewHolder that binds one
 * PostModel and reports clicks to the listener. Set the listener before the rows are created,
 * because holders receive it only when they are built.
 */
package com.sollavo.v2.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.view.FeedCardView;
import com.sollavo.v2.viewholder.FeedViewHolder;
import com.sollavo.v2.viewholder.GenericViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerViewAdapterBase {
    private final List<PostModel> mDataSet;

    private GenericListAdapter.GenericListListener mListener;

    public FeedAdapter() {
        mDataSet = new ArrayList<>();
    }

    public void setFeed(List<PostModel> posts) {
        // Clears, then copies, so passing null leaves an empty feed rather than keeping the old
        // posts.
        mDataSet.clear();
        if(posts != null) {
            mDataSet.addAll(posts);
        }
        notifyDataSetChanged();
    }

    public void setOnFeedItemClickListener(GenericListAdapter.GenericListListener listener) {
        mListener = listener;
    }

    @Override
    public PostModel getItem(int position) {
        // Returns null for an empty list instead of throwing, but any other out-of-range position
        // still throws.
        return !mDataSet.isEmpty() ? mDataSet.get(position) : null;
    }

    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        FeedCardView view = new FeedCardView(parent.getContext());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each card fills the width and sizes its
        // own height.
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return view;
    }

    @NonNull
    @Override
    public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses whatever listener is set at this moment; changing it later does not update holders
        // that already exist.
        return new FeedViewHolder(onCreateItemView(parent, viewType), mListener);
    }

    @Override
    public void onBindView(@NonNull GenericViewHolder holder, int position) {
        holder.onBindView(getItem(position));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public interface OnFeedItemClickListener {
        void onFeedItemClick(PostModel feed, int position);
    }
}
