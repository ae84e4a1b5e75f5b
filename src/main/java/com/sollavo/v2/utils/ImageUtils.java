package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bralevio.v2.rc.BuildConfig;
import com.sollavo.v2.view.RatioImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Image helpers: blurred backgrounds for the hero and alarm screens, and android.resource URIs
 * for the app's own drawables (media browser icons).
 *
 * The hero images that get a blurred background are remembered, so that switching station can
 * drop the old station's backgrounds (clearLists).
 */
public class ImageUtils {

    private static final int BLUR_RADIUS = 4;
    private static final List<WeakReference<RatioImageView>> heroImages = new ArrayList<>();

    private final Context context;

    public ImageUtils(Context context) {
        this.context = context;
    }

    public static void addImg(RatioImageView imageView) {
        synchronized (heroImages) {
            heroImages.add(new WeakReference<>(imageView));
        }
    }

    /**
     * Removes the blurred backgrounds from the remembered hero images and forgets them.
     */
    public static void clearLists() {
        synchronized (heroImages) {
            for (Iterator<WeakReference<RatioImageView>> it = heroImages.iterator(); it.hasNext(); ) {
                RatioImageView imageView = it.next().get();
                if (imageView != null) {
                    imageView.setBackground(null);
                }
                it.remove();
            }
        }
    }

    public static String generateLocalPath(int resId) {
        return "android.resource://" + BuildConfig.APPLICATION_ID + "/" + resId;
    }

    public static Uri generateLocalUri(String path) {
        return Uri.parse(path);
    }

    /**
     * Shrinks the bitmap to width x height and box-blurs it; stretched back over a view, the
     * small blurred copy gives a soft background.
     */
    public Bitmap getBlurredBackground(Bitmap source, int width, int height) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        if (!small.isMutable() || small == source) {
            small = small.copy(Bitmap.Config.ARGB_8888, true);
        }
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, width, height, BLUR_RADIUS);
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return small;
    }

    public static void setBackground(ImageView imageView, Bitmap bitmap) {
        if (imageView == null || bitmap == null) {
            return;
        }
        imageView.setBackground(new BitmapDrawable(imageView.getResources(), bitmap));
    }

    /**
     * Two passes of a box filter (rows, then columns); each channel of a pixel becomes the mean
     * of the pixels within radius along that direction, clamped at the edges.
     */
    static void boxBlur(int[] pixels, int width, int height, int radius) {
        int[] tmp = new int[pixels.length];
        blurPass(pixels, tmp, width, height, radius, true);
        blurPass(tmp, pixels, width, height, radius, false);
    }

    private static void blurPass(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * width + k] : in[k * width + line];
                    a += (p >>> 24) & 0xff;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
