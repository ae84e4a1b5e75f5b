package com.clockbyte.admobadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView holder that wraps an item view of type V and remembers the item of type T it was
 * last bound to, so click handlers can read it back with getItem().
 */
public class ViewWrapper<T, V extends View> extends RecyclerView.ViewHolder {

    private final V view;
    private T item;

    @SuppressWarnings("unchecked")
    public ViewWrapper(View itemView) {
        super(itemView);
        view = (V) itemView;
    }

    public V getView() {
        return view;
    }

    public T getItem() {
        return item;
    }

    /**
     * Only keeps the item; subclasses bind their views and call this first.
     */
    public void onBindView(T item) {
        this.item = item;
    }
}
