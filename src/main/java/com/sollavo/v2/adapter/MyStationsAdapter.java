/*
 * A ViewPager adapter with at most two pages, favorites and recent stations. Each page is a
 * prebuilt view holding a RecyclerView backed by BrowseListAdapterV2. Both lists are read once in
 * the constructor, and the callback is told whether either list has stations. In an RTL locale the
 * page order is reversed, and correctItem holds the index of the page that comes first in reading
 * order.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.SimpleDividerItemDecoration;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;

public class MyStationsAdapter extends PagerAdapter {

    public interface listItemsListener{
        void onItemsChanged(boolean isAvailable);
    }

    Context context;
    /**
     * When both lists exist, this ends up holding the recent-stations adapter, the last one
     * created.
     */
    BrowseListAdapterV2 adapter;
    BrowseListAdapterV2.OnClickListener listener;
    ArrayList<Item> items = new ArrayList<>();
    /**
     * The index of the page that comes first in reading order. For example, with both pages in RTL
     * the order is [recent, favorites], so it is 1; otherwise it is 0.
     */
    int correctItem;

    public int getCorrectItem() {
        return correctItem;
    }

    public MyStationsAdapter(Context context, BrowseListAdapterV2.OnClickListener listener, listItemsListener lis) {
        this.context = context;
        this.listener = listener;

        // Copies are made so that later changes to the stored lists do not change the pages.
        ArrayList recent = new ArrayList<>(PreferenceSettings.getInstance().readRecentList());
        ArrayList favorites = new ArrayList<>(PreferenceSettings.getInstance().getStationsFromFavorites());
        if(favorites.size() > 0) {
            adapter = new BrowseListAdapterV2(context, favorites, listener);
            items.add(generateItem(adapter, LocaleUtils.getInstance().getString(R.string.menu_title_favorites)));
        }
        if(recent.size() > 0){
            adapter = new BrowseListAdapterV2(context, recent, listener);
            items.add(generateItem(adapter, LocaleUtils.getInstance().getString(R.string.my_station_recent_page)));
        }
        // The callback runs synchronously inside the constructor, before the RTL reordering, so
        // lis must be non-null.
        lis.onItemsChanged(recent.size()!=0 || favorites.size()!=0);
        correctItem = 0;
        if(LocaleUtils.getInstance().isRtlLocale()){
            Collections.reverse(items);
            if(items.size() == 2){
                correctItem = 1;
            }
        }


    }

    /**
     * The page view is inflated without a parent, and the same View object is added in
     * instantiateItem and removed in destroyItem each time the page is shown or dropped.
     */
    private Item generateItem(RecyclerView.Adapter adapter, String name) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.favorites_list, null, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(context));
        recyclerView.setAdapter(adapter);
        return new Item(view, name, adapter);
    }

    private class Item {
        View view;
        String title;
        RecyclerView.Adapter adapter;

        Item(View view, String title, RecyclerView.Adapter adapter) {
            this.view = view;
            this.title = title;
            this.adapter = adapter;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view itself is returned as the page key, and isViewFromObject matches it by
        // identity.
        View view = items.get(position).view;
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
