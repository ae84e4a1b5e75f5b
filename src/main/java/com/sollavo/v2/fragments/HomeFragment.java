/*
 * Shows the home screen in one of two modes, picked from the data store when the view is created:
 * a grid of feed tiles, or a default hero with title, subtitle, cover art, a blurred backdrop and
 * an ad slot that a switcher rotates with the cover. setupCreatedView builds the grid and hero
 * views. onResume applies the cached feed, show and songs and registers for feed and tile
 * notifications, which onPause unregisters. notifiedModelFetched routes each async result to the
 * adapter or to the default hero. Hero and tile clicks open the expanded player, other apps or web
 * pages, or parse deep links that select a tab or drawer page or switch station. A station switch
 * restarts the client before relaunching the tabs activity with a new intent stack.
 */
package com.sollavo.v2.fragments;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.KissTVActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.VideosActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.HomeAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.HomeTilesDivider;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.RatioImageView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen fragment; it is the adapter's click listener and also receives data-store results
 * through notifiedModelFetched and notifiedModelFetchFailed.
 */
public class HomeFragment extends BaseFragment implements HomeAdapter.OnItemClickListener {

    /**
     * Bundle key: onSaveInstanceState writes the auto-play check flag under it, and
     * setupCreatedView reads it back when the fragment is recreated.
     */
    public static final String STATE_DIDCHECKFORAUTOPLAY = "com.sollavo.v2.HomeFragment.STATE_DIDCHECKFORAUTOPLAY";
    private static final String TAG = HomeFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private HomeAdapter mAdapter;
    private View mProgressBar;
    /**
     * Last feed handed to setFeed; null while the feed is still loading, and both notification
     * handlers check it to decide whether to show an error.
     */
    private FeedModel _feedModel;
    /**
     * Restored from saved state and saved again; nothing else in this class changes it.
     */
    private boolean _didCheckForAutoPlay;
    /**
     * Default-mode cover image; updateDefaultHomePage gives it a new controller on each refresh,
     * and the ad switcher hides or shows it.
     */
    private RatioImageView showImage;
    private TwitterTextView title;
    private TwitterTextView subtitle;
    /**
     * Receives the blurred copy of the hero image made in setBackgroundBlurImage.
     */
    private ImageView imgBackground;
    /**
     * Kept as a field so onResume can update the span count and the span lookup can read it.
     */
    private GridLayoutManager manager;
    /**
     * Set by checkForPlayListItem; the hero click listener uses it to move the view pager.
     */
    TabsBaseActivity baseActivity;
    /**
     * Index of the first PLAYLIST page, or -1 for none. checkForPlayListItem writes it from the
     * tab adapter's pages and displayShowDetails writes it from the features model's pages, so it
     * holds whichever search ran last.
     */
    int playListPosition = -1;
    /**
     * Holds the default hero layout; it is visible only in default-home mode.
     */
    View defaultContainer;
    /**
     * True when getImageUrl last chose the song image for the hero, false when it chose the show
     * image or had no song.
     */
    private boolean isSongImage = false;
    /**
     * Shared with the station-change callback, which clears it and fills it for each switch.
     */
    ArrayList<Intent> intentsList = new ArrayList<Intent>();
    /**
     * Created only in default-home mode, so onStop guards its clearTimer call with the same flag.
     */
    HeroAdSwitcher switcher;

    /**
     * Filled the first time the switcher asks for a unified ad view, and null until then, which is
     * why onSwitch checks it.
     */
    UnifiedNativeAdView adView;
    View adParentView;
    /**
     * Root view kept so the switcher callbacks can find the ad containers after setup has
     * returned.
     */
    View globalView;

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater
                .inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        globalView = view;
        // The mode is read once per view creation. A later change in the data store, such as the
        // one made during a station switch, takes effect only when a new view is built.
        useDefault = SollavoDataStore.getInstance().getUseDefaultHome();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        adParentView = view.findViewById(com.facebook.ads.R.id.ad_container);
        defaultContainer = view.findViewById(R.id.default_home_container);

        if (useDefault) defaultContainer.setVisibility(View.VISIBLE);
        else defaultContainer.setVisibility(View.GONE);

        imgBackground = (ImageView) view.findViewById(R.id.blure_background_image);
        showImage = (RatioImageView) view.findViewById(R.id.default_hero_image);
        title = (TwitterTextView) view.findViewById(R.id.default_station_name);
        subtitle = (TwitterTextView) view.findViewById(R.id.default_station_summary);

        // With no saved state the flag starts false.
        _didCheckForAutoPlay = savedInstanceState != null && savedInstanceState.getBoolean(STATE_DIDCHECKFORAUTOPLAY, false);
        // The adapter is created here so the grid can be wired up at once; createAdapterIfNeeded
        // covers later calls where it might still be null.
        mAdapter = new HomeAdapter(getActivity());
        mAdapter.setOnItemClickListener(this);

        // The column count comes from the features model and defaults to 1 when the model is
        // absent.
        int cols = 1;
        PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getFeaturesModel();
        if (pageFeatureModel != null) {
            cols = pageFeatureModel.getNumOfColumns();
        }

        // GridLayoutManager throws for a span count below 1, so a zero or negative column count
        // from the model is raised to 1.
        if (cols < 1) {
            cols = 1;
        }

        manager = new GridLayoutManager(getActivity(), cols);
        // Header rows take the whole row and every other tile takes one column. With 3 columns,
        // the hero at index 0 fills all 3 spans and the tiles after it sit three to a row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int index) {
                return mAdapter.isHeader(index) ? manager.getSpanCount() : 1;
            }
        });

        mRecyclerView.setLayoutManager(manager);
        // Tile margins are applied only when the features model is present.
        if (pageFeatureModel != null && pageFeatureModel.getUseTileMargin()) {
            mRecyclerView.addItemDecoration(new HomeTilesDivider(getActivity(), manager.getSpanCount()));
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        } else if (cols == 1) {
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.screen_bg));
        }
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the first visible child is checked, so the parallax stops once the hero has
                // scrolled out of view.
                View view = recyclerView.getChildAt(0);
                if (view instanceof HeroView) {
                    // parallax: hero image moves at half the scroll speed
                    int newOffset = -view.getTop();
                    // Worked case: if the hero's top is at -200 px after scrolling, newOffset is
                    // 200 and the image moves down 100 px, so it drifts up at half the list's
                    // speed.
                    ViewCompat.setTranslationY(((HeroView) view).getImageView(), newOffset / 2.0F);
                }
            }
        });

        mProgressBar = view.findViewById(R.id.loadingProgressBar);

        // The toolbar shows the current station's name only when one is known; otherwise the
        // existing title stays.
        StationInfo info = SollavoDataStore.getInstance().getCurrentStationInfo();
        if (info != null && !TextUtils.isEmpty(info.getName())) {
            setToolbarTitle(info.getName());
        }

        if (useDefault) {
            // The switcher alternates the ad slot and the cover image. Posting to the main looper
            // keeps the view changes on the UI thread, whichever thread the switcher calls from.
            switcher = new HeroAdSwitcher(getActivity(), new HeroAdSwitcher.HeroAdSwitchListener() {
                @Override
                public void onSwitch(final HeroAdSwitcher.TopContainerType type) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (type) {
                                case HEROVIEW:
                                    if (adView != null) adView.setVisibility(View.VISIBLE);
                                    adParentView.setVisibility(View.VISIBLE);
                                    // INVISIBLE rather than GONE keeps the cover image's space in
                                    // the layout while the ad container is shown.
                                    showImage.setVisibility(View.INVISIBLE);
                                    break;
                                case AD:
                                    if (adView != null) adView.setVisibility(View.GONE);
                                    adParentView.setVisibility(View.GONE);
                                    showImage.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    });
                }

                @Override
                public UnifiedNativeAdView requestGoogleAdView(HeroAdSwitcher.AdViewType type) {
                    if (type == HeroAdSwitcher.AdViewType.UNIFIED) {
                        adView = (UnifiedNativeAdView) globalView.findViewById(R.id.unified_ad_container);
                        return adView;
                    }
                    return null;
                }

                @Override
                public View requestFacebookAdView(HeroAdSwitcher.AdViewType type) {
                    if (type == HeroAdSwitcher.AdViewType.FACEBOOK) {
                        return globalView.findViewById(R.id.facebook_ad_container);
                    }
                    return null;
                }

            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is written before super so it is in the bundle whatever the superclass then
        // does.
        outState.putBoolean(STATE_DIDCHECKFORAUTOPLAY, _didCheckForAutoPlay);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against a null adapter before setFeed and the show and song updates below use it.
        createAdapterIfNeeded();
        // The column count is worked out and clamped again because the features model may have
        // changed since the view was created.
        int cols = 1;
        PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getFeaturesModel();
        if (pageFeatureModel != null) {
            cols = pageFeatureModel.getNumOfColumns();
        }
        if (cols < 1) cols = 1;
        manager.setSpanCount(cols);

        // Applies the cached feed at once; a null feed shows the progress bar until the feed
        // notification arrives.
        setFeed(SollavoDataStore.getInstance().getFeed(getPageSourceValue()));
        // In on-demand-only mode there is no live show or live song, so the show comes from the
        // first podcast post instead.
        isOnDemandOnly = SollavoDataStore.getInstance().getClientFeatures() != null && SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
        if (!isOnDemandOnly) {
            updateCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
            updateHeroPlayingSong(SollavoDataStore.getInstance().getPlayingSongs());
        } else {
            ShowModel showModel = null;
            // Any failure on this chain (no posts model, an empty list, a non-PostModel entry) is
            // caught and leaves showModel null, which updateCurrentShow ignores.
            try {
                showModel = ((PostModel) SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, getPageSourceValue(), false).getPosts().get(0)).getShow();
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateCurrentShow(showModel);
        }
        // The feed key carries the page source so each page gets only its own feed. onPause and
        // retryMainModelRequest must build the same key.
        SollavoDataStore.getInstance().registerListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(),
                "TILE_NOTIFICATION");

        // Redraws every tile half a second after resume, once the cached data above has been
        // applied.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        }, 500);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Must use exactly the keys registered in onResume, or this fragment keeps getting
        // callbacks while paused.
        SollavoDataStore.getInstance().unregisterListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(),
                "TILE_NOTIFICATION");
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.reportCloseHomeTile();
        // The guard is needed because the switcher exists only in default-home mode.
        if (useDefault) switcher.clearTimer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the TV menu only when the client features enable TV; otherwise this fragment adds
        // no menu items.
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null && clientFeatures.isKissTVEnabled()) {
            inflater.inflate(R.menu.main, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_tv comes from the menu inflated above, so it only appears when TV is enabled.
        if (item.getItemId() == R.id.action_tv) {
            onLiveTvClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    private void createAdapterIfNeeded() {
        if (mAdapter == null) {
            mAdapter = new HomeAdapter(getActivity());
            mAdapter.setOnItemClickListener(this);
        }
    }

    private void onLiveTvClick() {
        // Does nothing when there are no client features or no TV URL. Otherwise it stops audio
        // playback before opening the TV screen, so the two do not play together.
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null) {
            String TVUrl = clientFeatures.getTVURL();
            if (TVUrl != null) {
                PlaybackServiceHelper.stop(getActivity().getApplicationContext());

                KissTVActivity.startTVActivity(getActivity(), TVUrl, true, false);
            }
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // Re-sends the feed and playing-songs requests; the results come back through
        // notifiedModelFetched or notifiedModelFetchFailed.
        SollavoDataStore.getInstance().resend("FEED_REQUEST_NOTIFICATION" +
                getPageSourceValue());
        SollavoDataStore.getInstance().resend("PLAYING_SONGS_NOTIFICATION");
    }

    private void setFeed(FeedModel model) {
        // A null feed means loading: the adapter is emptied, the progress bar shown and the list
        // hidden. In default-home mode a feed builds the hero from the show and songs rather than
        // from tiles, and the adapter keeps whatever it had. In both non-null cases the progress
        // bar is hidden.
        _feedModel = model;
        createAdapterIfNeeded();
        if (_feedModel == null) {
            mAdapter.setFeed(null);
            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);

        } else {
            if (useDefault) {
                Log.e(TAG, "HomeFragment.setFeed() Will be configured default Home page");
                setDefaultHomePage();
            } else {
                mAdapter.setFeed(_feedModel.getTiles());
                mAdapter.setHeroType(_feedModel.getHeroType());
                mAdapter.setHeroImage(_feedModel.getHeroImage());
                mAdapter.setHeroRatio(_feedModel.getHeroRatio());
            }
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        if (useDefault) setDefaultHomePage(show, song, isLive);
    }

    protected void setDefaultHomePage(ShowModel show, SongModel song, boolean isLive) {
        updateDefaultHomePage(show, song, isLive);
    }

    protected void setDefaultHomePage() {
        // Uses the show being played, or the live show when nothing is played. The hero counts as
        // live only if that show equals the live show, reports itself live, and (when playing
        // songs are known) the songs report live too. Example: playing a past episode makes the
        // shows differ, so isLive is false and the title falls back to the show name.
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        playedShow = playedShow != null ? playedShow : mLiveShow;
        boolean isLive = playedShow != null && playedShow.equals(mLiveShow) && playedShow.isLive();
        SongModel song = null;
        if (mPlayingSongs != null) {
            song = mPlayingSongs.getCurrentSong();
            // With no playing-songs model, isLive keeps the value from the show check alone.
            isLive &= mPlayingSongs.getIsLive();
        }

        updateDefaultHomePage(playedShow, song, isLive);
    }

    private void updateDefaultHomePage(ShowModel show, SongModel song, boolean isLive) {
        // A detached fragment has no resources or activity for the calls below, so the update is
        // skipped.
        if (!isAdded()) return;

        if (title != null) {
            title.setText(getTitle(show, song, isLive));
        }

        if (subtitle != null) {
            subtitle.setText(getSubtitle(song, show, isLive));
        }

        Uri uri;
        // getImageUrl also sets isSongImage, which the click listener set up below reads.
        String imageUrl = getImageUrl(show, song, isLive);
        // Invalid or empty image URLs fall back to the station logo's address. This needs a
        // current station info object.
        if (!TextUtils.isEmpty(imageUrl) && URLUtil.isValidUrl(imageUrl)) {
            uri = Uri.parse(imageUrl);
        } else {
            String resourceId = SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId();
            uri = Uri.parse(resourceId != null ? resourceId : "");
        }

        // Kept in a field so setBackgroundBlurImage can ask the pipeline for the same decoded
        // image.
        imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();

        BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                // A final image with no info leaves nothing to blur, so the backdrop is left as it
                // is.
                if (imageInfo == null) {
                    return;
                }
                setBackgroundBlurImage();
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                Log.d(TAG, "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                setBackgroundBlurImage();
            }
        };

        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(true)
                .setImageRequest(imageRequest)
                .build();

        if (isAdded()) {
            // The hierarchy is rebuilt on each refresh with fit-center scaling and the placeholder
            // as the failure image; the isAdded check protects the getActivity call.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getActivity().getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .build();
            showImage.setHierarchy(hierarchy);
        }
        showImage.setController(draweeController);

        // The tap switches to the playlist tab only when three things hold. First, the hero shows
        // a song image and a PLAYLIST tab exists. Second, the player is not busy with an on-demand
        // show: type2 is false when the service is playing and the played show is missing or not
        // live. Third, a playlist position was found.
        showImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean type1 = isSongImage && checkForPlayListItem();
                ShowModel model = PlaybackDataStore.getInstance().getPlayedShow();
                PlaybackService ps = PlaybackService.getInstance();
                boolean type2 = !(ps != null && ps.isPlaying() && (model == null || !model.isLive()));
                boolean type3 = playListPosition != -1;
                // baseActivity is non-null whenever type1 is true, because checkForPlayListItem
                // set it on the way to returning true.
                if (type1 & type2 & type3) baseActivity.getViewPager().setCurrentItem(playListPosition);
            }
        });
    }

    /**
     * Last hero image request, shared between updateDefaultHomePage and setBackgroundBlurImage.
     */
    ImageRequest imageRequest;

    private void setBackgroundBlurImage() {
        try {

            if (!isAdded() || imageRequest == null) return;
            // getResult does not wait; it returns whatever the data source holds at that moment,
            // and null sends the code to the placeholder branch.
            DataSource<CloseableReference<CloseableImage>> imageCloseableRefDataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, getActivity().getApplicationContext());
            CloseableReference<CloseableImage> imageRef = imageCloseableRefDataSource.getResult();
            try {
                if (imageRef != null) {
                    Bitmap bitmap = ((CloseableBitmap) imageRef.get()).getUnderlyingBitmap();

                    if (bitmap == null || getActivity() == null) return;

                    ImageUtils utils = new ImageUtils(getActivity());
                    // Blurs a copy because the underlying bitmap belongs to imageRef, which the
                    // finally block closes.
                    Bitmap b = utils.getBlurredBackground(bitmap.copy(bitmap.getConfig(), false), 40, 30);
                    try {
                        ImageUtils.setBackground(imgBackground, b);
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot set blur background with error: ", e);
                    }
                } else {
                    ImageUtils utils = new ImageUtils(getActivity());
                    // With no decoded image, the backdrop becomes a blurred version of the
                    // placeholder drawable.
                    Bitmap largeIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.album_cover_placeholder);
                    Bitmap b = utils.getBlurredBackground(largeIcon, 40, 30);
                    ImageUtils.setBackground(imgBackground, b);
                }
            } finally {
                // Runs even on the early return above, so the pipeline reference and the data
                // source are always released.
                CloseableReference.closeSafely(imageRef);
                imageCloseableRefDataSource.close();
            }
        } catch (IllegalStateException e) {
            Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
            e.printStackTrace();

        }
    }

    /**
     * The song image is tried first, and the show image replaces it when the hero is not live or
     * the song has no image. Examples: live with a song URL gives the song image and isSongImage
     * true; not live with both a song and a show gives the show image; not live with no show keeps
     * the song image and isSongImage true.
     */
    private String getImageUrl(ShowModel show, SongModel song, boolean isLive) {
        String url = null;
        isSongImage = false;
        if (song != null) {
            url = song.getImageUrl();
            isSongImage = true;
        }
        if ((!isLive || url == null) && show != null) {
            url = show.getImageUrl();
            isSongImage = false;
        }
        return url;
    }

    /**
     * The song title is used only when the hero is live and the title is non-empty; otherwise the
     * show name, or the station name when there is no show.
     */
    private String getTitle(ShowModel show, SongModel song, boolean isLive) {
        String liveTitle = null;
        if (isLive) {
            if (song != null) {
                liveTitle = song.getTitle();
            }
        }
        return TextUtils.isEmpty(liveTitle) ? getShowTitle(show) : liveTitle;
    }

    /**
     * Same rule as getTitle, but with the artist: a live, non-empty artist wins, otherwise the
     * show's text.
     */
    private String getSubtitle(SongModel song, ShowModel show, boolean isLive) {
        String liveSubtitle = null;

        if (isLive) {
            if (song != null) {
                liveSubtitle = song.getArtist();
            }
        }

        return TextUtils.isEmpty(liveSubtitle) ? getShowSubtitle(show) : liveSubtitle;
    }

    /**
     * Falls back from the show's summary to its description to its name, in that order; with no
     * show it uses the current station name.
     */
    private String getShowSubtitle(ShowModel showModel) {
        String subtitle = "";
        if (showModel != null) {
            if (!TextUtils.isEmpty(showModel.getSummary())) {
                subtitle = showModel.getSummary();
            } else if (!TextUtils.isEmpty(showModel.getDescription())) {
                subtitle = showModel.getDescription();
            } else {
                subtitle = showModel.getName();
            }
        } else subtitle = SollavoDataStore.getInstance().getCurrentStationName();
        return subtitle;
    }

    /**
     * With no show this uses the current station name, the same fallback as getShowSubtitle.
     */
    private String getShowTitle(ShowModel showModel) {
        String subtitle = "";
        if (showModel != null) {
            subtitle = showModel.getName();
        } else subtitle = SollavoDataStore.getInstance().getCurrentStationName();
        return subtitle;
    }

    private void updateCurrentShow(final ShowModel currentShow) {
        Log.d(TAG, "updateCurrentShow: " + (currentShow != null ? currentShow.getName() : null));
        // A null show or a missing adapter changes nothing, so the adapter keeps the last show it
        // was given.
        if (currentShow != null && mAdapter != null) {
            mAdapter.setCurrentShow(currentShow);
            return;
        }
    }

    @Override
    protected void onNewCurrentShow(ShowModel currentShow) {
        super.onNewCurrentShow(currentShow);
    }

    private void updateHeroPlayingSong(PlayingSongsModel playingSongs) {

        Log.d(TAG, "updateHeroPlayingSong");

        if (mAdapter != null) {
            // The adapter shows the current song only while songs are live; otherwise null clears
            // it.
            if (playingSongs != null && playingSongs.getIsLive()) {
                Log.d(TAG, "updateHeroPlayingSong isLive");

                mAdapter.setPlayingSong(playingSongs.getCurrentSong());
            } else {
                mAdapter.setPlayingSong(null);
            }
        } else {
            Log.e(TAG, "adapter is null");
        }
    }

    /**
     * Opens the expanded player for a tile's show. When a fallback show cannot be built from the
     * tile, nothing opens. The shared-element view is looked up by id from the fragment's root
     * view.
     */
    private void displayShowDetails(TileModel tile, View imageView) {
        ShowModel showModel = tile.getShow();
        if (showModel == null) {
            // the tile has no show model, build one from the tile's own fields
            try {
                showModel = new ShowModel(tile.getTitle(), tile.getImageUrl(), tile.getTime());
            } catch (JSONException je) {
                Logger.logE("Failed to create fallback show object", je);
            }
        }

        if (showModel != null) {
            View image = getCreatedView().findViewById(R.id.home_tile_image);
            // Tiles use the shared name "showImage", and the overload below turns autoplay on.
            displayShowDetails(showModel, image, "showImage", tile.isEndless());
        }
    }

    private void displayShowDetails(ShowModel show, View imageView, String sharedImageName, boolean endless) {
        // Fills in autoPlay as true for both the tile and hero paths.
        displayShowDetails(show, imageView, sharedImageName, true, endless);
    }

    private void displayShowDetails(ShowModel show, View imageView, String sharedImageName, boolean autoPlay, boolean endless) {
        // For the hero, the method returns early without a features or pages model, then looks for
        // a PLAYLIST page. When one exists and the hero shows a song, type2 turns false and
        // nothing opens. Example: pages [HOME, PLAYLIST] give playListPosition 1, and a song hero
        // then opens nothing.
        boolean type1 = sharedImageName.equals("hero");
        boolean type2 = true;

        if (type1) {
            PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getFeaturesModel();
            if ((pageFeatureModel == null) || (pageFeatureModel.getPagesModel() == null)) {
                return;
            }
            List<PageModel> pagesList = pageFeatureModel.getPagesModel().getPages();
            for (int i = 0; i < pagesList.size(); i++) {
                if (pagesList.get(i).getType() == PageModel.Type.PLAYLIST) {
                    playListPosition = i;
                    break;
                }
            }
            if (playListPosition != -1) type2 = !((HeroView) imageView).getIsSongHero();
        }

        if (type2) {
            // The extras carry the show, the autoplay and endless flags and the shared-element
            // name, and mark the player as not usable as home.
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", show);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", autoPlay);
            intent.putExtra("com.sollavo.activities.expanded.ENDLESS", endless);
            intent.putExtra("com.sollavo.activities.expanded.SHAREDNAME", sharedImageName);
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), imageView, sharedImageName);
                options.toBundle();
            } else {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageView, sharedImageName);
                options.toBundle();
            }

            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            // Replaces the default transition with the push-up animation for the player screen.
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    private boolean checkForPlayListItem() {
        // Resets the position, then scans the host's tab pages. It returns true, and sets
        // baseActivity, only when the host is a TabsBaseActivity with a PLAYLIST tab.
        playListPosition = -1;
        if (getActivity() != null && getActivity() instanceof TabsBaseActivity) {
            baseActivity = ((TabsBaseActivity) getActivity());
            List<PageModel> pageModels = baseActivity.getTabsMenuAdapter().getPages();
            for (int i = 0; i < pageModels.size(); i++) {
                if (pageModels.get(i).getType() == PageModel.Type.PLAYLIST) {
                    playListPosition = i;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void notifiedModelFetched(String dataKey, Object model) {

        // The error shows only when the result is null and either the feed or the playing songs
        // are still missing; any non-null result hides it.
        if (model == null && (_feedModel == null || mPlayingSongs == null)) {
            showErrorMessage(isAdded() ? getResources().getString(R.string.generic_content_error_message) : "");
        } else {
            hideErrorContainer();
        }

        if (model == null) {
            return;
        }

        // Keys are built with the page source exactly as in registration, so only this page's feed
        // and podcast results match.
        String podcastKey = "PODCAST_POSTS_NOTIFICATION" + getPageSourceValue();
        String feedKey = "FEED_REQUEST_NOTIFICATION" + getPageSourceValue();
        if (feedKey.equals(dataKey)) {
            Log.e("Timing", "FeedModel came from notifiedModelFetched()");
            setFeed((FeedModel) model);
        } else if (podcastKey.equals(dataKey)) {
            Log.e("Timing", "PostsModel came from notifiedModelFetched()");
            PostsModel postsModel = (PostsModel) model;
            // Only the first post's show is used; an empty post list changes nothing.
            if (postsModel.getPosts().size() > 0) {
                updateCurrentShow(((PostModel) postsModel.getPosts().get(0)).getShow());
            }
        } else {
            switch (dataKey) {
                case "CURRENT_SHOW_NOTIFICATION": {
                    ShowModel showModel = (ShowModel) model;
                    updateCurrentShow(showModel);
                    onNewCurrentShow(showModel);
                    break;
                }
                case "PLAYING_SONGS_NOTIFICATION": {
                    PlayingSongsModel playingSongsModel = (PlayingSongsModel) model;
                    updateHeroPlayingSong(playingSongsModel);
                    // mPlayingSongs is stored before the default hero refresh because
                    // setDefaultHomePage reads it.
                    mPlayingSongs = playingSongsModel;
                    if (useDefault) setDefaultHomePage();
                    break;
                }
                case "TILE_NOTIFICATION": {
                    // Tile updates only redraw; the feed itself is unchanged.
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void notifiedModelFetchFailed(String dataKey, Throwable e) {
        // A failed feed request shows the connection error only when there is nothing to display:
        // no feed, or a feed with zero tiles. Cached tiles stay visible. A failed show request
        // reaches updateCurrentShow with null, which only logs.
        if (dataKey.equals("FEED_REQUEST_NOTIFICATION" + getPageSourceValue())) {
            if (_feedModel == null || _feedModel.getTiles().size() == 0) {
                showErrorMessage(isAdded() ? getResources().getString(R.string.connection_error_message) : "");
            }
        } else if (dataKey.equals("CURRENT_SHOW_NOTIFICATION")) {
            updateCurrentShow(null);
        }
    }

    @Override
    protected void hideErrorContainer() {
        try {
            super.hideErrorContainer();
            if (!useDefault)
                mRecyclerView.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        // Whenever an error is shown, the tile list is hidden, in both modes.
        super.showErrorMessage(errorMessage);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onHeroClick(ShowModel data, View imageView) {
        // Hero clicks need both a show and a view for the shared-element transition; otherwise
        // they are ignored.
        if (data == null || imageView == null) {
            return;
        }

        displayShowDetails(data, imageView, "hero", false);
    }

    @Override
    public void onTileClick(TileModel tile, int tilePos, View image) {
        // The tile open is reported before any navigation, even for tiles that then do nothing.
        AnalyticsHelper.reportOpenHomeTile(tile.getType(), tilePos);
        Intent intent = null;
        switch (tile.getType()) {

            // These three tile types all open the expanded player for the tile's show.
            case LISTEN_AGAIN:
            case PODCAST:
            case STREAM: {
                Log.d(TAG, "Listen_Again or Podcast or Stream tile clicked");
                displayShowDetails(tile, image);
                break;
            }
            case PAGE_LINK: {
                Log.d(TAG, "PageLInk tile clicked");
                openTileDeepLink(tile.getClickUrl());

                break;
            }
            case LAUNCH_APP: {
                // Launches the installed app. Otherwise it tries the store app's details page, and
                // if no activity handles that link, the web store page. Only the first store
                // attempt is inside the try.
                String packageName = tile.getPackageName();
                Logger.logD("LaunchApp: " + packageName);
                PackageManager manager = getActivity().getPackageManager();
                intent = manager.getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                        startActivity(intent);
                    }
                } else {
                    startActivity(intent);
                }
                break;
            }
            case PRIVATE_COLLECTION: {
                Log.d(TAG, "Private collection lite clicked. Tile name is " + tile.getTitle());
                // Only PODCAST and VIDEOS page types open a screen; any other page type leaves
                // intent null and the tap does nothing. The source is also saved as the last
                // selected sources.
                if (tile.getPageType() == PageModel.Type.PODCAST) {
                    intent = new Intent(getActivity(), PodcastsActivity.class);
                } else if (tile.getPageType() == PageModel.Type.VIDEOS) {
                    intent = new Intent(getActivity(), VideosActivity.class);
                }

                if (intent != null) {
                    if (tile.getSource() != null) {
                        intent.putExtra("source", tile.getSource());
                        PreferenceSettings.getInstance().setLastSelectedSources(tile.getSource());
                        String title = tile.getTitle();
                        // A null tile title falls back to the title the tile builds from the
                        // activity.
                        title = title == null ? tile.getTileTitle(getActivity()) : title;
                        intent.putExtra("title", title);
                    }
                    startActivity(intent);
                }
                break;
            }
            case WEB: {

                if (!TextUtils.isEmpty(tile.getClickUrl())) {
                    switch (tile.getViewTpe()) {
                        case EXTERNAL: {
                            Log.e(TAG, "Web tile should be opened via external web browser.");
                            intent = new Intent(Intent.ACTION_VIEW);
                            String clickUrl = tile.getClickUrl();
                            if (!clickUrl.startsWith("http://") && !clickUrl.startsWith("https://")) {
                                clickUrl = "http://" + clickUrl;
                            }
                            Uri webpage = Uri.parse(clickUrl);
                            intent.setData(webpage);
                            break;
                        }
                        case INTERNAL: {
                            Log.e(TAG, "Web tile should be opened via internal web page.");
                            intent = WebActivity.getWebActivityIntent(getActivity(), tile.getClickUrl(), tile.getTitle(), false, false, true);
                            break;
                        }
                    }
                    if (intent != null) {
                        ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    }
                } else {
                    Log.e(TAG, "Web tile has empty click Url. Do not do anything");
                }
                break;
            }
            default: {
                Log.d(TAG, "Unknown tile type clicked");
                // Tiles with an empty click URL do nothing. For VIDEO tiles, playback stops first,
                // and the video opens in the player when the YouTube app is installed; otherwise,
                // and for all other types, the URL goes to a web or app intent.
                String clickUrl = tile.getClickUrl();
                if (!TextUtils.isEmpty(clickUrl)) {
                    String title = tile.getTitle();

                    String summary = tile.getSummary();

                    boolean openClickUrlInWebPage = true;
                    if (tile.getType() == TileModel.Type.VIDEO) {
                        PlaybackServiceHelper.stop(getActivity().getApplicationContext());
                        openClickUrlInWebPage = !YouTubeIntents.isYouTubeInstalled(getActivity());
                    }

                    if (openClickUrlInWebPage) {

                        // The scheme check lowercases the URL, so "MARKET:" and "market:" both go
                        // to openMarketApp.
                        if (clickUrl.toLowerCase().startsWith("market:")) {
                            intent = openMarketApp(clickUrl, title);
                        } else if (clickUrl.toLowerCase().startsWith("whatsapp:")) {
                            intent = openWhatsApp(clickUrl, title);
                        } else {
                            // Video tiles reach this branch only when the YouTube app is missing,
                            // and they are not forced into the in-app web screen.
                            boolean forceInternal = tile.getType() != TileModel.Type.VIDEO;
                            intent = WebActivity.getWebActivityIntent(getActivity(),
                                    clickUrl,
                                    title,
                                    false,
                                    false,
                                    forceInternal);
                        }

                        ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    } else {
                        intent = ExpandedPlayerActivity.getVideoIntent(getActivity(), clickUrl, title, summary, false, false, false);
                        ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    }
                }
                break;
            }
        }
    }

    private Intent openMarketApp(String url, String title) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            String clickUrl = url.replace("market://", "https://play.google.com/store/apps/");
            intent = WebActivity.getWebActivityIntent(getActivity(),
                    clickUrl,
                    title,
                    false,
                    false,
                    false);
        }

        return intent;
    }

    private Intent openWhatsApp(String url, String title) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            String clickUrl = url.replace("whatsapp://", "https://api.whatsapp.com/");
            intent = WebActivity.getWebActivityIntent(getActivity(),
                    clickUrl,
                    title,
                    false,
                    false,
                    false);
        }

        return intent;
    }

    @Override
    public void onLongTileClick(TileModel tile, int tilePos, View image) {
        // Long presses are only reported; they navigate nowhere.
        AnalyticsHelper.reportHomeTileLongPress(tile.getType(), tilePos);
    }


    private void openTileDeepLink(String deepLink) {
        // Accepted forms, traced: "12/news/abc" gives station "12", page "news" and rest "abc",
        // with no autoplay. "12/news" gives page "news", an empty rest, and autoplay. "news/abc"
        // gives no station, page "news" and rest "abc". "12" alone is a station link with
        // autoplay. "news" alone is a plain page with autoplay. Empty links do nothing.
        if (!TextUtils.isEmpty(deepLink)) {
            String linkWithoutStationID = "";
            String page = deepLink;
            boolean boolAutoPlay = false;
            String stationID = null;
            boolean isStationTab = false;

            if (deepLink.contains("/")) {
                int index = deepLink.indexOf('/');
                try {
                    stationID = deepLink.substring(0, index);
                    // A non-numeric first segment fails to parse and clears stationID; a parsed
                    // value of -1 or lower is not treated as a station.
                    int isStatID = Integer.parseInt(stationID);
                    isStationTab = isStatID > -1;
                } catch (Exception e) {
                    e.printStackTrace();
                    stationID = null;
                }
                if (isStationTab) {
                    int startPosition = index + 1;
                    int stationEnd = deepLink.indexOf('/', startPosition);
                    if (stationEnd != -1) {
                        page = deepLink.substring(startPosition, stationEnd);
                        linkWithoutStationID = deepLink.substring(stationEnd + 1);
                    } else {
                        page = deepLink.substring(startPosition);
                    }
                } else {
                    page = deepLink.substring(0, index);
                    linkWithoutStationID = deepLink.substring(index + 1);
                }
                // Autoplay is requested whenever there is no remaining path to pass on.
                if (TextUtils.isEmpty(linkWithoutStationID)) boolAutoPlay = true;

            } else {
                int stationID1 = -1;
                try {
                    stationID1 = Integer.parseInt(deepLink);
                    stationID = deepLink;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isStationTab = stationID1 > -1;
                boolAutoPlay = true;
            }

            // Unknown page keys give null; a station link with an unknown page defaults to HOME,
            // and a plain link with an unknown page does nothing.
            PageModel.Type pageType = PageModel.Type.fromKey(page);

            if (pageType == null && isStationTab) pageType = PageModel.Type.HOME;


            if (pageType != null) {
                // A plain page link acts only if the client features know that page. A tab page
                // selects each matching tab and, when there is a remaining path, stores it on the
                // activity's intent as "clickurl" for the tab to read.
                if (!isStationTab) {
                    ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                    if (clientFeatures != null && clientFeatures.getPageModel(pageType) != null) {

                        if (!clientFeatures.getPageModel(pageType).isItSidePage()) {

                            List<PageModel> pages = ((TabsBaseActivity) getActivity()).getTabsMenuAdapter().getPages();
                            for (int i = 0; i < pages.size(); i++) {
                                if (pages.get(i).getType() == pageType) {
                                    if (!boolAutoPlay) {
                                        if (!TextUtils.isEmpty(linkWithoutStationID)) {
                                            Intent intent = getActivity().getIntent();
                                            intent.putExtra("clickurl", linkWithoutStationID);
                                            getActivity().setIntent(intent);
                                        }
                                    }
                                    ((TabsBaseActivity) getActivity()).selectNeededTab(i);

                                }
                            }

                        } else {

                            // Side pages other than "web" open through the drawer at the first
                            // matching index, and then the drawer-closed callback runs.
                            if (!page.equals("web")) {
                                List<PageModel> pages = ((TabsBaseActivity) getActivity()).getDrawerAdapter().getPages();
                                for (int i = 0; i < pages.size(); i++) {
                                    if (pages.get(i).getType() == pageType) {
                                        ((DrawerBaseActivity) getActivity()).onPageSelect(i, 1);
                                        ((DrawerBaseActivity) getActivity()).onDrawerClosed(null);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // In full-app mode the station change restarts the client and builds the
                    // intent stack itself, so this path stops here.
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                        changeStation(stationID, pageType, boolAutoPlay, linkWithoutStationID, page);
                        return;
                    }

                    // Builds a task stack. It always starts with the tabs activity on a cleared
                    // task. A side page adds its own activity on top; a tab page goes as the
                    // selected-tab extra with the remaining path.
                    ArrayList<Intent> intentsList = new ArrayList<Intent>();
                    PageModel pageModel = null;
                    ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                    if (clientFeatures != null) {

                        if (TextUtils.isEmpty(stationID)) {
                            // Without a station id the page comes from the client features; with
                            // one, from that station's own pages.
                            pageModel = clientFeatures.getPageModel(pageType);
                        } else {
                            StationModel model = clientFeatures.getStation(stationID);
                            if (model != null && model.getPagesModel() != null) {
                                pageModel = model.getPagesModel().getPage(pageType);
                            }
                        }

                        intentsList.add(new Intent(getActivity(), TabsBaseActivity.class));
                        intentsList.get(0).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        if (boolAutoPlay) {
                            intentsList.get(0).putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", true);
                        }
                        if (pageModel != null) {
                            if (pageModel.isItSidePage()) {
                                intentsList.add(new Intent(getActivity(), pageType.getActivityClass()));
                            } else {
                                intentsList.get(0).putExtra("com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB", page);
                                if (!boolAutoPlay) {
                                    intentsList.get(0).putExtra("clickurl", linkWithoutStationID);
                                }
                            }
                        }
                    }

                    List<StationInfo> list = SollavoDataStore.getInstance().getStationsInfo();

                    // Switches to the station whose id matches; a null stationID matches nothing,
                    // and the stack still launches.
                    for (StationInfo info : list) {
                        if (info.getId().equals(stationID)) {
                            changeStation(info);
                            break;
                        }
                    }


                    Intent[] intents = new Intent[intentsList.size()];
                    for (int i = 0; i < intentsList.size(); i++) {
                        intents[i] = intentsList.get(i);
                    }

                    // startActivities opens the whole stack at once, with the last intent's
                    // activity on top.
                    getActivity().startActivities(intents);
                }
            }
        }
    }

    private void changeStation(StationInfo info) {
        // Sets the current station and its logo and reports the change. It then stops playback and
        // flags the drawer activity that the station has switched.
        SollavoDataStore.getInstance().setCurrentStation(info.getId());
        AppConfigDataStore.getInstance().setStationLogoUrl(info.getLogoResourceId());
        AnalyticsHelper.reportStationChanged(info.getName());
        PlaybackServiceHelper.stop(getContext(), true, true);
        ((DrawerBaseActivity) getActivity()).setStationSwitched(true);
    }

    private void changeStation(String id, PageModel.Type pageType, boolean autoPlay,
                               String linkWithoutStationID, String page) {
        try {
            // Cached images belong to the old station, so they are cleared; a failure there is
            // only printed and does not stop the switch.
            Fresco.getImagePipeline().clearCaches();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageUtils.clearLists();
        SollavoDataStore.getInstance().setCurrentStation(id);
        PlaybackServiceHelper.stop(getContext(), true, true);
        SollavoDataStore.getInstance().setIsStationSwitching(true);
        // Resetting the client to INITIAL before start makes it load again for the new station.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(new SollavoClient.StateListener() {
            @Override
            public void stateChanged(SollavoClient client) {
                // Only the LOADED state, while the fragment is still attached, triggers the
                // relaunch; other states are ignored.
                if (client.getState() == SollavoClient.ClientState.LOADED && isAdded()) {
                    PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getPageFeatures();
                    boolean enablePlayingListTab = false;
                    PageModel pageModel = null;
                    // Cleared first so a repeated LOADED callback does not stack intents from an
                    // earlier one.
                    intentsList.clear();

                    if (pageFeatureModel != null) {

                        if (TextUtils.isEmpty(id)) {
                            pageModel = pageFeatureModel.getPageModel(pageType);
                        } else {
                            // With a station id, pages come from the "global_pages" station entry;
                            // when that entry is missing, the top-level page lookup is used.
                            StationModel model = pageFeatureModel.getStation("global_pages");
                            if (model != null) {
                                pageModel = model.getPagesModel().getPage(pageType);
                            } else {
                                Log.e(TAG, "Cannot switch to station " + id + ". Station not found");
                                pageModel = pageFeatureModel.getPageModel(pageType);
                            }
                        }

                        // A side page adds its activity on top of the tabs activity; otherwise the
                        // page key and the remaining path ride on the tabs intent.
                        if (pageModel != null && pageModel.isItSidePage()) {
                            enablePlayingListTab = true;
                        }

                        intentsList.add(new Intent(getActivity(), TabsBaseActivity.class));
                        intentsList.get(0).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        if (autoPlay) {
                            intentsList.get(0).putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", true);
                        }

                        if (enablePlayingListTab) {
                            intentsList.add(new Intent(getActivity(), pageType.getActivityClass()));
                        } else {
                            intentsList.get(0).putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", page);
                            if (!autoPlay) {
                                intentsList.get(0).putExtra("clickurl", linkWithoutStationID);
                            }
                        }
                    }


                    // Records the new station in the recent list, as the last opened station, and
                    // in the data store. A non-empty WLS value selects tile mode and an empty one
                    // default-home mode, which setupCreatedView reads when the relaunched screen
                    // builds this fragment. Any exception here is printed and the relaunch still
                    // goes ahead.
                    try {
                        Log.e(TAG, "Station switching. Station id -  " + id);
                        JSONObject stationJSON = new JSONObject();
                        StationModel stationModel = pageFeatureModel.getStation("global_pages");

                        stationJSON.put("ID", id);
                        stationJSON.put("type", "station");
                        stationJSON.put("Name", stationModel.getStationName());
                        stationJSON.put("Description", stationModel.getStationStrapline());
                        stationJSON.put("stationIconURL", stationModel.getStationLogoUrl());
                        stationJSON.put("WLS", stationModel.getStationWLS());
                        stationJSON.put("ShareLink", stationModel.getStationShareLink());
                        ListStationModel listStationModel = new ListStationModel(stationJSON);
                        PreferenceSettings.getInstance().writeRecentList(listStationModel);
                        PreferenceSettings.getInstance().writeStation("lastOpenedStation", listStationModel);
                        SollavoDataStore.getInstance().setListStationModel(listStationModel);
                        if (!TextUtils.isEmpty(stationModel.getStationWLS())) {
                            SollavoDataStore.getInstance().setUseDefaultHome(false);
                            SollavoDataStore.getInstance().setIsOurApp(true);
                            AnalyticsHelper.reportStationChanged(listStationModel.getName());
                        } else {
                            SollavoDataStore.getInstance().setUseDefaultHome(true);
                            SollavoDataStore.getInstance().setIsOurApp(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Intents exist only when the page features were loaded; otherwise nothing is
                    // relaunched.
                    if (intentsList.size() > 0) {
                        Intent[] intents = new Intent[intentsList.size()];
                        for (int i = 0; i < intentsList.size(); i++) {
                            intents[i] = intentsList.get(i);
                        }
                        getActivity().startActivities(intents);
                    }
                }
            }
        }, true);
    }

    @Override
    public void searchProcessing(String query) {

    }

    @Override
    public void setParentSearchView(SearchView parentSearchView) {

    }
}
