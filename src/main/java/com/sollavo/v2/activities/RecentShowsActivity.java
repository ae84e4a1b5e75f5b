/*
 * Hosts a RecentShowsFragment under a toolbar whose title comes from the client features'
 * RECENTSHOWS page model. A search view in the options menu forwards every typed and submitted
 * query to that fragment. Nothing is sent to another activity. The player-base hooks are empty, so
 * this screen reacts to neither model fetches nor playback changes.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.bralevio.v2.rc.R;

public class RecentShowsActivity extends PlayerBaseActivity {

    /**
     * Kept as a field so the search listener can hand queries to the same fragment instance that
     * was added or restored in onCreate.
     */
    RecentShowsFragment recentShowsFragment;
    SearchView searchView;
    private MenuItem tabSearchItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.layout_recent_shows);

        if (savedInstanceState != null) {
            recentShowsFragment = (RecentShowsFragment) getSupportFragmentManager().findFragmentById(R.id.recent_shows_fragment);
        }
        if (recentShowsFragment == null) {
            recentShowsFragment = new RecentShowsFragment();
            // commitAllowingStateLoss lets the add go through even if state has already been saved, at
            // the cost of possibly losing it on restore.
            getSupportFragmentManager().beginTransaction().add(R.id.recent_shows_fragment, recentShowsFragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onContentViewSet() {
        // The title is set from this hook because it runs once the toolbar exists in the content
        // view.
        super.onContentViewSet();
        setToolbarTitle( getToolbarTitle() );
    }

    /**
     * Walks data store, client features and page model; a null at any step is caught and logged,
     * and the title stays an empty string.
     */
    protected String getToolbarTitle() {
        String title = "";
        try{
            title = SollavoDataStore.getInstance().getClientFeatures().getPageModel( PageModel.Type.RECENTSHOWS, getPageSourceValue() ).getTitle( this );
        }catch( NullPointerException e ) {
            Logger.logE( "DrawerBaseActivity: getToolbarTitle - null pointer exception" );
        }
        return title;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // shouldInflateMenu returns true in this class, so this early return only matters for a
        // subclass that overrides it.
        if (!shouldInflateMenu()) {
            return true;
        }

        menu.findItem(R.id.moreMenuItem).setVisible(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        tabSearchItem = menu.findItem(R.id.search_menu_item);
        searchView = (SearchView) tabSearchItem.getActionView();
        // getSearchableInfo returns null when the activity has no searchable configuration, so the
        // view is only configured when info exists.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo( getComponentName());
        if (searchableInfo != null) {
            searchView.setSearchableInfo(searchableInfo);
        }
        // Not iconified, so the search field is shown expanded rather than as an icon.
        searchView.setIconifiedByDefault(false);

        // The resource text is passed through LocaleUtils so the hint follows the app's own locale
        // rather than only the system resources.
        String queryHint = LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint));

        searchView.setQueryHint(queryHint);

        // For right-to-left locales the query text is aligned to the right.
        if(LocaleUtils.getInstance().isRtlLocale()) {
            searchView.setGravity(Gravity.RIGHT);
        }

        // Both submit and every keystroke call searchProcessing, so the fragment filters live as
        // the user types; returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                recentShowsFragment.searchProcessing(text);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                recentShowsFragment.searchProcessing(s);
                return false;
            }
        });


        return true;
    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    protected void refreshPage(ShowModel currentShow, SongModel currentSong, boolean fromPlayer) {

    }

    @Override
    protected void notifiedModelFetchFailed(String modelKey, Throwable exception) {

    }

    @Override
    protected void notifiedModelFetched(String modelKey, Object model) {

    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {

    }

    @Override
    protected int getNavigationResId() {
        // Returns 0, meaning no navigation resource is supplied for this screen.
        return 0;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }
}
