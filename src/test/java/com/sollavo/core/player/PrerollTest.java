/*
 * Opens episode 1 of a podcast whose preroll has an image, and checks that PrerollImageActivity is
 * started while the service plays the preroll. The image screen must stay open past 4 seconds and
 * be finishing by 6. A tap on it starts WebActivity with the sponsor page on the local port and
 * closes the screen. Two activities are built from the same intent, so the timed close and the tap
 * are tested apart.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.Listening.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bralevio.v2.rc.R;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PrerollImageActivity;
import com.sollavo.v2.activities.WebActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrerollTest {

    @After
    public void tearDown() throws InterruptedException {
        finish();
    }

    @Test
    public void aShowsImagePrerollShowsForItsTimeAndATapOpensItsPage() throws Exception {
        ExpandedPlayerActivity player = openPodcast(start(), 1); // Drive, episode 1: its preroll has an image
        // This is a one-element array because a lambda can only capture effectively final locals,
        // yet it must hand the found intent back.
        Intent[] shown = new Intent[1];
        until(() -> (shown[0] = started(player, PrerollImageActivity.class)) != null);
        assertTrue(pump().isPlayingPreroll());

        PrerollImageActivity image = Robolectric.buildActivity(PrerollImageActivity.class, shown[0]).setup().get();
        // idleFor moves the main looper's clock forward and runs what falls due. Four seconds here
        // and two more below make six in all, so the close must land between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(image.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(image.isFinishing());

        // A fresh instance is built because the first one is already finishing.
        PrerollImageActivity tapped = Robolectric.buildActivity(PrerollImageActivity.class, shown[0]).setup().get();
        tapped.findViewById(R.id.activity_preroll_image).performClick();
        Intent web = started(tapped, WebActivity.class);
        // Only the extras' string form is searched, so the key under which the URL travels is not
        // checked.
        assertTrue(web.getExtras().toString().contains("http://127.0.0.1:" + port + "/sponsor"));
        assertTrue(tapped.isFinishing());
    }
}
