/*
 * Shows a pull-to-refresh list of posts from the SollavoDataStore singleton, wrapping it in a
 * native-ads adapter once client features are known. setupCreatedView builds the views and calls
 * setupAdapter. onResume registers for notifications under a key of notification type, page source
 * and filter, then shows cached posts, and onPause unregisters with the same key.
 * notifiedModelFetched passes matching post results to setPosts, which replaces the adapter items
 * and then tries to open a deep-linked post named by searchDeep. Clicking a post that is not a
 * song opens it in WebActivity.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.decoration.ActivityItemDecoration;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Post list screen fed by SollavoDataStore; subclasses change the content type, drawer type and
 * notification key, and the three together form the listener key.
 */
public class NewsFeedFragment extends BaseFragment implements GenericListAdapter.GenericListListener {

    /**
     * Stays null until the data store has client features; while it is null, setupAdapter does
     * nothing and the RecyclerView has no adapter.
     */
    ClientFeaturesModel featuresModel;
    private SwipeRefreshLayout mPullToRefreshView;
    protected GenericListAdapter mAdapter;
    protected FeedNativeAdsAdapter adapterWrapper;
    protected RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private PostsModel mPosts;
    private View mLoadingView;
    private View mNewStoriesButton;
    /**
     * Cleared in setupCreatedView for the ACTIVITY drawer type before setupAdapter runs; it picks
     * the small or large native ad unit and ad size.
     */
    boolean useLargeImage = true;
    /**
     * True when the RecyclerView holds adapterWrapper rather than mAdapter; openNeededItem then
     * adds the count of ads before a post to get its adapter position.
     */
    boolean adExistsInList;
    AdsModel adsModel;

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.newsfeed_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.newsFeedListViewRefresh);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.accent));
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true asks for a new fetch; the result comes back through
                // notifiedModelFetched or notifiedModelFetchFailed, and both stop the spinner.
                SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), true);
                AnalyticsHelper.refreshContentEvent(NewsFeedFragment.class);
            }
        });
        mRecyclerView = (RecyclerView) view.findViewById(R.id.newsFeedListView);
        // Returning false from requestChildRectangleOnScreen keeps the list from scrolling itself
        // to a child that asks to be shown, such as one gaining focus.
        mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Only the ACTIVITY drawer type gets dividers and small images; useLargeImage must be set
        // here, before setupAdapter reads it.
        if (getDrawerItemType() == PageModel.Type.ACTIVITY) {
            Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.drawer_divider);
            RecyclerView.ItemDecoration dividerItemDecoration = new ActivityItemDecoration(getContext(), 0, dividerDrawable);
            mRecyclerView.addItemDecoration(dividerItemDecoration);
            useLargeImage = false;
        }
        // This may still be null; setupAdapter then returns without an adapter, and the adapter is
        // attached when CLIENT_FEATURES_NOTIFICATION arrives.
        featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        setupAdapter();
        mLoadingView = view.findViewById(R.id.loadingProgressBar);
        mNewStoriesButton = view.findViewById(R.id.newsfeedNewStoriesButton);
        mNewStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the top and hides the button; the scroll listener below also hides it
                // whenever the offset reaches 0.
                mRecyclerView.smoothScrollToPosition(0);
                v.setVisibility(View.GONE);
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // getScrollY on a RecyclerView stays 0 because it scrolls its children, so the
                // computed vertical offset is used to hide the button once the list is at the top.
                if (mRecyclerView.computeVerticalScrollOffset() == 0) {
                    mNewStoriesButton.setVisibility(View.GONE);
                }

            }
        });

    }

    private void setupAdapter() {
        // If an earlier setPosts call already created mAdapter, it is reused, so its items are
        // kept.
        if (featuresModel != null) {
            //prevent creating double adapter
            if (mAdapter == null)
                mAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
            adsModel = featuresModel.getFeatureAds();
            boolean noAdsFlag = true;
            if (adsModel != null) {
                // When an advanced native ad id is present, it becomes the unit id for both ad
                // sizes.
                boolean useRAIAd = !TextUtils.isEmpty(adsModel.getAdvancedNativeAd());
                boolean isAdMob = TextUtils.equals(adsModel.getAdNetwork(), "adMob");

                if (!useLargeImage) {
                    String nativeUnitID = useRAIAd ? adsModel.getAdvancedNativeAd() : adsModel.getNativeUnitId();
                    adapterWrapper = new FeedNativeAdsAdapter(getActivity(), nativeUnitID , false, useRAIAd, isAdMob);
                    adapterWrapper.setSizeOfAd(false);
                } else {
                    String nativeUnitID = useRAIAd ? adsModel.getAdvancedNativeAd() : adsModel.getNativeIdLarge();
                    adapterWrapper = new FeedNativeAdsAdapter(getActivity(), nativeUnitID, true, useRAIAd, isAdMob);
                    adapterWrapper.setSizeOfAd(true);
                }
                int startPos;
                int frequencyPos;
                // Playlist screens take the playlist start position and frequency, all others the
                // activity values.
                if (this instanceof PlaylistFragment) {
                    startPos = adsModel.getPlaylistNativeStartPosition();
                    frequencyPos = adsModel.getPlaylistNativeFrequency();
                } else {
                    startPos = adsModel.getActivityNativeStartPosition();
                    frequencyPos = adsModel.getActivityNativeFrequency();
                }
                adapterWrapper.setNoOfDataBetweenAds(frequencyPos);
                adapterWrapper.setAdStartPosition(startPos);
                adapterWrapper.setAdapter(mAdapter);
                // Ads show if an advanced id exists or the unit id for the current size is
                // non-null. Example: useRAIAd false, useLargeImage true, getNativeIdLarge() null
                // gives noAdsFlag true, so plain mAdapter is attached even though adapterWrapper
                // was built. When adsModel is null, the flag stays true.
                noAdsFlag = !useRAIAd && (useLargeImage ? (adsModel.getNativeIdLarge() == null) : (adsModel.getNativeUnitId() == null));
            }
            if (noAdsFlag) {
                adExistsInList = false;
                mRecyclerView.setAdapter(mAdapter);
            } else {
                adExistsInList = true;
                mRecyclerView.setAdapter(adapterWrapper);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adapterWrapper exists only if setupAdapter found an ads model.
        if (adapterWrapper != null) {
            adapterWrapper.destroyAds();
        }
    }

    @Override
    public void refreshPage(ShowModel showToFollow, SongModel songToLike, boolean fromNotification) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the layout manager set in setupCreatedView with a new one that has the same
        // focus rule.
        mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);
        // This key must match the one used in onPause, notifiedModelFetched and
        // retryMainModelRequest, or notifications are missed or the listener is never removed.
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
        // With false, the call returns what is already held, which may be null; setPosts then
        // shows the loading view until a notification delivers posts.
        setPosts(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
        // Analytics: Report post closed.
        AnalyticsHelper.reportClosePost();
        android.util.Log.e("Testing", "NewsFeedFragment. Opened tab is" + getClass().getName());
    }

    /**
     * Compares searchDeep, read after getUniquePayload, with each post's click URL. The first
     * match is opened and scrolled to, and searchDeep is cleared so later setPosts calls do not
     * open it again. Playlist screens skip this.
     */
    private void openNeededItem() {
        if (this instanceof PlaylistFragment) {
            return;
        }
        getUniquePayload();
         try {
             if (mPosts != null && mPosts.getPosts().size() > 0) {
                 if (!TextUtils.isEmpty(searchDeep)) {
                     for (int i = 0; i < mPosts.getPosts().size(); i++) {
                         PostModel post = mPosts.getPosts().get(i);
                         if (TextUtils.equals(post.getClickURL(), searchDeep)) {
                             onItemClick(post, i);
                             final int position = i;
                             // The background thread only hands a scroll back to the UI thread.
                             new Thread(new Runnable() {
                                 @Override
                                 public void run() {
                                     android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                     getActivity().runOnUiThread(
                                             new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     if (!adExistsInList) {
                                                         callOnClick(position);
                                                     } else {
                                                         // Converts the post index into an adapter position.
                                                         // Example: a post at index 5 with one ad placed
                                                         // before it scrolls to position 6.
                                                         int adPosition = position + adapterWrapper.getAdCount(position);
                                                         callOnClick(adPosition);
                                                     }
                                                 }
                                             }
                                     );
                                 }
                             }).start();
                             searchDeep = null;
                            break;
                         }
                     }
                 }
             }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
    }

    public void callOnClick (final int position) {
        // The scroll runs 300 ms later, through the RecyclerView's message queue.
        mRecyclerView.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.scrollToPosition(position);
                }
            }, 300
         );
    }

    @Override
    public void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.ACTIVITY;
    }


    @Override
    public void notifiedModelFetched(String notificationContext, Object updatedModel) {
        Logger.logD(TAG + "Posts? fetched - " + notificationContext);

        // Only the exact key registered in onResume is treated as this screen's posts.
        if (notificationContext.equals(getNotificationType() + getPageSourceValue() + getFilterValue())) {
            Logger.logD("Got posts - " + notificationContext);
            setPosts((PostsModel) updatedModel);

            mPullToRefreshView.setRefreshing(false);

            // setPosts ignores a null model, so this checks the list now held, which may be an
            // older one. The message is empty when the fragment is detached, so resources are read
            // only while it is attached.
            if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
                String message = (getActivity() != null && isAdded()) ?
                        getResources().getString(R.string.generic_content_error_message) : "";

                showErrorMessage(message);
            } else {
                hideErrorContainer();
            }
        } else if (notificationContext.equals("CLIENT_FEATURES_NOTIFICATION") && featuresModel == null) {
            Logger.logD(TAG + " ClientFeatures fetched");
            // This branch runs only while featuresModel is null, so the adapter is set up once;
            // isAdded guards setupAdapter, which needs a context.
            featuresModel = (ClientFeaturesModel) updatedModel;
            if (isAdded()) {
                setupAdapter();
            }

        }
    }

    @Override
    public void notifiedModelFetchFailed(String notificationContext, Throwable e) {
        mPullToRefreshView.setRefreshing(false);

        // Any failed fetch shows an error only when no posts are held; a list that is already
        // shown stays.
        if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
            String message = isAdded() ?
                    getResources().getString(R.string.connection_error_message) : "";

            showErrorMessage(message);
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // Sends the request again under the same key, so the result reaches notifiedModelFetched.
        SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + getFilterValue());
    }

    @Override
    protected void showErrorMessage(String message) {
        // The refresh layout stays hidden while the error shows; hideErrorContainer makes it
        // visible again.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(message);
    }

    @Override
    protected void hideErrorContainer() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        super.hideErrorContainer();
    }

    @Override
    public void setPodcastsResult(String searchedInString) {
    }

        private void setPosts(PostsModel posts) {
        // A model equal to the current one is not set again. The list is copied with
        // ArrayList.clone, a shallow copy, so the adapter's list is separate from the model's list
        // while sharing its elements.
        if (posts != null && !posts.equals(mPosts)) {
            Logger.logD("Setting posts");
            mPosts = posts;
            hideErrorContainer();
            if (mAdapter == null)
                mAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
            mAdapter.setItems(mPosts.getPosts() != null ? (ArrayList<Model>) mPosts.getPosts().clone() : new ArrayList<Model>());
        }

        // The loading view shows only while the posts passed in are null.
        if (posts != null) {
            mLoadingView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        // Runs on every call, including with null or unchanged posts.
        openNeededItem();
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.NEWSFEED;
    }

    @Override
    public void onItemClick(Model model, int position) {
        // Assumes every item in this list is a PostModel.
        PostModel item = (PostModel) model;
        if (item == null)
            return;
        String title = item.getTitle();
        // With no title, the click URL is used as the title.
        title = title == null ? item.getClickURL() : title;
        // Every type other than SONG opens in WebActivity, and video first pauses playback; song
        // posts only send analytics here.
        boolean isOneShot =  item.getType()  != PostModel.Type.SONG;
        boolean isVideo =  (item.getType() == PostModel.Type.VIDEO);
        if (isVideo)
            PlaybackServiceHelper.pause(getActivity().getApplicationContext());
        if (isOneShot) {
            Intent intentWeb = WebActivity.getWebActivityIntent(getActivity(), item.getClickURL(), title, false, false, isVideo);
            ((PlayerBaseActivity) getActivity()).startActivity(intentWeb, null, true, false, false);
        }
        AnalyticsHelper.reportOpenPostWithType(item.getType());
        AnalyticsHelper.activityItemSelected(position);
    }



    @Override
    public void onItemClick(Model item, View addToCalendarBtn, final int position) {}

    @Override
    public void setParentSearchView(SearchView searchView) {}

    @Override
    public void searchProcessing(String searchString) {}

    @Override
    public void showToast (String toastText) {}


    /**
     * First part of the listener key; subclasses override it.
     */
    protected String getNotificationType() {
        return "NEWSFEED_POSTS_NOTIFICATION";
    }
}
