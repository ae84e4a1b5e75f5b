package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.core.models.PageModel;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The side drawer's menu: the pages that open from the drawer rather than as tabs, in the order the
 * config gives them. A tap selects the page in the hosting DrawerBaseActivity by its position here
 * (onPageSelect(position, 1), as deep links do).
 */
public class DrawerMenuAdapter extends RecyclerView.Adapter<DrawerMenuAdapter.PageViewHolder> {

    private final Context context;
    private final List<PageModel> pages = new ArrayList<>();

    public DrawerMenuAdapter(Context context, List<PageModel> pages) {
        this.context = context;
        setPages(pages);
    }

    /**
     * Keeps the side pages of the list; the caller refreshes the menu.
     */
    public void setPages(List<PageModel> allPages) {
        pages.clear();
        if (allPages == null) {
            return;
        }
        for (PageModel page : allPages) {
            if (page != null && page.isItSidePage()) {
                pages.add(page);
            }
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.bottom_menu_item_layout, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        holder.title.setText(pages.get(position).getTitle(context));
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    class PageViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        PageViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menuItemTitle);
            View icon = itemView.findViewById(R.id.menuItemIcon);
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && context instanceof DrawerBaseActivity) {
                        ((DrawerBaseActivity) context).onPageSelect(position, 1);
                    }
                }
            });
        }
    }
}
