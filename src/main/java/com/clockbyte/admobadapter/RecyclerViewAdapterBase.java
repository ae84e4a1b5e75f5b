package com.clockbyte.admobadapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.v2.viewholder.GenericViewHolder;

/**
 * Base of the app's list adapters: a subclass gives the item at a position, makes the item view
 * for a view type and its holder, and binds a holder in onBindView, which RecyclerView reaches
 * through onBindViewHolder.
 */
public abstract class RecyclerViewAdapterBase<T> extends RecyclerView.Adapter<GenericViewHolder<T>> {

    public abstract T getItem(int position);

    protected abstract View onCreateItemView(ViewGroup parent, int viewType);

    protected abstract void onBindView(@NonNull GenericViewHolder<T> holder, int position);

    @Override
    public void onBindViewHolder(@NonNull GenericViewHolder<T> holder, int position) {
        onBindView(holder, position);
    }
}
