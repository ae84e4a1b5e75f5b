/*
 * Supplies the pages of a ViewPager tab bar, building the page list from the given page models and
 * creating a new fragment for each page the pager requests. configurePages filters and orders the
 * models: the optional home page goes first; settings, contact and side pages are dropped; only
 * podcast pages are kept while offline; and the whole list is reversed for right-to-left locales.
 * Each created fragment is stored by position in a map that callers read to reach the fragment at
 * a position. Because getItemPosition returns POSITION_NONE and saveState returns null,
 * notifyDataSetChanged rebuilds every page instead of restoring it.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.FavoritesFragment;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.fragments.NewsFeedFragment;
import com.sollavo.v2.fragments.PlaylistFragment;
import com.sollavo.v2.fragments.PodcastsFragment;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.sollavo.v2.fragments.RemindersFragment;
import com.sollavo.v2.fragments.ScheduleFragment;
import com.sollavo.v2.fragments.VideosFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabsMenuAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * The fragment most recently created by getItem.
     */
    BaseFragment currentTab;
    private List<PageModel> mPages = new ArrayList<>();
    /**
     * Maps each position to the fragment getItem created for it. An entry is replaced when that
     * position is created again, and nothing in this class removes entries.
     */
    private final Map<Integer, BaseFragment> createdPages = new HashMap<>();
    private int mSelected;
    private Context context;

    public TabsMenuAdapter(FragmentManager fm, Context context, final List<PageModel> pages, int selected) {
        super(fm);
        configurePages(pages);
        mSelected = selected;
        this.context = context;
    }

    private void configurePages(final List<PageModel> pages) {

        // Clearing first makes setPages replace the list rather than append to it.
        mPages.clear();

        // Home is added before the loop, so it comes first in left-to-right locales, and the later
        // reversal moves it last in right-to-left ones.
        if (SollavoDataStore.getInstance().getUseDefaultHome()) {
            mPages.add(new PageModel(PageModel.Type.HOME));
        }

        for (int i = 0; i < pages.size(); i++) {
            // Example: models [SETTINGS, PODCAST, VIDEOS] with the default home on give [HOME,
            // PODCAST] while offline and [HOME, PODCAST, VIDEOS] while online.
            switch (pages.get(i).getType()) {
                case SETTINGS:
                case CONTACT:
                    continue;
            }

            if (pages.get(i).isItSidePage()) {
                continue;
            }

            // Without a connection only podcast pages are shown
            if (!ConnectionListener.getInstatnce().checkConnection()) {
                if (pages.get(i).getType() == PageModel.Type.PODCAST) {
                    mPages.add(pages.get(i));
                }
                continue;
            }

            mPages.add(pages.get(i));
        }

        // Reversing puts the first page at the right-hand end for right-to-left reading.
        if (LocaleUtils.getInstance().isRtlLocale()) {
            Collections.reverse(mPages);
        }
    }

    public List<PageModel> getPages() {
        return mPages;
    }

    /**
     * Only rebuilds the list, and the pager sees the change after notifyDataSetChanged, which this
     * method does not call.
     */
    public void setPages(final List<PageModel> pages) {
        configurePages(pages);
    }

    public Map<Integer, BaseFragment> getTotalFragments() {
        return createdPages;
    }

    /**
     * Gives null for a position whose fragment has not been created yet.
     */
    public BaseFragment getActuallyVisibleFragment(int position){
        return createdPages.get(position);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Any exception from the superclass commit is caught and printed, so it does not propagate
        // out of the pager update.
        try {
            super.finishUpdate(container);
            Log.d("", ">>>>>>>>>>> finishUpdate <<<<<<<<<<<<<<");
        } catch (NullPointerException nullPointerException) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        } catch (Exception exception) {
            System.out.println("Catch the Exception in FragmentPagerAdapter.finishUpdate");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes mPages after filtering and reversal. The fragment class follows the
        // model type, and any type not listed falls back to HomeFragment.
        PageModel model = mPages.get(position);

        switch (model.getType()) {
            case HOME:
                currentTab = new HomeFragment();
                break;
            case PLAYLIST:
                currentTab = new PlaylistFragment();
                break;
            case ACTIVITY:
                currentTab = new NewsFeedFragment();
                break;
            case PODCAST:
                currentTab = new PodcastsFragment();
                break;
            case VIDEOS:
                currentTab = new VideosFragment();
                break;
            case SCHEDULE:
                currentTab = new ScheduleFragment();
                break;
            case REMINDERS:
                currentTab = new RemindersFragment();
                break;
            case FAVORITES:
                currentTab = new FavoritesFragment();
                break;
            case RECENTSHOWS:
                currentTab = new RecentShowsFragment();
                break;
            default:
                currentTab = new HomeFragment();
                break;
        }

        Log.e("TabBaseActivity", "Created new fragment - " + currentTab.getClass());

        // The fragment gets its model and position before it is returned, and it is recorded under
        // the same position the pager asked for.
        currentTab.setBaseModel(model);
        currentTab.setTabPosition(position);
        createdPages.put(Integer.valueOf(position), currentTab);

        return currentTab;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The caption comes from the page model, resolved with the context stored at construction.
        return mPages.get(position).getCaption(context);
    }

    @Override
    public Parcelable saveState() {
        // Giving no saved state means pages are created fresh instead of restored from saved
        // fragment states.
        return null;
    }

    @Override
    public int getItemPosition(Object object) {

        // this will force recreation of fragments
        return POSITION_NONE;
    }
}
