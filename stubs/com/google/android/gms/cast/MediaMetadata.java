// Stand-in for the Cast SDK's MediaMetadata (com.google.android.gms.cast): the title, artist and
// images that go with a cast media item.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
    public static final String KEY_ALBUM_ARTIST = "com.google.android.gms.cast.metadata.ALBUM_ARTIST";
    public static final String KEY_ALBUM_TITLE = "com.google.android.gms.cast.metadata.ALBUM_TITLE";

    private final int mediaType;
    private final Map<String, String> strings = new LinkedHashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Any key is stored here, whereas the real putString throws IllegalArgumentException for a
     * null or empty key, or for a key that is not a string field.
     */
    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    @Override
    public String toString() {
        return "MediaMetadata{type=" + mediaType + ", " + strings + ", images=" + images + "}";
    }
}
