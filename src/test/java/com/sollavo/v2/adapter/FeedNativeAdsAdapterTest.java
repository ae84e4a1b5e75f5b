/*
 * Checks how FeedNativeAdsAdapter mixes fetched ads into the rows of a wrapped adapter. A ten-row
 * adapter is wrapped and two ads are delivered. The test then reads the item count, the view types
 * and each row's shift, both before and after the ad limit is lowered. Rows and TestAd are minimal
 * subclasses that give a fixed row count and fixed ad text.
 */
package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where the feed's native ads go: the first after adStartPosition rows, then one after every
 * noOfDataBetweenAds rows, only as many as were fetched and the limit allows; getAdCount gives a
 * row's shift (used to scroll to a deep-linked post).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedNativeAdsAdapterTest {

    @Test
    public void adsInterleaveRowsAsFetched() {
        // The unit id and the three flags are passed through as given; the assertions below depend
        // only on the positions set next.
        FeedNativeAdsAdapter ads = new FeedNativeAdsAdapter(RuntimeEnvironment.getApplication(), "unit", false, true, true);
        // A start of 2 and a gap of 3 put ads at positions 2 and 6: rows 0 and 1, an ad, rows 2 to
        // 4, an ad, then the rest.
        ads.setAdStartPosition(2);
        ads.setNoOfDataBetweenAds(3);
        ads.setAdapter(new Rows(10));
        // Nothing fetched yet: the rows alone.
        assertEquals(10, ads.getItemCount());
        // With no ad fetched, no row is shifted.
        assertEquals(0, ads.getAdCount(5));

        ads.onGoogleAdFetched(new TestAd());
        ads.onGoogleAdFetched(new TestAd());
        // The main looper is idled so that work posted after the two fetches runs before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // rows 0,1, ad, rows 2,3,4, ad, rows 5..9
        assertEquals(12, ads.getItemCount());
        // Rows does not override getItemViewType, so its rows report type 0, and any other value
        // marks an ad.
        assertNotEquals(0, ads.getItemViewType(2));
        assertNotEquals(0, ads.getItemViewType(6));
        // Position 7 is row 5: five rows plus the two ads before it.
        assertEquals(0, ads.getItemViewType(7));
        // getAdCount gives the ads placed before a wrapped row. Row 1 sits before the first ad
        // (0), row 2 after it (1), and row 5 after both (2).
        assertEquals(0, ads.getAdCount(1));
        assertEquals(1, ads.getAdCount(2));
        assertEquals(2, ads.getAdCount(5));

        // A limit of 1 keeps only the ad at position 2. That gives 11 items, and even row 9 is
        // shifted by just one.
        ads.setLimitOfAds(1);
        assertEquals(11, ads.getItemCount());
        assertEquals(1, ads.getAdCount(9));
    }

    /**
     * Holds a fixed row count, binds nothing, and keeps the default view type 0.
     */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;

        Rows(int count) {
            this.count = count;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around a
            // plain View.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /**
     * Returns fixed headline, body and call-to-action text, and null for the rating, icon, store,
     * price and advertiser.
     */
    private static class TestAd extends UnifiedNativeAd {
        public String getHeadline() { return "Ad"; }
        public String getBody() { return "Body"; }
        public String getCallToAction() { return "Open"; }
        public Double getStarRating() { return null; }
        public NativeAd.Image getIcon() { return null; }
        public String getStore() { return null; }
        public String getPrice() { return null; }
        public String getAdvertiser() { return null; }
    }
}
