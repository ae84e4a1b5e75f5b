/*
 * Shows the user's liked songs and liked shows as one or two swipeable list pages, depending on
 * which favorite types the features model enables. Setup builds the pager pages. Then onResume
 * pulls the liked lists from FavoritesManager into the fields and page adapters and refreshes the
 * empty-state labels. The edit/done menu turns swipe-to-delete on or off for every page. A swipe
 * unlikes the item through FavoritesManager and offers a snackbar undo that likes it again at its
 * old index. Tapping a song opens its video, and tapping a show opens the expanded player.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.adapter.SwipeToDeleteCallback;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseFragment {

    /**
     * Mirrors the persisted edit-mode preference. The menu reads it to show either the done or the
     * edit action, and setEditing only acts when the value changes.
     */
    private boolean _isEditing;
    private ArrayList<ShowModel> _shows;
    private ArrayList<SongModel> _songs;

    private MyPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    TabLayout tabLayout;
    /**
     * Feature flags copied from the features model. setShows and setSongs ignore their input while
     * the matching flag is false, and tabs are shown only when both flags are true.
     */
    boolean favShows, favSongs;
    /**
     * Holds the most recently shown undo snackbar; each new swipe replaces it.
     */
    Snackbar undo;

    public void setParentSearchView(SearchView searchView) {
    }

    public void searchProcessing(String searchStr) {
    }

    public void refreshPage(ShowModel showModel, SongModel songModel, boolean autoplay) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorites_fragment, container, false);

        return rootView;
    }

    @Override
    public void setupCreatedView(View createdView, Bundle savedInstanceState) {
        // Restores the edit mode kept in preferences, which onCreateOptionsMenu uses to pick the
        // edit or done action.
        _isEditing = PreferenceSettings.getInstance().getFavoritesInEditMode();

        mViewPager = (ViewPager) createdView.findViewById(R.id.pager);
        // The pager adapter reads the features model in its constructor to decide which pages to
        // build.
        mPagerAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        tabLayout = (TabLayout) createdView.findViewById(R.id.tabLayout);
        // With no features model cached, a fetch is requested and the tabs are configured later in
        // notifiedModelFetched; otherwise the flags are read and applied now.
        if (SollavoDataStore.getInstance().getFeaturesModel() == null) {
            SollavoDataStore.getInstance().getFeaturesModel(true);
        } else {
            favShows = SollavoDataStore.getInstance().getFeaturesModel().isFavoriteShowsEnabled();
            favSongs = SollavoDataStore.getInstance().getFeaturesModel().isFavoriteSongsEnabled();
            configureFavoritesTabs();
        }
    }

    @Override
    public void refreshAdapter() {
        super.refreshAdapter();
        // Reapplies the stored edit mode to the pages' swipe handlers after a refresh.
        setEditing(PreferenceSettings.getInstance().getFavoritesInEditMode());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so that changed favorites appear. setShows and setSongs must
        // run before notifyAdaptersDataChanged, because it decides empty-view visibility from
        // _shows and _songs.
        FavoritesManager manager = FavoritesManager.getInstance();
        this.setShows(manager.getLikedShows());
        this.setSongs(manager.getLikedSongs());
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyAdaptersDataChanged();
        }
    }

    /**
     * Decides tab visibility and the initially selected page. Tabs appear only when both favorite
     * types are enabled; otherwise the tab strip is hidden and the single page stands alone. Page
     * order is songs then shows, reversed in RTL, so the songs page is selected unless songs are
     * empty and shows are not. Example in LTR: 0 songs and 3 shows selects index 1, the shows
     * page. In RTL the same counts leave index 0, which is also the shows page.
     */
    private void configureFavoritesTabs() {
        if (favShows && favSongs) {
            tabLayout.setupWithViewPager(mViewPager);
            if (LocaleUtils.getInstance().isRtlLocale()) {
                if ((_songs != null && _songs.size() > 0) || _shows == null || _shows.size() == 0) {
                    mViewPager.setCurrentItem(1);
                }
            } else if ((_songs == null || _songs.size() == 0) && _shows != null && _shows.size() > 0) {
                mViewPager.setCurrentItem(1);
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.FAVORITES;
    }

    @Override
    public void notifiedModelFetched(String modelType, Object model) {
        // Both the pages and the features notifications carry a PageFeatureModel. The flags are
        // refreshed from it, and the tabs are configured only while the fragment is attached,
        // since configureFavoritesTabs works on its views.
        if ("CLIENT_PAGES_NOTIFICATION".equals(modelType) || "CLIENT_FEATURES_NOTIFICATION".equals(modelType)) {
            PageFeatureModel tempModel = (PageFeatureModel) model;
            favShows = tempModel.isFavoriteShowsEnabled();
            favSongs = tempModel.isFavoriteSongsEnabled();
            if (isAdded()) {
                configureFavoritesTabs();
            }
        }
    }

    @Override
    public void notifiedModelFetchFailed(String modelType, Throwable error) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_done, menu);
        // Exactly one of done and edit is visible, matching _isEditing.
        menu.findItem(R.id.action_done).setVisible(_isEditing);
        menu.findItem(R.id.action_edit).setVisible(!_isEditing);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                setEditing(true);
                return true;

            case R.id.action_done:
                setEditing(false);
                // Leaving edit mode pushes _shows, as edited by swipes and undos, back into the
                // show page as a new list.
                setShows(_shows);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the list only when favorite shows are enabled and hands the show page a new
     * ArrayList, so the adapter's list and _shows are separate objects. A null list is stored but
     * not pushed to the page.
     */
    private void setShows(ArrayList<ShowModel> shows) {
        if (favShows) {
            _shows = shows;
            if (shows != null) {
                if (mPagerAdapter.getAdapterWithFavoritesType(GenericListAdapter.FAVORITE_TYPE_SHOW) != null) {
                    mPagerAdapter.getAdapterWithFavoritesType(GenericListAdapter.FAVORITE_TYPE_SHOW).setItems(new ArrayList<Model>(shows));
                }
            }
        }
    }

    /**
     * Same rules as setShows, applied to the song page.
     */
    private void setSongs(ArrayList<SongModel> songs) {
        if (favSongs) {
            _songs = songs;
            if (songs != null) {
                if (mPagerAdapter.getAdapterWithFavoritesType(GenericListAdapter.FAVORITE_TYPE_SONG) != null) {
                    mPagerAdapter.getAdapterWithFavoritesType(GenericListAdapter.FAVORITE_TYPE_SONG).setItems(new ArrayList<Model>(songs));
                }
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it enables or disables swipe on every
     * page and rebuilds the menu, so edit and done swap.
     */
    private void setEditing(boolean isEditing) {
        if (_isEditing != isEditing) {
            this._isEditing = isEditing;
            mPagerAdapter.setEdit(_isEditing);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Holds one prebuilt page view per enabled favorite type. Pages are never recreated, so
     * instantiateItem just reattaches the stored view and destroyItem detaches it.
     */
    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Page order: an index here equals the pager position, which getAdapter and
         * removeItemFromFavorites rely on.
         */
        final List<Item> items = new ArrayList<>();


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = items.get(position).view;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        /**
         * Builds the song page first and the show page second, reading the flags directly from the
         * features model. Each page has its own GenericListAdapter, tagged with its favorites type
         * so that getAdapterWithFavoritesType can find it later.
         */
        MyPagerAdapter() {
            if (SollavoDataStore.getInstance().getFeaturesModel() != null && SollavoDataStore.getInstance().getFeaturesModel().isFavoriteSongsEnabled()) {
                GenericListAdapter adapter = new GenericListAdapter(getActivity(), PageModel.Type.FAVORITES, new GenericListAdapter.GenericListListener() {
                    @Override
                    public void onItemClick(Model item, int position) {
                    }

                    @Override
                    public void onItemClick(Model item, View row, int position) {
                        AnalyticsHelper.favoritesSongItemSelected(position);
                        openVideoPage((SongModel) item);
                    }

                    @Override
                    public void setPodcastsResult(String message) {
                    }

                    @Override
                    public void showToast(String message) {
                    }
                });
                adapter.setFavoritesAdapterType(GenericListAdapter.FAVORITE_TYPE_SONG);
                // The title is resource text run through LocaleUtils and becomes the tab label via
                // getPageTitle.
                Item item = generateItem(adapter, LocaleUtils.getInstance().getString(getString(R.string.favorites_songs_button)));
                items.add(item);
            }

            if (SollavoDataStore.getInstance().getFeaturesModel() != null && SollavoDataStore.getInstance().getFeaturesModel().isFavoriteShowsEnabled()) {
                GenericListAdapter adapter = new GenericListAdapter(getActivity(), PageModel.Type.FAVORITES, new GenericListAdapter.GenericListListener() {
                    @Override
                    public void onItemClick(Model item, int position) {
                    }

                    @Override
                    public void onItemClick(Model item, View row, int position) {
                        AnalyticsHelper.favoritesShowItemSelected(position);
                        ShowModel showModel = (ShowModel) item;
                        if (showModel != null) {
                            openExpandedPlayer(showModel);
                        }
                    }

                    @Override
                    public void setPodcastsResult(String message) {
                    }

                    @Override
                    public void showToast(String message) {
                    }
                });
                adapter.setFavoritesAdapterType(GenericListAdapter.FAVORITE_TYPE_SHOW);
                Item item = generateItem(adapter, LocaleUtils.getInstance().getString(getString(R.string.favorites_shows_button)));
                // In RTL locales the shows tab goes before the songs tab
                if (LocaleUtils.getInstance().isRtlLocale() && !items.isEmpty()) {
                    items.add(0, item);
                } else {
                    // Reached in LTR locales, or when shows are the only page.
                    items.add(item);
                }
            }
        }

        /**
         * Inflated with mViewPager as the layout parent but not attached; instantiateItem adds it
         * when the pager needs the page.
         */
        private Item generateItem(GenericListAdapter adapter, String title) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.favorites_list, mViewPager, false);
            return new Item(view, title, adapter);
        }

        /**
         * Bundles one page's view, tab title, list adapter and swipe handlers. The constructor
         * wires up the list and the empty view at once.
         */
        private class Item {
            View view;
            String title;
            GenericListAdapter adapter;
            SwipeToDeleteCallback swipeListener;
            ItemTouchHelper touchHelper;

            public Item(View view, String title, GenericListAdapter adapter) {
                this.view = view;
                this.title = title;
                this.adapter = adapter;
                setupView();
            }

            /**
             * The empty-state label text is set here, but its visibility is decided later by
             * notifyAdaptersDataChanged.
             */
            private void setupView() {
                RecyclerView _listView = (RecyclerView) view.findViewById(R.id.listView);
                _listView.setLayoutManager(new LinearLayoutManager(getContext()));
                _listView.setAdapter(adapter);

                setupItemTouchHelper(getActivity(), _listView, adapter);

                TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
                emptyView.setText(LocaleUtils.getInstance().getString(emptyView.getContext(), R.string.no_favorites_message));
            }

            /**
             * Attaches a swipe-to-delete handler that starts disabled until setEdit enables it. A
             * swipe removes the row from the adapter and passes the removed model and its index to
             * removeItemFromFavorites. It then shows a long snackbar whose action asks the adapter
             * to undo the removal and re-adds that model at the same index.
             */
            private void setupItemTouchHelper(Context context, final RecyclerView _listView, final GenericListAdapter _listAdapter) {
                swipeListener = new SwipeToDeleteCallback(context, new SwipeToDeleteCallback.SwipeListener() {
                    @Override
                    public void onDeleteItem(final int position) {
                        Logger.logD(TAG + ": ItemTouchHelper.OnDeleteItem() at position " + String.valueOf(position) + "has been called");
                        // removeItemAtPosition both updates the list and returns the model that
                        // was there, which is the model that gets unliked.
                        removeItemFromFavorites(_listAdapter.removeItemAtPosition(position), position);
                        String itemRemoved = LocaleUtils.getInstance().getString(R.string.item_removed_string);
                        undo = Snackbar.make(_listView, itemRemoved, Snackbar.LENGTH_LONG);
                        String undoString = LocaleUtils.getInstance().getString(R.string.undo_string);
                        undo.setAction(undoString, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // position is the swipe's index, captured so that the restored
                                // item goes back where it was in _shows or _songs.
                                undoRemoveItem(_listAdapter.undoRemove(), position);
                            }
                        });
                        undo.show();
                    }
                });
                swipeListener.setSwipeEnabled(_isEditing);
                touchHelper = new ItemTouchHelper(swipeListener);
                touchHelper.attachToRecyclerView(_listView);
            }
        }

        private void removeItemFromFavorites(Model item, int position) {
            // Chooses shows or songs from the page currently on screen, which is the page that was
            // swiped. The model is unliked, a toast confirms it, and the same index is removed
            // from the backing field list so that it stays aligned with the adapter rows.
            GenericListAdapter listAdapter = mPagerAdapter.getAdapter(mViewPager.getCurrentItem());
            if (listAdapter.getFavoritesAdapterType() == GenericListAdapter.FAVORITE_TYPE_SHOW) {
                ShowModel showModel = (ShowModel) item;
                if (showModel != null) {
                    FavoritesManager.getInstance().manage(showModel, Rating.UNLIKE);
                    String successRemove = LocaleUtils.getInstance().getString(getContext(), R.string.toast_favorite_removed);
                    Toast.makeText(getContext(), successRemove, Toast.LENGTH_SHORT).show();
                    _shows.remove(position);
                }
            } else {
                SongModel songModel = (SongModel) item;
                if (songModel != null) {
                    FavoritesManager.getInstance().manage(songModel, Rating.UNLIKE);
                    String successRemove = LocaleUtils.getInstance().getString(getContext(), R.string.toast_favorite_removed);
                    Toast.makeText(getContext(), successRemove, Toast.LENGTH_SHORT).show();
                    _songs.remove(position);
                }
            }
        }

        /**
         * Mirror of removeItemFromFavorites: it likes the model again and reinserts it at its
         * former index in the field list that matches the model's type.
         */
        private void undoRemoveItem(Model item, int position) {
            GenericListAdapter listAdapter = mPagerAdapter.getAdapter(mViewPager.getCurrentItem());
            if (item instanceof ShowModel) {
                ShowModel showModel = (ShowModel) item;
                if (showModel != null) {
                    FavoritesManager.getInstance().manage(showModel, Rating.LIKE);
                    _shows.add(position, showModel);
                }
            } else {
                SongModel songModel = (SongModel) item;
                if (songModel != null) {
                    FavoritesManager.getInstance().manage(songModel, Rating.LIKE);
                    _songs.add(position, songModel);
                }
            }
        }

        public GenericListAdapter getAdapter(int index) {
            return items.get(index).adapter;
        }

        /**
         * Linear search over the pages. It returns null when no page has that type, which happens
         * when that favorite type is disabled.
         */
        public GenericListAdapter getAdapterWithFavoritesType(int type) {
            for (Item item : items) {
                if (item.adapter.getFavoritesAdapterType() == type) {
                    return item.adapter;
                }
            }
            return null;
        }

        /**
         * Applies to every page, so swipe mode never differs between tabs.
         */
        public void setEdit(boolean edit) {
            for (Item item : items) {
                item.swipeListener.setSwipeEnabled(edit);
            }
        }

        /**
         * Shows each page's empty label when its backing field list is null or empty, then redraws
         * that page's rows.
         */
        public void notifyAdaptersDataChanged() {
            boolean hasItems;
            for (Item item : items) {
                // Any page not tagged as songs is treated as the shows page.
                hasItems = item.adapter.getFavoritesAdapterType() == GenericListAdapter.FAVORITE_TYPE_SONG ? (_songs != null && _songs.size() > 0) : (_shows != null && _shows.size() > 0);
                item.view.findViewById(R.id.emptyView).setVisibility(!hasItems ? View.VISIBLE : View.GONE);
                item.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Playback is stopped first. With the YouTube app installed, the song's video ID opens in
     * ExpandedPlayerActivity; otherwise its click URL opens in WebActivity. Nothing opens when the
     * host activity is not a DrawerBaseActivity, even though playback has already been stopped.
     */
    private void openVideoPage(SongModel songModel) {
        PlaybackServiceHelper.stop(getActivity().getApplicationContext());

        if (getActivity() instanceof DrawerBaseActivity) {
            DrawerBaseActivity activity = (DrawerBaseActivity) getActivity();
            if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
                activity.startActivity(ExpandedPlayerActivity.getVideoIntent(activity, songModel.getVideoID(), songModel.getTitle(), "", false, false, false), null, true, false, false);
            } else {
                activity.startActivity(WebActivity.getWebActivityIntent(activity, songModel.getClickURL(), null, false, false, false), null, true, false, false);
            }
        }
    }

    /**
     * Works out whether the show may play. It then opens ExpandedPlayerActivity with the show,
     * that result as both the autoplay and playable flags, and home use disabled.
     */
    private void openExpandedPlayer(ShowModel showModel) {
        boolean isPlayable;

        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();

        // When a show is current, an endless live show is playable only if it is that same stream.
        // For example, a live show whose stream URL differs from the current show's gets false.
        if (currentShow != null && showModel.isEndless() && showModel.isLive()) {
            if (TextUtils.equals(currentShow.getStreamUrl(), showModel.getStreamUrl())) {
                isPlayable = showModel.isLive();
            } else {
                isPlayable = false;
            }
        } else {
            // In any other case, including when there is no current show, the show is playable
            // exactly when it has a non-empty stream URL.
            isPlayable = !TextUtils.isEmpty(showModel.getStreamUrl());
        }

        Intent showExpandedPlayer = new Intent(getActivity(), ExpandedPlayerActivity.class);
        showExpandedPlayer.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", showModel);
        showExpandedPlayer.putExtra("com.sollavo.activities.expanded.AUTOPLAY", isPlayable);
        showExpandedPlayer.putExtra("com.sollavo.activities.expanded.ISPLAYABLE", isPlayable);
        showExpandedPlayer.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
        getActivity().startActivity(showExpandedPlayer);
    }
}
