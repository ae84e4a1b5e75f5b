/*
 * Shows one of three station screens, chosen from intent extras: a server-fetched browse list, the
 * recent stations stored in preferences, or a tabbed pager of the user's stations. For a browse
 * list, refreshBrowseList sends a GenericListRequest, and onSuccess or onFailure fills the shared
 * listItems or shows an error, with ads optionally wrapped around the list adapter. Clicking a
 * station records it, updates the data stores, stops playback and restarts SollavoClient. When the
 * client reports LOADED, stateChanged opens TabsBaseActivity. A broadcast receiver lets other
 * screens close this one, and the requested tabs page is passed along on every navigation.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.BrowseListAdapterV2;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.adapter.MyStationsAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.SimpleDividerItemDecoration;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Serves as its own request handler, client state listener and list click listener, so request
 * results, client state changes and row taps all come back to this instance.
 */
public class BrowseActivity extends DrawerBaseActivity implements View.OnClickListener,  SollavoClient.StateListener,ModelRequest.ResponseHandler, BrowseListAdapterV2.OnClickListener {

    /**
     * Intent extra that defaults to true when absent, so a plain launch counts as the main browse
     * page: it gets the Recent and My Stations rows, the drawer icon and no ads.
     */
    public static final String MAIN_BROWSE_ACTIVITY = "main_browse_activity";
    /**
     * Intent extra marking a list opened from search; when true, onCreateOptionsMenu skips the
     * browse menu.
     */
    public static final String SEARCH_ACTIVITY = "search_activity";
    /**
     * Intent extra holding the toolbar title of a nested list, set by onAllClickListener.
     */
    private static final String LIST_TITLE_KEY = "list_title";
    /**
     * Preference key under which writeStationToRecent stores the last clicked station.
     */
    public static final String STATION_KEY = "lastOpenedStation";
    private static final String TAG = "BrowseActivity";

    RecyclerView genericListView;
    private BrowseListAdapterV2 adapter;
    /**
     * Mode flag: when true, the pager of the user's stations is shown instead of a list.
     */
    boolean isMyStations;
    int clickCount = 0;
    /**
     * Replaced on every refresh; onSuccess compares the incoming request against it, so replies to
     * older requests are ignored.
     */
    private GenericListRequest genericListRequest;
    private View progress;
    /**
     * Passed to the adapter in createNewTabAdapter; onNewIntent and onSuccess clear and refill
     * this same instance rather than assigning a new list.
     */
    ArrayList<Model> listItems;

    private RelativeLayout myStationsContainer;
    private TabLayout myStationsTab;
    private ViewPager stationsPager;
    MyStationsAdapter stationsAdapter;
    private SwipeRefreshLayout mPullToRefreshView;
    private TextView emptyView;

    SimpleDividerItemDecoration decoration;
    /**
     * Mode flag: when true, the list comes from the locally stored recent stations and nothing is
     * fetched.
     */
    boolean isRecentOnly;
    boolean isMainBrowseActivity;
    boolean isSearchResult;
    ClientFeaturesModel featuresModel;
    /**
     * Set by setupAdapter; decides whether the RecyclerView gets the ad wrapper or the plain
     * adapter, and whether onSuccess computes an ad limit.
     */
    boolean adExistsInList;

    /**
     * Wraps the plain adapter to interleave native ads; only created when the ads feature model is
     * present.
     */
    private FeedNativeAdsAdapter adapterWrapper;

    /**
     * Built once on first registration and reused afterwards.
     */
    IntentFilter mBrowseIntentFilter;
    /**
     * Extra read by the receiver; it defaults to true, so a bare ACTION_FINISH_ACTIVITY broadcast
     * finishes the activity.
     */
    public static final String EVENT_FINISH_ACTIVITY = "Browse_Finish_Event";

    public static final String ACTION_FINISH_ACTIVITY = "com.sollavo.v2.activities.BrowseActivity.FINISH";

    BroadcastReceiver shutdownReceiver;

    /**
     * Tracks whether shutdownReceiver is currently registered, so onResume does not register a
     * second time.
     */
    boolean receiverRegistered = false;

    /**
     * Shown by openProgressDialog on a station click; dismissed in stateChanged on LOADED or
     * ERROR.
     */
    AlertDialog stationLoadingDialog;

    /**
     * When true, a LOADED client state opens TabsBaseActivity with autoplay; set by a station
     * click and by the stationExists launch extra.
     */
    boolean shouldOpenTabs = false;

    /**
     * Tabs page requested by the caller; copied onto every intent this screen starts, so it
     * reaches TabsBaseActivity.
     */
    String sendToTabsPage = "";

    /**
     * Playback state changes have no effect on this screen.
     */
    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {

    }

    /**
     * The now-playing refresh callback has no effect here.
     */
    @Override
    protected void refreshPage(ShowModel showModel, SongModel songModel, boolean shouldChangeImageUrl) {

    }

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode flags read below stay false when their extras are absent, which selects the
        // server-fetched browse list.
        super.onCreate(savedInstanceState);


        isMyStations = getIntent().getBooleanExtra("is_my_stations_page", false);
        isRecentOnly = getIntent().getBooleanExtra("recent_stations_page", false);

        isMainBrowseActivity = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true);
        isSearchResult = getIntent().getBooleanExtra(SEARCH_ACTIVITY, false);


        sendToTabsPage = getIntent().getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");

        // The saved flags are used only when neither came from the intent, so an explicit intent
        // wins over saved state.
        if(!isMyStations && !isRecentOnly && savedInstanceState != null){
            //Restore flags if they were not set from intent.
            isMyStations = savedInstanceState.getBoolean("is_my_stations_page", false);
            isRecentOnly = savedInstanceState.getBoolean("recent_stations_page", false);
            Log.e("BrowseActivity", "Flags were success restored.");
        }


        // Must come before initViews, whose findViewById calls need this layout.
        setContentView(R.layout.browse_activity);

        initViews();

        decoration = new SimpleDividerItemDecoration(this);

        // A single vertical manager serves both card rows and plain rows.
        genericListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // use it as common manager for cards and common list
        if (!isMainBrowseActivity && PreferenceSettings.getInstance().isExpandedBrowse()) {

        } else {
            // The divider is added only for plain rows; nested lists in expanded-browse mode use
            // cards and get none.
            genericListView.addItemDecoration(decoration);
        }


        // Created before createNewTabAdapter so the adapter is built over this list.
        listItems = new ArrayList<>();
        //use data in cache first
        featuresModel = SollavoDataStore.getInstance().getClientFeatures();

        if (!isMyStations) {

            // The adapter must exist before the recent branch calls notifyDataSetChanged on it.
            createNewTabAdapter();
            setControlVisibility();

            if (isRecentOnly) {

                // Recent stations are read synchronously from preferences, so there is no progress
                // bar and no request; an empty result shows the "not found" text instead.
                listItems.addAll(PreferenceSettings.getInstance().readRecentList());
                progress.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                // setControlVisibility hid the refresh layout for recent mode, so it is shown
                // again here to hold the list.
                mPullToRefreshView.setVisibility(View.VISIBLE);
                myStationsContainer.setVisibility(View.GONE);

                if (listItems.size() == 0) {
                    emptyView.setText(LocaleUtils.getInstance().getString(R.string.recent_stations_not_found));
                    emptyView.setVisibility(View.VISIBLE);
                }

                hideErrorContainer();
            } else {

                // The progress bar stays visible until onSuccess or onFailure hides it.
                refreshBrowseList(true);

            }

        } else {

            // The pager manages its own items, so the progress bar is hidden at once.
            setupMyStations();
            progress.setVisibility(View.GONE);
        }



        // Registered here and flagged, so the onResume that follows does not register again.
        registerReceiver();

        // A caller asked for a tabs page before any station was chosen on the main page, so the
        // user is told to pick one first.
        if(!TextUtils.isEmpty(sendToTabsPage) && getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true)){
            Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.select_any_station_first), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /**
         * In case if activity was destroyed by system when was moved to background we need to save this
         * flags because they came from intent and will not available after activity recreation.
         * */
        outState.putBoolean("is_my_stations_page", isMyStations);
        outState.putBoolean("recent_stations_page", isRecentOnly);
        super.onSaveInstanceState(outState);
    }




    @Override
    public void onResume() {
        super.onResume();

        // Registration only repeats after unRegisterReceiver has cleared the flag.
        if (!receiverRegistered) {
            registerReceiver();
        }

        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent));

        // A pull refresh refetches without the progress bar, since the swipe spinner already shows
        // progress; in recent mode there is nothing to fetch, so the spinner stops at once.
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isRecentOnly) {
                    refreshBrowseList(false);
                } else {
                    mPullToRefreshView.setRefreshing(false);
                }

            }
        });

        // With the client already loaded, the mini player shows the current station only if the
        // tabs screen once loaded successfully; otherwise configureStations is called with this
        // activity.
        if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {

            if (getMiniPlayerView() != null) {
                if(!PreferenceSettings.getInstance().getSuccessLoadTabActivity()){
                    getMiniPlayerView().setVisibility(View.GONE);
                }else {
                    getMiniPlayerView().setVisibility(View.VISIBLE);
                    getMiniPlayerView().setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
                    getMiniPlayerView().setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
                }
            }
        }
        else
            configureStations(this);

    }

    @Override
    protected void onDestroy() {

        // Unregistered before super.onDestroy so the finished activity stops receiving finish
        // broadcasts.
        unRegisterReceiver();

        super.onDestroy();
    }

    //endregion



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Unlike onCreate, missing extras here reset both flags to false, and no saved state is
        // consulted.
        isMyStations = intent.getBooleanExtra("is_my_stations_page", false);
        isRecentOnly = intent.getBooleanExtra("recent_stations_page", false);

        sendToTabsPage = getIntent().getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");

        // The title follows the newly delivered intent's flags and list title.
        setupToolbarTitle(intent);

        // The existing list is cleared rather than replaced, so any adapter built over it keeps
        // the same instance.
        if(listItems != null){
            listItems.clear();
        }else{
            listItems = new ArrayList<>();
        }

        if (!isMyStations) {
            setControlVisibility();

            if (isRecentOnly) {

                listItems.addAll(PreferenceSettings.getInstance().readRecentList());
                progress.setVisibility(View.GONE);
                // The adapter can still be null if this activity was first created in My Stations
                // mode, because createNewTabAdapter runs only for list modes.
                if (adapter == null) {
                    createNewTabAdapter();
                }
                adapter.notifyDataSetChanged();
                mPullToRefreshView.setVisibility(View.VISIBLE);
                myStationsContainer.setVisibility(View.GONE);

                hideErrorContainer();
            } else {

                refreshBrowseList(true);

            }

        } else {

            setupMyStations();
            progress.setVisibility(View.GONE);

        }


    }

      //region Define Receiver
        private void registerReceiver() {

        // Built once and reused; a new receiver object is still created on every call.
        if (mBrowseIntentFilter == null) {
            mBrowseIntentFilter = new IntentFilter();
            mBrowseIntentFilter.addAction(ACTION_FINISH_ACTIVITY);
        }

        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast that carries the extra as false leaves the activity open.
                if (intent.getBooleanExtra(EVENT_FINISH_ACTIVITY, true)) {
                    finish();
                }
            }

        };
        receiverRegistered = true;
        registerReceiver(shutdownReceiver, mBrowseIntentFilter);
    }
        //endregion

        //region Util
        private void unRegisterReceiver() {
        if (shutdownReceiver != null) {
            // An exception from unregistering is caught and logged; in that case
            // receiverRegistered keeps its value.
            try {
                unregisterReceiver(shutdownReceiver);
                receiverRegistered = false;
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    //endregion

    //region Create adapter for list
    private void createNewTabAdapter(){
        // True for the main "all stations" list; for example, a nested list opened through
        // onAllClickListener carries MAIN_BROWSE_ACTIVITY false, so it may show ads.
        boolean isFromContentFilter = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true) && !isRecentOnly; // indicates to browse list with 'all stations'
        adapter = new BrowseListAdapterV2(this, listItems, this);

        // Card rows use the same condition that suppressed the divider in onCreate, so card mode
        // never gets dividers.
        adapter.setIsCardItem(!isMainBrowseActivity && PreferenceSettings.getInstance().isExpandedBrowse());
        adapter.setCanBeUsedExpanded(!isMainBrowseActivity && PreferenceSettings.getInstance().isExpandedBrowse());

        // setup Ad only for list
        if(!isFromContentFilter && SollavoDataStore.getInstance().getClientFeatures().isAdInBrowse()){
            // Sets adExistsInList; that must happen before the setAdapter choice below.
            setupAdapter();
        }

        // The RecyclerView receives either the plain adapter or the wrapper that holds it, never
        // both.
        if(!adExistsInList){
            genericListView.setAdapter(adapter);
        }else{
            genericListView.setAdapter(adapterWrapper);
        }
    }
    //endregion

    //region Setup wrapper

    private void setupAdapter() {

        // When the features model is null, adExistsInList keeps its previous value and no wrapper
        // is built.
        if (featuresModel != null) {

            AdsModel adsModel = featuresModel.getFeatureAds();

            boolean isError = false;

            if (adsModel != null) {

                // The advanced native unit is preferred whenever it is non-empty; otherwise the
                // plain native unit id is used.
                boolean isAdvancedAd = !TextUtils.isEmpty(adsModel.getAdvancedNativeAd());
                String adUnitId = isAdvancedAd ? adsModel.getAdvancedNativeAd() : adsModel.getNativeUnitId();
                adapterWrapper = new FeedNativeAdsAdapter(this, adUnitId, false, true, isAdvancedAd);

                adapterWrapper.setSizeOfAd(false);
                // Five list rows sit between consecutive ads; onSuccess reads this back to compute
                // the ad limit.
                adapterWrapper.setNoOfDataBetweenAds(5);
                adapterWrapper.setAdStartPosition(adsModel.getActivityNativeStartPosition());
                adapterWrapper.setAdapter(adapter);

            } else {
                isError = true;
            }
            // adExistsInList turns false when the ads model is missing, so the plain adapter is
            // attached.
            adExistsInList = !isError;

        }


    }

    //endregion

    //region Init Views
    private void initViews() {

        genericListView = findViewById(R.id.genericListView);

        myStationsTab = findViewById(R.id.myStationsTabs);

        stationsPager = findViewById(R.id.tabMyStations);

        // Binds the tab strip to the pager, so tabs follow the pager's adapter once
        // setupMyStations sets it.
        myStationsTab.setupWithViewPager(stationsPager, true);

        progress = findViewById(R.id.loadingProgressBar);

        mPullToRefreshView = findViewById(R.id.browseListViewRefresh);

        myStationsContainer = findViewById(R.id.tabMyStationsContainer);

        emptyView = findViewById(R.id.emptyView);
    }
    //endregion

    //region Visibility
    private void setControlVisibility() {
        // Exactly one of the refresh list and the my-stations container is shown; recent mode
        // hides the refresh layout here, and its callers show it again afterwards.
        if (isMyStations) {

            mPullToRefreshView.setVisibility(View.GONE);
            myStationsContainer.setVisibility(View.VISIBLE);

        } else {

            if (!isRecentOnly) {
                mPullToRefreshView.setVisibility(View.VISIBLE);
            } else {
                mPullToRefreshView.setVisibility(View.GONE);
            }

            myStationsContainer.setVisibility(View.GONE);
        }
    }
    //endregion

    //region Setup my stations
    private void setupMyStations() {
        setControlVisibility();
        // The callback swaps the tab strip for the "not found" text whenever the adapter reports
        // that it has no items.
        stationsAdapter = new MyStationsAdapter(this, this, new MyStationsAdapter.listItemsListener() {
            @Override
            public void onItemsChanged(boolean isItemsExists) {
                if (isItemsExists) {

                    myStationsTab.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                } else {

                    myStationsTab.setVisibility(View.GONE);
                    emptyView.setText(LocaleUtils.getInstance().getString(R.string.my_stations_not_found));
                    emptyView.setVisibility(View.VISIBLE);

                }
            }
        });

        stationsPager.setAdapter(stationsAdapter);

        // Opens on the page the adapter reports as the right one.
        stationsPager.setCurrentItem(stationsAdapter.getCorrectItem());
    }


    //endregion

    //region Toolbar
    private void setupToolbarTitle(Intent intent) {
        // Title order: My Stations page, then Recent page, then the intent's list title, and the
        // generic browse title when no list title was passed.
        if (!isMyStations) {
            if (!isRecentOnly) {
                if (intent.getStringExtra(LIST_TITLE_KEY) == null) {
                    setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_browse));
                } else {
                    setToolbarTitle(intent.getStringExtra(LIST_TITLE_KEY));
                }
            } else {
                setToolbarTitle(LocaleUtils.getInstance().getString(R.string.my_station_recent_page));
            }

        } else {
            setToolbarTitle(LocaleUtils.getInstance().getString(R.string.my_stations_main_page));
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();

        // Uses the launching intent; onNewIntent calls setupToolbarTitle again with the new
        // intent.
        setupToolbarTitle(getIntent());

        // The stationExists extra means a station is already chosen: tabs open immediately without
        // autoplay, and shouldOpenTabs makes a later LOADED state open them again with autoplay.
        if(getIntent().getBooleanExtra("stationExists", false)){
            Log.e("TEST_ACTIONS", "Current station id is "+SollavoDataStore.getInstance().getCurrentStationId());
            shouldOpenTabs = true;
            startTabActivity(false);
        }
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        // Pairs with showErrorMessage, which hides the list.
        genericListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getNavigationResId() {
        // The drawer icon appears on the main, My Stations and Recent pages; nested lists get 0,
        // and onOptionsItemSelected turns their home button into back.
        return (getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true) || isMyStations || isRecentOnly) ? R.drawable.ic_drawer : 0;
    }
    //endregion

    //region Notifications
    @Override
    protected void notifiedModelFetched(String key, Object data) {
        // Model-fetch notifications add nothing beyond the base class here.
        super.notifiedModelFetched(key, data);

    }

    /**
     * Fetch failures are reported through onFailure instead.
     */
    @Override
    protected void notifiedModelFetchFailed(String key, Throwable errorEerror) {

    }
    //endregion

    //Implement callback
    @Override
    public void onSuccess(ModelRequest request, Model model) {

        // The error state and the swipe spinner are cleared for any request before the request is
        // checked.
        hideErrorContainer();

        if(mPullToRefreshView != null){
            mPullToRefreshView.setRefreshing(false);
        }

        // Only the latest GenericListRequest fills the list; other successful replies just clear
        // the error and spinner and hide the progress bar.
        if (request == genericListRequest) {

            GenericListModel genericListModel = (GenericListModel) model;

            if (listItems == null) {
                listItems = new ArrayList<>();
            }

            listItems.clear();

            if(getIntent() != null) {
                // Re-read because the intent may have changed since onCreate.
                isMainBrowseActivity = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true);
            }


            // on main page add Recent and My Stations items
            if (!isMyStations && !isRecentOnly && isMainBrowseActivity && SollavoDataStore.getInstance().getClientFeatures() != null) {
                // The main page gets the Recent and My Stations entries as its first two rows,
                // ahead of the fetched items.
                listItems.add(SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.RECENT));
                listItems.add(SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.MY_STATIONS));
            }

            if (genericListModel != null && genericListModel.getListItems() != null){
                listItems.addAll(genericListModel.getListItems());
            }

            // An empty result shows an error whose button opens SearchActivity and closes this
            // screen.
            if(listItems.size() == 0){
                showErrorMessage(getResources().getString(R.string.generic_list_search_error_message), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsHelper.retryButtonClick();
                        startActivity(new Intent(BrowseActivity.this, SearchActivity.class));
                        finish();
                    }
                });
            }

            // Covers the case where the activity was created in My Stations mode and never built
            // an adapter.
            if(adapter == null){
                createNewTabAdapter();
            }

            // The ad limit is derived from the list size; for example, 20 rows with a start
            // position of 2 and 5 rows between ads give (20 - 2) / 6 = 3, plus 1, so 4 ads.
            if(adExistsInList && adapterWrapper != null) {

                int count = 0;

                // Lists no longer than the gap get a single ad only if the start position falls
                // inside the list; for example, 4 rows with a start of 2 give 1 ad, and a start of
                // 6 gives 0.
                if (listItems.size() > adapterWrapper.getNoOfDataBetweenAds()) {

                    int firstPart = listItems.size() - adapterWrapper.getAdStartPosition();
                    int secondPart = adapterWrapper.getNoOfDataBetweenAds() + 1;
                    count = firstPart / secondPart;
                    ++count;
                } else if (adapterWrapper.getAdStartPosition() < listItems.size()) {
                    count = 1;
                }

                adapterWrapper.setLimitOfAds(count);

            }

            // The wrapper holds this adapter, so this notification refreshes both.
            adapter.notifyDataSetChanged();


        }
        // Runs for every successful reply, including ignored ones.
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onFailure(ModelRequest request, Throwable error, String errorDescription) {


        // Only the current request is logged, but a failure of any request shows the error and
        // stops the spinners.
        if (request == genericListRequest) {
            Logger.logD("Browse Activity: cannot fetch generic list", error);
        }

        progress.setVisibility(View.GONE);

        mPullToRefreshView.setRefreshing(false);

        showErrorMessage(getResources().getString(R.string.generic_content_error_message));
    }


    private void refreshBrowseList(boolean showProgress){

        // Without a genericID extra the root list "StationRoot" is requested; nested lists pass
        // their own id.
        if(getIntent().getStringExtra("genericID") == null){
            genericListRequest = new GenericListRequest("StationRoot");
        }else {
            genericListRequest = new GenericListRequest(getIntent().getStringExtra("genericID"));
        }
        // The handler is set before send, so both replies reach this activity.
        genericListRequest.setHandler(this);
        genericListRequest.send();

        if(showProgress) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void pushDrawerItemByType(PageModel.Type type) {
        // Each page type names its own activity class; Recent and My Stations also get the flag
        // that selects their mode when it is a BrowseActivity.
        Intent intent = new Intent(this, type.getActivityClass());

        switch (type) {
            case RECENT:
                intent.putExtra("recent_stations_page", true);
                break;
            case MY_STATIONS:
                intent.putExtra("is_my_stations_page", true);
                break;
            default:
                break;
        }

        // Forwards the pending tabs page so the next screen can pass it on.
        if(!TextUtils.isEmpty(sendToTabsPage)){
            intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
        }

        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Adds the station to the recent list and stores it separately as the last opened station.
     */
    private void writeStationToRecent(ListStationModel stationToRecent) {
        PreferenceSettings.getInstance().writeRecentList(stationToRecent);
        PreferenceSettings.getInstance().writeStation(STATION_KEY, stationToRecent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The browse menu, which holds the search item, is inflated only for browse lists that
        // were not opened from search.
        if (!isMyStations && !isRecentOnly && !isSearchResult) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.browse_menu, menu);
        }

        return true;

    }

    @Override
    protected boolean shouldInflateMenu() {
        // Unlike onCreateOptionsMenu, this check ignores isSearchResult.
        return !isMyStations && !isRecentOnly;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.browse_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            if(!TextUtils.isEmpty(sendToTabsPage)){
                intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
            }
            startActivity(intent);
        }

        // Only nested lists treat home as back; on top-level pages the home click goes to super.
        if (item.getItemId() == android.R.id.home && !getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true)) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        // My Stations is checked before Recent, so if both flags were set the My Stations item
        // would be selected.
        if (isMyStations) {
            return PageModel.Type.MY_STATIONS;
        } else if (isRecentOnly) {
            return PageModel.Type.RECENT;
        }
        return PageModel.Type.BROWSE;
    }


    @Override
    public void stateChanged(SollavoClient client) {

        // LOADED follows both the initial configuration and the restart triggered by a station
        // click.
        if (client.getState() == SollavoClient.ClientState.LOADED) {

            Log.e("BrowseActivity", "All clients were success loaded.");

            hideErrorContainer();

            // Opens tabs with autoplay only after a station click or the stationExists launch
            // extra set the flag.
            if(shouldOpenTabs){
                startTabActivity(true);
            }

            if(stationLoadingDialog != null){
                stationLoadingDialog.dismiss();
            }

            if (getMiniPlayerView() != null) {

                // The mini player stays hidden only when there is no playback service and the tabs
                // screen never loaded successfully; otherwise it shows the current station.
                if(PlaybackService.getInstance() == null &
                        !PreferenceSettings.getInstance().getSuccessLoadTabActivity()){
                    getMiniPlayerView().setVisibility(View.GONE);
                } else {


                    getMiniPlayerView().setVisibility(View.VISIBLE);
                    getMiniPlayerView().setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
                    getMiniPlayerView().setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
                }
            }


        } else if (client.getState() == SollavoClient.ClientState.ERROR) {

            // On ERROR the loading dialog is closed and the error is shown; shouldOpenTabs stays
            // set, so a later LOADED state still opens the tabs.
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));

            if(stationLoadingDialog != null){
                stationLoadingDialog.dismiss();
            }

        }
    }


    /**
     * Called without autoplay from onContentViewSet and with autoplay from stateChanged.
     */
    protected void startTabActivity(final boolean shouldAutoPlay){

        // Clears the switching flag that onStationClickListener set before restarting the client.
        SollavoDataStore.getInstance().setIsStationSwitching(false);

        Handler handler = new Handler();

        // The Handler uses the calling thread's looper, so the launch runs after the current
        // callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Class activityForCall = TabsBaseActivity.class;

                Intent baseIntent = new Intent(BrowseActivity.this, activityForCall);
                baseIntent.putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", shouldAutoPlay);
                // Brings an existing tabs activity to the front instead of stacking a new one.
                baseIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                if(!TextUtils.isEmpty(sendToTabsPage)){
                    baseIntent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
                }

                // Tells the tabs screen whether either page list contains a full player page.
                baseIntent.putExtra("com.sollavo.kiss.TabsBaseActivity.FULL_PLAYER_HOME", shouldOpenSimpleHome());

                startActivity(baseIntent);
                Log.e("BrowseActivity", "Called startActivity for TabBaseActivity.");

                // The My Stations and Recent screens close after handing off to the tabs; browse
                // lists stay on the back stack.
                if (isMyStations || isRecentOnly){
                    finish();
                }

            }
        });

    }


    private boolean shouldOpenSimpleHome(){
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        PageFeatureModel pageFeatures = SollavoDataStore.getInstance().getPageFeatures();


        // Each page source is searched only when its whole chain is non-null, which keeps a null
        // link from throwing.
        boolean hasFullPlayerFeatures = clientFeaturesModel != null && clientFeaturesModel.getPagesModel() != null && clientFeaturesModel.getPagesModel().getPages() != null;

        boolean hasPageFeatures = pageFeatures != null && pageFeatures.getPagesModel() != null && pageFeatures.getPagesModel().getPages() != null ;

        // true when either page list contains a full player page
        if(hasFullPlayerFeatures && searchForFullPlayerType(clientFeaturesModel.getPagesModel().getPages())){
            return true;
        }else if(hasPageFeatures && searchForFullPlayerType(pageFeatures.getPagesModel().getPages())){
            return true;
        }

        // False when neither source exists or neither contains a full player page.
        return false;
    }


    //region Error
    @Override
    protected void showErrorMessage(String error) {
        super.showErrorMessage(error);

        // The list is hidden while an error is shown; hideErrorContainer makes it visible again.
        genericListView.setVisibility(View.GONE);
    }

    @Override
    protected void retryMainModelRequest() {

        // The retry refetches silently; the progress bar stays hidden.
        refreshBrowseList(false);
    }
    //endregion

    //region Implement click listeners

    @Override
    public void onAllClickListener(View view) {
        // Each row stores its Model as the view tag, which this handler reads back.
        Model model = (Model) view.getTag();

        // A list row opens a nested BrowseActivity for that list id and title, marked as not the
        // main page so it gets ads, no drawer icon and home-as-back.
        if(model instanceof ListModel){
            ListModel listModel = (ListModel) model;
            Intent intent = new Intent(this, BrowseActivity.class);
            intent.putExtra("genericID", listModel.getListID());
            intent.putExtra(LIST_TITLE_KEY, listModel.getText());
            intent.putExtra(MAIN_BROWSE_ACTIVITY, false);
            if(!TextUtils.isEmpty(sendToTabsPage)){
                intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
            }
            startActivity(intent);
        }else if(model instanceof PageModel){
            PageModel pageModel = (PageModel) model;
            // A page row, such as the prepended Recent or My Stations entries, opens like the
            // matching drawer item.
            pushDrawerItemByType(pageModel.getType());
        }


    }

    /**
     * The dialog cannot be cancelled by the user; only stateChanged dismisses it.
     */
    private void openProgressDialog()
    {
        ProgressBar bar = new ProgressBar(this);

        stationLoadingDialog = new AlertDialog.Builder(this)
                .setTitle(LocaleUtils.getInstance().getString(R.string.station_loading_dialog_title))
                .setView(bar)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onStationClickListener(Model model) {

        // Call order matters: the stores are updated and playback stopped before the client
        // restarts, so the restart picks up the new station.
        openProgressDialog();

        // Station rows are assumed to carry a ListStationModel; any other model type would throw
        // ClassCastException here.
        ListStationModel stationModel = (ListStationModel) model;

        writeStationToRecent(stationModel);

        AppConfigDataStore.getInstance().setNewStation(stationModel);
        SollavoDataStore.getInstance().setCurrentStation(stationModel.getStationID());
        SollavoDataStore.getInstance().setIsStationSwitching(true);
        SollavoDataStore.getInstance().setListStationModel(stationModel);

        // Stops playback reported by either the service instance or the helper, including
        // buffering.
        if ((PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()) || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering()) {
            PlaybackServiceHelper.stop(this, true);
        }

        // A non-empty WLS value turns off the default home, sets the own-app flag and reports the
        // change to analytics; an empty one does the reverse without a report.
        if (!TextUtils.isEmpty(stationModel.getStationWLS())) {
            SollavoDataStore.getInstance().setUseDefaultHome(false);
            SollavoDataStore.getInstance().setIsOurApp(true);

            AnalyticsHelper.reportStationChanged(stationModel.getName());

        } else {
            SollavoDataStore.getInstance().setUseDefaultHome(true);
            SollavoDataStore.getInstance().setIsOurApp(false);
        }

        // The client is set back to INITIAL and restarted for the new station; because
        // shouldOpenTabs is set, its LOADED state opens the tabs through stateChanged.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        shouldOpenTabs = true;
        SollavoClient.INSTANCE.start(this, true);
    }

    //endregion
}
