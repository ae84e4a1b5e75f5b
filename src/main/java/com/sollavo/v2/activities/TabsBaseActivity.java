/*
 * Runs the main tabbed home screen. It builds a ViewPager of tab pages from the feature model in
 * SollavoDataStore, binds it to a TabLayout, and sends menu, search, filter and data-store events to
 * whichever tab fragment reports itself as actually visible. onCreate may finish at once on an
 * "exit" extra, and it always starts ExpandedPlayerActivity, either as home or with a close flag.
 * Tabs are rebuilt by setupTabs from onCreate, onNewIntent and stateChanged, while onResume
 * refreshes pages, registers feed listeners and handles a pending deep link. Programmatic tab
 * changes clear manualSwitching first, so onPageSelected skips most interstitials, and RTL locales
 * mirror tab indices as size-1-index.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SocialNetworksHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.DrawerMenuAdapter;
import com.sollavo.v2.adapter.TabsMenuAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.rating.RatingDialog;
import com.sollavo.v2.subscription.SubscriptionPresenter;
import com.sollavo.v2.utils.RecentQueriesProvider;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TabsBaseActivity extends DrawerBaseActivity implements ViewPager.OnPageChangeListener,
        SollavoClient.StateListener {

    /**
     * Intent extra naming the tab to preselect. setupTabItems compares it case-insensitively with
     * each page type key, and only when isSollavoRadio is false.
     */
    public static final String SELECTED_TAB_KEY = "com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB";
    /**
     * Intent extra holding a deep-link JSON object with clickurl, showid, page and source fields.
     * openNextActivityIfNeeded blanks it after use so the link is not handled again on the next
     * resume.
     */
    public static final String PAGE_TO_OPEN_KEY = "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN";
    /**
     * Boolean intent extra that makes this activity start ExpandedPlayerActivity as the home
     * screen and finish itself.
     */
    public static final String FULL_PLAYER_HOME_KEY = "com.sollavo.kiss.TabsBaseActivity.FULL_PLAYER_HOME";
    public static final String STATE_DIDCHECKFORAUTOPLAY = "com.sollavo.v2.HomeFragment.STATE_DIDCHECKFORAUTOPLAY";
    /**
     * Deep-link JSON re-read from the current intent on every onResume. It is empty once a
     * previous resume has processed it.
     */
    String pageToOpen;
    protected static final String TAG = "TabBaseActivity";
    /**
     * Position of this activity's own page among the tab pages, as found by getOwnIndex. It is -1
     * when no page has the drawer type and this activity's page source.
     */
    protected int mOwnDrawerIndex = 0;
    /**
     * Assigned in onContentViewSet from app config. When true, setupTabItems ignores the intent's
     * tab and source extras, and under RTL it always opens the last pager item.
     */
    boolean isSollavoRadio;
    TabLayout tabs;
    /**
     * True while tab changes come from the user. Programmatic switches set it false first, so
     * onPageSelected skips the interstitial for most page types; onPageSelected then sets it back
     * to true after every selection.
     */
    boolean manualSwitching = true;

    private Runnable mDrawerClosedRunnable;
    private TabsMenuAdapter mTabMenuAdapter;
    private ViewPager mViewPager;

    private MenuItem tabSearchItem;
    /**
     * Set in onCreate when a show is playing and it is not live. The next LOADED onResume then
     * reopens the full player once through the mini player bar. onCreate assigns it after
     * openFullPlayerHomeIfNeeded, so that method's reset does not cancel it on first creation.
     */
    private boolean shouldRestoreFullPlayer = false;
    /**
     * True once a deep link has been handled without an exception. While it is true, setupTabItems
     * does not apply its default tab selection, so a rebuild does not move away from the
     * deep-linked tab.
     */
    private boolean successProcessedDeepLink = false;

    /**
     * Timer holding at most one pending rating prompt. requestRatingDialog replaces it, and onStop
     * cancels it.
     */
    private Timer ratingTimer;
    SearchView searchView;

    /**
     * Tracks whether an ad is on screen, from the onAdDisplayed and onAdClosed callbacks.
     */
    boolean isAdvisible = false;
    MenuItem mediaRouteMenuItem;
    MediaRouter mMediaRouter;
    // Connects to the playback service for the system's "play X" search.
    private MediaBrowserCompat mSearchBrowser;
    MediaRouteSelector mSelector;
    private MediaRouter.Callback mRouterCallback;
    /**
     * Tab key and source captured from the intent in setupTabs, only when isSollavoRadio is false.
     * setupTabItems consumes them to choose the starting tab.
     */
    String tabIndex;
    String tabSource;
    RatingDialog ratingDialog;
    SubscriptionPresenter presenter;

    @Override
    protected boolean isMainScreen() {
        return true;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    protected boolean showStationSpinner() {
        return true;
    }

    /**
     * Playback state changes are ignored at this level. onResume and stateChanged still call this
     * with the current state, so an override receives it whenever the screen is refreshed.
     */
    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An "exit" extra records STOP as the last player action, stops the running service if
        // there is one, and finishes before any layout is set.
        if (intent.getBooleanExtra("exit", false)) {
            PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.STOP");
            PlaybackService serviceInstance = PlaybackService.getInstance();
            if (serviceInstance != null) {
                serviceInstance.stopSelf();
            }
            finish();
            return;
        }

        SocialNetworksHelper.init(this);
        setContentView(R.layout.activity_tab_base);
        // Cleared so that the first tab build applies its normal default tab selection.
        successProcessedDeepLink = false;
        // Push registration is checked only when client features are already loaded, using their
        // registration and sender ids.
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null) {
            GcmRegisterUtils gcmRegisterUtils = new GcmRegisterUtils(this);
            gcmRegisterUtils.checkGcm(model.getPushRegId(), model.getPushSenderId());
        }
        // Reset so that autoplay is checked again for this new screen.
        PreferenceSettings.getInstance().setDidCheckForAutoplay(false);
        // Runs before the tabs exist. In the full-player-home case this activity finishes, but the
        // rest of onCreate still executes.
        openFullPlayerHomeIfNeeded();
        StationInfo info = SollavoDataStore.getInstance().getCurrentStationInfo();
        if (info != null && !TextUtils.isEmpty(info.getName())) {
            setToolbarTitle(info.getName());
        }
        // Handles a launch from a media play-from-search request, such as a voice command.
        initSearchControls(getIntent());

        // The played show is read twice. A null show, or a live one, leaves restoration off.
        shouldRestoreFullPlayer = PlaybackDataStore.getInstance().getPlayedShow() != null
                && !PlaybackDataStore.getInstance().getPlayedShow().isLive();

        // MediaRouter access is guarded. If it fails, mMediaRouter stays null and onResume skips
        // registering the route callback.
        try {
            mMediaRouter = MediaRouter.getInstance(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            mMediaRouter = null;
        }
        // Matches routes that support remote playback, such as cast receivers, for the active scan
        // started in onResume.
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        // Needs the layout set above, because setupTabs looks up the pager and tab views by id.
        setupTabs();
    }

    private void openFullPlayerHomeIfNeeded() {
        Intent newIntent = getIntent();
        openFullPlayerHomeIfNeeded(newIntent);
    }

    /**
     * Returns true only when FULL_PLAYER_HOME_KEY is set. In that case the expanded player is
     * started with the incoming AUTOPLAY value and a flag letting it act as home, and this
     * activity finishes. Otherwise the player is still started, with a close-opened-activity flag,
     * and any pending full-player restoration is cancelled. REORDER_TO_FRONT brings an existing
     * player instance forward instead of stacking a new one.
     */
    private boolean openFullPlayerHomeIfNeeded(Intent newIntent) {
        boolean fullPlayerHome = newIntent.getBooleanExtra(FULL_PLAYER_HOME_KEY, false);
        Intent playerIntent = new Intent(this, ExpandedPlayerActivity.class);
        if (fullPlayerHome) {
            boolean autoplay = newIntent.getBooleanExtra("com.sollavo.KissBaseActivity.AUTOPLAY", false);
            playerIntent.putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", autoplay);
            playerIntent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", true);
            playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(playerIntent);
            finish();
            return true;
        } else {
            playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            playerIntent.putExtra("com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY", true);
            startActivity(playerIntent);
            shouldRestoreFullPlayer = false;
            return false;
        }
    }

    public MiniPlayerView getPlayer() {
        return getMiniPlayerView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the new intent hands off to the full player, this activity has already finished and
        // nothing else is updated.
        boolean startsFullplayer = openFullPlayerHomeIfNeeded(intent);
        if (startsFullplayer) {
            return;
        }
        PreferenceSettings.getInstance().setDidCheckForAutoplay(false);
        // Must come before setupTabs, because setupTabs and setupTabItems read the tab key, source
        // and deep-link extras through getIntent().
        setIntent(intent);
        setToolbarTitle(getToolbarTitle());
        setupTabs();
        super.onNewIntent(intent);
        initSearchControls(intent);
    }

    /**
     * Acts only on MEDIA_PLAY_FROM_SEARCH intents. It passes the SearchManager.QUERY string, which
     * may be null, together with all extras to the session's playFromSearch. Nothing happens when
     * the intent has no extras.
     */
    private void initSearchControls(final Intent intent) {
        // Check we've got the correct action then try getting the search query
        if (TextUtils.equals(intent.getAction(),
                MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String focus = bundle.getString(SearchManager.QUERY);

                // The playback service's session takes the search: the activity connects to the
                // service (which starts it when it doesn't run) and then hands the search on.
                if (MediaControllerCompat.getMediaController(this) == null) {
                    mSearchBrowser = new MediaBrowserCompat(this, new ComponentName(this, PlaybackService.class),
                            new MediaBrowserCompat.ConnectionCallback() {
                                @Override
                                public void onConnected() {
                                    try {
                                        MediaControllerCompat.setMediaController(TabsBaseActivity.this,
                                                new MediaControllerCompat(TabsBaseActivity.this, mSearchBrowser.getSessionToken()));
                                        initSearchControls(intent);
                                    } catch (android.os.RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, null);
                    mSearchBrowser.connect();
                }
                // Use the "playFromSearch" method
                if (MediaControllerCompat.getMediaController(this) != null) {
                    MediaControllerCompat.getMediaController(this).getTransportControls().playFromSearch(focus, bundle);
                }
            }
        }
    }

    @Override
    protected void onContentViewSet() {
        // setupTabs reads isSollavoRadio, so it must be assigned before the tabs are built.
        isSollavoRadio = AppConfigDataStore.getInstance().isFullSollavoRadioApp();
        setToolbarTitle(getToolbarTitle());
        super.onContentViewSet();
    }

    @Override
    public DrawerMenuAdapter getDrawerAdapter() {
        return mDrawerMenuAdapter;
    }

    /**
     * Takes a logical tab index and mirrors it under RTL. With 5 pages and index 1, the pager goes
     * to item 5-1-1=3. It does nothing before setupTabs has assigned the pager.
     */
    public void selectNeededTab(int index) {
        if (mViewPager != null) {
            if (LocaleUtils.getInstance().isRtlLocale()) {
                mViewPager.setCurrentItem(mTabMenuAdapter.getPages().size() - 1 - index);
            } else {
                mViewPager.setCurrentItem(index);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the tab screen as loaded. onDestroy clears the flag.
        PreferenceSettings.getInstance().setSuccessLoadTabActivity(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Re-read on every resume. openNextActivityIfNeeded replaces the extra with an empty
        // string, so a processed link is not replayed.
        pageToOpen = intent.getStringExtra(PAGE_TO_OPEN_KEY);//in order to clean pageToOpen variable;
        if (mMediaRouter != null) {
            // Starts an active route scan for the remote-playback selector while the screen is
            // resumed. This lets cast devices appear in the media route button.
            mRouterCallback = new MediaRouter.Callback() {
                @Override
                public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                    super.onRouteSelected(router, route);
                }
            };
            mMediaRouter.addCallback(mSelector, mRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
        // Both prompts are requested on every resume. Each one does its own checks and may show
        // nothing.
        requestRatingDialog();
        requestSubscriptionDialog();
        // The full refresh needs the client to be LOADED. Otherwise configureStations runs, and
        // stateChanged performs the equivalent setup once loading finishes.
        if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
            Log.e(TAG, "TabsBaseActivity onResume. Sollavo Client has state LOADED");
            setCorrectStationName();
            // The tags combine the feed prefix with this page's source. onPause unregisters
            // exactly the same tags, so the two strings must stay identical.
            SollavoDataStore.getInstance().registerListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");
            onPlaybackStateChanged(PlaybackServiceHelper.getPlaybackState());
            MiniPlayerView miniPlayerView = getMiniPlayerView();
            miniPlayerView.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
            miniPlayerView.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
            refreshMenuDrawer();
            invalidateOptionsMenu();
            PreferenceSettings.getInstance().setActivityIsLaunched(true);
            if (SollavoDataStore.getInstance().getFeaturesModel() != null && SollavoDataStore.getInstance().getFeaturesModel().getPagesModel() != null) {

                // Called only for its side effect: getToolbarTitle updates the store's
                // use-default-home flag before the pages are handed to the adapter.
                getToolbarTitle();
                List<PageModel> pageModels;
                // A new list wraps the store's tab pages, so the adapter's list is separate from
                // the store's list.
                pageModels = new ArrayList<>(SollavoDataStore.getInstance().getFeaturesModel().getPagesModel().getTabPages());
                mTabMenuAdapter.setPages(pageModels);
            }
            mTabMenuAdapter.notifyDataSetChanged();
            // Deep links are processed only after the adapter has its current pages, because the
            // target tab index is looked up in them.
            if (!TextUtils.isEmpty(pageToOpen)) {
                openNextActivityIfNeeded(pageToOpen);
            }

            // Opens the full player once for an on-demand show that was playing when this screen
            // was created.
            if (shouldRestoreFullPlayer) {
                getMiniPlayerView().callOnPlayerBarClick();
                shouldRestoreFullPlayer = false;
            }
            // Only when the social SDK started and a stored login token exists but has expired,
            // the user is offered a new login. Yes opens RegistrationActivity; both buttons
            // dismiss the dialog.
            if (SocialNetworksHelper.isSuccessInit()) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    // facebook access token is not valid. Asking user to relogin
                    if (AccessToken.getCurrentAccessToken().isExpired()) {
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startActivity(new Intent(TabsBaseActivity.this, RegistrationActivity.class));
                                }
                                dialog.dismiss();
                            }
                        };
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setTitle("Profile not valid").setMessage("Your login data are not valid. \n Do you want to login now? ")
                                .setPositiveButton("Yes", onClickListener).setNegativeButton("Not now", onClickListener);
                        dialog.show();
                    }
                }
            }
        } else {
            // Client not loaded yet: station configuration runs, and the tab refresh waits for
            // stateChanged.
            configureStations(TabsBaseActivity.this);
        }
    }

    /**
     * Returns early when client features are missing, rating is off, or the app is not in the
     * foreground. Otherwise it schedules one task 10,000 ms ahead and cancels any earlier timer
     * first, so at most one prompt is pending. The task switches to the UI thread and checks again
     * that no ad is displayed and the app is still in the foreground. Only then does it create the
     * RatingDialog (once, lazily) and ask it to show.
     */
    private void requestRatingDialog() {
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // Null client features are treated the same as rating being switched off.
        if (clientFeatures != null ? !clientFeatures.isRatingOn() : true) return;
        if (!GcmRegisterUtils.checkAppInForeground(this)) return;
        TimerTask ratingTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!AdsManager.getInstance(TabsBaseActivity.this).isAdDisplayed()
                                && GcmRegisterUtils.checkAppInForeground(TabsBaseActivity.this)) {
                            AnalyticsHelper.adModalRatingShow(true);
                            if (ratingDialog == null)
                                ratingDialog = new RatingDialog(TabsBaseActivity.this);
                            ratingDialog.tryCallDialog();
                        }
                    }
                });

            }
        };
        // purge drops the cancelled task from the old timer's queue before the reference is
        // replaced.
        if (ratingTimer != null) {
            ratingTimer.cancel();
            ratingTimer.purge();
        }
        ratingTimer = new Timer();
        ratingTimer.schedule(ratingTask, 10000l);
    }



    /**
     * The presenter is created once and reused on later resumes. Its subscribe callback opens the
     * SUBSCRIPTION page through the drawer path, because onlyDrawner is true. onStop aborts any
     * dialog it is about to show.
     */
    private void requestSubscriptionDialog() {
        if (presenter == null) {
            presenter = new SubscriptionPresenter(this, new SubscriptionPresenter.OnSubscriptionEventsListener() {
                @Override
                public void onSubscribePressed() {
                    openPage(PageModel.Type.SUBSCRIPTION, true);
                }
            });
        }
        presenter.RequestToShowDialogIfNeeded();
    }

    /**
     * When isGalatzApp is false, the popup covers the tab strip plus the pager, for example 48 px
     * plus 900 px gives 948 px. Both heights are 0 until layout has run.
     */
    @Override
    public int getPopupWindowHeight() {
        // Apps with their own design use a wrap-content popup
        return !AppConfigDataStore.getInstance().isGalatzApp() ? tabs.getHeight() + mViewPager.getHeight() : WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Parses the deep-link JSON; optString turns missing keys into empty strings. It looks for the
     * first page of the requested type among client feature pages and then page feature pages. A
     * side page is selected in the drawer. A tab page is reached by storing clickurl and showid in
     * the intent for fragments, read through getUniquePayload, and switching tabs without an
     * interstitial. Any exception leaves successProcessedDeepLink false and the extra unchanged.
     */
    private void openNextActivityIfNeeded(String pageToOpenJson) {
        try {
            JSONObject pageJson = new JSONObject(pageToOpenJson);
            String clickUrl = pageJson.optString("clickurl");
            String showId = pageJson.optString("showid");
            String pageKey = pageJson.optString("page");
            String pageSource = pageJson.optString("source");
            PageModel.Type pageType = PageModel.Type.fromKey(pageKey);
            List<PageModel> models = new ArrayList<>();
            if (pageType != null) {
                ClientFeaturesModel cModel = SollavoDataStore.getInstance().getClientFeatures();
                PageFeatureModel pModel = SollavoDataStore.getInstance().getPageFeatures();
                if (cModel != null) {
                    // Client pages come before feature pages, so when both lists hold a match, the
                    // client one wins.
                    models.addAll(cModel.getPagesModel().getPages());
                }
                if (pModel != null && pModel.getPagesModel() != null) {
                    models.addAll(pModel.getPagesModel().getPages());
                }
                PageModel targetPageModel = null;
                if (models.size() > 0) {
                    for (int i = 0; i < models.size(); i++) {
                        if (models.get(i).getType() == pageType) {
                            // With a non-empty source, only a page whose source matches
                            // case-insensitively is accepted. For pages [HOME/a, PODCAST/b,
                            // PODCAST/c] and source "C" the third is chosen; with no source the
                            // second is.
                            if (!TextUtils.isEmpty(pageSource)) {
                                if (models.get(i).getSource().toLowerCase().equals(pageSource.toLowerCase())) {
                                    targetPageModel = models.get(i);
                                    break;
                                } else {
                                    continue;
                                }
                            }
                            targetPageModel = models.get(i);
                            break;
                        }
                    }
                }
                if (targetPageModel != null) {
                    if (targetPageModel.isItSidePage()) {
                        List<PageModel> sideModels = getDrawerAdapter().getPages();
                        int neededIndex = findPageIndex(sideModels, targetPageModel);
                        onPageSelect(neededIndex, 1);
                        // Runs the drawer-close handling directly with a null view once the side
                        // page is selected.
                        onDrawerClosed(null);
                    } else {
                        List<PageModel> categories = mTabMenuAdapter.getPages();
                        int neededTab = findPageIndex(categories, targetPageModel);
                        // Cleared so that onPageSelected does not show an interstitial for this
                        // deep-link switch.
                        manualSwitching = false;
                        getIntent().putExtra("clickurl", clickUrl);
                        getIntent().putExtra("showid", showId);
                        selectNeededTab(neededTab);
                    }
                }
            }
            // Runs even when the page type is unknown or no page matched. Such a link is then
            // consumed and counted as processed.
            getIntent().putExtra(PAGE_TO_OPEN_KEY, "");
            successProcessedDeepLink = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            successProcessedDeepLink = false;
        }
    }

    /**
     * Prefers a page with the same type and source; otherwise the first page of the same type
     * wins. It returns 0 when nothing matches, so an unmatched page falls back to the first entry.
     */
    private int findPageIndex(List<PageModel> models, PageModel toGet) {
        int neededTab = -1;
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).getType() == toGet.getType()) {
                if (TextUtils.equals(models.get(i).getSource(), toGet.getSource())) {
                    return i;
                }
                if (neededTab < 0) {
                    neededTab = i;
                }
            }
        }
        return neededTab < 0 ? 0 : neededTab;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaRouter != null && mRouterCallback != null) {
            mMediaRouter.removeCallback(mRouterCallback);
        }
        // Undoes the registration made in onResume or stateChanged, using the same tag strings.
        SollavoDataStore.getInstance().unregisterListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "TabBaseActivity.onStop() has been called.");
        // Tells other code the tab screen is no longer in front. onResume or stateChanged set the
        // flag again.
        PreferenceSettings.getInstance().setActivityIsLaunched(false);
        if (presenter != null) {
            // Stops a pending subscription dialog from appearing after the screen is hidden.
            presenter.abortFiringTheDialog();
        }
        super.onStop();
        AnalyticsHelper.reportCloseHomeTile();
        // Cancels the pending rating prompt so it cannot fire while the app is in the background.
        // The next onResume schedules a new one.
        if (ratingTimer != null) {
            ratingTimer.cancel();
            ratingTimer.purge();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears both launch flags and releases the ads manager obtained for this context before
        // the base teardown.
        PreferenceSettings.getInstance().setActivityIsLaunched(false);
        PreferenceSettings.getInstance().setSuccessLoadTabActivity(false);
        AdsManager.getInstance(this).destroy();
        if (mSearchBrowser != null) mSearchBrowser.disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // No share link, including when there is no station model, hides the share action below.
        String shareLink = SollavoDataStore.getInstance().getStationModel() != null
                ? SollavoDataStore.getInstance().getStationModel().getShareLink() : null;

        if (TextUtils.isEmpty(shareLink)) {
            dialog.setMenuItemVisibility(R.id.action_share, false);
        }
        // Apps that are not the full radio app always hide share, add-to-favorites and contact,
        // whatever the share link.
        if (!AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            dialog.setMenuItemVisibility(R.id.action_share, false);
            dialog.setMenuItemVisibility(R.id.action_add_station_to_favorites, false);
            dialog.setMenuItemVisibility(R.id.action_contact_us, false);
        }
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // tabSearchItem and searchView exist only after the menu has been created. onPageSelected
        // null-checks tabSearchItem for that reason.
        tabSearchItem = menu.findItem(R.id.search_menu_item);
        searchView = (android.support.v7.widget.SearchView) tabSearchItem
                .getActionView();
        // The cast button is set up only when the store enables it. A setup failure leaves
        // mediaRouteMenuItem null, and when casting is disabled the route item is hidden.
        if (SollavoDataStore.getInstance().isChromecastEnabled()) {
            try {
                mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
                        R.id.media_route_menu_item);
            } catch (Exception ex) {
                ex.printStackTrace();
                mediaRouteMenuItem = null;
            }
        } else {
            menu.findItem(R.id.media_route_menu_item).setVisible(false);
        }
        // Uses the manifest's searchable configuration for this component when it has one.
        // setIconifiedByDefault(false) keeps the field expanded inside its action view.
        if (searchManager != null) {
            SearchableInfo info = searchManager
                    .getSearchableInfo(getComponentName());
            if (info != null) {
                searchView.setSearchableInfo(info);
            }
            searchView.setIconifiedByDefault(false);
            String searchViewTitle = LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint));
            searchView.setQueryHint(searchViewTitle);
            if (LocaleUtils.getInstance().isRtlLocale()) {
                searchView.setGravity(Gravity.RIGHT);
            }

            // Every keystroke goes to the visible fragment for live filtering. Returning true on
            // submit tells SearchView the query was handled, so no search intent is launched.
            // Submit also saves the query as a recent suggestion and hides the keyboard.
            searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchProcessing(query);
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(TabsBaseActivity.this,
                            RecentQueriesProvider.AUTHORITY, 1);
                    suggestions.saveRecentQuery(query, null);

                    InputMethodManager imm = (InputMethodManager) getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    searchProcessing(newText);
                    return false;
                }
            });
            searchView.setOnSuggestionListener(new android.support.v7.widget.SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // setQuery with submit true calls onQueryTextSubmit above. A chosen suggestion
                    // is therefore searched, saved again, and the keyboard is hidden.
                    String suppliedString = getSuggestion(position);
                    searchView.setQuery(suppliedString, true);
                    return true;
                }
            });
        }


        // When the current station is already a favorite, the in-favorites icon is applied 1 s
        // later on the UI thread, through the dialog's menu item rather than this menu.
        if (checkStationInFavorites(SollavoDataStore.getInstance().getStationModel())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.getMenuItemById(R.id.action_add_station_to_favorites).setIcon(ContextCompat.getDrawable(TabsBaseActivity.this, R.drawable.in_favorite));
                }
            }, 1000);
        }
        // Search, filter and edit/done visibility are worked out for the visible tab each time the
        // menu is created.
        setButtonsVisibility();
        return true;
    }

    /**
     * Reads the TEXT_1 column of the suggestion cursor at the given adapter position.
     */
    private String getSuggestion(int position) {
        Cursor c1 = (Cursor) searchView.getSuggestionsAdapter()
                .getItem(position);
        return c1.getString(c1
                .getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * When onlyDrawner is false, selects the first tab whose type matches; nothing happens if no
     * tab matches. Drawer-only requests go to the base implementation.
     */
    @Override
    public void openPage(PageModel.Type pageType, boolean onlyDrawner) {
        if (!onlyDrawner) {
            for (int i = 0; i < mTabMenuAdapter.getPages().size(); i++) {
                if (mTabMenuAdapter.getPages().get(i).getType() == pageType) {
                    selectNeededTab(i);
                    break;
                }
            }
        } else {
            super.openPage(pageType, true);
        }
    }

    /**
     * Empty or null tags do nothing. For each PODCAST tab, if the pager is not on it, it switches
     * there. If it is already on it, the tags go to the visible fragment, which only acts when it
     * is a VideosFragment.
     */
    @Override
    public void playShow(ArrayList<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        for (int i = 0; i < mTabMenuAdapter.getPages().size(); i++) {
            if (mTabMenuAdapter.getPages().get(i).getType() == PageModel.Type.PODCAST) {
                if (mViewPager.getCurrentItem() != i) {
                    selectNeededTab(i);
                } else {
                    searchForRequestedShow(tags);
                }
            }
        }
    }

    /**
     * No show, an endless show or a live show counts as live or idle, allowing LIVE, STOP,
     * ON_DEMAND and OPEN_PAGE. An on-demand show allows NEXT, PREVIOUS, STOP and OPEN_PAGE. For
     * example, PREVIOUS during a live show returns false.
     */
    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();
        boolean isLiveOrIdle = currentShow == null || currentShow.isEndless() || currentShow.isLive();
        if (isLiveOrIdle) {
            EnumSet<SpeechToTextUtil.Command> allowedCommands = EnumSet.of(SpeechToTextUtil.Command.LIVE, SpeechToTextUtil.Command.STOP,
                    SpeechToTextUtil.Command.ON_DEMAND, SpeechToTextUtil.Command.OPEN_PAGE);
            return allowedCommands.contains(command);
        } else {
            EnumSet<SpeechToTextUtil.Command> allowedCommands = EnumSet.of(SpeechToTextUtil.Command.NEXT, SpeechToTextUtil.Command.PREVIOUS,
                    SpeechToTextUtil.Command.STOP, SpeechToTextUtil.Command.OPEN_PAGE);
            return allowedCommands.contains(command);
        }
    }

    @Override
    public void startPodcastsResult(String searchString) {
        Intent txtIntent = new Intent(this, PodcastsResultActivity.class);
        // The search string is passed as the result screen's "title" extra.
        txtIntent.putExtra("title", searchString);
        startActivity(txtIntent);
    }

    /**
     * Uses the key of the first fragment that reports itself visible as the page index, or 0 if
     * none does. Search shows for PODCAST, REMINDERS, SCHEDULE and VIDEOS tabs; edit and done show
     * only on FAVORITES, one or the other depending on the stored edit mode. The filter item is
     * always hidden here. Any exception, such as a missing menu item or an index past the page
     * list, is logged and leaves the menu as it was.
     */
    private void setButtonsVisibility() {
        try {
            Log.e(TAG, "onCreateOptionsMenu has been called. " + mTabMenuAdapter.getTotalFragments());
            int currentItemPos = 0;
            for (Map.Entry<Integer, BaseFragment> entry : mTabMenuAdapter.getTotalFragments().entrySet()) {
                BaseFragment currentFragment = entry.getValue();
                if (currentFragment.isActuallyVisible()) {
                    currentItemPos = entry.getKey();
                    break;
                }
            }
            if (mTabMenuAdapter.getPages().size() > 0) {
                setFilterItemVisibility(false);
                PageModel pageModel = mTabMenuAdapter.getPages().get(currentItemPos);
                PageModel.Type pageType = pageModel.getType();
                if (pageType == PageModel.Type.PODCAST || pageType == PageModel.Type.REMINDERS ||
                        pageType == PageModel.Type.SCHEDULE || pageType == PageModel.Type.VIDEOS) {
                    tabSearchItem.setVisible(true);
                } else {
                    tabSearchItem.setVisible(false);
                }
                if (pageType == PageModel.Type.FAVORITES) {
                    boolean inEditMode = PreferenceSettings.getInstance().getFavoritesInEditMode();
                    dialog.setMenuItemVisibility(R.id.action_edit, !inEditMode);
                    dialog.setMenuItemVisibility(R.id.action_done, inEditMode);
                } else {
                    dialog.setMenuItemVisibility(R.id.action_done, false);
                    dialog.setMenuItemVisibility(R.id.action_edit, false);
                }
            } else {
                tabSearchItem.setVisible(false);
                dialog.setMenuItemVisibility(R.id.action_done, false);
                dialog.setMenuItemVisibility(R.id.action_edit, false);
                setFilterItemVisibility(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setFilterItemVisibility(boolean visibility) {
        // Shows or hides the filter action through the inherited dialog's menu item.
        dialog.setMenuItemVisibility(R.id.filter_menu_item, visibility);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_station_to_favorites:
                // Adds or removes the current station from favorites depending on its present
                // state, and swaps the icon to match.
                if (!checkStationInFavorites(SollavoDataStore.getInstance().getStationModel())) {
                    PreferenceSettings.getInstance().addStationToFavorites(SollavoDataStore.getInstance().getStationModel());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.in_favorite));
                } else {
                    removeFromFavorites(SollavoDataStore.getInstance().getStationModel());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.not_in_favorites));
                }
                break;

            case R.id.action_edit:
                // Edit and done flip the stored edit mode. refreshFavoritesAdapter then redraws
                // the fragment and rebuilds the menu, so the two buttons swap.
                PreferenceSettings.getInstance().setFavoritesInEditMode(true);
                refreshFavoritesAdapter();
                break;
            case R.id.action_done:
                PreferenceSettings.getInstance().setFavoritesInEditMode(false);
                refreshFavoritesAdapter();
                break;
            case R.id.filter_menu_item:
                generateFilterList();
                break;
            case R.id.search_menu_item:
                // The search click is logged under the lowercased class name of the fragment for
                // the current pager item.
                AnalyticsHelper.searchClick(mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem()).getClass().getSimpleName().toLowerCase());
                break;
            case R.id.media_route_menu_item:
                AnalyticsHelper.chromecastClick(this);
                break;
            case R.id.action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Shares the station's share link as plain text, or an empty string when there is
                // no station model. The chooser opens only when checkForNeedAppExists accepts the
                // intent, and ActivityNotFoundException is ignored.
                sendIntent.putExtra(Intent.EXTRA_TEXT, SollavoDataStore.getInstance().getStationModel() != null ? SollavoDataStore.getInstance().getStationModel().getShareLink() : "");
                try {
                    if (checkForNeedAppExists(sendIntent)) {
                        startActivity(Intent.createChooser(sendIntent, "Select an action"));
                    }
                } catch (ActivityNotFoundException ex) {
                }
                break;

        }
        // Every item also goes to the base handler, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void BottomOptionItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_station_to_favorites:
                if (!checkStationInFavorites(SollavoDataStore.getInstance().getStationModel())) {
                    PreferenceSettings.getInstance().addStationToFavorites(SollavoDataStore.getInstance().getStationModel());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.in_favorite));
                } else {
                    removeFromFavorites(SollavoDataStore.getInstance().getStationModel());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.not_in_favorites));
                }
                AnalyticsHelper.addToFavoritesClick();
                break;

            case R.id.action_edit:
                AnalyticsHelper.favoritesEditClick();
                PreferenceSettings.getInstance().setFavoritesInEditMode(true);
                refreshFavoritesAdapter();
                break;
            case R.id.action_done:
                AnalyticsHelper.favoritesDoneClick();
                PreferenceSettings.getInstance().setFavoritesInEditMode(false);
                refreshFavoritesAdapter();
                break;
            case R.id.filter_menu_item:
                AnalyticsHelper.filterClick();
                generateFilterList();
                break;
            case R.id.action_share:
                AnalyticsHelper.shareClick();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, SollavoDataStore.getInstance().getStationModel() != null ? SollavoDataStore.getInstance().getStationModel().getShareLink() : "");
                try {
                    if (checkForNeedAppExists(sendIntent)) {
                        startActivity(Intent.createChooser(sendIntent, "Select an action"));
                    }
                } catch (ActivityNotFoundException ex) {
                }
                break;

        }
        super.BottomOptionItemSelected(item);
    }

    @Override
    public SearchView getSearchViewFoFragments() {
        return searchView;
    }

    /**
     * All fragment-directed helpers below ask the adapter for the fragment at the current pager
     * item. They act only when it exists and reports itself actually visible.
     */
    private void searchProcessing(String newText) {
        BaseFragment fragment = mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment.isActuallyVisible()) {
            Log.d(TAG, "called search for " + fragment.getClass());
            fragment.searchProcessing(newText);
        }
    }

    private void searchForRequestedShow(ArrayList<String> tags) {
        BaseFragment fragment = mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem());
        // Requested-show searches reach only a VideosFragment.
        if (fragment != null && fragment.isActuallyVisible() && fragment instanceof VideosFragment) {
            Log.d(TAG, "called search for " + fragment.getClass());
            fragment.searchForRequestedShow(tags);
        }
    }

    private void generateFilterList() {
        BaseFragment fragment = mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment.isActuallyVisible()) {
            fragment.generateFilterList();
        }
    }

    private void refreshFavoritesAdapter() {
        BaseFragment fragment = mTabMenuAdapter.getActuallyVisibleFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment.isActuallyVisible()) {
            fragment.refreshAdapter();
        }
        // Runs even when no visible fragment was found, so the edit/done buttons still follow the
        // new edit mode.
        invalidateOptionsMenu();
    }

    /**
     * For the support MenuBuilder, calls its hidden setOptionalIconsVisible through reflection so
     * overflow items show their icons. A missing method is only logged; any other reflection
     * failure is rethrown as a RuntimeException.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);


                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void retryMainModelRequest() {
        // Re-sends the feed request under the same tag used for listener registration, together
        // with the playing-songs request.
        SollavoDataStore.getInstance().resend("FEED_REQUEST_NOTIFICATION" + getPageSourceValue());
        SollavoDataStore.getInstance().resend("PLAYING_SONGS_NOTIFICATION");
    }

    public TabsMenuAdapter getTabsMenuAdapter() {
        return mTabMenuAdapter;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    protected void notifiedModelFetched(String tag, Object notified) {
        // The base class handles the notification first; then every fragment that reports itself
        // visible receives it.
        super.notifiedModelFetched(tag, notified);
        Map<Integer, BaseFragment> totalFragments = mTabMenuAdapter.getTotalFragments();
        for (Map.Entry<Integer, BaseFragment> entity : totalFragments.entrySet()) {
            BaseFragment fragment = entity.getValue();
            if (fragment != null && fragment.isActuallyVisible()) {
                fragment.notifiedModelFetched(tag, notified);
            }
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String tab, Throwable t) {
        // Unlike a successful fetch, failures go only to visible fragments and not to the base
        // class.
        Map<Integer, BaseFragment> totalFragments = mTabMenuAdapter.getTotalFragments();
        for (Map.Entry<Integer, BaseFragment> entity : totalFragments.entrySet()) {
            BaseFragment fragment = entity.getValue();
            if (fragment != null && fragment.isActuallyVisible()) {
                fragment.notifiedModelFetchFailed(tab, t);
            }
        }
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        // The pager is visible exactly when the error container is hidden; showErrorMessage does
        // the reverse.
        mViewPager.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrorMessage(String message) {
        super.showErrorMessage(message);
        mViewPager.setVisibility(View.GONE);
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean force) {
        // Checks keys 0 through size-1 in order and skips keys that have no fragment. Unlike the
        // fetch callbacks, it refreshes fragments whether or not they are visible.
        Map<Integer, BaseFragment> fragmentsMap = mTabMenuAdapter.getTotalFragments();
        for (int i = 0; i < fragmentsMap.size(); i++) {
            if (fragmentsMap.containsKey(i)) {
                BaseFragment fragment = fragmentsMap.get(i);
                if (fragment != null) {
                    fragment.refreshPage(show, song, force);
                }
            }
        }
        // The drawer menu is refreshed too, after all fragments have received the new show and
        // song.
        refreshMenuDrawer();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // The position indexes the adapter's page list directly. Ads are re-initialised first, and
        // a failure there does not stop the tab switch.
        List<PageModel> pageModels = mTabMenuAdapter.getPages();
        PlaybackService playbackService = PlaybackService.getInstance();
        try {
            AdsManager.getInstance(this).reInitAdsIfNeed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        PageModel pageModel = pageModels.get(position);
        Bundle adsBundle = new Bundle();

        // Any search in progress is cleared and collapsed, so a query does not carry over to the
        // new tab.
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.clearFocus();
        }
        if (tabSearchItem != null) {
            tabSearchItem.collapseActionView();
        }
        boolean isInfavorites = false;
        boolean isSearchButtonNeedToShow = false;
        // A missing playback service counts as not playing.
        boolean isPlaying = playbackService != null && playbackService.isPlaying();
        switch (pageModel.getType()) {
            case PODCAST:
                Logger.logD("Make switch to Podcasts Tab");
                adsBundle.putString("source", pageModel.getSource());
                // The podcast tab also saves its source as the last selected source.
                PreferenceSettings.getInstance().setLastSelectedSources(pageModel.getSource());
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                isSearchButtonNeedToShow = true;
                break;
            case REMINDERS:
                Logger.logD("Make switch to Reminders Tab");
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                isSearchButtonNeedToShow = true;
                break;
            case SCHEDULE:
                Logger.logD("Make switch to Scheduled Tab");
                adsBundle.putString("source", pageModel.getSource());
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                isSearchButtonNeedToShow = true;
                break;
            case FAVORITES:
                Logger.logD("Make switch to Favorites Tab");
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                isInfavorites = true;
                break;
            case CONTACT:
                Logger.logD("Make switch to Contact us Tab");
                ShowModel contactShowModel = SollavoDataStore.getInstance().getCurrentShow();
                // The contact tab needs a current show with get-in-touch data; otherwise it shows
                // a short toast. Its interstitial, like the settings one, ignores manualSwitching.
                if (contactShowModel == null || contactShowModel.getGetInTouch() == null) {
                    Toast.makeText(this, "feature not available", Toast.LENGTH_SHORT).show();
                } else {
                    adsBundle.putParcelable("SHOW_MODEL_KEY", contactShowModel);
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                }
                break;
            case WEB:
                Logger.logD("Make switch to Web Tab");
                String webUrl = (String) pageModel.getParam("url");
                adsBundle.putString("com.sollavo.kiss.WebActivity.WEB_URL_KEY", webUrl);
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                break;
            case SETTINGS:
                Logger.logD("Make switch to Settings Tab");
                AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                break;
            case HOME:
                Logger.logD("Make switch to Home Tab");
                adsBundle.putString("source", pageModel.getSource());
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                break;
            case ACTIVITY:
                Logger.logD("Make switch to Activity Tab");
                adsBundle.putString("source", pageModel.getSource());
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                break;
            case PLAYLIST:
                Logger.logD("Make switch to Playlist Tab");
                adsBundle.putString("source", pageModel.getSource());
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                break;
            case VIDEOS:
                Logger.logD("Make switch to Videos Tab");
                adsBundle.putString("source", pageModel.getSource());
                if (manualSwitching)
                    AdsManager.getInstance(this).showInterstitialIfNeeded(3, isPlaying);
                isSearchButtonNeedToShow = true;
                break;
            default:
                break;
        }
        // Reset after every selection, so the next change counts as manual unless code clears the
        // flag again.
        manualSwitching = true;
        if (tabSearchItem != null) {
            tabSearchItem.setVisible(isSearchButtonNeedToShow);
        }
        // Edit and done are shown only on the favorites tab, one or the other depending on the
        // stored edit mode. They are updated only when both items exist in the dialog's menu.
        if (dialog.getMenuItemById(R.id.action_edit) != null && dialog.getMenuItemById(R.id.action_done) != null) {
            boolean inEditMode = PreferenceSettings.getInstance().getFavoritesInEditMode();
            dialog.setMenuItemVisibility(R.id.action_edit, isInfavorites && !inEditMode);
            dialog.setMenuItemVisibility(R.id.action_done, isInfavorites && inEditMode);
        }
    }

    /**
     * HOME is the page type this activity owns. getOwnIndex and getToolbarTitle use it.
     */
    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    /**
     * Besides returning the current station name, this sets the store's use-default-home flag. The
     * flag is true when there is no features model or it has no HOME page. setupTabItems reads
     * that flag to decide the tab mode.
     */
    @Override
    protected String getToolbarTitle() {

        PageModel.Type drawerType = getDrawerItemType();
        PageModel.Type type = SollavoDataStore.getInstance().getFeaturesModel() != null ? drawerType : null;
        PageModel model = SollavoDataStore.getInstance().getFeaturesModel() == null ? null :
                SollavoDataStore.getInstance().getFeaturesModel().getPageModel(type);
        if (model != null) {
            SollavoDataStore.getInstance().setUseDefaultHome(false);
            Log.d(TAG, "HOME page found. Set use default page to false ");
        } else {
            SollavoDataStore.getInstance().setUseDefaultHome(true);
            Log.d(TAG, "HOME page not found. Set use default page to true");
        }
        return SollavoDataStore.getInstance().getCurrentStationName();
    }

    /**
     * Looks up the pager and tab strip, and when isSollavoRadio is false captures the intent's tab
     * key and source before building the items. Because setupWithViewPager comes last, the tab
     * strip shows the new adapter's pages.
     */
    protected void setupTabs() {
        Log.e(TAG, "setup all tabs");
        mViewPager = findViewById(R.id.tabMainMenu);
        mViewPager.removeOnPageChangeListener(this);
        mViewPager.addOnPageChangeListener(this);
        tabs = findViewById(R.id.menuItemTabs);

        tabs.setVisibility(View.VISIBLE);
        if (!isSollavoRadio) {
            tabs.setBackground(null);
            tabIndex = getIntent().getStringExtra(SELECTED_TAB_KEY);
            tabSource = getIntent().getStringExtra("source");
        }
        setupTabItems();
        tabs.setupWithViewPager(mViewPager);
    }


    /**
     * Reads an intent extra once. After the read it is overwritten with an empty string rather
     * than removed, so a second read returns "" instead of the original value.
     */
    @Override
    public String getUniquePayload(String key) {
        return getUniquePayload(key, true);
    }

    public String getUniquePayload(String key, boolean eraseAfterRead) {
        Intent intent = getIntent();
        String value = intent.getStringExtra(key);
        if (eraseAfterRead) {
            intent.putExtra(key, "");
        }
        return value;
    }

    /**
     * Builds a new adapter from the store's tab pages, or an empty list, and chooses a starting
     * tab. A starting tab is applied only when no deep link has been processed yet.
     */
    private void setupTabItems() {
        Logger.logD("Setup Tabs items");
        PageFeatureModel extra = SollavoDataStore.getInstance().getFeaturesModel();
        List<PageModel> tabPages;

        if (extra != null && extra.getPagesModel() != null) {
            tabPages = new ArrayList<>(extra.getPagesModel().getTabPages());
        } else {
            tabPages = new ArrayList<>();
        }

        // Read before the tab mode is chosen. The HOME check below updates the store flag, but not
        // this copy.
        useDefault = SollavoDataStore.getInstance().getUseDefaultHome();
        if (ConnectionListener.getInstatnce().checkConnection()) {
            // Online: more than 4 pages, or exactly 4 with the default home, scroll; 2 to 4 pages,
            // or 1 with the default home, stay fixed; otherwise the strip is hidden. For example,
            // 4 pages with the default home scroll, and 3 without it stay fixed. Offline the strip
            // is always fixed.
            if (tabPages.size() > 4 || (tabPages.size() == 4 && useDefault)) {//more than 4 tabs (with default tab)
                tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else if (tabPages.size() > 1 || (tabPages.size() == 1 && useDefault)) {//up to 4 tabs (with default tab)
                tabs.setTabMode(TabLayout.MODE_FIXED);
            } else {
                tabs.setVisibility(View.GONE);//one tab at most (with default tab)
            }
        } else {
            tabs.setTabMode(TabLayout.MODE_FIXED);
        }
        if (isIncludeHomePage(tabPages)) {
            SollavoDataStore.getInstance().setUseDefaultHome(false);
        }
// reading out and setuping tabs positions
        boolean isRtl = LocaleUtils.getInstance().isRtlLocale();
        mOwnDrawerIndex = getOwnIndex(tabPages);

        Log.e(TAG, "Create new tab Adapter");
        mTabMenuAdapter = new TabsMenuAdapter(getSupportFragmentManager(), this, tabPages, mOwnDrawerIndex);
        mViewPager.setAdapter(mTabMenuAdapter);
        List<PageModel> models = mTabMenuAdapter.getPages();
        int defaultTabIndex = 0;
        if (!isSollavoRadio) {
            if (!TextUtils.isEmpty(tabIndex)) {
                // The page key must match tabIndex case-insensitively. When tabSource is given,
                // the source must match too, otherwise the search moves on to the next page.
                for (PageModel element : models) {
                    if (element.getType().getKey().toLowerCase().equals(tabIndex.toLowerCase())) {
                        if (!TextUtils.isEmpty(tabSource)) {
                            if (element.getSource().toLowerCase().equals(tabSource.toLowerCase())) {
                                defaultTabIndex = models.indexOf(element);
                                break;
                            } else {
                                continue;
                            }
                        }
                        defaultTabIndex = models.indexOf(element);
                        break;
                    }
                }
            }
        }
        // Under RTL a tab is always selected: the mirrored index when 0 < index < size, else the
        // last item. With 4 pages, index 1 gives item 2 and index 0 gives item 3.
        if (isRtl && models.size() > 0) {
            int rtlToSelect = defaultTabIndex;
            if (!isSollavoRadio) {
                if (rtlToSelect > 0 && rtlToSelect < models.size()) {
                    //Tab order is reversed in RTL layouts
                    manualSwitching = false;
                    if (!successProcessedDeepLink)
                        mViewPager.setCurrentItem(models.size() - 1 - defaultTabIndex);
                } else {
                    manualSwitching = false;
                    if (!successProcessedDeepLink)
                        mViewPager.setCurrentItem(models.size() - 1);
                }
            } else {
                manualSwitching = false;
                if (!successProcessedDeepLink)
                    mViewPager.setCurrentItem(models.size() - 1);
            }
        } else {
            // Left-to-right layouts change the pager only for a non-zero index, since item 0 is
            // already shown.
            if (!isSollavoRadio) {
                if (defaultTabIndex > 0 && defaultTabIndex < models.size()) {
                    manualSwitching = false;
                    if (!successProcessedDeepLink)
                        mViewPager.setCurrentItem(defaultTabIndex);
                }
            }
        }
    }

    /**
     * Returns false for a null or empty list; otherwise true when any page has type HOME.
     */
    private boolean isIncludeHomePage(List<PageModel> models) {
        if (models != null) {
            for (PageModel model : models) {
                if (model.getType() == PageModel.Type.HOME) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onNewCurrentShow(ShowModel show) {
        super.onNewCurrentShow(show);
        // A new current show triggers the autoplay check after the base class has processed it.
        checkForAutoPlay();
    }

    /**
     * Returns the first page with the drawer type whose source equals getPageSourceValue(),
     * compared case-sensitively. It returns -1 when no page matches.
     */
    @Override
    public int getOwnIndex(List<PageModel> pagesModel) {
        int returnValue = -1;
        for (int i = 0; i < pagesModel.size(); i++) {
            PageModel pageModel = pagesModel.get(i);
            if (pageModel.getType() == getDrawerItemType()) {
                if (pageModel.getSource().equals(getPageSourceValue())) {
                    returnValue = i;
                    break;
                }
            }
        }
        return returnValue;
    }

    private void onStationSelected(final StationInfo stationInfo) {
        // Only stores the switch work in mDrawerClosedRunnable. When it runs, it selects the
        // station, reports the change, stops playback, marks the station as switched and restarts
        // the screen.
        mDrawerClosedRunnable = () -> {
            SollavoDataStore.getInstance().setCurrentStation(stationInfo.getId());

            AnalyticsHelper.reportStationChanged(stationInfo.getName());
            PlaybackServiceHelper.stop(getApplicationContext());
            setStationSwitched(true);
            restart(true);
        };
    }

    @Override
    public void stateChanged(SollavoClient sollavoClient) {
        // Only the LOADED state is handled. It rebuilds the tabs with a new adapter and repeats
        // onResume's listener and mini-player refresh, but does not process deep links or schedule
        // prompts.
        if (sollavoClient.getState() == SollavoClient.ClientState.LOADED) {
            Log.e(TAG, "SollavoClient state changed to LOADED");
            setToolbarTitle(getToolbarTitle());
            setupTabs();
            SollavoDataStore.getInstance().registerListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");
            onPlaybackStateChanged(PlaybackServiceHelper.getPlaybackState());
            MiniPlayerView miniPlayerView = getMiniPlayerView();
            miniPlayerView.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
            miniPlayerView.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
            PreferenceSettings.getInstance().setSuccessLoadTabActivity(true);
            refreshMenuDrawer();
            PreferenceSettings.getInstance().setActivityIsLaunched(true);
            if (SollavoDataStore.getInstance().getFeaturesModel() != null && SollavoDataStore.getInstance().getFeaturesModel().getPagesModel() != null) {

                getToolbarTitle();
                List<PageModel> pageModels;
                pageModels = new ArrayList<>(SollavoDataStore.getInstance().getFeaturesModel().getPagesModel().getTabPages());
                mTabMenuAdapter.setPages(pageModels);
            }
            mTabMenuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAdClosed() {
        // Reschedules the rating prompt after an ad closes, because the timer task does nothing
        // while an ad is displayed.
        super.onAdClosed();
        isAdvisible = false;
        requestRatingDialog();
    }

    @Override
    public void onAdDisplayed() {
        super.onAdDisplayed();
        isAdvisible = true;
    }

}
