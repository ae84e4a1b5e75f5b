/*
 * A RecyclerView adapter for the home grid: position 0 may hold a hero item, and every other
 * position holds one tile from mTiles. getItemViewType(0) decides whether the hero exists, using
 * the hero type, the current show and the playing song. getItemCount and getTilePosition both ask
 * it, so tile indices shift by one whenever a hero is present. Each setter stores hero or feed
 * state and calls notifyDataSetChanged when the value changes, so the hero slot can appear or
 * vanish between binds. Tile holders size themselves from the configured column count and show
 * either a WebView card or an image-and-text card, and clicks are passed to an
 * OnItemClickListener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.models.TileModel.Type;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * TYPE_SHOW and TYPE_SONG occur only at position 0 as hero rows. Every tile row is TYPE_FEED.
     */
    private static final int TYPE_SHOW = 0;
    private static final int TYPE_SONG = 1;
    private static final int TYPE_FEED = 2;

    /**
     * The holder keeps no data of its own. bindHero reads the adapter's hero fields each time it
     * runs, so rebinding picks up whatever the setters stored last.
     */
    public class HeroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        HeroView heroView;

        HeroViewHolder(View view) {
            super(view);
            heroView = (HeroView) view;
            heroView.needToUseMeasuredDimm(false);
            // Blur is switched on first and then off again for the full radio app configuration,
            // so only that configuration gets an unblurred hero background.
            heroView.setBlurBackground(true);
            if(AppConfigDataStore.getInstance().isFullSollavoRadioApp()){
                heroView.setBlurBackground(false);
            }
            heroView.setOnClickListener(this);
        }

        /**
         * The content depends on the holder's view type. A show row shows the plain image only
         * when the hero type is IMAGE and mHeroImage is non-empty; otherwise it shows the current
         * show with its like view. A song row shows mPlayingSong.
         */
        void bindHero() {
            heroView.setImageRatio(mHeroRatio);
            switch (getItemViewType()) {
                case TYPE_SHOW:
                    if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
                        heroView.hideLikeView();
                        heroView.setImage(mHeroImage);
                    } else {
                        heroView.showLikeView();
                        heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME);
                    }
                    break;
                case TYPE_SONG:
                    heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            if(mListener != null) {
                // Only a SHOW hero type on a show row reports a click. IMAGE heroes, and SHOW
                // heroes that fell back to a song row, ignore taps. The row type is checked again
                // here because the hero state may have changed since binding.
                if(mHeroType == FeedModel.HeroType.SHOW && HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW) {
                    mListener.onHeroClick(mCurrentShow, heroView);
                }
            }
        }
    }

    public class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        View itemView;
        SimpleDraweeView ivImage;
        TwitterTextView tvSubtitle;
        TextView tvTitle;
        ViewGroup imagesContainer, textContainer;
        CardView webTile, originalTile;
        WebView tileWebView;
        /**
         * This stays 0 when there are more than two columns, because only the constructor's branch
         * for one or two columns assigns it.
         */
        int defaultHeight = 0;
        int numOfColumns;
        ImageView socialImg;

        TileViewHolder(View view) {
            super(view);
            // A NullPointerException thrown while wiring the views is printed and swallowed, so
            // any field after the failing lookup stays null.
            try {
                itemView = view;
                tvTitle = (TextView) view.findViewById(R.id.home_tile_title);

                socialImg = (ImageView) view.findViewById(R.id.social_icon);

                // Titles are right-aligned only for the margined-tile layout, outside isGalatzApp,
                // in an RTL locale.
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp() && LocaleUtils.getInstance().isRtlLocale()) {
                    tvTitle.setGravity(Gravity.RIGHT);
                }
                tvSubtitle = (TwitterTextView) view.findViewById(R.id.home_tile_subtitle);
                ivImage = (SimpleDraweeView) itemView.findViewById(R.id.home_tile_image);
                imagesContainer = (ViewGroup) view.findViewById(R.id.images_container);
                textContainer = (ViewGroup) view.findViewById(R.id.tile_text_container);
                webTile = (CardView) itemView.findViewById(R.id.webTileHolder);
                originalTile = (CardView) itemView.findViewById(R.id.originalTileHolder);
                tileWebView = (WebView) itemView.findViewById(R.id.tileWebView);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                numOfColumns = SollavoDataStore.getInstance().getClientFeatures().getNumOfColumns();
                DisplayMetrics metrics = itemView.getContext().getResources().getDisplayMetrics();
                // With one or two columns, the cell becomes a square whose side is the screen
                // width divided by the column count. For example, 1080 px and 2 columns give
                // 540×540. With more columns, the inflated layout's own size is kept.
                if (numOfColumns <= 2) {
                    defaultHeight = (metrics.widthPixels / numOfColumns);
                    itemView.setLayoutParams(new GridLayoutManager.LayoutParams(defaultHeight, defaultHeight));
                }
                // A single column lets the text wrap its content. Otherwise the text gets weight
                // 40 and zero height, so it shares the card's height with the image container's
                // weight of 60 set in changeImageContainerSize.
                if (numOfColumns == 1) {
                    textContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    textContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 40));
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            if(mListener != null) {
                // The adapter position is turned into an mTiles index. A negative result means the
                // hero position, or NO_POSITION (-1), which becomes -2 when a hero is present. In
                // that case the error is only logged and no callback runs.
                int position = getTilePosition(getAdapterPosition());
                if (position >= 0) {
                    mListener.onTileClick(mTiles.get(position), position, itemView);
                } else {
                    Logger.logE("FATAL ERROR: Position less then 0");
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mListener != null) {
                int position = getTilePosition(getAdapterPosition());
                if (position >= 0) {
                    mListener.onLongTileClick(mTiles.get(position), position, itemView);
                } else {
                    Logger.logE("FATAL ERROR: Position less then 0");
                }
            }
            // The long press is consumed even when no listener is set, so no ordinary click
            // follows it.
            return true;
        }

        public void bindTile(int position) {
            // position is an adapter position; getTilePosition removes the hero slot before
            // indexing mTiles.
            TileModel tile = mTiles.get(getTilePosition(position));
            if (tile.getType() == Type.WEB) {
                webTile.setVisibility(View.VISIBLE);
                originalTile.setVisibility(View.GONE);
                tileWebView.clearFocus();
                // Every touch on the web page is consumed, so the page itself cannot be scrolled
                // or tapped. Lifting the finger calls the holder's onClick, which makes a web tile
                // act like any other tile.
                tileWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            onClick(v);
                        }
                        return true;
                    }
                });
                tileWebView.getSettings().setLoadWithOverviewMode(true);
                tileWebView.getSettings().setUseWideViewPort(false);
                tileWebView.setInitialScale(100);
                tileWebView.getSettings().setBuiltInZoomControls(true);
                tileWebView.getSettings().setDisplayZoomControls(false);
                tileWebView.getSettings().setSupportZoom(false);
                tileWebView.getSettings().setAppCacheEnabled(true);
                tileWebView.getSettings().setDatabaseEnabled(true);
                tileWebView.getSettings().setDomStorageEnabled(true);
                tileWebView.setHorizontalScrollBarEnabled(false);
                tileWebView.setVerticalScrollBarEnabled(false);
                tileWebView.setWebChromeClient(new WebChromeClient());
                tileWebView.setWebViewClient(new WebViewClient());
                String userAgent = tileWebView.getSettings().getUserAgentString();
                tileWebView.getSettings().setUserAgentString(userAgent);
                String html = tile.getSourceUrl();
                // The tile's source URL is loaded directly into the WebView.
                tileWebView.loadUrl(html);
                // Returning here skips the image-and-text card setup below, which applies only to
                // non-web tiles.
                return;
            }
            webTile.setVisibility(View.GONE);
            originalTile.setVisibility(View.VISIBLE);
            // Rounded card corners are set only for the layout without tile margins.
            if (!isTileHasMargins) {
                originalTile.setRadius(context.getResources().getDimension(R.dimen.tab_indicator));
            }
            if (!AppConfigDataStore.getInstance().isGalatzApp()) {
                tvTitle.setText(tile.getTileTitle(tvTitle.getContext()));
            }

            @DrawableRes int icon = getDrawableResId(tile);
            socialImg.setImageResource(icon);
            // Only Twitter tiles keep the subtitle view's formatting; every other type has it
            // suppressed.
            tvSubtitle.setSuppressFormatting(tile.getType() != Type.TWITTER);
            // The margined layout outside isGalatzApp shows the tile subtitle, except for STREAM
            // tiles, which show the title. Every other layout shows the title in the subtitle
            // view.
            if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
                if (tile.getType() == Type.STREAM) {
                    tvSubtitle.setText(tile.getTitle());
                } else {
                    tvSubtitle.setText(tile.getTileSubtitle());
                }
            } else {
                tvSubtitle.setText(tile.getTitle());
            }
            if (!isTileHasMargins) {
                // This applies only to the layout without margins: 12 sp for several columns and
                // 18 sp for a single column.
                float textSize = 12;
                if (numOfColumns == 1) {
                    textSize = 18;
                }
                tvSubtitle.setTextSize(textSize);
            }
            setImage(tile);
        }

        /**
         * Maps the tile type to its badge icon, with a mirrored variant in an RTL locale. Types
         * that are not listed check the click URL's scheme case-insensitively. For example,
         * "Market:details" lowercases to match "market:" and gets the store icon, "whatsapp:" gets
         * the WhatsApp icon, and any other URL, empty or not, gets the article icon.
         */
        @DrawableRes
        private int getDrawableResId(TileModel tile) {
            boolean isRtl = LocaleUtils.getInstance().isRtlLocale();
            switch (tile.getType()) {
                case FACEBOOK:
                    return isRtl ? R.drawable.ic_tile_facebook_rtl : R.drawable.ic_tile_facebook;
                case TWITTER:
                    return isRtl ? R.drawable.ic_tile_twitter_rtl : R.drawable.ic_tile_twitter;
                case INSTAGRAM:
                    return isRtl ? R.drawable.ic_tile_instagram_rtl : R.drawable.ic_tile_instagram;
                case STREAM:
                case LISTEN_AGAIN:
                    return isRtl ? R.drawable.ic_tile_listen_rtl : R.drawable.ic_tile_listen;
                case VIDEO:
                    return isRtl ? R.drawable.ic_tile_video_rtl : R.drawable.ic_tile_video;
                case PODCAST:
                    return isRtl ? R.drawable.ic_tile_podcast_rtl : R.drawable.ic_tile_podcast;
                case PRIVATE_COLLECTION:
                    return isRtl ? R.drawable.ic_tile_private_collection_rtl : R.drawable.ic_tile_private_collection;
                case PAGE_LINK:
                    return isRtl ? R.drawable.link_rtl : R.drawable.link;
                default:
                    String clickUrl = tile.getClickUrl();
                    if(!TextUtils.isEmpty(clickUrl)) {
                        if (clickUrl.toLowerCase().startsWith("market:")) {
                            return isRtl ? R.drawable.ic_tile_playmarket_rtl : R.drawable.ic_tile_playmarket;
                        } else if (clickUrl.toLowerCase().startsWith("whatsapp:")) {
                            return isRtl ? R.drawable.ic_tile_whatsap_rtl : R.drawable.ic_tile_whatsap;
                        }
                    }
                    return isRtl ? R.drawable.ic_tile_article_rtl : R.drawable.ic_tile_article;
            }
        }

        public void setImage(TileModel tile) {
            String imageUrl = tile.getImageUrl();
            // The image is shown only with a non-empty URL and both thumbnail dimensions non-zero.
            // Otherwise the tile switches to the text-only container sizing.
            if (TextUtils.isEmpty(imageUrl) || tile.get_thumbnailWidth() == 0 || tile.getThumbnailHeight() == 0) {
                ivImage.setVisibility(View.GONE);
                changeImageContainerSize(true);
            } else {
                ivImage.setVisibility(View.VISIBLE);
                changeImageContainerSize(false);
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(imageUrl))
                        .setProgressiveRenderingEnabled(true)
                        .build();
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                // Passing the old controller lets Fresco reuse it when a recycled holder is
                // rebound. Animated images start on their own.
                AbstractDraweeController controller = builder.
                        setOldController(ivImage.getController()).
                        setAutoPlayAnimations(true).
                        setImageRequest(imageRequest).
                        build();

                ScalingUtils.ScaleType scaleType;
                // Margined tiles fit the whole image inside the view. Tiles without margins crop
                // it to fill.
                if (isTileHasMargins) {
                    scaleType = ScalingUtils.ScaleType.FIT_CENTER;
                } else {
                    scaleType = ScalingUtils.ScaleType.CENTER_CROP;
                }
                // A new hierarchy is built on every bind, with the same placeholder drawable used
                // while loading and on failure.
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setFailureImage(R.drawable.album_cover_placeholder)
                        .setPlaceholderImage(R.drawable.album_cover_placeholder)
                        .setActualImageScaleType(scaleType)
                        .build();
                ivImage.setHierarchy(hierarchy);
                ivImage.setController(controller);
            }
        }

        private void changeImageContainerSize(boolean isTextOnly) {
            // Only the layout without margins, or isGalatzApp, is resized here; the margined
            // layout keeps the sizes from its XML.
            if (!isTileHasMargins || AppConfigDataStore.getInstance().isGalatzApp()) {
                LinearLayout.LayoutParams params;
                // A text-only tile wraps its content, and a CardView container loses its corner
                // radius and compat padding.
                if (isTextOnly) {
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (imagesContainer instanceof CardView) {
                        ((CardView) imagesContainer).setRadius(0f);
                        ((CardView) imagesContainer).setUseCompatPadding(false);
                    }
                } else {
                    // An image tile takes weight 60 against the text's 40. With one column it gets
                    // a fixed height of 60% of defaultHeight instead, for example 1080 × 60 / 100
                    // = 648 px.
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 60);
                    if (numOfColumns == 1) {
                        int h = defaultHeight * 60 / 100;
                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                    }
                }
                // With one column, the cell's square height from the constructor is replaced by
                // WRAP_CONTENT so the card follows its content.
                if (numOfColumns == 1) {
                    itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                imagesContainer.setLayoutParams(params);
            }
        }
    }

    private static final String TAG = HomeAdapter.class.getSimpleName();
    private Context context;
    /**
     * The list object itself never changes; setFeed replaces its contents.
     */
    private final List<TileModel> mTiles = new ArrayList<>();
    private OnItemClickListener mListener;
    private float mHeroRatio;
    private FeedModel.HeroType mHeroType;
    private String mHeroImage;
    private ShowModel mCurrentShow;
    private SongModel mPlayingSong;
    /**
     * This is true only with three columns and tile margins enabled. It selects the tile layout,
     * the image scale type, the text alignment and the subtitle source.
     */
    private boolean isTileHasMargins = false;
    private boolean isAdAvailable = false;


    /**
     * Page features are read once here, so later changes to them do not affect an adapter that
     * already exists. A null model leaves both flags false. A NullPointerException falls back to
     * margined tiles with no hero ad.
     */
    public HomeAdapter(Context context) {
        try {
            this.context = context;
            PageFeatureModel pfm = SollavoDataStore.getInstance().getFeaturesModel();
            if (pfm != null) {
                isTileHasMargins = pfm.getNumOfColumns() == 3 && pfm.getUseTileMargin();
                isAdAvailable = pfm.isAdAvailableInHero();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            isTileHasMargins = true;
            isAdAvailable = false;
        }
    }

    public interface OnItemClickListener {
        void onTileClick(TileModel tile, int position, View view);
        void onLongTileClick(TileModel tile, int position, View view);
        void onHeroClick(ShowModel show, View view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * show must be non-null because equals is called on it. The show is always stored when it
     * differs, even under a SONG hero, where getItemViewType uses it as the fallback when no song
     * is playing. A redraw happens only when the hero type is unset or not SONG.
     */
    public void setCurrentShow(ShowModel show) {
        Log.d(TAG, "setting current show");
        boolean isSameShow = show.equals(mCurrentShow);
        if(!isSameShow) {
            mCurrentShow = show;
        }
        if((mHeroType == null || mHeroType != FeedModel.HeroType.SONG) && !isSameShow) {
            Log.d(TAG, "current show is set");
            notifyDataSetChanged();
        }
    }

    public void setPlayingSong(SongModel song) {
        Log.d(TAG, "setting current song");
        // Only the stored side is checked for null, so a null song may be passed. Passing null
        // while a song is stored clears it.
        boolean isSameSong = mPlayingSong != null && mPlayingSong.equals(song);
        if(!isSameSong) {
            mPlayingSong = song;
        }

        // A change triggers a redraw only when the hero type is unset or SONG, the cases in which
        // the song can drive the hero.
        if ((mHeroType == null || mHeroType == FeedModel.HeroType.SONG) && !isSameSong) {
            Log.d(TAG, "current song is set");
            notifyDataSetChanged();
        }
    }

    public void setHeroType(FeedModel.HeroType newSource) {
        // A repeated non-null type returns early. Setting null while the type is already null
        // still causes a redraw.
        if(mHeroType != null && mHeroType == newSource) {
            return;
        }
        mHeroType = newSource;
        notifyDataSetChanged();

    }

    public void setHeroImage(String imageUrl) {
        // The same URL returns early. A null URL always stores and redraws.
        if(mHeroImage != null && mHeroImage.equals(imageUrl)) {
            return;
        }
        mHeroImage = imageUrl;
        notifyDataSetChanged();
    }

    public void setFeed(List<TileModel> tileModels) {
        mTiles.clear();
        // A null list leaves the feed empty rather than failing.
        if (tileModels != null) {
            mTiles.addAll(tileModels);
        }
        notifyDataSetChanged();
    }

    public void setHeroRatio(float heroRatio) {
        // This is an exact float comparison, so any different value triggers a full redraw.
        if(mHeroRatio == heroRatio) {
            return;
        }
        mHeroRatio = heroRatio;
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.e("Timing","onCreateViewHolder");
        // TYPE_FEED inflates a tile layout. TYPE_SHOW and TYPE_SONG, through default, both get a
        // HeroView built in code.
        switch (viewType) {
            case TYPE_FEED:
                @LayoutRes
                int layoutId = isTileHasMargins ? R.layout.item_home_tile : R.layout.item_home_tile_new;
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(layoutId, parent, false);
                Log.e("Timing","onCreateViewHolder. Created TileViewHolder");
                return new TileViewHolder(view);
            case TYPE_SHOW:
            default:
                HeroView heroView = new HeroView(parent.getContext());
                heroView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                heroView.setAdAvailable(isAdAvailable);
                // The HeroView observes the activity lifecycle only when the context is an
                // AppCompatActivity; it is not removed from the observers in this class.
                if (context instanceof AppCompatActivity) {
                    ((AppCompatActivity) context).getLifecycle().addObserver(heroView);
                }
                HeroViewHolder heroViewHolder = new HeroViewHolder(heroView);
                return heroViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.e("Timing","BindViewHolder with position - "+position);
        // Hero holders take no position because they read the adapter's hero fields directly.
        if (holder.getItemViewType() == TYPE_FEED) {
            ((TileViewHolder) holder).bindTile(position);
        } else {
            ((HeroViewHolder) holder).bindHero();
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot is added when position 0 is a hero. For example, 5 tiles with a song
        // playing under a SONG hero give 6 items.
        int additionalTiles = getItemViewType(0) != TYPE_FEED ? 1 : 0;
        return mTiles.size() + additionalTiles;
    }

    /**
     * Turns an adapter position into an mTiles index. For example, with a hero, adapter position 3
     * maps to tile 2; without a hero the positions match.
     */
    private int getTilePosition(int position) {
        if(getItemViewType(0) == TYPE_FEED) {
            return position;
        } else {
            return position - 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be a hero. SHOW and IMAGE need a current show. SONG prefers the
        // playing song and falls back to the show. In every other case the row is a tile.
        if (position == 0) {
            if (mHeroType != null) {
                if ((mHeroType == FeedModel.HeroType.SHOW || mHeroType == FeedModel.HeroType.IMAGE)) {
                    if (mCurrentShow != null)
                        return TYPE_SHOW;
                } else if (mHeroType == FeedModel.HeroType.SONG) {
                    if (mPlayingSong != null) {
                        return TYPE_SONG;
                    } else if (mCurrentShow != null) {
                        return TYPE_SHOW;
                    }
                }
            }
        }
        return TYPE_FEED;
    }

    /**
     * For SHOW or IMAGE, this reports a header when either a show or a non-empty hero image is
     * set. For SONG, either a song or a show is enough.
     */
    public boolean isHeader(int position) {
        if (position == 0) {
            if (mHeroType != null) {
                if ((mHeroType == FeedModel.HeroType.SHOW || mHeroType == FeedModel.HeroType.IMAGE)) {
                    return mCurrentShow != null || !TextUtils.isEmpty(mHeroImage);
                } else if (mHeroType == FeedModel.HeroType.SONG) {
                    return (mPlayingSong != null || mCurrentShow != null);
                }
            }
        }
        return false;
    }
}
