package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.bralevio.v2.rc.R;

/**
 * A post row of the video, podcast and recently-played lists: a wide thumbnail, the title and the
 * subtitle, and, for a post that carries a show, a bar with how much of it was already listened
 * to.
 */
public class VideoCellView extends FrameLayout {

    private final SimpleDraweeView thumbnail;
    private final TextView title;
    private final TextView subtitle;
    private final ProgressBar listenedProgress;

    public VideoCellView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int padding = dp(12);

        LinearLayout row = ShowCellView.newRow(context, padding);

        LinearLayout media = new LinearLayout(context);
        media.setOrientation(LinearLayout.VERTICAL);
        thumbnail = new SimpleDraweeView(context, new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setPlaceholderImage(R.drawable.album_cover_placeholder)
                .setFailureImage(R.drawable.album_cover_placeholder)
                .build());
        media.addView(thumbnail, new LinearLayout.LayoutParams(dp(128), dp(72)));
        listenedProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        listenedProgress.setMax(100);
        listenedProgress.setVisibility(GONE);
        media.addView(listenedProgress, new LinearLayout.LayoutParams(dp(128), dp(4)));
        row.addView(media);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        title = ShowCellView.newText(context, 16);
        subtitle = ShowCellView.newText(context, 14);
        texts.addView(title);
        texts.addView(subtitle);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        ShowCellView.addRowAndDivider(this, row);
    }

    public void configure(PostModel post) {
        title.setText(post.getTitle());
        subtitle.setText(post.getSubtitle());
        subtitle.setVisibility(TextUtils.isEmpty(post.getSubtitle()) ? GONE : VISIBLE);
        String imageUrl = post.getImageUrl();
        ShowCellView.setImage(thumbnail, imageUrl);
        if (post.getShow() == null) {
            // A post without a show has nothing listened; a reused row must not keep the bar.
            listenedProgress.setTag(null);
            listenedProgress.setVisibility(GONE);
        }
    }

    /**
     * Shows the listened share of the show's recording when asked to and a position was saved
     * for its stream; the share needs the recording's length, which is read in the background.
     */
    public void showListenedProgress(boolean show, ShowModel showModel) {
        String streamUrl = showModel != null ? showModel.getStreamUrl() : null;
        ShowCellView.showListenedProgress(listenedProgress, show, streamUrl);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
