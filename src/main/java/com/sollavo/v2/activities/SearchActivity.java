/*
 * Turns a text query into a free-text browse request. The query can come from an ACTION_SEARCH
 * intent when the activity starts, or from submitting the toolbar's search view. Either way
 * doSearch builds a dollar-delimited generic id, opens BrowseActivity with it and the
 * passed-through tab parameter, and finishes, so this screen never stays in the back stack.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * Search Activity
 */
public class SearchActivity extends TrackableActivity {

    /**
     * The tab page passed in by the launcher, forwarded unchanged to BrowseActivity so that screen
     * opens the same tab.
     */
    String paramsForTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();

        paramsForTabs = intent.getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");

        // Only an ACTION_SEARCH launch searches immediately; other launches just show the search
        // field.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            doSearch(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.search_menu_item);
        MenuItem menuItemToHide = menu.findItem(R.id.moreMenuItem);
        menuItemToHide.setVisible(false);

        SearchView searchView = (SearchView) menu.findItem(R.id.search_menu_item).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryRefinementEnabled(true);
        // Iconified by default, but expandActionView opens the field straight away when the menu
        // is built.
        searchView.setIconifiedByDefault(true);
        searchItem.expandActionView();
        String queryHint = LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint));
        searchView.setQueryHint(queryHint);

        // Only submit runs a search; text changes are ignored, and returning false keeps the
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                doSearch(text);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return true;
    }

    /**
     * Opens the browse page with a free text search for the given query
     *
     * @param query search query to be used
     */
    private void doSearch(String query) {
        // Create a search string with the query in it. All strings start with $FreeTextSearch$Text= ; end with $ ; and contain a query term.
        // If the query contains any $, you need to escape it with another $.
        String searchGenericId = "$FreeTextSearch$Text=" + query.trim().replaceAll("\\$", "\\$\\$") + "$";

        // Example: the query " a$b " trims to "a$b", its $ is doubled to "a$$b", and the id
        // becomes "$FreeTextSearch$Text=a$$b$".
        Intent intent = new Intent(SearchActivity.this, BrowseActivity.class);
        intent.putExtra("genericID", searchGenericId);
        intent.putExtra("main_browse_activity", false);
        intent.putExtra("search_activity", true);
        intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", paramsForTabs);
        startActivity(intent);
        // Finishing after starting BrowseActivity means Back from results skips this screen.
        finish();
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }
}
