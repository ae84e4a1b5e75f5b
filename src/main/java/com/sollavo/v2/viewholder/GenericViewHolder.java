/*
 * Base row holder that keeps the click listener and an optional divider, and hides the divider
 * under the last item on each bind.
 */
package com.sollavo.v2.viewholder;

import android.support.annotation.CallSuper;
import android.view.View;

import com.clockbyte.admobadapter.ViewWrapper;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.bralevio.v2.rc.R;

public class GenericViewHolder<T> extends ViewWrapper<T, View> {

    View divider;
    protected GenericListAdapter.GenericListListener listener;
    protected int position;

    public GenericViewHolder(View itemView) {
        this(itemView, null);
    }

    public GenericViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        divider = itemView.findViewById(R.id.divider);
    }

    /**
     * Subclasses must call this so the item reaches ViewWrapper.onBindView before their own
     * binding.
     */
    @CallSuper
    public void onBindView(T item, boolean isLastItem) {
        super.onBindView(item);
        // Layouts without an R.id.divider view skip this; INVISIBLE keeps the divider's space.
        if (divider != null)
            divider.setVisibility(isLastItem ? View.INVISIBLE : View.VISIBLE);
    }
}
