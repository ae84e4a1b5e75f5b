// Stand-in for ExoPlayer 2.9's ExoPlayerFactory, which 2.14.2 no longer has: it hands on to
// 2.14.2's own SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector, LoadControl loadControl) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        // 2.9's player could be read and moved from any thread; 2.14.2's throws there unless told not to.
        player.setThrowsWhenUsingWrongThread(false);
        return player;
    }
}
