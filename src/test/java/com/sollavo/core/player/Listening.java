package com.sollavo.core.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The program from its launcher to the tabs with the backend replacement, and the playback service
 * the app starts: each service intent the app sends is delivered to one service, built on the first.
 */
final class Listening {
    static ServiceController<PlaybackService> controller;
    static int port;

    private Listening() {}

    static TabsBaseActivity start() throws Exception {
        return start(null);
    }

    static TabsBaseActivity start(Backend.Changer changer) throws Exception {
        controller = null;
        port = changer == null ? Backend.start() : Backend.start(Backend.dataWith(changer));
        PlaybackServiceHelper.setLastAction(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Backend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).peekNextStartedActivity();
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class, next).setup().get();
        Backend.await(() -> ((TabLayout) tabs.findViewById(R.id.menuItemTabs)).getTabCount() > 0);
        // the station's current show has come (until then play has nothing to play)
        Backend.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return tabs;
    }

    /** A podcast picked in its tab opens the full player, which plays it (as PodcastsFragment.onPostClicked does). */
    static ExpandedPlayerActivity openPodcast(TabsBaseActivity tabs) throws Exception {
        return openPodcast(tabs, 0);
    }

    static ExpandedPlayerActivity openPodcast(TabsBaseActivity tabs, int index) throws Exception {
        SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "pods", true);
        until(() -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "pods", false) != null);
        PostModel post = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "pods", false).getPosts().get(index);
        Intent intent = new Intent(tabs, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, true)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, post.getShow())
                .putExtra("source", "pods");
        return Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup().get();
    }

    /** The first screen of that class started since the last look (the others are passed over), or null. */
    static Intent started(Activity activity, Class<?> screen) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    static String stream(String name) {
        return "http://127.0.0.1:" + port + "/stream/" + name + ".mp3";
    }

    /** Delivers the service intents sent so far; returns the service (null if none was started). */
    static PlaybackService pump() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!PlaybackService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (controller == null) controller = Robolectric.buildService(PlaybackService.class, intent).create();
            controller.get().onStartCommand(intent, 0, 1);
        }
        return controller == null ? null : controller.get();
    }

    /**
     * Runs the main looper (and so the player), delivering service intents, until the condition holds. The
     * clock moves no faster than real time, so a player thread a busy machine holds back keeps up with it.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        long offset = SystemClock.uptimeMillis() - System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) return;
            if (SystemClock.uptimeMillis() - offset < System.currentTimeMillis()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(5);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    static boolean state(PlaybackService.PlaybackState state) {
        return PlaybackServiceHelper.getPlaybackState() == state;
    }

    static int posted(String path) {
        return BackendServer.received("/api/" + path).size();
    }

    /** Ends the service and lets the tasks it left (a show switch under way) finish in this test, not the next. */
    static void finish() throws InterruptedException {
        if (controller != null) controller.destroy();
        controller = null;
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        BackendServer.stop();
    }
}
