// Stand-in for Google Play services' WebImage (com.google.android.gms.common.images): an image
// by its address, for Cast media metadata.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "WebImage{url=" + url + "}";
    }
}
