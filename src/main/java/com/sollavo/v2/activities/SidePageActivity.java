/*
 * A side page of the drawer that the tabs would show as a tab (favourites, reminders), as a screen
 * of its own: the page's fragment under the drawer's toolbar, titled with the page's title.
 * PageModel.Type.getActivityClass names the subclass of each such page type.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.fragments.BaseFragment;
import com.bralevio.v2.rc.R;

public abstract class SidePageActivity extends DrawerBaseActivity {

    /**
     * A new fragment of the page, as TabsMenuAdapter makes for a tab of its type.
     */
    protected abstract BaseFragment newPageFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.side_page_activity);
        if (savedInstanceState == null) {
            BaseFragment fragment = newPageFragment();
            fragment.setBaseModel(getPage());
            // Without the tabs' menu the page's own menu items (favourites' edit and done) show.
            fragment.setHasOptionsMenu(true);
            getSupportFragmentManager().beginTransaction().add(R.id.side_page_fragment, fragment).commit();
        }
    }

    private PageModel getPage() {
        return SollavoDataStore.getInstance().getFeaturesModel() != null
                ? SollavoDataStore.getInstance().getFeaturesModel().getPageModel(getDrawerItemType()) : null;
    }

    @Override
    protected String getToolbarTitle() {
        return getPage() != null ? getPage().getTitle(this) : super.getToolbarTitle();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());
    }

    @Override
    protected void retryMainModelRequest() {
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    @Override
    protected void notifiedModelFetchFailed(String notification, Throwable error) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
    }
}
