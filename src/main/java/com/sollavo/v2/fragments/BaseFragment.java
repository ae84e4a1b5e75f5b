/*
 * Provides the shared base for tab page fragments: it caches the inflated page, tracks whether the
 * tab is really visible, and reacts to data store notifications about the current show and playing
 * songs. Subclasses supply the page view, search handling, the retry request and refreshPage,
 * which receives the show, song and live flag worked out by refreshMiniPlayer. onStart loads the
 * current show and playing songs from SollavoDataStore, and later notifications replace them. The
 * error and filter dialog helpers work on currentPage and filterDialog, so those must be built
 * before the helpers are called.
 */
package com.sollavo.v2.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {

    protected static final String TAG = "BaseFragment";
    protected static final String AUTOPLAY = "com.sollavo.KissBaseActivity.AUTOPLAY";
    public static final String ENABLE_BANNERS_KEY = "KissBaseActivity.Enable_Banners_Key";
    protected static final String IS_VISIBLE_KEY = "is_fragment_visible_now";
    protected static final String INTENT_TITLE_KEY = "title";
    protected static final String INTENT_SOURCE_KEY = "source";

    /**
     * Latest show from onNewCurrentShow; refreshMiniPlayer treats playback as live only when the
     * shown show equals it.
     */
    protected ShowModel mLiveShow;
    protected PageModel baseModel;
    /**
     * Built by generateFilterList; getFilterDialog uses it without a null check, so that must run
     * first.
     */
    protected AlertDialog.Builder filterDialog;
    /**
     * Inflated once and reused, so later onCreateView calls return this same tree.
     */
    protected View currentPage;
    /**
     * Deep-link value set by getUniquePayload: the click URL, or the show id when the URL is
     * empty.
     */
    protected String searchDeep;
    /**
     * Holds the last value passed to setMenuVisibility or set explicitly.
     */
    protected boolean isActuallyVisible = false;
    protected boolean shouldRefresh = true;
    /**
     * Set in onStart from the client features; false when the features are null.
     */
    protected boolean isOnDemandOnly;
    protected PlayingSongsModel mPlayingSongs;


    protected int position;
    private String toolbarTitle;
    /**
     * When not empty, this wins over the base model's source in getPageSourceValue.
     */
    protected String pageSourceValue;
    protected boolean useDefault;

    public abstract void setParentSearchView(SearchView searchView);
    public abstract void searchProcessing(String searchPhrase);
    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    public abstract void setupCreatedView(View view, Bundle savedInstanceState);
    public abstract PageModel.Type getDrawerItemType();
    protected abstract void retryMainModelRequest();
    public abstract void refreshPage(ShowModel liveShow, SongModel playingSong, boolean isLive);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the first call inflates; later calls return the cached view.
        if (currentPage == null) {
            currentPage = onViewCreate(inflater, container, savedInstanceState);
        }
        return currentPage;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setShouldRefresh(boolean shouldRefresh){
        this.shouldRefresh = shouldRefresh;
    }

    public View getCreatedView(){
        return currentPage;
    }

    public void setTabPosition(int position) { this.position = position;}

    public int getTabPosition() { return position;}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Also runs with the cached view, so subclass setup repeats each time the view is
        // returned.
        setupCreatedView(view, savedInstanceState);
    }

    public void refreshAdapter(){};

    protected void getUniquePayload() {
        // Only a TabsBaseActivity carries the payload; other hosts leave searchDeep unchanged.
        if (getActivity() != null && getActivity() instanceof TabsBaseActivity) {
            TabsBaseActivity activity = (TabsBaseActivity) getActivity();
            // The payload key naming the target tab depends on isFullSollavoRadioApp.
            String targerTab = AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN" : "com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB";
            // The deep link is read only when this page's lowercased type key matches the
            // requested tab.
            if (TextUtils.equals(getDrawerItemType().getKey().toLowerCase(), activity.getUniquePayload(targerTab, false))) {
                searchDeep = activity.getUniquePayload("clickurl");
                if (TextUtils.isEmpty(searchDeep)) searchDeep = activity.getUniquePayload("showid");
            }
        }
    }

    public void generateFilterList() {
        // Skipped when detached, so filterDialog keeps its old value, which is null on first use.
        if (isAdded()) {
            filterDialog = new AlertDialog.Builder(getActivity());
        }
    }

    protected  AlertDialog getFilterDialog(ArrayList<FilterListModel> list) {
        if (list != null) {
            // Names keep list order, so the clicked index maps straight back to the list item.
            String[] filterNames = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                filterNames[i] = list.get(i).getFilterShowName();
            }

            filterDialog.setSingleChoiceItems(filterNames,
                    getSelectedPosition(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The subclass applies the filter by index, and then the dialog
                            // closes.
                            acceptFilter(item);
                            dialog.dismiss();
                        }
                    }
            );
            return filterDialog.create();
        } else {
            // A null list gives no dialog, so callers must check the result.
            return null;
        }
    }

    // Stub methods
    public void searchForRequestedShow(ArrayList<String> shows) {}
    protected void acceptFilter(int item) {}
    /**
     * The default is the literal string "null", not a null reference.
     */
    protected String getFilterValue() {return "null";}
    protected int getSelectedPosition() { return -1; }

    public void setBaseModel(PageModel baseModel) {
        this.baseModel = baseModel;
    }

    public void setPageSourceValue(String pageSourceValue) {
        this.pageSourceValue = pageSourceValue;
    }

    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }

    public String getToolbarTitle(){
        return toolbarTitle;
    }
    /**
     * Returns True if fragment is actually visible to user.
     */
    public boolean isActuallyVisible() {
        return isActuallyVisible;
    }

    /**
     * Sets when fragment is actually visible to user.
     */
    public void setIsActuallyVisible(boolean isActuallyVisible) {
        this.isActuallyVisible = isActuallyVisible;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("MyFragment", "This never shows up.");
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Menu visibility is taken as the real visibility signal; analytics tab state follows each
        // change.
        isActuallyVisible = menuVisible;
        AnalyticsHelper.handleTabStateTab(this, isActuallyVisible);
        // Each visibility change hides the filter icon, so a subclass must show it again where
        // needed.
        setFilterIconVisibility(false);
        Log.e(TAG, this + " actually visible " + isActuallyVisible);
    }

    protected void hideErrorContainer(){
        // Needs currentPage to exist; a layout without an error container is left as it is.
        View errorContainer = currentPage.findViewById(R.id.errorContainer);
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.onStartSession(getActivity());
        ((SollavoApplication) getActivity().getApplication()).activityStarted();

        // Null client features mean on-demand mode is off.
        isOnDemandOnly = SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();

        mPlayingSongs = SollavoDataStore.getInstance().getPlayingSongs();
        if (!isOnDemandOnly) {
            onNewCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
        } else {
            ShowModel show = null;
            // In on-demand mode the first podcast post's show is used as the current show; any
            // failure, such as an empty post list, is logged and null is passed on.
            try {
                PostsModel posts = SollavoDataStore.getInstance().getPosts(
                        PostsModel.Type.PODCASTS,
                        getPageSourceValue(),
                        false);
                show = ((PostModel) posts.getPosts().get(0)).getShow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            onNewCurrentShow(show);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void showErrorMessage(String error) {
        // Empty retry text makes the button keep its localized layout label.
        showErrorMessage(error, "");
    }

    protected void showErrorMessage(String error, String retryText) {
        String errorMessage = LocaleUtils.getInstance().getString(error);
        View v =currentPage.findViewById(R.id.loadingProgressBar);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        View errorContainer = currentPage.findViewById(R.id.errorContainer);
        // Pages without an error container only lose the loading spinner.
        if (errorContainer == null) {
            return;
        }
        final Button retryButton = (Button)currentPage.findViewById(R.id.errorContainerRetryButton);

        if (retryButton != null) {
            if (TextUtils.isEmpty(retryText)) {
                retryButton.setText(LocaleUtils.getInstance().getString(retryButton.getText()));
            } else {
                retryButton.setText(retryText);
            }
            // Retry disables the button against repeat taps and shows progress; the next
            // showErrorMessage call enables it again.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryButton.setEnabled(false);
                    retryMainModelRequest();
                    currentPage.findViewById(R.id.errorContainerProgress).setVisibility(View.VISIBLE);
                }
            });
            retryButton.setEnabled(true);
        }
        if (errorMessage != null) {
            TextView errorMessageView = (TextView)currentPage.findViewById(R.id.errorContainerMessage);
            errorMessageView.setText(errorMessage);
        }
        // Hidden each time the error is shown, which undoes the spinner started by a retry tap.
        currentPage.findViewById(R.id.errorContainerProgress).setVisibility(View.INVISIBLE);
        errorContainer.setVisibility(View.VISIBLE);
    }

    protected String getPageSourceValue() {
        // Fallback order: pageSourceValue, then the base model's source, then the literal string
        // "null".
        if (TextUtils.isEmpty(pageSourceValue)) {
            return baseModel != null && baseModel.getSource() != null ? baseModel.getSource() : "null";
        } else {
            return pageSourceValue;
        }
    }

    protected void setFilterIconVisibility(boolean isVisible) {
        // The cast expects the host activity to be a PlayerBaseActivity.
        if (isAdded()) {
            ((PlayerBaseActivity) getActivity()).setFilterItemVisibility(isVisible);
        }
    }

    protected void onNewCurrentShow(ShowModel show) {
        Log.e("TEST_ACTIONS", "BaseFragment.onNewCurrentShow(): The show is " + show);
        mLiveShow = show;
    }

    protected void refreshMiniPlayer() {
        // A show played through PlaybackDataStore wins; otherwise the live show is shown.
        ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();

        if (currentShow == null) {
            currentShow = mLiveShow;
        }

        // Live play needs the shown show to equal mLiveShow and to report itself live, so a played
        // show that differs from mLiveShow gives false.
        boolean canPlay = currentShow != null && currentShow.equals(mLiveShow) && currentShow.isLive();

        SongModel currentSong = null;

        if (mPlayingSongs != null) {
            currentSong = mPlayingSongs.getCurrentSong();
            if (currentSong != null) {
                // With a current song the song list must also be live; with no song the flag rests
                // on the show alone.
                canPlay &= mPlayingSongs.getIsLive();
            }
        }

        refreshPage(currentShow, currentSong, canPlay);
    }

    @Override
    public void onModelFetched(String modelName, final Object model) {
        // Playing songs update the cache and refresh the mini player, while a current show only
        // updates mLiveShow; every notification, other names included, then goes to the subclass.
        if (modelName.equals("PLAYING_SONGS_NOTIFICATION")) {
            mPlayingSongs = (PlayingSongsModel) model;
            refreshMiniPlayer();
        } else if (modelName.equals("CURRENT_SHOW_NOTIFICATION")) {
            onNewCurrentShow((ShowModel) model);
        }
        notifiedModelFetched(modelName, model);
    }

    @Override
    public void onModelFetchFailed(String modelName, Throwable exception) {
        notifiedModelFetchFailed(modelName, exception);
    }

    public abstract void notifiedModelFetched(String modelName, final Object model);
    public abstract void notifiedModelFetchFailed(String modelName, final Throwable exception);
}
