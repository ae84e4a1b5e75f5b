/*
 * Shows the schedule as a list of shows grouped under one header per day, with pull-to-refresh,
 * text search and opening a show named by a deep-link payload. While the fragment is resumed it
 * listens for a notification keyed by its page source value. Each delivered model goes through
 * setShows, which copies the shows into mShows, rebuilds the day sections, reapplies the host's
 * search query and tries the deep link. mShows and mOngoingIndex are shared between the fragment
 * and its inner adapter. Search replaces mShows with a filtered copy, so row positions always
 * refer to the list as currently shown.
 */
package com.sollavo.v2.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.TextView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.adapter.SectionsListViewAdapter;
import com.sollavo.v2.view.ShowCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleFragment extends BaseFragment {

    /**
     * Strips leading characters that are neither Latin nor Hebrew letters before matching, so a
     * name like "10 News" is searched as "News".
     */
    final private static String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";

    /**
     * Rows currently shown: setShows fills it with the full model and onSearch with a filtered
     * copy. The instance is final, so the adapter, adapterPositionOf and openNeededItem all read
     * the same list.
     */
    private final List<ShowModel> mShows = new ArrayList<ShowModel>();
    private RecyclerView mListView;
    private ShowsListAdapter mShowsListAdapter;
    /**
     * Last accepted model, used both to skip an equal update in setShows and as the unfiltered
     * source for onSearch.
     */
    private ShowsModel mShowsModel;
    private SwipeRefreshLayout mPullToRefreshView;

    private final static String TAG = "ScheduleFragment";
    /**
     * Adapter row (headers included) of the ongoing show, or of the first future show that follows
     * a past one; -1 means none. A rebuild that finds no match keeps the previous value.
     */
    private int mOngoingIndex = -1;
    /**
     * Set by the host through setParentSearchView and replaced in setShows with the host
     * activity's search view.
     */
    SearchView searchView;

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_fragment, container, false);
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void setupCreatedView(View createdView, Bundle savedInstanceState) {
        mPullToRefreshView = (SwipeRefreshLayout) createdView.findViewById(R.id.showsListViewSwipe);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
        // The spinner started here is stopped in setShows or notifiedModelFetchFailed.
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AnalyticsHelper.refreshContentEvent(ScheduleFragment.class);
                // Passes true, unlike the false in onResume; the return value is ignored, and the
                // list updates when the notification reaches notifiedModelFetched.
                SollavoDataStore.getInstance().getShows(true, getPageSourceValue());
            }
        });
        mListView = (RecyclerView) createdView.findViewById(R.id.showsListView);
        // Must stay a LinearLayoutManager, because setShows casts it to call
        // scrollToPositionWithOffset.
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void openNeededItem(){
        // searchDeep is read only after this call returns.
        getUniquePayload();

        // Opens the show named by the deep-link payload once it appears in the loaded list, then
        // scrolls to its adapter position, which also counts section header rows.
        if (mShows!= null && mShows.size() > 0 && !TextUtils.isEmpty(searchDeep)) {
            for (int i = 0; i < mShows.size(); i++) {
                ShowModel show = mShows.get(i);
                // The key matched against the payload is the show ID or the click URL, depending
                // on the app config flag.
                String uniqueValue = AppConfigDataStore.getInstance().isGalatzApp() ? show.getShowID() : show.getClickURL();

                if (uniqueValue.equals(searchDeep)) {
                    mShowsListAdapter.openShow(show);

                    // Converts the index in mShows to an adapter row, because header rows shift
                    // every show after the first day.
                    final int position = adapterPositionOf(i);

                    // The scroll is posted back to the UI thread; it runs after openShow has
                    // already launched the player screen.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mShowsListAdapter.callOnClick(position);
                                }
                            });
                        }
                    });
                    thread.start();

                    // Cleared after openShow has read it, so the launch carries the deep-link flag
                    // and later setShows calls do not reopen the show; break stops at the first
                    // match.
                    searchDeep = null;
                    break;
                }
            }
        }
    }

    /**
     * Walks the shows up to index and adds a header row at each change of day plus one row per
     * show, matching how onShowsUpdated builds sections. Example: days 10, 10, 11 with index 2
     * gives header 0, shows 1 and 2, header 3, and returns 4.
     */
    private int adapterPositionOf(int index) {
        int position = -1;
        int dayOfYear = -1;
        for (int j = 0; j <= index; j++) {
            try {
                int day = DateHelper.iso8601.getCalendar(mShows.get(j).getStartTime()).get(Calendar.DAY_OF_YEAR);
                if (day != dayOfYear) {
                    dayOfYear = day;
                    position++;
                }
                position++;
            } catch (Exception e) {
                // Shows without a parsable start time have no row in the adapter.
            }
        }
        return position;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key includes the page source value, so each page has its own notification; onPause
        // and retryMainModelRequest must build the same key.
        SollavoDataStore.getInstance().registerListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());
        // Passes false and shows whatever the store returns; a null result makes setShows show the
        // progress bar.
        setShows(SollavoDataStore.getInstance().getShows(false, getPageSourceValue()));

        if(mListView.getAdapter() != null) {
            mListView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());
    }

    @Override
    public void searchProcessing(String query) {
        // The query is ignored unless this fragment is flagged visible and is attached.
        if(isActuallyVisible && isAdded()) {
            AnalyticsHelper.searchSearch("scheduled");

            if (mShowsListAdapter != null) {
                mShowsListAdapter.onSearch(query);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searching_menu, menu);

        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
        menu.findItem(R.id.search_menu_item);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.SCHEDULE;
    }

    @Override
    public void notifiedModelFetched(String modelName, final Object modelObject) {
        // Only this page's key is handled; other notifications are ignored.
        if (("SHOWS_NOTIFICATION" + getPageSourceValue()).equals(modelName)) {
            if (isAdded()) {
                // The work is posted to the UI thread because setShows changes views.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setShows((ShowsModel) modelObject);

                        // If the model was equal to the previous one, setShows left mShows
                        // unchanged, so this check sees the old list.
                        if (mShows.isEmpty()) {
                            Logger.logI("ShowsActivity: notifiedModelFetched: Shows model is empty");

                            // isAdded is checked again because this runs later than the check
                            // above and the fragment may have detached in between.
                            String message = isAdded() ? getResources().getString(R.string.generic_content_error_message) : "";
                            showErrorMessage(message);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void notifiedModelFetchFailed(String modelName, Throwable error) {
        // Unlike notifiedModelFetched, the model name is not checked. The error is shown only when
        // nothing is loaded, so cached shows stay visible after a failed refresh.
        mPullToRefreshView.setRefreshing(false);

        //check if empty
        if(mShows.isEmpty()) {
            Logger.logI("ShowsActivity: notifiedModelFetchFailed: Model failed and nothing to show");

            String message = isAdded() ? getResources().getString(R.string.connection_error_message) : "";
            showErrorMessage(message);
        }
    }

    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend("SHOWS_NOTIFICATION" + getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String message) {
        // The list and the error container are never shown together: this hides the list and
        // hideErrorContainer shows it again.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(message);
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        mPullToRefreshView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the spinner, rebuilds the list only for a non-null model that differs from
     * mShowsModel, then always updates the progress bar and tries the deep link.
     */
    private void setShows(ShowsModel showsModel) {
        mPullToRefreshView.setRefreshing(false);
        if(showsModel != null && !showsModel.equals(mShowsModel)) {
            
            boolean isAdapterNew = false;
            
            if(mShowsListAdapter == null) {
                isAdapterNew = true;
            }
            
            if(isAdapterNew) {
                // The adapter is created on the first non-null model; isAdapterNew later limits
                // the automatic scroll to this first load.
                mShowsListAdapter = new ShowsListAdapter(getActivity());
                mShowsListAdapter.setHasStableIds(true);
                mListView.setAdapter(mShowsListAdapter);
            }
            
            mShowsModel = showsModel;
            // The model's shows are copied, so onSearch can later replace mShows without touching
            // the model.
            ArrayList<ShowModel> allShows = new ArrayList<ShowModel>(showsModel.getAllShows());
            mShows.clear();
            mShows.addAll(allShows);

            // Sections and mOngoingIndex must be rebuilt before notifying, or the adapter would
            // draw stale rows.
            mShowsListAdapter.onShowsUpdated();
            mShowsListAdapter.notifyDataSetChanged();

            hideErrorContainer();

            if (isAdded() && getActivity() != null) {
                // The host must be a TabsBaseActivity. A non-empty query is reapplied so that
                // newly loaded data stays filtered.
                searchView = ((TabsBaseActivity) getActivity()).getSearchViewFoFragments();

                if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString()) && mShowsListAdapter != null){
                    mShowsListAdapter.onSearch(searchView.getQuery().toString());
                }
            }

            // Scrolls to the ongoing show only when the adapter was just created, so later
            // refreshes keep the user's position; posting waits until the list has laid out.
            if (isAdapterNew && mOngoingIndex != -1) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayoutManager) mListView.getLayoutManager()).scrollToPositionWithOffset(mOngoingIndex, 0);
                    }
                });
            }

        }

        View progressBar = getCreatedView().findViewById(R.id.loadingProgressBar);

        // A null model means nothing has loaded yet, so the progress bar replaces the list.
        if (showsModel == null) {
            mPullToRefreshView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            mPullToRefreshView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // The deep link is retried on every call, including when the model was unchanged.
        openNeededItem();
        if(mShowsListAdapter != null) {
            mShowsListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Splits mShows into one section per day for the base adapter. _sectionNames runs parallel to
     * the sections and is indexed by section position in getSectionView.
     */
    private class ShowsListAdapter extends SectionsListViewAdapter {

        private Activity _context;
        private ArrayList<String> _sectionNames;

        public ShowsListAdapter(Activity context) {
            super(context);
            _context = context;
            _sectionNames = new ArrayList<String>();
        }

        /**
         * Builds sections in list order, and currentIndex counts headers and shows together.
         * Example: A (day 5, past) then B (day 6, future): the header makes currentIndex 1, A
         * makes it 2, B's header makes it 3, previousIndex is 3-1-2=0, and A is past, so
         * mOngoingIndex is 3, which is B's row. A show whose start time fails to parse is logged
         * and left out of all sections.
         */
        public void onShowsUpdated() {
            _sectionNames.clear();
            ArrayList<ArrayList<Object>> sections = new ArrayList<ArrayList<Object>>();
            ArrayList<Object> currentSection = null;
            int currentDayOfYear = -1;
            getString(R.string.today);
            int currentIndex = 0;
            for (ShowModel show : mShows) {
                String startTime = show.getStartTime();

                Log.d(TAG, "star time: " + startTime);
                Log.d(TAG, "show: " + show.getName());

                try {

                    int dayOfYear = DateHelper.iso8601.getCalendar(startTime).get(Calendar.DAY_OF_YEAR);

                    Log.d(TAG, "day of year: " + dayOfYear);

                    //new section
                    if (currentDayOfYear != dayOfYear) {
                        currentDayOfYear = dayOfYear;
                        // A finished section is stored only when the day changes; the last one is
                        // stored after the loop.
                        if (currentSection != null) {
                            sections.add(currentSection);
                        }
                        currentSection = new ArrayList<Object>();

                        String dayName = DateHelper.dayName(_context, startTime, true);
                        Log.d(TAG, "day name: " + dayName);
                        _sectionNames.add(dayName);

                        currentIndex++;
                    }

                    if (currentSection != null) {currentSection.add(show);}

                    // A later match overwrites an earlier one, so with several candidates the last
                    // one wins.
                    if (show.getTense() == DateHelper.Tense.ONGOING) {
                        mOngoingIndex = currentIndex;
                    } else {
                        if (show.getTense() == DateHelper.Tense.FUTURE) {
                            // Position math over the flat list: currentIndex has already counted
                            // one header per section, so subtracting the header count and one more
                            // gives the index of the show just before this one in mShows. If the
                            // current show failed date parsing or is the first in the list, the
                            // index can be off or negative, and a negative index is skipped.
                            int previousIndex = currentIndex - 1 - _sectionNames.size();
                            if (previousIndex >= 0 && mShows.get(previousIndex).getTense() == DateHelper.Tense.PAST) {
                                mOngoingIndex = currentIndex;
                            }
                        }
                    }

                    currentIndex++;

                } catch (Exception e) {
                    Logger.logE("Failed to parse show date", e);
                }
            }

            // Stores the final day's section, which the loop never closes.
            if(currentSection != null && currentSection.size() > 0) {
                sections.add(currentSection);
            }

            setSections(sections);
        }

        /**
         * Always filters from the full mShowsModel rather than from mShows, so a new query never
         * narrows an earlier result. An empty query restores the full list.
         */
        public void onSearch(String query) {
            if (mShowsModel != null && mShowsModel.getAllShows() != null) {
                ArrayList<ShowModel> result = new ArrayList<>(mShowsModel.getAllShows());

                if (!TextUtils.isEmpty(query)) {
                    ArrayList<ShowModel> newResult = new ArrayList<>();

                    for (ShowModel show : result) {
                        String value = "";
                        if (!TextUtils.isEmpty(show.getName())) {
                            // The name takes precedence, and the summary is used only when the
                            // name is empty; a show with neither becomes "" and matches only an
                            // empty query.
                            value = show.getName().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                        } else if (!TextUtils.isEmpty(show.getSummary())) {
                            value = show.getSummary().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                        }

                        try {
                            // A show matches only when its cleaned name (or its summary, if it has
                            // no name) contains the query ignoring case and is at least as long
                            // as the query. An exact full match is therefore included.
                            if (value.length() >= query.length() &&
                                    value.toLowerCase().contains(query.toLowerCase())) {
                                newResult.add(show);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    result = newResult;
                }


                //update show list
                mShows.clear();
                // Replacing mShows also changes which shows openNeededItem and adapterPositionOf
                // see.
                mShows.addAll(result);
                onShowsUpdated();
                notifyDataSetChanged();

                // Scrolls to the ongoing row only when the query has been cleared, using the index
                // from the rebuild just done.
                if (TextUtils.isEmpty(query) && mOngoingIndex != -1) {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.scrollToPosition(mOngoingIndex);
                        }
                    });
                }
            }
        }

        /**
         * Only scrolls to the row and does not open anything; openNeededItem opens the show
         * itself.
         */
        public void callOnClick(int position){
            mListView.scrollToPosition(position);
        }


        public void openShow(ShowModel showModel){
            boolean playable = !TextUtils.isEmpty(showModel.getStreamUrl());
            openScheduledShow(showModel, playable);
        }

        @Override
        public void getItemView(Object object, ShowCellView view, final int position) {
            final ShowModel showModel = (ShowModel)object;
            if (showModel != null) {
                view.configure(showModel);
                // Listened progress is requested only when the show has a stream URL.
                view.showListenedProgress(!TextUtils.isEmpty(showModel.getStreamUrl()), showModel.getStreamUrl());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showModel != null) {
                            Log.d(TAG, "On scheduled show clicked. Show name is " + showModel.getName() +
                                    ". Is playable - " + !TextUtils.isEmpty(showModel.getStreamUrl()));

                            // Playability here depends on whether the stream URL is empty,
                            // as in the log above.
                            boolean playable = !TextUtils.isEmpty(showModel.getStreamUrl());
                            openScheduledShow(showModel, playable);

                            // The reported position is the adapter row, so header rows are
                            // counted.
                            AnalyticsHelper.scheduleItemSelected(position);
                        }
                    }
                });
            }
        }

        /**
         * The same playable flag sets both autoplay and playability. The deep-link flag is true
         * only while searchDeep is set, which is the case when openNeededItem calls this.
         */
        private void openScheduledShow(ShowModel showModel, boolean playable) {
            Intent intent = new Intent(_context, ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", showModel);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", playable);
            intent.putExtra("com.sollavo.activities.expanded.ISPLAYABLE", playable);
            intent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", !TextUtils.isEmpty(searchDeep));
            intent.putExtra("com.sollavo.activities.expanded.AUTOOPENPLAYER", true);
            intent.putExtra("com.sollavo.activities.expanded.BYSHOWS", true);
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);

            // A show that cannot play is stored in the playback store as the played show before
            // the player screen opens.
            if(!playable) {
                PlaybackDataStore.getInstance().setPlayedShow(showModel);
            }

            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }

        @Override
        public void getSectionView(int position, TextView sectionHeader) {
            // Negative section positions are ignored, and empty names leave the header text
            // unchanged.
            if (position >= 0) {
                String sectionName = _sectionNames.get(position);
                if (!TextUtils.isEmpty(sectionName)) {
                    sectionHeader.setText(sectionName.toUpperCase());
                }
            }
        }
    }

    @Override
    public void refreshPage(ShowModel currentPlayingShow, SongModel currentPlayingSong, boolean hasSong) {
        //this method is not required for this fragment
    }
}
