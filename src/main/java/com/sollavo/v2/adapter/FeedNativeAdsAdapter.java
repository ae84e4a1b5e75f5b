/*
 * Merges a wrapped RecyclerView adapter's rows with native ad rows into one list, mapping each
 * list position either to an ad slot or to a row of the wrapped adapter. Slot placement is
 * arithmetic on adStartPosition and noOfDataBetweenAds. The number of ad rows shown is the
 * smallest of the ads fetched, limitOfAds and the slots the data can hold, so counts and view
 * types shift as ads arrive or data changes. An AdmobFetcher fills the shared ads list through
 * listener callbacks posted to the main thread, and every change, from the fetcher or from the
 * wrapped adapter, ends in a full notifyDataSetChanged. The ad row views for each network are
 * built in code.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.clockbyte.admobadapter.AdViewHelper;
import com.clockbyte.admobadapter.AdmobFetcher;
import com.facebook.ads.Ad;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts native ads between its rows. The first ad comes after
 * adStartPosition rows, the next ones after every noOfDataBetweenAds rows, as many as the ads
 * fetched so far and the limit allow, and never after the last row. Ads come from the ad network
 * the config names: AdMob (unified native ads) or Facebook Audience Network.
 */
public class FeedNativeAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AdmobFetcher.AdmobListener {

    /**
     * The wrapped adapter's view types pass through unchanged, so these two values must differ
     * from every type it returns, or its rows would be built as ad rows.
     */
    private static final int TYPE_GOOGLE_AD = -100;
    private static final int TYPE_FACEBOOK_AD = -101;

    private final Context context;
    private final AdmobFetcher fetcher;
    /**
     * Fetched ads in arrival order, either UnifiedNativeAd or Facebook NativeAd; slot k shows
     * ads.get(k). It is changed only inside tasks posted through mainHandler.
     */
    private final List<Object> ads = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecyclerView.Adapter adapter;
    private boolean largeAd;
    private int adStartPosition;
    /**
     * Its setter keeps this at least 1, because it is a divisor in adSlots and getAdCount and,
     * plus one, in the position mapping.
     */
    private int noOfDataBetweenAds = 10;
    private int limitOfAds = Integer.MAX_VALUE;

    /**
     * The wrapped adapter reports ranges in its own positions, which differ from this list's once
     * ads sit between rows. An insert or removal can also change how many ad slots fit, so every
     * event becomes a full refresh.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    /**
     * @param adUnitId     the native ad unit to load
     * @param largeAd      whether the ads show their details (icon, store, price, advertiser)
     * @param advancedAd   whether the unit is an advanced (unified) native unit; unified ads are
     *                     the only native format this app binds, so it changes nothing here
     * @param googleAd     AdMob ads; otherwise Facebook Audience Network ads
     */
    public FeedNativeAdsAdapter(Context context, String adUnitId, boolean largeAd, boolean advancedAd, boolean googleAd) {
        // The fetcher is configured and starts prefetching during construction, and it reports
        // back to this adapter as its listener.
        this.context = context;
        this.largeAd = largeAd;
        fetcher = new AdmobFetcher();
        fetcher.addListener(this);
        fetcher.setAdmobReleaseUnitId(adUnitId);
        fetcher.setSingleAd(false);
        fetcher.setGoogleAd(googleAd);
        fetcher.prefetchAds(context);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // Unregisters from the previous adapter first, so that adapter's later changes no longer
        // refresh this list.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        notifyDataSetChanged();
    }

    /**
     * No refresh happens here, so the new size only affects ad rows bound after the call.
     */
    public void setSizeOfAd(boolean largeAd) {
        this.largeAd = largeAd;
    }

    public void setAdStartPosition(int adStartPosition) {
        // A negative start is clamped to 0, which puts the first ad before the first row.
        this.adStartPosition = Math.max(0, adStartPosition);
        notifyDataSetChanged();
    }

    public int getAdStartPosition() {
        return adStartPosition;
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        this.noOfDataBetweenAds = Math.max(1, noOfDataBetweenAds);
        notifyDataSetChanged();
    }

    public int getNoOfDataBetweenAds() {
        return noOfDataBetweenAds;
    }

    public void setLimitOfAds(int limitOfAds) {
        // A limit of 0 shows no ads at all, while ads already fetched stay in the list.
        this.limitOfAds = Math.max(0, limitOfAds);
        notifyDataSetChanged();
    }

    /**
     * How many ads stand before the row at dataPosition of the wrapped list.
     */
    public int getAdCount(int dataPosition) {
        // Example with adStartPosition 2, noOfDataBetweenAds 3 and enough ads: row 5 gives (5 - 2)
        // / 3 + 1 = 2, which are the ads before rows 2 and 5. The result is capped by the ads
        // actually shown.
        if (dataPosition < adStartPosition) {
            return 0;
        }
        return Math.min(shownAds(), (dataPosition - adStartPosition) / noOfDataBetweenAds + 1);
    }

    public void destroyAds() {
        // Only Audience Network ads get destroy(), and unified ads are simply dropped. Clearing
        // the list then removes every ad row on the refresh.
        for (Object ad : ads) {
            if (ad instanceof NativeAd) {
                ((NativeAd) ad).destroy();
            }
        }
        ads.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onAdCountChanged() {
        // Posted to the main looper so the refresh runs on the thread where RecyclerView lays out.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onGoogleAdFetched(final UnifiedNativeAd ad) {
        addAd(ad);
    }

    @Override
    public void onFacebookAdFetched(final Ad ad) {
        // Audience Network ads that are not a NativeAd are ignored, because binding only handles
        // NativeAd.
        if (ad instanceof NativeAd) {
            addAd(ad);
        }
    }

    private void addAd(final Object ad) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Adding the ad and notifying in the same posted task keeps the list and the item
                // count in step for the next layout.
                ads.add(ad);
                notifyDataSetChanged();
            }
        });
    }

    private int dataCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * Slot k stands before data row adStartPosition + k * noOfDataBetweenAds, so it fits while
     * that row exists.
     */
    private int adSlots() {
        // Example with 10 rows, start 2 and one ad every 3 rows: (10 - 1 - 2) / 3 + 1 = 3 slots,
        // before rows 2, 5 and 8. A fourth slot would stand before row 11, which does not exist,
        // so an ad never ends the list.
        int count = dataCount();
        if (count == 0 || count <= adStartPosition) {
            return 0;
        }
        return (count - 1 - adStartPosition) / noOfDataBetweenAds + 1;
    }

    private int shownAds() {
        return Math.min(Math.min(ads.size(), limitOfAds), adSlots());
    }

    /**
     * The ad slot at a list position, or -1 for a data row.
     */
    private int adIndexAt(int position) {
        // Ad k sits at list position adStartPosition + k * (noOfDataBetweenAds + 1), since each
        // block after the start holds one ad plus noOfDataBetweenAds rows. With start 2 and every
        // 3, positions 2 and 6 are ads. A matching position beyond the ads shown is a data row.
        int offset = position - adStartPosition;
        if (offset < 0 || offset % (noOfDataBetweenAds + 1) != 0) {
            return -1;
        }
        int slot = offset / (noOfDataBetweenAds + 1);
        return slot < shownAds() ? slot : -1;
    }

    private int dataPosition(int position) {
        // No ad stands before a position up to adStartPosition. Callers reach this only for data
        // rows, so position adStartPosition here is a data row.
        if (position <= adStartPosition) {
            return position;
        }
        // Counts the ad positions before this one, capped by the ads shown. Example with start 2,
        // every 3 and two ads: position 7 gives (7 - 2 - 1) / 4 + 1 = 2 ads before it, so it maps
        // to data row 5.
        int adsBefore = Math.min(shownAds(), (position - adStartPosition - 1) / (noOfDataBetweenAds + 1) + 1);
        return position - adsBefore;
    }

    @Override
    public int getItemCount() {
        return dataCount() + shownAds();
    }

    @Override
    public int getItemViewType(int position) {
        int slot = adIndexAt(position);
        if (slot >= 0) {
            // slot is below shownAds, which never exceeds ads.size(), so the lookup stays in
            // range; the ad's class picks the view type.
            return ads.get(slot) instanceof NativeAd ? TYPE_FACEBOOK_AD : TYPE_GOOGLE_AD;
        }
        // Reached only when the wrapped adapter has rows, since without an adapter the item count
        // is 0.
        return adapter.getItemViewType(dataPosition(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_GOOGLE_AD) {
            return new AdHolder(newGoogleAdView());
        }
        if (viewType == TYPE_FACEBOOK_AD) {
            return new AdHolder(newFacebookAdView());
        }
        // Any other type came from the wrapped adapter, which builds its own holder.
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int slot = adIndexAt(position);
        if (slot < 0) {
            // The wrapped adapter binds its own holder at its own row index.
            adapter.onBindViewHolder(holder, dataPosition(position));
            return;
        }
        Object ad = ads.get(slot);
        if (ad instanceof NativeAd) {
            AdViewHelper.bindFacebookNativeAdView(holder.itemView, (NativeAd) ad, largeAd);
        } else {
            // Anything that is not a Facebook NativeAd was added through onGoogleAdFetched, and
            // its view type made this holder's view a UnifiedNativeAdView.
            AdViewHelper.bindUnifiedView((UnifiedNativeAdView) holder.itemView, (UnifiedNativeAd) ad, largeAd);
        }
        // Binding the last fetched ad while more slots fit asks for one more.
        if (slot == ads.size() - 1 && ads.size() < Math.min(limitOfAds, adSlots())) {
            fetcher.prefetchNewAd();
        }
    }

    private static class AdHolder extends RecyclerView.ViewHolder {
        AdHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A unified native ad row with the views AdViewHelper binds.
     */
    private View newGoogleAdView() {
        // The UnifiedNativeAdView itself is the row, so it carries the RecyclerView layout params.
        UnifiedNativeAdView adView = new UnifiedNativeAdView(context);
        adView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout root = column(R.id.ad_root);

        // The header holds a 40dp icon, then a weighted title and advertiser column that takes the
        // spare width, then the ad attribution label.
        LinearLayout header = row();
        header.addView(image(R.id.ivLogo), new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout titles = column(View.NO_ID);
        titles.addView(text(R.id.tvHeader, 16));
        titles.addView(text(R.id.adAdvertiser, 12));
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(text(R.id.default_ad_attribute, 12));
        root.addView(header);

        root.addView(text(R.id.tvDescription, 14));
        MediaView media = new MediaView(context);
        media.setId(R.id.appinstall_media);
        // The media area spans the full width and is fixed at 180dp high.
        root.addView(media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));

        LinearLayout footer = row();
        footer.addView(image(R.id.google_play_icon), new LinearLayout.LayoutParams(dp(16), dp(16)));
        footer.addView(text(R.id.tvStore, 12));
        footer.addView(text(R.id.tvPrice, 12));
        RatingBar stars = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
        stars.setId(R.id.appinstall_stars);
        stars.setIsIndicator(true);
        footer.addView(stars);
        // The weighted zero-size spacer pushes the action button to the end of the footer.
        View spacer = new View(context);
        footer.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1f));
        Button action = new Button(context);
        action.setId(R.id.btnAction);
        footer.addView(action);
        root.addView(footer);

        adView.addView(root);
        return adView;
    }

    /**
     * An Audience Network native ad row with the views AdViewHelper binds.
     */
    private View newFacebookAdView() {
        LinearLayout root = column(R.id.ad_root);
        // Here the column itself is the row view, so the RecyclerView layout params go on it.
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = row();
        AdIconView icon = new AdIconView(context);
        icon.setId(R.id.native_ad_icon);
        header.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout titles = column(View.NO_ID);
        titles.addView(text(R.id.native_ad_title, 16));
        titles.addView(text(R.id.native_ad_sponsored_label, 12));
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // An empty row for the AdChoices control, found by its id.
        LinearLayout adChoices = row();
        adChoices.setId(R.id.ad_choices_container);
        header.addView(adChoices);
        root.addView(header);

        com.facebook.ads.MediaView media = new com.facebook.ads.MediaView(context);
        media.setId(R.id.native_ad_media);
        root.addView(media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));

        LinearLayout footer = row();
        LinearLayout texts = column(View.NO_ID);
        texts.addView(text(R.id.native_ad_social_context, 12));
        texts.addView(text(R.id.native_ad_body, 14));
        footer.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button action = new Button(context);
        action.setId(R.id.native_ad_call_to_action);
        footer.addView(action);
        root.addView(footer);

        return root;
    }

    /**
     * A vertical LinearLayout with 8dp padding on every side; passing View.NO_ID leaves the layout
     * without an id.
     */
    private LinearLayout column(int id) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setId(id);
        int padding = dp(8);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The size is set in sp so text follows the user's font scale, with 4dp padding on the left
     * and right.
     */
    private TextView text(int id, int sizeSp) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        int padding = dp(4);
        view.setPadding(padding, 0, padding, 0);
        return view;
    }

    private ImageView image(int id) {
        ImageView view = new ImageView(context);
        view.setId(id);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels using the screen density and truncates the result; at density 2.0,
        // dp(40) is 80.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
