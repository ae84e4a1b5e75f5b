package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;

/**
 * Playlist variant of the news feed, with its own content type, drawer type and notification key.
 */
public class PlaylistFragment extends NewsFeedFragment {

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        super.setupCreatedView(view, savedInstanceState);
        // This reapplies the playlist ad spacing that setupAdapter already set, once client
        // features have loaded and adapterWrapper exists. It needs the ads model to be non-null.
        if (SollavoDataStore.getInstance().getClientFeatures() == null || adapterWrapper == null) {
            return;
        }
        AdsModel ads = SollavoDataStore.getInstance().getClientFeatures().getFeatureAds();
        adapterWrapper.setNoOfDataBetweenAds(ads.getPlaylistNativeFrequency());
        adapterWrapper.setAdStartPosition(ads.getPlaylistNativeStartPosition());
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PLAYLIST;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PLAYLIST;
    }

    @Override
    protected String getNotificationType() {
        return "PLAYLIST_POSTS_NOTIFICATION";
    }
}
