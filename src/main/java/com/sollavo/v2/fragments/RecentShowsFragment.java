/*
 * Shows the recently opened posts kept in PreferenceSettings as a list that can be searched and
 * refreshed. Each onResume and each pull-to-refresh rebuilds the unfiltered list _videos through
 * setVideos(). When there is no connection, only posts whose show has download status 2 are kept.
 * The adapter always gets a copy of either _videos or a title-filtered subset of it, so searching
 * and clearing filters can rebuild the rows from _videos. A tap goes to a YouTube-based player, a
 * web page or the expanded show player, depending on the post type.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class RecentShowsFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, GenericListAdapter.GenericListListener {
    /**
     * Matches any run of leading characters that are not Latin or Hebrew letters; for example "#1
     * Jazz Hour" becomes "Jazz Hour" before matching.
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Zא-ת]+";

    View empty;
    Button clearFilters;
    SwipeRefreshLayout swipe;
    protected GenericListAdapter videosAdapter;
    String filterType;
    SearchView searchView;
    private View mProgressBar;

    private RecyclerView videosList;
    /**
     * Unfiltered source list for searching and for the clear-filters button; it stays null until
     * setVideos() first runs.
     */
    private ArrayList<PostModel> _videos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View fragment, Bundle savedInstanceState) {
        videosList = fragment.findViewById(R.id.videosList);
        videosList.setLayoutManager(new LinearLayoutManager(getContext()));
        videosAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
        videosList.setAdapter(videosAdapter);
        filterType = "";
        clearFilters = fragment.findViewById(R.id.clearFilters);
        String clearFiltersText = LocaleUtils.getInstance().getString(R.string.clear_filters_title);
        clearFilters.setText(clearFiltersText);
        clearFilters.setOnClickListener(this);
        empty = fragment.findViewById(R.id.emptyView);
        swipe = fragment.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
        swipe.setOnRefreshListener(this);
        mProgressBar = fragment.findViewById(R.id.loadingProgressBar);
    }

    /**
     * Rebuilds _videos from the stored recent posts and pushes the list to the adapter only when
     * it is non-empty. It reapplies any active query and always stops the spinner, and
     * setRefreshing then shows the empty view when nothing is left.
     */
    private void setVideos() {
        Logger.logD("RecentShowsFragment SetVideos");

        // The offline branch clears and reuses the existing list object, while the online branch
        // replaces it with a fresh copy.
        if (!ConnectionListener.getInstatnce().checkConnection()) {
            List<PostModel> recentPostModels = PreferenceSettings.getInstance().getRecentPosts();
            if (_videos == null) {
                _videos = new ArrayList<>();
            } else {
                _videos.clear();
            }

            // offline: keep only posts whose show has download status 2
            for (PostModel postModel : recentPostModels) {
                // Download status is looked up by show, so posts without one cannot be checked and
                // are dropped while offline.
                if (postModel.getShow() == null) {
                    continue;
                }
                if (ShowsDownloadManager.getInstance(getContext()).getStatus(postModel.getShow()) == 2) {
                    _videos.add(postModel);
                }
            }
        } else {
            _videos = new ArrayList<>(PreferenceSettings.getInstance().getRecentPosts());
        }
        if (_videos != null && _videos.size() > 0) {
            update();
            if (isAdded() && getActivity() != null) {
                // update() has just put the full list in the adapter, so a query still typed in
                // the search view is filtered again to keep the shown rows consistent with it.
                if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())) {
                    showSearch(searchView.getQuery().toString());
                }
                ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                boolean playerAvailable = clientFeatures != null && clientFeatures.isPlayerItemsAvailable();
                if (playerAvailable) {
                    // The player utility gets the full unfiltered list, not the search result, and
                    // only when client features say player items are available.
                    FullPlayerUtils.getInstance().setPosts(_videos);
                }
            }
            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
        // Besides stopping the swipe spinner, this decides whether the empty view is shown, based
        // on the freshly built _videos.
        setRefreshing(false);
    }


    protected void doSearch(String searchString) {
        showSearch(searchString);
    }

    @Override
    public void onResume() {
        Logger.logD("RecentShowsFragment onResume");
        super.onResume();
        // Reloading on every resume picks up posts added to the recent list while the fragment was
        // hidden.
        setVideos();
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    @Override
    public void setPodcastsResult(String text) {
    }


    @Override
    public void searchProcessing(String searchString) {
        AnalyticsHelper.searchSearch("recentshows");
        doSearch(searchString);
    }


    /**
     * Video posts stop the playback service first and open in the YouTube-based player when the
     * YouTube app is installed, or else in a web page. Every other post type opens the expanded
     * player, which autoplays the post's show and records this page as the last selected source.
     */
    protected void onPostClicked(PostModel postModel, View mFragmentImageView) {
        if (postModel.getType() == PostModel.Type.VIDEO) {
            PlaybackServiceHelper.stop(getActivity().getApplicationContext());
            if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
                Intent intent = ExpandedPlayerActivity.getVideoIntent(getActivity(),
                        postModel.getClickURL(), postModel.getTitle(), postModel.getSummary(), false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            } else {
                Intent webIntent = WebActivity.getWebActivityIntent(getActivity(),
                        postModel.getClickURL(), null, false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(webIntent, null, true, false, false);
            }

        } else {
            Intent i = new Intent(getActivity(), ExpandedPlayerActivity.class);
            i.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
            i.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", false);
            i.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            i.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", postModel.getShow());
            i.putExtra("continuousPlay", postModel.isContinuousPlay());
            i.putExtra("source", getPageSourceValue());
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            ((PlayerBaseActivity) getActivity()).startActivity(i, null, true, false, false);
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }

    }

    @Override
    public void refreshPage(ShowModel showModel, SongModel song, boolean autoPlay) {

    }

    /**
     * clone() makes a shallow copy, so later changes to _videos do not alter the adapter's list,
     * though both share the same PostModel objects.
     */
    void setVideos(ArrayList<PostModel> videos) {
        if (videos != null) {
            videosAdapter.setItems((ArrayList<Model>) videos.clone());
        }
    }


    public void onUpdated() {
        setVideos(_videos);
    }

    /**
     * Filters _videos by the post title with its non-letter prefix stripped, ignoring case. For
     * example, the query "jazz" against "#1 Jazz Hour" gives "Jazz Hour", which is 9 characters
     * long, at least the query's 4, and contains "jazz", so the post is kept. An empty query
     * restores every post.
     */
    public void onSearchShow(String seachstring) {
        Logger.logD("V adapter onSearchShow");

        if (_videos == null)
            return;
        ArrayList<PostModel> shws = _videos;
        if (shws == null)
            return;

        ArrayList<PostModel> filteredItems = new ArrayList<>();
        if (!TextUtils.isEmpty(seachstring)) {
            for (PostModel item : shws) {
                String artistOrTitle = item.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                // Any exception while matching a single title is logged and skipped, so that post
                // is left out and the rest are still filtered.
                try {
                    if (artistOrTitle.length() >= seachstring.length() && artistOrTitle.toLowerCase().contains(seachstring.toLowerCase()))
                        filteredItems.add(item);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            filteredItems.addAll(shws);
        }
        // The filtered result goes into the adapter as a new list, and _videos stays unfiltered
        // for the next search.
        videosAdapter.setItems((new ArrayList<Model>(filteredItems)));
    }

    public void update() {
        onUpdated();
    }

    void showSearch(String searchString) {
        onSearchShow(searchString);
    }

    void setRefreshing(boolean refreshing) {
        // The empty view follows _videos rather than the adapter, so it shows when the source list
        // is null or empty, even if a search has only hidden every row.
        int emptyVisibility = _videos != null && _videos.size() > 0 ? View.GONE : View.VISIBLE;
        empty.setVisibility(emptyVisibility);
        swipe.setRefreshing(refreshing);

    }

    @Override
    public void onItemClick(Model model, View view, int index) {
        AnalyticsHelper.recentShowsItemSelected(index);
        PostModel post = (PostModel) model;
        onPostClicked(post, view);
    }

    @Override
    public void onItemClick(Model model, int index) {

    }

    @Override
    public void notifiedModelFetchFailed(String tag, Throwable error) {

    }

    @Override
    public void notifiedModelFetched(String feature, Object model) {

    }

    @Override
    public void setParentSearchView(SearchView sv) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    public void showToast(String request) {
        // The request argument is not used; the toast always shows the localized bad-request
        // message.
        Toast.makeText(
                getContext(),
                LocaleUtils.getInstance().getString(R.string.voice_command_bad_request),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRefresh() {
        AnalyticsHelper.refreshContentEvent(getClass());
        // Without client features, or with features but no page model for this type, refresh just
        // stops the spinner.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            if (SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType()) != null) {
                setVideos();
            } else {
                setRefreshing(false);
            }
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clearFilters:
                // Clearing filters puts the whole _videos list back into the adapter without
                // changing the search view's text.
                onUpdated();
                break;
        }
    }
}
