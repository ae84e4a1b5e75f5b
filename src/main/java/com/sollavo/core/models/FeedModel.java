/*
 * Parses a home feed reply into a list of tiles plus the hero's type, image and width-to-height
 * ratio, all set in setJSONObject. The model's identifier is the whole JSON text. A Parcel
 * rebuilds the model through the Model parcel constructor and the CREATOR.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home page of a page source: its tiles and what the hero at the top shows.
 */
public class FeedModel extends Model {
    private static final String TILES_KEY = "tiles";
    private static final String HERO_TYPE_KEY = "heroType";
    private static final String HERO_IMAGE_KEY = "heroImage";
    private static final String HERO_RATIO_KEY = "heroRatio";
    /**
     * The F makes this a float division, about 1.778; 16 / 9 with ints would give 1.
     */
    private static final float DEF_HERO_RATIO = 16 / 9F;

    private ArrayList<TileModel> tiles;
    private HeroType heroType;
    private String heroImage;
    private float heroRatio;

    public enum HeroType {
        IMAGE("image"),
        SHOW("show"),
        SONG("song");

        public final String stringValue;

        HeroType(String type) {
            stringValue = type;
        }

        /**
         * Null and unknown strings give null: the home page then picks the hero itself.
         */
        public static HeroType typeForString(String value) {
            // The match on stringValue is exact and case-sensitive, so "Show" or an empty string
            // matches nothing.
            for (HeroType t : HeroType.values()) {
                if (t.stringValue.equals(value)) return t;
            }
            return null;
        }
    }

    public FeedModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    /**
     * A tile that fails to parse (one without its item) fails the whole feed.
     */
    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // A new list is made on every call, so a reply without tiles gives an empty list, never
        // null, and a second call drops the old tiles.
        tiles = new ArrayList<>();
        JSONArray items = jsonObject.optJSONArray(TILES_KEY);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // getJSONObject also throws when an entry is not an object, which fails the feed
                // as well.
                tiles.add(new TileModel(items.getJSONObject(i)));
            }
        }
        // optString without a fallback gives an empty string for a missing key, which
        // typeForString maps to null.
        heroType = HeroType.typeForString(jsonObject.optString(HERO_TYPE_KEY));
        heroImage = nullifyIfNull(jsonObject.optString(HERO_IMAGE_KEY, null));
        // Width over height of the hero image; 16:9 when missing.
        heroRatio = (float) jsonObject.optDouble(HERO_RATIO_KEY, DEF_HERO_RATIO);
    }

    public ArrayList<TileModel> getTiles() {
        return tiles;
    }

    public HeroType getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public float getHeroRatio() {
        return heroRatio;
    }

    private FeedModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FeedModel> CREATOR = new Parcelable.Creator<FeedModel>() {
        @Override
        public FeedModel createFromParcel(Parcel in) {
            return new FeedModel(in);
        }

        @Override
        public FeedModel[] newArray(int size) {
            return new FeedModel[size];
        }
    };
}
