/*
 * Plays voice commands into the tabs screen and into car mode, then checks which screen or service
 * each phrase starts. The say helper stands in for the recognizer's round trip: it takes the
 * pending speech request and moves the screen through the lifecycle a covering screen would cause.
 * It then hands back the phrases as the result. Each test clears SpeechToTextUtil's static
 * instance before it runs and stops the backend after it.
 */
package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.CarModeActivity;
import com.sollavo.v2.activities.PodcastsResultActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.utils.SpeechToTextUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndCarTest {

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void freshRecognizerListeners() throws Exception {
        // The instance field is private, so it is reached by reflection and set to null; the next
        // getInstance call in the test then works on a new object.
        Field instance = SpeechToTextUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // screens of earlier tests are never stopped
    }

    /**
     * Answers the screen's speech request as the recognizer would: its screen covers this one
     * (paused and stopped); on the way back the phrases arrive after onStart, before onResume.
     */
    private static void say(ActivityController<? extends Activity> screen, String... phrases) {
        // The screen must have asked for a result first; otherwise there is no request to answer.
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // Cleared so that a later Screens.started sees only what the phrases themselves start.
        shadowOf(screen.get()).clearNextStartedActivities();
        screen.pause().stop().restart().start();
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrases))));
        // A phrase such as "close page" finishes the screen; a finishing screen is not resumed.
        if (!screen.get().isFinishing()) screen.resume();
    }

    @Test
    public void voiceCommandsInTheTabs() throws Exception {
        // The data gets one extra post, "Best of Kiss Morning", in the kiss station's default
        // podcast list, with show id "morning".
        ActivityController<TabsBaseActivity> controller = Robolectric.buildActivity(TabsBaseActivity.class,
                Screens.launch(Backend.dataWith(d -> d.getJSONObject("stations").getJSONObject("kiss").getJSONObject("posts")
                        .getJSONObject("PODCASTS").getJSONObject("default").getJSONArray("posts").put(new JSONObject(
                                "{id: ep-0, type: show, title: 'Best of Kiss Morning', show: {id: morning, name: 'Kiss Morning'}}"))))).setup();
        TabsBaseActivity tabs = controller.get();
        Backend.await(() -> tabs.getTabsMenuAdapter().getCount() > 0);
        // Drops what the tabs started while loading, so that only screens opened by voice remain
        // to be checked.
        shadowOf(tabs).clearNextStartedActivities();
        // Selecting the speech item sends the recognition request that say answers.
        tabs.BottomOptionItemSelected(new RoboMenuItem(R.id.speech_recognition));
        say(controller, "open page podcast");
        assertEquals(2, tabs.getViewPager().getCurrentItem());
        RecyclerView podcasts = tabs.getTabsMenuAdapter().getActuallyVisibleFragment(2).getView().findViewById(R.id.videosList);
        // Three episodes, the added post among them: that sets up the match counts of the
        // following phrases.
        Backend.await(() -> podcasts.getAdapter() != null && podcasts.getAdapter().getItemCount() == 3);

        tabs.BottomOptionItemSelected(new RoboMenuItem(R.id.speech_recognition));
        say(controller, "play morning"); // two of three episodes match: the results screen opens
        // With more than one match, the results screen opens with the spoken word as its title
        // extra.
        Intent found = Screens.started(tabs, PodcastsResultActivity.class);
        assertEquals("morning", found.getStringExtra("title"));
        ActivityController<PodcastsResultActivity> results = Robolectric.buildActivity(PodcastsResultActivity.class, found).setup();
        RecyclerView episodes = results.get().getTabsMenuAdapter().getActuallyVisibleFragment(results.get().getViewPager().getCurrentItem())
                .getView().findViewById(R.id.videosList);
        Backend.await(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() > 0);
        GenericListAdapter listed = (GenericListAdapter) episodes.getAdapter();
        assertEquals(2, listed.getItemCount());
        // Expected order: the backend's own episode first, then the added post.
        assertEquals("Morning, episode 2", ((PostModel) listed.getItem(0)).getTitle());
        assertEquals("Best of Kiss Morning", ((PostModel) listed.getItem(1)).getTitle());
        // Tearing the results screen down leaves the tabs as the screen the next command goes to.
        results.pause().stop().destroy(); // back to the tabs
        tabs.BottomOptionItemSelected(new RoboMenuItem(R.id.speech_recognition));
        say(controller, "play drive"); // one episode matches: it plays
        // A single match skips the results screen and opens the expanded player, carrying the
        // episode as a ShowModel.
        ShowModel episode = Screens.started(tabs, ExpandedPlayerActivity.class)
                .getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY");
        assertEquals("Drive Time", episode.getName());

        tabs.BottomOptionItemSelected(new RoboMenuItem(R.id.speech_recognition));
        say(controller, "play live");
        // Live playback starts no screen; it is checked as the next service started on the
        // application.
        assertEquals(PlaybackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        tabs.BottomOptionItemSelected(new RoboMenuItem(R.id.speech_recognition));
        say(controller, "stop");
        // "stop" is seen on the instance created after the reset in the @Before method.
        assertTrue(SpeechToTextUtil.getInstance().isStopCommandCalled());
    }

    @Test
    public void carModeFromTheDrawer() throws Exception {
        ActivityController<TabsBaseActivity> under = Robolectric.buildActivity(TabsBaseActivity.class,
                Screens.launch(null)).setup();
        TabsBaseActivity tabs = under.get();
        Backend.await(() -> tabs.getTabsMenuAdapter().getCount() > 0);
        shadowOf(tabs).clearNextStartedActivities();
        // Scans the drawer pages for the CAR type; the index found is the drawer list position
        // that gets clicked.
        int carPage = 0;
        while (tabs.getDrawerAdapter().getPages().get(carPage).getType() != PageModel.Type.CAR) carPage++;
        Screens.click(tabs.<RecyclerView>findViewById(R.id.drawer_menu_list), carPage);
        tabs.onDrawerClosed(null);
        ActivityController<CarModeActivity> controller = Robolectric.buildActivity(CarModeActivity.class,
                Screens.started(tabs, CarModeActivity.class)).setup();
        CarModeActivity car = controller.get();
        under.pause().stop(); // covered by car mode
        // Cleared so that the play/stop click below is what starts the next service.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        car.findViewById(R.id.car_play_stop_icon).performClick();
        assertEquals(PlaybackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        car.findViewById(R.id.voice_recognition_button).performClick();
        // Car mode's own voice button makes the request; "close page" is expected to finish it.
        say(controller, "close page");
        assertTrue(car.isFinishing());
    }
}
