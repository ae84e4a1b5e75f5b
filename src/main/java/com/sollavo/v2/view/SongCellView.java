/*
 * Builds one list row in code and fills it from a SongModel. The constructor lays out a 56 dp
 * cover beside a column of title and artist text using the ShowCellView helpers. configure sets
 * the texts and image each time the row is bound, so a reused row takes on the new song's values.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.SongModel;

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

        LinearLayout row = ShowCellView.newRow(context, padding);

        cover = ShowCellView.newCover(context);
        row.addView(cover, new LinearLayout.LayoutParams(dp(56), dp(56)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        title = ShowCellView.newText(context, 16);
        artist = new TextView(context);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        artist.setSingleLine(true);
        artist.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        texts.addView(artist);
        // Zero width with weight 1 gives the text column all the width the cover leaves over.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        ShowCellView.addRowAndDivider(this, row);
    }

    public void configure(SongModel song) {
        title.setText(song.getTitle());
        artist.setText(song.getArtist());
        // An empty or null artist hides the line, so the title stands alone instead of above a
        // blank line.
        artist.setVisibility(TextUtils.isEmpty(song.getArtist()) ? GONE : VISIBLE);
        String imageUrl = song.getImageUrl();
        ShowCellView.setImage(cover, imageUrl);
    }

    /**
     * Converts dp to pixels for this screen; at density 2.0, dp(12) is 24 px, and the cast drops
     * any fraction.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
