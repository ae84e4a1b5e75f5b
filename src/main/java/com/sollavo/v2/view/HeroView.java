/*
 * A FrameLayout header card that shows a title, an optional subtitle, a like bar and a remote
 * image, and that can swap places with a native ad. The constructor picks the hero style, and
 * initView inflates one of four layouts from that style and the text direction, finds the child
 * views, then schedules ad setup five seconds later. setShow, setSong and setPost fill the text
 * and image; setImage loads through a Fresco controller whose listener keeps the decoded bitmap
 * and, when blur is on, paints a blurred copy behind it. As a lifecycle observer it cancels
 * pending ad work on ON_DESTROY.
 */
package com.sollavo.v2.view;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

public class HeroView extends FrameLayout implements LifecycleObserver {

    public static final String HERO_VIEW_TAG = "HeroViewTag";

    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private RatioImageView mIvImage;
    private LikeView mLikeView;
    private String mImageUrl;
    /**
     * Only stored by needToUseMeasuredDimm; nothing in this class reads it.
     */
    private boolean useMeasuredDimm = false;
    private boolean mBlurBackground;
    /**
     * Decided in the constructor before initView runs, because it selects both the layout and,
     * together with mBlurBackground, the image scale type in setImage.
     */
    private boolean useOldHero = true;
    /**
     * True only after setSong; setShow and setPost reset it, and getIsSongHero reports it.
     */
    private boolean isSongHero = false;
    /**
     * Zero means unset; setImage applies it to the image view only when it is greater than zero.
     */
    private float imageRatio;
    /**
     * Counts consecutive load failures in onFailure; it is not reset when a load succeeds.
     */
    private int failCount;
    private ViewGroup likeBarContainer;
    /**
     * Last bitmap taken from the pipeline in onFinalImageSet; it keeps its previous value when the
     * decoded image is not available at that moment.
     */
    Bitmap relatedBitmap;
    /**
     * Kept as a field so the controller listener can fetch the same request again once the image
     * is set.
     */
    private ImageRequest request;
    LinearLayout aboutShowContainer;
    private ImageUtils mImageUtils;

    View heroAd;
    View heroContainer;
    /**
     * Whichever ad container was last handed to the switcher; onSwitch toggles its visibility
     * alongside heroAd.
     */
    View adView;

    HeroAdSwitcher switcher;
    /**
     * Starts true in the constructor; the delayed ad setup, setTopMargin and clearSwitchTimer all
     * check it.
     */
    boolean isAdAvailable;
    private Handler handler;

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //new hero only for GALATZ stations 16035 and 49428, old hero otherwise
        useOldHero = false;
        isAdAvailable = true;
        failCount = 0;

        // The applet ID and the current station are read once, so a view built before either
        // changes keeps the style it started with.
        if (AppConfigDataStore.getInstance().getAppletID().equals("GALATZ")) {
            if(!SollavoDataStore.getInstance().getCurrentStationId().equals("16035")
                    && !SollavoDataStore.getInstance().getCurrentStationId().equals("49428")){
                useOldHero = true;
            }
        } else {
            useOldHero = true;
        }

        initView(context);
    }

    private void initView(Context context) {

        int res;
        if (!useOldHero) {
            if (LocaleUtils.getInstance().isRtlLocale()) {
                res  = R.layout.view_hero_rtl;
            } else {
                res = R.layout.view_hero;
            }
        } else {
            if (LocaleUtils.getInstance().isRtlLocale()) {
                res = R.layout.view_hero_rtl_old;
            } else {
                res = R.layout.view_hero_old;
            }
        }

        inflate(context, res , this);

        // In the layout editor only the inflated layout is shown: no views are looked up and no ad
        // timer is scheduled.
        if (isInEditMode()) {
            return;
        }
        mTvTitle = (TextView) findViewById(R.id.hero_title);
        mTvSubtitle = (TextView) findViewById(R.id.hero_subtitle);
        mLikeView = (LikeView) findViewById(R.id.hero_like_view);
        mIvImage = (RatioImageView) findViewById(R.id.hero_img);
        ImageUtils.addImg((RatioImageView) mIvImage);
        likeBarContainer = (ViewGroup) findViewById(R.id.newHeroLikeBarContainer);
        aboutShowContainer = (LinearLayout) findViewById(R.id.about_show);
        mImageUtils = new ImageUtils(context);
        heroAd = findViewById(R.id.heroAd);
        heroContainer = findViewById(R.id.heroContainer);
        ViewCompat.setTransitionName(this, "hero");

        setupAdSwitcher();
    }

    private void setupAdSwitcher(){
        // The handler is bound to the thread that builds the view, and clearSwitchTimer uses it to
        // drop the delayed setup if the view is destroyed first.
        handler = new Handler();
        HeroView view = this;
        handler.postDelayed(() -> {
            // isAdAvailable is read when the five seconds are up, not when the delay is posted, so
            // setAdAvailable(false) before then stops the switcher from being created.
            if (view.isAdAvailable) {
                switcher = new HeroAdSwitcher(getContext(), new HeroAdSwitcher.HeroAdSwitchListener() {
                    @Override
                    public void onSwitch(HeroAdSwitcher.TopContainerType type) {

                        // Posting to the main looper keeps the visibility changes on the UI thread
                        // whatever thread the switcher calls back on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                switch (type){
                                    // Type HEROVIEW shows the ad and hides the hero content;
                                    // heroContainer becomes INVISIBLE rather than GONE, so it
                                    // keeps its place in the layout.
                                    case HEROVIEW:
                                        Logger.logD("HeroView: switch to display an ad");
                                        if(heroAd != null) {
                                            view.heroAd.setVisibility(HeroView.VISIBLE);
                                            adView.setVisibility(HeroView.VISIBLE);
                                        }
                                        heroContainer.setVisibility(HeroView.INVISIBLE);

                                        break;
                                    // Type AD hides the ad with GONE and brings the hero content
                                    // back.
                                    case AD:
                                        Logger.logD("HeroView: switch to display a HeroView");
                                        if(heroAd != null) {
                                            view.heroAd.setVisibility(HeroView.GONE);
                                            adView.setVisibility(HeroView.GONE);
                                        }
                                        heroContainer.setVisibility(HeroView.VISIBLE);
                                        break;
                                }
                            }
                        });
                    }

                    @Override
                    public UnifiedNativeAdView requestGoogleAdView(HeroAdSwitcher.AdViewType adViewType) {
                        if(adViewType == HeroAdSwitcher.AdViewType.UNIFIED) {
                            // The ad container is looked up inside heroAd and cached in adView so
                            // onSwitch can show or hide it later; any other ad type gets null.
                            adView = view.heroAd.findViewById(R.id.unified_ad_container);
                            return (UnifiedNativeAdView) adView;
                        }
                        return null;
                    }

                    @Override
                    public View requestFacebookAdView(HeroAdSwitcher.AdViewType adViewType) {
                        if(adViewType == HeroAdSwitcher.AdViewType.FACEBOOK) {
                            // Same pattern as the unified case, for the second ad type handled by
                            // the switcher.
                            adView = view.heroAd.findViewById(R.id.facebook_ad_container);
                            return adView;
                        }

                        return null;
                    }
                });
            }

        }, 5000);

    }

    public void setTopMargin(int topMargin){
        if(isAdAvailable) {
            // heroAd's parent in the inflated layout has to be a RelativeLayout for this cast to
            // succeed.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) heroAd.getLayoutParams();
            params.topMargin = topMargin;
            heroAd.setLayoutParams(params);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void clearSwitchTimer(){
        if (handler != null) {
            // Passing null removes every pending runnable on this handler, including the delayed
            // switcher setup.
            handler.removeCallbacksAndMessages(null);
        }
        if(isAdAvailable && switcher != null) {
            switcher.clearTimer();
        }
    }

    public void setAdAvailable(boolean available){
        isAdAvailable = available;
        // Turning ads off stops the switcher's timer; turning them back on does not restart it.
        if(!isAdAvailable && switcher != null)
                switcher.clearTimer();
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    /**
     * Returns the same view as getImageView.
     */
    public RatioImageView getPlaylistImage() {
        return mIvImage;
    }

    /**
     * A recycled card shows its hero again, not the ad it was switched to.
     */
    public void hideChooserViewIfVisible() {
        // Only heroAd is hidden here; adView keeps whatever visibility onSwitch last gave it.
        if (heroAd != null && heroAd.getVisibility() == VISIBLE) {
            heroAd.setVisibility(GONE);
            heroContainer.setVisibility(VISIBLE);
        }
    }

    public int getLikeBarHeight(){
        return likeBarContainer.getHeight();
    }

    public void setBlurBackground(boolean blurBackground) {
        mBlurBackground = blurBackground;
    }

    public void setShowInfoVisibility(boolean isVisible){
        int i = isVisible ? View.VISIBLE : View.INVISIBLE;
        aboutShowContainer.setVisibility(i);
    }

    public void configureHeroImage() {
        // The 200 ms delay lets the first layout pass finish so getHeight below returns a measured
        // size.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // -1, -1 is MATCH_PARENT for both width and height.
                LayoutParams paramsImg = new LayoutParams(-1, -1);

                // On API 17 and below the height is set to the hero's current pixel height instead
                // of being left as MATCH_PARENT.
                if (Build.VERSION.SDK_INT <= 17) {
                    paramsImg.height = HeroView.this.getHeight();
                }

                mIvImage.setLayoutParams(paramsImg);
                mIvImage.useMeasuredDimention(true);
                mIvImage.invalidate();


            }
        }, 200);

    }

    public void setLikeViewVisibility(boolean isVisible) {
        mLikeView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setShow(ShowModel show, LikeView.LikeViewState likeViewState) {
        setTitle(show.getName());
        setSubtitle(show.getSummary());
        // When online the image comes from the show's URL; when offline a bitmap saved locally
        // under the stream URL is shown instead.
        if(ConnectionListener.getInstatnce().checkConnection()) {
            setImage(show.getImageUrl());
        } else {
           setBmpImage(show.getStreamUrl());
        }
        isSongHero = false;
        mLikeView.setShow(show, likeViewState);
    }



    public void setShow(ShowModel show, String image) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(image);
        isSongHero = false;
    }

    public void setSong(SongModel song, LikeView.LikeViewState likeViewState) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        isSongHero = true;
        mLikeView.setSong(song, likeViewState);
    }

    public void setPost(PostModel post, LikeView.LikeViewState likeViewState) {

        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());

        // 1.77 is default ratio of image
        float ratio = (float) post.getImageRatio(16 / 9F);

        mIvImage.setImageRatio(ratio);
        setImage(post.getImageUrl());
        isSongHero = false;
        mLikeView.setSong(post.getSong(), likeViewState);
    }

    public boolean getIsSongHero(){
        return isSongHero;
    }

    public void needToUseMeasuredDimm(boolean useMeasuredDimm){
        this.useMeasuredDimm = useMeasuredDimm;
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setTitleIcon(int icon) {
        // Passing 0 removes the icon; the subtitle's right padding is then matched to the title's,
        // so both texts end at the same horizontal position.
        mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        int paddingTitle = mTvTitle.getCompoundPaddingRight();
        mTvSubtitle.setPadding(mTvSubtitle.getPaddingLeft(), mTvSubtitle.getPaddingTop(), paddingTitle, mTvSubtitle.getPaddingBottom());
    }

    public void setSubtitle(CharSequence subtitle) {
        // For null or empty text the subtitle is hidden and its earlier text is left in place.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(GONE);
        }
    }

    public Bitmap getRelatedBitmap(){
        return relatedBitmap;
    }

    public void hideLikeView(){
        likeBarContainer.setVisibility(INVISIBLE);
    }

    public void showLikeView(){
        likeBarContainer.setVisibility(VISIBLE);
    }

    public void setImageRatio(float ratio) {
        imageRatio = ratio;
    }

    private void setBmpImage(String streamUrl) {
        // A read or decode error is only printed, and the image view keeps whatever it showed
        // before.
        try {
            Bitmap bitmap = PreferenceSettings.getInstance().readShowBitmap(streamUrl, false);
            mIvImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setImage(String url) {
        // A repeated call with the same non-empty URL does nothing, so a load in progress is not
        // restarted; onFailure clears mImageUrl to allow a retry.
        if (TextUtils.isEmpty(mImageUrl) || !mImageUrl.equals(url)) {
            ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;
            // In the old hero with blur on, FIT_CENTER shows the whole image over the blurred
            // backdrop that the listener paints.
            if (mBlurBackground && useOldHero) {
                scaleType = ScalingUtils.ScaleType.FIT_CENTER;
            }
            if (imageRatio > 0) {
                mIvImage.setImageRatio(imageRatio);
            }
            mImageUrl = url;


            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setProgressiveRenderingEnabled(true)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(controllerListener)
                    .setOldController(mIvImage.getController())
                    .build();

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(scaleType)
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .build();

            mIvImage.setHierarchy(hierarchy);
            mIvImage.setController(controller);
        }
    }

    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            // Asks the pipeline again for the decoded image of the same request; getResult returns
            // only what is already available, so imageRef can be null.
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());
            CloseableReference<CloseableImage> imageRef = dataSource.getResult();
            try {
                if (imageRef != null) {
                    relatedBitmap = ((CloseableBitmap) imageRef.get()).getUnderlyingBitmap();
                }
            } finally {
                // The reference and data source are closed even if the cast or read throws.
                CloseableReference.closeSafely(imageRef);
                dataSource.close();
            }

            if (mBlurBackground) {
                try {
                    if (relatedBitmap != null) {
                        // The blur works on an immutable copy, so relatedBitmap itself is not
                        // passed to getBlurredBackground.
                        Bitmap temp = relatedBitmap.copy(relatedBitmap.getConfig(), false);
                        if (temp != null) {
                            Bitmap blurredBitmap = mImageUtils.getBlurredBackground(temp, 160, 90);
                            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                                ImageUtils.setBackground(mIvImage, blurredBitmap);
                            }
                        }
                    }
                } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimention(true);
                    mIvImage.invalidate();
                }
            }
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");
            // For five failures in a row mImageUrl is cleared so the next setImage with the same
            // URL reloads it; on the sixth the counter returns to 0 and the URL stays set, so that
            // URL is skipped until a different one is loaded.
            if (failCount < 5) {
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

    };

}
