/*
 * Shows a list of MenuItem objects as rows in a RecyclerView and hands a tapped row's MenuItem to
 * the BottomMenuListener given at construction. Each holder attaches one click listener when it is
 * created. Binding stores the shown item as the row's tag, which is where that listener reads it
 * from.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class BottomSheetMenuAdapter extends RecyclerView.Adapter<BottomSheetMenuAdapter.MenuItemViewHolder>{

    public interface BottomMenuListener {
        void BottomOptionItemSelected(MenuItem menuItem);
    }

    private BottomMenuListener clickListener;

    private ArrayList<MenuItem> menuList;

    private LayoutInflater itemInflater;

    /**
     * Copies the caller's items into a new list, so later changes to contextMenu do not reach the
     * adapter; contextMenu must not be null, since addAll throws on null.
     */
    public BottomSheetMenuAdapter(Context context, ArrayList<MenuItem> contextMenu, BottomMenuListener clickListener) {
        this.clickListener = clickListener;
        this.menuList = new ArrayList<>();
        this.menuList.addAll(contextMenu);
        itemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public MenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = itemInflater.inflate(R.layout.bottom_menu_item_layout, parent, false);
        return new MenuItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuItemViewHolder holder, int position) {
        holder.onBindView(this.menuList.get(position));
    }

    @Override
    public int getItemCount() {
        return this.menuList.size();
    }

    class MenuItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        MenuItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Attached once per holder rather than per bind, so it reads the item from the view's
            // tag instead of capturing one; taps are dropped when no listener was given.
            this.itemView.setOnClickListener(view -> {
                if (clickListener != null) {
                    clickListener.BottomOptionItemSelected((MenuItem) view.getTag());
                }
            });
        }

        void onBindView(MenuItem item) {
            ((TextView) this.itemView.findViewById(R.id.menuItemTitle))
                    .setText(LocaleUtils.getInstance().getString(item.getTitle()));
            ((ImageView) this.itemView.findViewById(R.id.menuItemIcon))
                    .setImageDrawable(item.getIcon());
            // Must be set on every bind so that a recycled row reports its new item, not the one
            // it showed before.
            this.itemView.setTag(item);
        }
    }
}
