package com.sollavo.v2.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.SongModel;
import com.bralevio.v2.rc.R;

/**
 * A favourite song row: the cover, the title and the artist, with the row divider at the bottom.
 */
public class SongCellView extends FrameLayout {

    private final SimpleDraweeView cover;
    private final TextView title;
    private final TextView artist;

    public SongCellView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int padding = dp(12);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        cover = new SimpleDraweeView(context, new GenericDraweeHierarchyBuilder(getResources())
                .setPlaceholderImage(R.drawable.album_cover_placeholder)
                .setFailureImage(R.drawable.album_cover_placeholder)
                .build());
        row.addView(cover, new LinearLayout.LayoutParams(dp(56), dp(56)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        artist = new TextView(context);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        artist.setSingleLine(true);
        artist.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        texts.addView(artist);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setId(R.id.divider);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.gray5));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
    }

    public void configure(SongModel song) {
        title.setText(song.getTitle());
        artist.setText(song.getArtist());
        artist.setVisibility(TextUtils.isEmpty(song.getArtist()) ? GONE : VISIBLE);
        String imageUrl = song.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            cover.setImageURI((String) null);
        } else {
            cover.setImageURI(imageUrl);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
