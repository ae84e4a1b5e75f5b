/*
 * Binds native ads from two ad SDKs into layouts that already hold the views looked up by id. The
 * Google path fills headline, body, call-to-action, rating and optional detail views, registers
 * each with the UnifiedNativeAdView, and only then attaches the ad. The Facebook path drops the
 * ad's earlier registration, rebuilds the AdChoices badge, sets the text, and registers the title
 * and button for clicks. Both paths do nothing when the view or the ad is null, and their short
 * overloads make the view visible afterwards.
 */
package com.clockbyte.admobadapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class AdViewHelper {

    /**
     * Overload that always passes showVisibility as true.
     */
    public static void bindUnifiedView(UnifiedNativeAdView adView, UnifiedNativeAd ad, boolean withDetails){
        bindUnifiedAdView(adView, ad, withDetails, true);
    }

    /**
     * The layout must hold every id looked up here, because the found views are used without null
     * checks.
     */
    public static void bindUnifiedAdView(UnifiedNativeAdView adView, UnifiedNativeAd ad, boolean withDetails, boolean showVisibility) {
        if (adView != null && ad != null) {
            // The inner root is made visible on every bind, even when showVisibility is false.
            adView.findViewById(R.id.ad_root).setVisibility(View.VISIBLE);
            TextView defaultAdAttributeTextView = adView.findViewById(R.id.default_ad_attribute);
            String adAttributeString = LocaleUtils.getInstance().getString(R.string.default_ad_attribute);
            // Falls back to "Ad" when the localized attribute text is empty or starts with "::",
            // so the label is never blank.
            if (TextUtils.isEmpty(adAttributeString) || adAttributeString.startsWith("::")) {
                adAttributeString = "Ad";
            }
            defaultAdAttributeTextView.setText(adAttributeString);
            TextView headlineTextView = adView.findViewById(R.id.tvHeader);
            headlineTextView.setText(ad.getHeadline());
            // Each asset view is filled and then registered with adView, so the SDK knows which
            // view shows which asset.
            adView.setHeadlineView(headlineTextView);
            TextView bodyTextView = adView.findViewById(R.id.tvDescription);
            bodyTextView.setText(ad.getBody());
            adView.setBodyView(bodyTextView);
            Button callToActionButton = adView.findViewById(R.id.btnAction);
            callToActionButton.setText(ad.getCallToAction());
            adView.setCallToActionView(callToActionButton);
            RatingBar ratingBar = adView.findViewById(R.id.appinstall_stars);
            // A null rating hides the bar, but the bar is still registered below in both cases.
            if (ad.getStarRating()!=null) {
                ratingBar.setRating(ad.getStarRating().floatValue());
                ratingBar.setVisibility(View.VISIBLE);
            }else{
                ratingBar.setVisibility(View.GONE);
            }
            adView.setStarRatingView(ratingBar);

            // Looked up outside the branch because both branches set this logo's visibility from
            // getStore().
            ImageView googlePlayLogo = adView.findViewById(R.id.google_play_icon);

            // When withDetails is false, the icon, store, price and advertiser views are neither
            // filled nor registered; only the store logo follows getStore().
            if (withDetails){
                ImageView logoImageView = adView.findViewById(R.id.ivLogo);
                if (ad.getIcon()!=null){
                    logoImageView.setImageDrawable(ad.getIcon().getDrawable());
                    logoImageView.setVisibility(View.VISIBLE);
                }else {
                    logoImageView.setVisibility(View.GONE);
                }
                adView.setIconView(logoImageView);

                TextView storeTextView = (TextView) adView.findViewById(R.id.tvStore);
                // The store text and the store logo are shown or hidden together.
                if (ad.getStore()!=null){
                    storeTextView.setText(ad.getStore());
                    storeTextView.setVisibility(View.VISIBLE);
                    googlePlayLogo.setVisibility(View.VISIBLE);
                }else{
                    storeTextView.setVisibility(View.GONE);
                    googlePlayLogo.setVisibility(View.GONE);
                }
                adView.setStoreView(storeTextView);


                TextView priceTextView = (TextView) adView.findViewById(R.id.tvPrice);
                if (ad.getPrice()!=null){
                    priceTextView.setText(ad.getPrice());
                    priceTextView.setVisibility(View.VISIBLE);
                }else{
                    priceTextView.setVisibility(View.GONE);
                }
                adView.setPriceView(priceTextView);

                TextView advertiserTextView = (TextView) adView.findViewById(R.id.adAdvertiser);
                // Advertiser uses isEmpty, so an empty string also hides it, while store and price
                // are hidden only on null.
                if (!TextUtils.isEmpty(ad.getAdvertiser())){
                    advertiserTextView.setText(ad.getAdvertiser());
                    advertiserTextView.setVisibility(View.VISIBLE);
                }else{
                    advertiserTextView.setVisibility(View.GONE);
                }
                adView.setAdvertiserView(advertiserTextView);
            }else{
                if (ad.getStore()!=null){
                    googlePlayLogo.setVisibility(View.VISIBLE);
                }else{
                    googlePlayLogo.setVisibility(View.GONE);
                }
            }

            MediaView mediaView = adView.findViewById(R.id.appinstall_media);
            // Image views added to the media view keep their aspect ratio
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    // Only ImageView children are changed; other children and removals are
                    // ignored.
                    if (child instanceof ImageView){
                        ((ImageView)child).setAdjustViewBounds(true);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {

                }
            });
            adView.setMediaView(mediaView);
            // Called after every asset view is registered, as the SDK expects, since this call
            // ties the ad to the view.
            adView.setNativeAd(ad);

            // With showVisibility false, adView's own visibility is left to the caller.
            if (showVisibility)
                adView.setVisibility(View.VISIBLE);
        }
    }

    public static void bindFacebookNativeAdView(View adRootView, NativeAd nativeAd, boolean useCard){
        // Overload that always passes showVisibility as true.
        AdViewHelper.bindFacebookNativeAdView(adRootView, nativeAd, useCard, true);
    }


    public static void bindFacebookNativeAdView(View adRootView, NativeAd nativeAd, boolean useCard, boolean showVisibility){

        // A null view or ad leaves everything unchanged.
        if (adRootView != null && nativeAd != null) {
            // Unregister the ad's previously registered view
            nativeAd.unregisterView();
            LinearLayout adChoicesContainer = adRootView.findViewById(R.id.ad_choices_container);
            // A new AdChoicesView is built on each bind, bound to this ad and this view's context.
            AdChoicesView adChoicesView = new AdChoicesView(adRootView.getContext(), nativeAd, true);

            // The container is cleared first, so binding the same row again keeps one badge
            // instead of stacking them.
            if (adChoicesContainer.getChildCount()>0){
                adChoicesContainer.removeAllViews();
            }

            adChoicesContainer.addView(adChoicesView, 0);

            // Create native UI using the ad metadata.
            AdIconView nativeAdIcon = adRootView.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = adRootView.findViewById(R.id.native_ad_title);
            com.facebook.ads.MediaView nativeAdMedia = adRootView.findViewById(R.id.native_ad_media);
            TextView nativeAdSocialContext = adRootView.findViewById(R.id.native_ad_social_context);
            TextView nativeAdBody = adRootView.findViewById(R.id.native_ad_body);
            TextView sponsoredLabel = adRootView.findViewById(R.id.native_ad_sponsored_label);
            Button nativeAdCallToAction = adRootView.findViewById(R.id.native_ad_call_to_action);

            // Set the Text.
            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdBody.setText(nativeAd.getAdBodyText());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            // INVISIBLE keeps the button's layout space when there is no call to action, and its
            // text is still set.
            nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

            // Create a list of clickable views
            List<View> clickableViews = new ArrayList<>();
            // Only the title and the call-to-action button go in the clickable list; the media and
            // icon views are passed to registration separately.
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);

            // Register the Title and CTA button to listen for clicks.
            nativeAd.registerViewForInteraction(
                    adRootView,
                    nativeAdMedia,
                    nativeAdIcon,
                    clickableViews);

            // With showVisibility false, the root view's visibility is left to the caller.
            if (showVisibility)
                adRootView.setVisibility(View.VISIBLE);
        }
    }

}
