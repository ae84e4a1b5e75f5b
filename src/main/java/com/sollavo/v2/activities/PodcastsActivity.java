/*
 * The tabs opened on the podcast page of the source given in the intent, as a screen of its own
 * above the main screen (a private collection tile opens it).
 */
package com.sollavo.v2.activities;

import android.os.Bundle;

import com.sollavo.core.models.PageModel;

public class PodcastsActivity extends TabsBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupTabs preselects the tab whose key and source match these extras.
        getIntent().putExtra(SELECTED_TAB_KEY, getDrawerItemType().getKey());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST;
    }

    @Override
    protected boolean isMainScreen() {
        return false;
    }
}
