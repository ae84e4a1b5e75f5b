package com.sollavo.v2.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.TypedValue;

import com.sollavo.core.models.PostModel;

/**
 * A card of the news feed and the playlist: a hero showing the post's image, title, subtitle and
 * the like bar of the post's song.
 */
public class FeedCardView extends CardView {

    private final HeroView heroView;

    public FeedCardView(Context context) {
        super(context);
        int margin = dp(8);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        heroView = new HeroView(context);
        // Ads in the feed come as rows of their own (FeedNativeAdsAdapter); a card's hero never
        // turns into an ad.
        heroView.setAdAvailable(false);
        addView(heroView, params);
        setUseCompatPadding(true);
        setContentPadding(0, 0, 0, 0);
        setRadius(margin / 2f);
    }

    public HeroView getHeroView() {
        return heroView;
    }

    public void setDetails(PostModel post) {
        heroView.setPost(post, LikeView.LikeViewState.HOME);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
