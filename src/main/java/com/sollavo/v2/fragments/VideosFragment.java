/*
 * Lists video posts kept by SollavoDataStore and opens a chosen post in ExpandedPlayerActivity
 * when the YouTube app is installed, or in WebActivity when it is not. Posts arrive through
 * setVideos from four sources: cached reads in onResume, pull-to-refresh, filter changes and the
 * notifiedModelFetched callback. setVideos stores the model in _videos, refreshes the adapter
 * through update, reapplies any typed search and pending voice request, and when offline rebuilds
 * the list from recent posts of downloaded shows. The shared field filterType decides which
 * listener key is live, and the retry path and the clear-filters button both fall back to the
 * default key.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.PodcastsResultActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment listing video posts from SollavoDataStore. It listens under a key built as notification
 * type + page source + filter; with a filter chosen, the key ends in filterType instead of
 * getFilterValue(), and every register must be paired with an unregister on the same key.
 */
public class VideosFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener , View.OnClickListener , GenericListAdapter.GenericListListener {
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05D0-\u05EA]+";
    private RecyclerView videosList;
    SwipeRefreshLayout swipe;
    private View mProgressBar;

    Button clearFilters;

    /**
     * Index into _videos.getFilters() of the last accepted filter, returned by
     * getSelectedPosition; it is reset to 0 whenever the filter is cleared.
     */
    int selectedFilterPosition;
    /**
     * An empty string means no filter. update also treats the literal text "null" as no filter
     * when it decides whether to show the clear button.
     */
    String filterType;

    protected GenericListAdapter videosAdapter;

    /**
     * The model currently shown. The offline branch of setVideos and setPosts both read and
     * replace it.
     */
    private PostsModel _videos;
    SearchView searchView;
    /**
     * Set only when the attaching context is a PlayerBaseActivity and cleared in onDetach, so
     * every use checks it for null or follows an isAdded check.
     */
    protected PlayerBaseActivity parent;
    /**
     * Becomes false only when a filtered fetch returns no posts; retryMainModelRequest then drops
     * the filter instead of resending the filtered key.
     */
    boolean isFilterdFound;
    boolean isAtatchedToParent;


    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.videos_fragment, container, false);
        return v;
    }


    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        videosList = (RecyclerView)view.findViewById(R.id.videosList);
        videosList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment is passed as the adapter's GenericListListener, so row taps come back
        // through onItemClick.
        videosAdapter = new GenericListAdapter(getContext(), getDrawerItemType(),this);
        videosList.setAdapter(videosAdapter);

        // Each new view starts unfiltered, so onResume registers the default key until a filter is
        // accepted.
        filterType = "";

        clearFilters = (Button)view.findViewById(R.id.clearFilters);
        clearFilters.setText(LocaleUtils.getInstance().getString(R.string.clear_filters_title));
        clearFilters.setOnClickListener(this);

        view.findViewById(R.id.emptyView);

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(this.getContext(), R.color.accent));
        swipe.setOnRefreshListener(this);
        mProgressBar = view.findViewById(R.id.loadingProgressBar);
    }


    private void openNeededItem() {
        // getUniquePayload runs first; after that, searchDeep is compared with each post's click
        // URL, and a match opens that post once.
        getUniquePayload();
        if (_videos == null || _videos.getPosts().size() <= 0 || TextUtils.isEmpty(searchDeep)){
            return;
        }
        for (int i = 0; i < _videos.getPosts().size() ; i++){
            PostModel post = _videos.getPosts().get(i);
            if (TextUtils.equals(post.getClickURL(), searchDeep)){
                onPostClicked(post, i);
                final int listPosition = i;
                // The scroll is posted to the UI thread from a separate thread, so it runs after
                // the current setVideos call. That call fills the adapter through update() only
                // after openNeededItem returns.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callOnClick(listPosition);
                            }
                        });
                    }
                });
                t.start();
                // Cleared so that later setVideos calls don't reopen the same post.
                searchDeep = null;
                break;
            }
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Only the PodcastsFragment subclass toggles the filter icon here. It shows the icon when
        // the current model has at least one filter.
        if (this instanceof PodcastsFragment && visible && isAdded() ){
            boolean isFiltersAvailable = _videos != null && _videos.getFilters() != null && _videos.getFilters().size() > 0;
            setFilterIconVisibility(isFiltersAvailable);
        }
    }


    @Override
    public void onResume(){
        Logger.logD("VideosFragment onResume");
        super.onResume();
        // A chosen filter outlives pause and resume, so the fragment listens on the filter key and
        // reads the filtered posts rather than the default list.
        if (!TextUtils.isEmpty(filterType)){
            SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + filterType);
            PostsModel videos = SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType, false);
            setVideos(videos);
        }else{
            SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
            setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
        }

        AnalyticsHelper.reportClosePost();
    }

    @Override
    public void onPause(){
        Logger.logD("VideosFragment onPause()");
        super.onPause();
        // The default key is always unregistered, and the filter key is unregistered as well when
        // set. acceptFilter swaps between the two keys, so both are covered.
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());

        if (!TextUtils.isEmpty(filterType)){
            SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
        }
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.VIDEOS;
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.VIDEOS;
    }

    @Override
    public void onStop() {
        Logger.logD("V onStop");
        AnalyticsHelper.reportClosePost();
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerBaseActivity) {
            this.parent = (PlayerBaseActivity)context;
        }
        // Set here and cleared in onDetach; not read anywhere in this class.
        isAtatchedToParent = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAtatchedToParent = false;
        this.parent = null;
    }

    @Override
    public void searchProcessing(String searchPhrase){
        // Only the fragment that is actually visible reacts to a search, so hidden instances
        // ignore the phrase.
        if (isActuallyVisible) {
            AnalyticsHelper.searchSearch("videos");
            doSearch(searchPhrase);
        }
    }

    @Override
    public void searchForRequestedShow(ArrayList<String> searchPhrase) {
        if (isActuallyVisible) {
            searchShows(searchPhrase);
        }
    }

    @Override
    public void generateFilterList(){
        super.generateFilterList();
        AlertDialog dialog = getFilterDialog(_videos.getFilters());
        // The dialog is shown only when there is one and checkForLiveActivity accepts the hosting
        // activity.
        if (dialog != null && GcmRegisterUtils.checkForLiveActivity((AppCompatActivity) getActivity())) {
            dialog.show();
        }

    }


    @Override
    protected void acceptFilter(int id) {
        if (_videos != null) {
            selectedFilterPosition = id;
            ArrayList<FilterListModel> filters = _videos.getFilters();
            // An id outside the filter list leaves the listeners and filterType unchanged,
            // although selectedFilterPosition has already taken the id.
            if (filters != null && id < filters.size()) {
                // The old filter key must be dropped before filterType is overwritten, because
                // afterwards the old key can no longer be built.
                if (!TextUtils.isEmpty(filterType)) {
                    SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
                }
                filterType = filters.get(id).getFilterType();

                if (!TextUtils.isEmpty(filterType)) {
                    hideErrorContainer();
                    // Empties the list and shows the progress bar until the filtered posts arrive
                    // through setVideos or notifiedModelFetched.
                    clearFilters();
                    // Only one of the default and filter keys is registered at a time, so the
                    // default key is dropped while the filter is active.
                    SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
                    SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + filterType);
                    PostsModel videos = SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType , false);
                    setVideos(videos);
                }

            }
        } else {
            selectedFilterPosition = 0;
        }


    }

    @Override
    protected int getSelectedPosition() {
        return selectedFilterPosition;
    }

    protected void doSearch(String phrase){
        showSearch(phrase);
    }

    protected void searchShows(ArrayList<String> phrase){
        searchForShow(phrase);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searching_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void notifiedModelFetched(String sender, Object model) {
        Logger.logD("V modelFetched");
        // Replies on either key are accepted, which covers a fetch that was still running on the
        // default key when a filter was chosen.
        if ((getNotificationType() + getPageSourceValue() + getFilterValue()).equals(sender) || ((getNotificationType() + getPageSourceValue() + filterType)).equals(sender)) {
            setVideos((PostsModel) model);
            isFilterdFound = true;
            setRefreshing(false);
            String errorMessage = "";
            String btnText = "";
            // For an empty result, the error text depends on whether a filter is active: a
            // filtered miss gets the not-found text and a clear-filters button label. It also
            // marks isFilterdFound false so the next retry drops the filter.
            if (_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0) {
                if (isAdded()) {
                    errorMessage = getResources().getString(R.string.generic_content_error_message);
                    if (!TextUtils.isEmpty(filterType)) {
                        errorMessage = LocaleUtils.getInstance().getString(R.string.shows_not_found_by_filter);
                        btnText = LocaleUtils.getInstance().getString(R.string.clear_filters_title);
                        isFilterdFound = false;
                        hideClearFilterButton();
                    }
                }
                showErrorMessage(errorMessage, btnText);
            }
        }

    }

    @Override
    public void setParentSearchView(SearchView parentSearchView){
        this.searchView = parentSearchView;
    }

    @Override
    public void notifiedModelFetchFailed(String sender, Throwable handler) {
        Logger.logD("V modelFetchFailed");
        setRefreshing(false);
        isFilterdFound = true;
        // The sender is not checked here. The error appears only when no posts are shown at all,
        // so a failed refresh keeps the existing list on screen.
        if (_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0) {
            String errorMessage = "";
            if (isAdded() && parent != null) {
                errorMessage = parent.getResources().getString(R.string.connection_error_message);
            }
            showErrorMessage(errorMessage);
        }
    }


    @Override
    protected void retryMainModelRequest(){
        // After an empty filtered result, the retry falls back to the default list.
        // reRegisterDefaultListener runs before filterType is cleared because it needs the old
        // value to unregister the filter key.
        if (!isFilterdFound){
            reRegisterDefaultListener();
            filterType = "";
            selectedFilterPosition = 0;
        }
        if (TextUtils.isEmpty(filterType)) {
            SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + getFilterValue());
        }else{
            SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + filterType);
        }
    }


    @Override
    protected void showErrorMessage(String error){
        super.showErrorMessage(error);
    }

    @Override
    protected void hideErrorContainer(){
        super.hideErrorContainer();
    }


    protected void onPostClicked(PostModel post, int position) {
        onPostClicked(post, null, position);
    }

    /**
     * Returns quietly without a host activity. Otherwise it stops current playback, records the
     * post in the recent list, and starts the viewer through the parent.
     */
    protected void onPostClicked(PostModel post, View view, int position) {
        if (this.parent == null){
            return;
        }
        AnalyticsHelper.videosItemSelected(position);
        PlaybackServiceHelper.stop(this.parent);
        PreferenceSettings.getInstance().writePostToRecentList(post);
        Log.d(TAG, "User pressed on post show(Video). Selected Post name is " + post.getTitle());
        // With the YouTube app installed, the click URL opens in the video player; without it, the
        // same URL opens in a web page.
        boolean isYouTubeInstalled = YouTubeIntents.isYouTubeInstalled(getActivity());
        if(isYouTubeInstalled) {
            Intent intent = ExpandedPlayerActivity.getVideoIntent(getActivity(), post.getClickURL(), post.getTitle(), post.getSummary(),  false, false, false);
            this.parent.startActivity(intent, null, true, false, false);
        }else{
            Intent webIntent = WebActivity.getWebActivityIntent(getActivity(), post.getClickURL(), null, false, false, false);
            this.parent.startActivity(webIntent, null, true, false, false);
        }

    }

    protected void setVideos(PostsModel with) {
        Logger.logD("V SetVideos");
        // Touching views or the parent after detach would fail, so late callbacks are dropped.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        if (with != null){
            // A model that differs from _videos is stored and runs the full refresh, including the
            // one-shot deep-link open and reapplying the search box query from the parent's
            // SearchView.
            if(!with.equals(_videos))  {
                _videos = with;
                if (_videos.getPosts() != null) {
                    openNeededItem();
                    update();
                    searchView = parent.getSearchViewFoFragments();
                    if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())){
                        showSearch(searchView.getQuery().toString());
                    }
                    scrollToCorrectShow();
                    hideErrorContainer();
                    mProgressBar.setVisibility(View.GONE);
                }
            }
            // This block also runs right after a new model was stored, because with is then
            // _videos. An unchanged model still gets its scroll, error and progress state
            // refreshed.
            if(with.equals(_videos)) {
                scrollToCorrectShow();
                hideErrorContainer();
                mProgressBar.setVisibility(View.GONE);
                update();
            }

            // Only the visible fragment updates the filter icon. It also hands posts to
            // FullPlayerUtils when the client features allow player items.
            if (isActuallyVisible) {
                boolean isFiltersAvailable = with.getFilters() != null && with.getFilters().size() > 0;
                setFilterIconVisibility(isFiltersAvailable);

                ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                boolean isNonPodcastItemsAvailable = clientFeatures != null && clientFeatures.isPlayerItemsAvailable();
                if(isNonPodcastItemsAvailable) {
                    FullPlayerUtils.getInstance().setPosts(with.getPosts());
                }
            }
        }


        // Offline: show only recent posts that belong to downloaded shows
        if (!ConnectionListener.getInstatnce().checkConnection()) {
            if (_videos == null) {
                _videos = new PostsModel();
            }

            PostsModel flatten = _videos;
            // Posts are cleared in place on the current model, so whatever else holds this
            // PostsModel sees the emptied list too.
            flatten.clearPosts();

            Set<ShowModel> managedStreams = ShowsDownloadManager.getInstance(this.getActivity()).getManaged();
            List<PostModel> downloadedPosts = PreferenceSettings.getInstance().getRecentPosts();

            // A post is added once for each managed show that has the same stream URL. With
            // managed shows A and B and recent posts p1 (show A), p2 (show B) and p3 (no show),
            // the list becomes p1 and p2.
            for(ShowModel managedStream : managedStreams) {
                for(PostModel post : downloadedPosts) {
                    if(post.getShow() != null && post.getShow().getStreamUrl().equals(managedStream.getStreamUrl())) {
                        flatten.addPost(post);
                    }
                }
            }

            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);
            update();
        }
        setRefreshing(false);
        // Replays any pending voice request against the new list. onShowSearch returns at once
        // when there are no recognition results.
        searchForRequestedShow(SpeechToTextUtil.getInstance().getRecognitionResults());
    }


    /**
     * Leaves filterType untouched; callers clear it afterwards so the filter key can still be
     * built here.
     */
    public void reRegisterDefaultListener() {
        if (!TextUtils.isEmpty(filterType)) {
            SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
        }
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
    }


    private void scrollToCorrectShow() {
        if(parent == null) {
            return;
        }
        // Applies only to on-demand-only podcast lists. The list scrolls to the first post whose
        // show has the same stream URL as the last played show.
        if(isOnDemandOnly && getContentType() == PostsModel.Type.PODCASTS) {

            PodcastOnlyModel scheduledShow = PreferenceSettings.getInstance().getLastPlayedShow();

            ShowModel lastPlayedShow = scheduledShow != null ? scheduledShow.getPlayedShow() : null;

            if (lastPlayedShow != null) {
                for (int i = 0; i < _videos.getPosts().size(); i++) {
                    PostModel post = _videos.getPosts().get(i);
                    if (post.getShow().getStreamUrl().equals(lastPlayedShow.getStreamUrl())) {
                        callOnClick(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only scrolls the list to the position; no item is opened.
     */
    void callOnClick(int position){
        videosList.scrollToPosition(position);
    }

    public void update() {
        onUpdated(_videos);
        // The clear button shows only while a real filter is applied.
        if (!TextUtils.isEmpty(filterType) && !filterType.equals("null")){
            clearFilters.setVisibility(View.VISIBLE);
        }else {
            clearFilters.setVisibility(View.GONE);
        }
    }

    void hideClearFilterButton(){
        clearFilters.setVisibility(View.GONE);
    }

    public void clearFilters(){
        // Used while waiting for new data: the items are emptied and the progress bar stays
        // visible until setVideos hides it.
        clearData();
        mProgressBar.setVisibility(View.VISIBLE);
    }

    void showSearch(String searchPhrase) {
        onSearchShow(searchPhrase);
    }

    void searchForShow(ArrayList<String> searchPhrase){
        onShowSearch(searchPhrase);
    }

    void setRefreshing(boolean refreshing) {
        swipe.setRefreshing(refreshing);
    }

    /**
     * The adapter gets a shallow copy of the post list, so later in-place changes to the model
     * (such as the offline rebuild) don't change the shown items until the next setPosts. On the
     * voice results screen the podcast list shows the posts the spoken request matched instead.
     */
    public void setPosts(PostsModel posts) {
        if (posts != null)
        {
            _videos = posts;
            ArrayList<PostModel> shown = this instanceof PodcastsFragment && parent instanceof PodcastsResultActivity
                    && SpeechToTextUtil.getInstance().getRecognizedPosts() != null
                    ? SpeechToTextUtil.getInstance().getRecognizedPosts() : posts.getPosts();
            videosAdapter.setItems(shown != null ? (ArrayList)shown.clone() : new ArrayList<Model>());
        }
    }

    public  void clearData(){
        videosAdapter.clearItems();
    }

    public void onUpdated(PostsModel posts) {
        setPosts(posts);
    }

    public void onSearchShow(String searchPhrase){
        Logger.logD("V adapter onSearchShow");
        // Works on _videos rather than the adapter's items, so each search starts from the full
        // list.
        if (_videos == null) {
            return;
        }
        ArrayList<PostModel> posts = _videos.getPosts();
        if (posts == null) {
            return;
        }
        ArrayList<PostModel> results = new ArrayList<>();
        // An empty phrase restores every post. Otherwise matching is a case-insensitive substring
        // test on the cleaned title, so "news" matches "12. Morning News".
        if (!TextUtils.isEmpty(searchPhrase)) {
            String match;
            for (PostModel post : posts) {
                match = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                try {
                    if (match.length() >= searchPhrase.length() && match.toLowerCase().contains(searchPhrase.toLowerCase())) {
                        results.add(post);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            results.addAll(posts);
        }
        // The adapter receives a new list, leaving _videos unchanged for the next search.
        videosAdapter.setItems(new ArrayList<Model>(results));
    }

    /**
     * Each recognized phrase that is a playable, non-live command yields a list of posts. The
     * smallest non-empty list wins, and a near-miss list is kept as a fallback when no phrase
     * fully matches.
     */
    public void onShowSearch(ArrayList<String> searchPhrase){
        Logger.logD("V adapter onSearchShow");
        if (searchPhrase == null || searchPhrase.isEmpty()){
            return;
        }
        if (_videos == null) {
            return;
        }
        ArrayList<PostModel> posts = _videos.getPosts();
        if (posts == null) {
            return;
        }
        Map<String, ArrayList<PostModel>> searchListMap = new HashMap<>();
        ArrayList<PostModel> results;
        ArrayList<PostModel> resultsWithEasyThreshold = new ArrayList<>();
        boolean founded = false;
        for (String phrase : searchPhrase) {
            if (!SpeechToTextUtil.getInstance().isPlayableCommand(phrase)) {
                continue;
            }
            String showName = SpeechToTextUtil.getInstance().getTrimmedCommand(phrase);
            if (SpeechToTextUtil.getInstance().isPlayLiveCommand(showName)) {
                continue;
            }
            results = new ArrayList<>();
            String match;
            String[] phraseParts = showName.split("\\s+");
            // A name made only of whitespace splits into no parts, so the whole name becomes the
            // single part.
            if (phraseParts.length == 0){
                phraseParts = new String[1];
                phraseParts[0] = showName;
            }
            if (!TextUtils.isEmpty(showName)) {
                for (PostModel post : posts) {
                    match = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                    try {
                        // Posts whose cleaned title holds the whole name go straight to results.
                        // Other posts are scored by how many of the name's words appear anywhere
                        // in the title.
                        if (match.length() >= showName.length() && match.toLowerCase().contains(showName.toLowerCase())) {
                            results.add(post);
                        } else {
                            int foundedMatches = 0;
                            double percents;
                            boolean lessThanOneMiss;
                            for (String word : phraseParts) {
                                if (match.toLowerCase().contains(word.toLowerCase())) {
                                    foundedMatches++;
                                }
                            }
                            // share of missing words, in percent
                            percents = (phraseParts.length - foundedMatches) * 100 / phraseParts.length;
                            int countWordsThreshold = 4;
                            // Names shorter than four words also pass with exactly one missing
                            // word. For example, 3 words with 1 missing gives 33 percent, which is
                            // over 30 but still accepted.
                            lessThanOneMiss = phraseParts.length < countWordsThreshold && (phraseParts.length - foundedMatches) == 1;
                            // When every word appears, even in a different order, the post counts
                            // as a full match.
                            if ((phraseParts.length - foundedMatches) == 0) {
                                results.add(post);
                                continue;
                            }
                            if(percents <= 30.0 || lessThanOneMiss) {
                                // The fallback list is shared by all phrases, so the contains
                                // check stops the same post from being added twice.
                                if (!resultsWithEasyThreshold.contains(post)) {
                                    resultsWithEasyThreshold.add(post);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A name that is truly empty matches every post. Such a list can't win, because
                // winning needs fewer entries than posts.size().
                results = posts;
            }
            // Keyed by the trimmed name, so two phrases that trim to the same name keep only the
            // later list.
            searchListMap.put(showName, results);
            founded = true;
        }
        if (founded) {
            ArrayList<PostModel> winnerList = new ArrayList<>();
            // A list wins only when it is non-empty and strictly smaller than the best so far,
            // starting from the total post count. With 10 posts and lists of sizes 3, 1 and 0, the
            // list of size 1 wins. Ties go to whichever list HashMap iteration reaches first.
            int minResult = posts.size();
            String winnerTitle = LocaleUtils.getInstance().getString(R.string.voice_command_recognition_result);
            if (searchListMap.size() > 0) {
                for (Map.Entry<String, ArrayList<PostModel>> searchEntry : searchListMap.entrySet()) {
                    if (searchEntry != null) {
                        if (searchEntry.getValue().size() != 0
                                && minResult > searchEntry.getValue().size()){
                            winnerList = searchEntry.getValue();
                            winnerTitle = searchEntry.getKey();
                            minResult = winnerList.size();
                        }
                    }
                }
            }
            // The results are cleared before acting, so the searchForRequestedShow call at the end
            // of setVideos does not run this request again.
            SpeechToTextUtil.getInstance().clearRecognitionResults();
            // Several matches open the results screen titled with the winning name. A single match
            // plays directly through onItemClick, and the near-miss list is used only when no
            // phrase produced a full match.
            if (winnerList.size() > 1){
                SpeechToTextUtil.getInstance().setRecognizedPosts(winnerList);
                setPodcastsResult(winnerTitle);
            }else if (winnerList.size() > 0 ){
                onItemClick(winnerList.get(0), null, 0);
            }else if (resultsWithEasyThreshold.size() > 0){
                SpeechToTextUtil.getInstance().setRecognizedPosts(resultsWithEasyThreshold);
                setPodcastsResult(LocaleUtils.getInstance().getString(R.string.voice_command_most_suitable_result));
            }else {
                showToast(LocaleUtils.getInstance().getString(R.string.voice_command_bad_request));
            }
        }

    }

    @Override
    public void onItemClick(Model item, View view, int position) {
        // Every row in this adapter is treated as a PostModel.
        onPostClicked((PostModel)item, view, position);
    }

    @Override
    public void onItemClick(Model item, int position) {

    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
    }

    @Override
    public void setPodcastsResult(String name) {
        if(parent != null) {
            parent.startPodcastsResult(name);
        }
    }

    @Override
    public void onRefresh() {
        AnalyticsHelper.refreshContentEvent(getClass());
        // Without the features model there is nothing to fetch, so only the spinner is stopped.
        // setVideos also stops it on the other path.
        if(SollavoDataStore.getInstance().getFeaturesModel() != null) {
            PostsModel datas;
            // Refresh keeps the active filter by reading with filterType. Unlike onResume, it
            // passes true as the last argument.
            if (!TextUtils.isEmpty(filterType)) {
                datas = SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType, true);
            } else {
                datas = SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), true);
            }
            setVideos(datas);
        }else{
            setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clearFilters){
            mProgressBar.setVisibility(View.VISIBLE);
            clearData();
            selectedFilterPosition = 0;
            hideErrorContainer();
            // The listener swap runs before filterType is cleared, because the filter key is built
            // from the old value.
            reRegisterDefaultListener();
            filterType = "";
            v.setVisibility(View.GONE);
            if(SollavoDataStore.getInstance().getClientFeatures() != null) {
                // The unfiltered posts are read using the page model's source for this drawer type
                // and page source. If client features or the page are missing, the list stays
                // empty with the progress bar showing.
                PageModel page = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType(), getPageSourceValue());
                if(page != null) {
                    PostsModel posts = SollavoDataStore.getInstance().getPosts(getContentType(), page.getSource(), true);
                    setVideos(posts);
                }
            }
        }
    }

    /**
     * A contract for refreshing a list with a new model, filtering it by typed text, or matching
     * it against voice phrases. This fragment's onUpdated, onSearchShow and onShowSearch have the
     * same shapes.
     */
    public interface Updatable {
        void onUpdated(PostsModel posts);
        void onSearchShow(String valueToSearch);
        void onShowSearch(ArrayList<String> valueToSearch);
    }

    /**
     * The first part of every listener key built in this class; it is protected so it can be
     * overridden.
     */
    protected String getNotificationType() {
        return "VIDEO_POSTS_NOTIFICATION";
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isLiveShow) {

    }
}
