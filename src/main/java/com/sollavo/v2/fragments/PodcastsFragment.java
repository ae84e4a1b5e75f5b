/*
 * Podcasts version of VideosFragment. It changes the content type, drawer type and notification
 * type that make up the listener key. It runs search only while visible. Clicking a post opens
 * ExpandedPlayerActivity with autoplay on, the post's show, its continuous-play flag and the page
 * source. Before launching, it saves the source and the post in PreferenceSettings.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

public class PodcastsFragment extends VideosFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST;
    }

    @Override
    public void searchProcessing(String searchString) {
        // A search that reaches this tab while it is not visible is dropped.
        if (isActuallyVisible) {
            AnalyticsHelper.searchSearch("ondemand");
            doSearch(searchString);
        }
    }

    @Override
    protected void onPostClicked(PostModel item, View addToCalendarBtn, final int position) {
        AnalyticsHelper.ondemandItemSelected(position);
        Log.d(TAG, "User pressed on post show. Selected Post name is " + item.getTitle());

        Intent podcastIntent = new Intent(getActivity(), ExpandedPlayerActivity.class);
        podcastIntent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
        // True when a deep-link target is still pending in searchDeep at click time.
        podcastIntent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", !TextUtils.isEmpty(searchDeep));
        podcastIntent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", item.getShow());
        podcastIntent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
        podcastIntent.putExtra("continuousPlay", item.isContinuousPlay());
        podcastIntent.putExtra("source", getPageSourceValue());

        // Saved before launch, so the source and the recent-post list are updated even if the
        // player never opens.
        PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
        PreferenceSettings.getInstance().writePostToRecentList(item);
        parent.startActivity(podcastIntent, null, true, false, false);
        // Uses push_up for the new screen and hold for this one instead of the default transition.
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }


    @Override
    protected String getNotificationType() {
        return "PODCAST_POSTS_NOTIFICATION";
    }

    @Override
    public void refreshPage(ShowModel showToFollow, SongModel songToLike, boolean fromNotification) {

    }

}
