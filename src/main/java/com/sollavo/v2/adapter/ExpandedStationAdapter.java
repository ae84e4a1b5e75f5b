/*
 * Shows a short preview of stations, at most ten, in a scrolling row. Each row uses StationHolder,
 * which binds one Model and reports clicks to the shared listener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.core.models.Model;
import com.sollavo.v2.viewholder.StationHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandedStationAdapter extends RecyclerView.Adapter {
    public List<Model> stationsModels;
    private GenericListAdapter.GenericListListener clickListener;
    Context context;

    public ExpandedStationAdapter(Context context, List<Model> models, GenericListAdapter.GenericListListener listener) {
        // Copies the list, so later changes to the caller's list do not reach this adapter.
        this.stationsModels = new ArrayList<>(models);
        this.clickListener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_scroll_item, null, false);
        // Every holder gets the same listener, so clicks on any station go to one callback.
        return new StationHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((StationHolder)holder).onBindView(stationsModels.get(position));
    }

    @Override
    public int getItemCount() {
        // Caps the count at ten. For example, 15 stations show 10 and 7 stations show 7, so items
        // past index 9 are never bound.
        if (stationsModels.size() < 11) return stationsModels.size();
        else return 10;
    }
}
