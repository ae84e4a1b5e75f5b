/*
 * Shows a full-screen image from a URL for a fixed number of seconds and then closes itself.
 * Duration, image URL and click URL all come from the launching intent. A tap on the image opens
 * the click URL in WebActivity and closes this screen at once; otherwise a delayed task closes it
 * when the time runs out.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.bralevio.v2.rc.R;

public class PrerollImageActivity extends PlayerBaseActivity {

    SimpleDraweeView prerollImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen window flag is added before the base setup and before the layout is
        // inflated, so the window never appears with a status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preroll_image);

        prerollImage = (SimpleDraweeView) findViewById(R.id.activity_preroll_image);

        // A missing duration defaults to 0, which posts the close with no delay; for example, 5
        // gives a close after 5 * 1000 = 5000 ms.
        int prerollDurationInSeconds = getIntent().getIntExtra("PREROLL_DURATION_KEY", 0 );
        final String prerollImageUrl = getIntent().getStringExtra("PREROLL_IMAGE_URL_KEY");
        final String prerollClickUrl = getIntent().getStringExtra("PREROLL_CLICK_URL_KEY");

        prerollImage.setImageURI(prerollImageUrl);
        prerollImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent webviewIntent = WebActivity.getWebActivityIntent(PrerollImageActivity.this, prerollClickUrl, "", false, false, false);
                startActivity(webviewIntent, null, false, false, false);
                // Finishing after the web page starts keeps the preroll out of the back stack.
                PrerollImageActivity.this.finish();
            }
        });

        // The handler is created on the UI thread in onCreate, so the delayed finish runs on the
        // main looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PrerollImageActivity.this.finish();
            }
        }, (prerollDurationInSeconds * 1000));
    }

    /**
     * The player-base hooks are left empty, so model fetches, page refreshes and playback changes
     * have no effect on this screen.
     */
    @Override
    protected void retryMainModelRequest() {
    }

    @Override
    protected void refreshPage(ShowModel currentShow, SongModel currentSong, boolean fromPlayer) {
    }

    @Override
    protected void notifiedModelFetchFailed(String modelKey, Throwable exception) {
    }

    @Override
    protected void notifiedModelFetched(String modelKey, Object model) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {

    }
}
