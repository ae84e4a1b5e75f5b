package com.sollavo.v2.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.v2.view.ShowCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list cut into sections: each section is a header row followed by its items, so header rows
 * take adapter positions too. Subclasses fill a header from its section index (getSectionView) and
 * a show cell from its item (getItemView).
 */
public abstract class SectionsListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    private final Activity activity;
    /**
     * One entry per row: the section index for a header, the item for an item row.
     */
    private final List<Row> rows = new ArrayList<>();

    public SectionsListViewAdapter(Activity activity) {
        this.activity = activity;
    }

    public abstract void getItemView(Object item, ShowCellView view, int position);

    public abstract void getSectionView(int section, TextView sectionHeader);

    /**
     * Replaces the rows; empty sections get no header. The caller refreshes the list.
     */
    public void setSections(ArrayList<ArrayList<Object>> sections) {
        rows.clear();
        if (sections == null) {
            return;
        }
        for (int section = 0; section < sections.size(); section++) {
            ArrayList<Object> items = sections.get(section);
            if (items == null || items.isEmpty()) {
                continue;
            }
            rows.add(new Row(section, null));
            for (Object item : items) {
                rows.add(new Row(section, item));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).item == null ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_SECTION) {
            view = LayoutInflater.from(activity).inflate(R.layout.show_section_view, parent, false);
        } else {
            view = new ShowCellView(activity);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (row.item == null) {
            getSectionView(row.section, (TextView) holder.itemView);
        } else {
            getItemView(row.item, (ShowCellView) holder.itemView, position);
        }
    }

    private static class Row {
        final int section;
        final Object item;

        Row(int section, Object item) {
            this.section = section;
            this.item = item;
        }
    }
}
