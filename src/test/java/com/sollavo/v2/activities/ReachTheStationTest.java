/*
 * Robolectric tests that go from the splash screen to the tabs screen against the local backend
 * replacement, then open the drawer pages: the Firebase-backed chat, the voice recorder and the
 * contact screen. openTabs, openFromDrawer and started turn each intent the app starts into a
 * built activity, so every test follows the same intents the app sends. The recorder tests feed
 * sound through ShadowAudioRecord's static source and fix MediaPlayer durations through
 * ShadowMediaPlayer. idle and turns run the main looper either until nothing is due or for a fixed
 * number of tasks.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.google.firebase.database.FirebaseDatabase;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.models.PageModel;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.visualizer.RecordButton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * From the launcher and the tabs as a listener reaches them: the station chat, a voice
 * message recorded, trimmed, played and sent to the backend replacement, and contacting the show.
 */
@RunWith(RobolectricTestRunner.class)
public class ReachTheStationTest {

    @After
    public void tearDown() {
        // ShadowAudioRecord's source is set through a static call, so it is cleared here;
        // otherwise the next test could read a leftover tone or silence.
        BackendServer.stop();
        ShadowAudioRecord.clearSource();
    }

    /** Launcher, then the tabs with the backend replacement's pages. */
    private static TabsBaseActivity openTabs() throws Exception {
        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Peeking leaves the intent queued, so getNextStartedActivity on the next line can still
        // take it.
        Backend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // A tab count above zero means the pages from the backend have arrived and been bound.
        Backend.await(() -> ((TabLayout) tabs.findViewById(R.id.menuItemTabs)).getTabCount() > 0);
        return tabs;
    }

    /** The screen a drawer page opens, built from the intent the tabs screen started. */
    private static <T extends Activity> T openFromDrawer(TabsBaseActivity tabs, PageModel.Type page, Class<T> screen) {
        tabs.openPage(page, true);
        return started(tabs, screen);
    }

    /**
     * Takes the next intent the given activity started (it is consumed), asserts its component is
     * the expected class, and builds the activity through setup. If nothing was started,
     * getComponent throws a NullPointerException instead of failing the assertion.
     */
    private static <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Runs the main-looper tasks that are already due; it does not move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs exactly count tasks, one at a time, so a screen that keeps posting new work cannot keep
     * the test looping.
     */
    private static void turns(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatShowsEveryonesMessagesInOrderAndRefusesAnEmptyOne() throws Exception {
        TabsBaseActivity tabs = openTabs();
        // Clears the station's chat node first, so that the count of 2 messages below only counts
        // this test's messages.
        FirebaseDatabase.getInstance().getReference().child("kiss").removeValue();
        ChatActivity chat = openFromDrawer(tabs, PageModel.Type.CHAT, ChatActivity.class);
        idle();
        assertEquals(View.VISIBLE, chat.listOfMessages.getVisibility());

        // No name yet: the name dialog asks for one and stores it with a number from 1 to 100.
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) nameDialog.findViewById(R.id.user_name)).setText("Ann");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String me = PreferenceSettings.getInstance().getUserName();
        // The pattern accepts 1 to 9, 10 to 99, and 100: for example "Ann_7", "Ann_42" or
        // "Ann_100", but not "Ann_0" or "Ann_101".
        assertTrue(me, me.matches("Ann_([1-9][0-9]?|100)"));

        // Someone else writes, then the user; an empty message is not sent.
        FirebaseDatabase.getInstance().getReference().child("kiss").push()
                .setValue(new ChatMessage("Morning all", "Bob_7", "default_avatar"), null);
        // Bob's message reaches the screen only once the main looper runs the database callback.
        idle();
        chat.message.setText("Hello Bob");
        chat.sendMessage.performClick();
        // The field is emptied right after a send. The second click below therefore sends an empty
        // message, and the adapter count of 2 shows that it was dropped.
        assertEquals("", chat.message.getText().toString());
        chat.sendMessage.performClick();
        idle();

        assertEquals(2, chat.adapter.getItemCount());
        assertEquals("Hello Bob", chat.adapter.getItem(1).getMessage());
        // A RecyclerView has no child rows until it is measured and laid out. An exact 480 by 800
        // leaves room for both rows.
        chat.listOfMessages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chat.listOfMessages.layout(0, 0, 480, 800);
        View theirs = chat.listOfMessages.getChildAt(0);
        View mine = chat.listOfMessages.getChildAt(1);
        assertEquals("Morning all", rowText(theirs, R.id.message_text));
        assertEquals("Bob_7", rowText(theirs, R.id.user_name));
        assertEquals("Hello Bob", rowText(mine, R.id.message_text));
        // Own messages use the sender's bubble, which shows no name.
        assertEquals(View.GONE, mine.findViewById(R.id.user_name).getVisibility());
        // Other people's messages use view type 1; the user's own use type 0.
        assertEquals(1, chat.adapter.getItemViewType(0));
        assertEquals(0, chat.adapter.getItemViewType(1));
    }

    /**
     * Robolectric's AudioRecord captures nothing, so the test feeds the recorder one second of a
     * 440 Hz tone it makes here (ShadowAudioRecord's source); its MediaPlayer plays nothing, so the
     * test tells it each recording lasts a second.
     */
    @Test
    public void voiceMessageIsRecordedTrimmedPlayedAndSent() throws Exception {
        // 88200 bytes are 44100 16-bit samples, one second at 44100 per second. Each sample is
        // 8000·sin(2π·440·i/44100), stored low byte first, so i = 0 writes two zero bytes.
        final byte[] tone = new byte[88200];
        for (int i = 0; i < tone.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        // Counts the bytes handed to the recorder. The test also reads it through Backend.await,
        // so both sides lock on the array.
        final int[] fed = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                synchronized (fed) {
                    // Hands out at most what is left. With 1000 bytes left and a 4096-byte read,
                    // it copies 1000, and every read after the end returns 0.
                    int n = Math.min(size, tone.length - fed[0]);
                    System.arraycopy(tone, fed[0], data, offset, n);
                    fed[0] += n;
                    return n;
                }
            }
        });
        // Every clip reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        TabsBaseActivity tabs = openTabs();
        RecordVoiceActivity voice = openFromDrawer(tabs, PageModel.Type.RECORD, RecordVoiceActivity.class);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                voice.getPackageName());

        // The first tap asks for storage and microphone; granting starts the recording.
        voice.recordButton.performClick();
        String[] asked = shadowOf(voice).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric does not deliver permission results by itself, so the callback is called
        // directly; 0 is PERMISSION_GRANTED for all three.
        voice.onRequestPermissionsResult(shadowOf(voice).getLastRequestedPermission().requestCode, asked,
                new int[]{0, 0, 0});
        idle();
        assertEquals(RecordButton.RecordState.RECORDING, voice.getButtonState());
        // Waiting until the whole tone is read makes the PCM file's size exactly 88200 bytes.
        Backend.await(() -> { synchronized (fed) { return fed[0] == tone.length; } });
        voice.recordButton.performClick();
        idle();
        assertEquals(RecordButton.RecordState.RECORD_PAUSED, voice.getButtonState());
        File pcm = only(folder, ".pcm");
        assertEquals(tone.length, pcm.length());
        // The WAV file is a 44-byte header followed by the same samples: 88244 bytes.
        assertEquals(44 + tone.length, new File(pcm.getPath().replace(".pcm", ".wav")).length());

        // Trim: each marker dragged a quarter of the way in, then applied.
        voice.editRecordButton.performClick();
        idle();
        assertEquals(View.VISIBLE, voice.leftSideCutter.getVisibility());
        // A zero width would put every drag at 0, so layout is asserted first.
        int width = voice.visualizerView.getWidth();
        assertTrue("laid out", width > 0);
        // The left marker goes from x 0 to a quarter of the width, and the right marker from its
        // own x to a quarter back, which keeps the middle half.
        touch(voice.leftSideCutter, MotionEvent.ACTION_DOWN, 0);
        touch(voice.leftSideCutter, MotionEvent.ACTION_MOVE, width / 4f);
        float right = voice.rightSideCutter.getX();
        touch(voice.rightSideCutter, MotionEvent.ACTION_DOWN, right);
        touch(voice.rightSideCutter, MotionEvent.ACTION_MOVE, right - width / 4f);
        // A tap on the record button plays just the kept middle half.
        final int[] played = {0};
        // Adds up the bytes the app writes to AudioTrack while playing the trimmed part.
        ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> {
            synchronized (played) {
                played[0] += data.length;
            }
        };
        ShadowAudioTrack.addAudioDataListener(heard);
        voice.recordButton.performClick();
        idle();
        assertEquals(RecordButton.RecordState.PLAYING_EDIT, voice.getButtonState());
        Backend.await(() -> voice.getButtonState() == RecordButton.RecordState.PAUSED_EDIT);
        ShadowAudioTrack.removeAudioDataListener(heard);
        // Half the tone is 44100 bytes; a slack of 600 bytes (300 samples) allows for marker
        // rounding.
        assertTrue("played " + played[0], Math.abs(played[0] - tone.length / 2) < 600);
        voice.editRecordButton.performClick();
        idle();
        assertEquals(RecordButton.RecordState.RECORD_PAUSED, voice.getButtonState());
        long kept = pcm.length();
        // An even length means the file holds only whole 16-bit samples.
        assertTrue("kept " + kept, kept % 2 == 0 && Math.abs(kept - tone.length / 2) < 600);

        // Play it back: the button turns to pause, and back to play when the clip ends.
        // (While it plays, the screen updates the time at every turn of the main loop, so the
        // test runs the loop a few turns at a time instead of idling it.)
        voice.playRecordButton.performClick();
        turns(20);
        assertEquals(string(R.string.caption_pause), voice.playRevertHint.getText().toString());
        // Moves the clock 1100 ms, past the 1000 ms duration given above, so the clip counts as
        // ended.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        turns(20);
        assertEquals(string(R.string.caption_play), voice.playRevertHint.getText().toString());

        // Send with a message: the backend replacement keeps the MP3 and the text.
        shadowOf(voice).clickMenuItem(R.id.action_send_record);
        AlertDialog send = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) send.findViewById(R.id.message_to_send)).setText("Happy birthday Mum");
        send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Backend.await(() -> !BackendServer.received("/api/upload").isEmpty());
        BackendServer.Received upload = BackendServer.received("/api/upload").get(0);
        assertTrue(upload.contentType.startsWith("multipart/form-data"));
        assertTrue(upload.body.contains("name=\"message\"") && upload.body.contains("Happy birthday Mum"));
        String mp3Name = pcm.getName().replace(".pcm", ".mp3");
        // Finds the MP3 part's header. Its content starts after the blank line, and the 4 skips
        // the "\r\n\r\n".
        int mp3 = upload.body.indexOf("filename=\"" + mp3Name + "\"");
        assertTrue(mp3 > 0);
        int frame = upload.body.indexOf("\r\n\r\n", mp3) + 4;
        assertEquals(0xff, upload.body.charAt(frame));
        // The mask drops the lowest bit, so the second byte may be 0xFA or 0xFB.
        assertEquals(0xfa, upload.body.charAt(frame + 1) & 0xfe);

        // After the upload the files go and the screen is ready for a new recording.
        Backend.await(() -> voice.getButtonState() == RecordButton.RecordState.INITIAL);
        assertEquals(string(R.string.uploader_success_response), ShadowToast.getTextOfLatestToast());
        // An empty folder shows that the .pcm, .wav and .mp3 files were all deleted.
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void recorderWaitsForItsPermissionsAndStopsItselfAfterThirtySeconds() {
        // A microphone that hears nothing yet; the limit is on time, not on sound.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read returns 0 bytes, so the stop below can only come from elapsed time.
                return 0;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        RecordVoiceActivity voice = Robolectric.buildActivity(RecordVoiceActivity.class).setup().get();

        voice.recordButton.performClick();
        String[] asked = shadowOf(voice).getLastRequestedPermission().requestedPermissions;
        voice.onRequestPermissionsResult(shadowOf(voice).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        idle();
        assertEquals(RecordButton.RecordState.INITIAL, voice.getButtonState());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        voice.recordButton.performClick();
        // The checks at 29 and then 33 seconds place the automatic stop between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(RecordButton.RecordState.RECORDING, voice.getButtonState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(RecordButton.RecordState.RECORD_PAUSED, voice.getButtonState());
    }

    @Test
    public void contactUsOffersTheShowsTextCallTweetAndEmail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TabsBaseActivity tabs = openTabs();
        tabs.BottomOptionItemSelected(new RoboMenuItem(R.id.action_contact_us));
        GetInTouchActivity contact = started(tabs, GetInTouchActivity.class);

        List<String> captions = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        // Each row is clicked in turn and the intent it started is recorded, so captions and
        // intents line up by index.
        for (int i = 0; i < contact.contactList.getChildCount(); i++) {
            View row = contact.contactList.getChildAt(i);
            captions.add(rowText(row, R.id.contact_us_title));
            row.performClick();
            Intent intent = shadowOf(contact).getNextStartedActivity();
            opened.add(intent.getAction() + " " + intent.getData());
        }
        assertEquals(List.of("Text us", "Call the show", "Tweet us", "Email us"), captions);
        assertEquals(List.of(Intent.ACTION_SENDTO + " smsto:+15550100", Intent.ACTION_DIAL + " tel:+15550101",
                Intent.ACTION_VIEW + " https://twitter.com/kissmorning",
                Intent.ACTION_SENDTO + " mailto:morning@kiss.example"), opened);
    }

    @Test
    public void contactLeavesOutWhatTheDeviceOrShowLacks() throws Exception {
        // No telephony: no text or call. A show with no contact details: nothing to show.
        TabsBaseActivity tabs = openTabs();
        tabs.openPage(PageModel.Type.CONTACT, true);
        GetInTouchActivity contact = started(tabs, GetInTouchActivity.class);
        assertEquals(2, contact.contactList.getAdapter().getItemCount());
        assertEquals("Tweet us", rowText(contact.contactList.getChildAt(0), R.id.contact_us_title));

        // The show key carries the int 1. The screen must finish at once and show the toast.
        Intent noDetails = new Intent(tabs, GetInTouchActivity.class).putExtra("PARCELABLE_SHOW_KEY", 1);
        GetInTouchActivity none = Robolectric.buildActivity(GetInTouchActivity.class, noDetails).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("feature not available", ShadowToast.getTextOfLatestToast());
    }

    private static String string(int id) {
        // Uses LocaleUtils, so the expected text comes from the app's own locale strings rather
        // than the activity's resources.
        return com.sollavo.core.utils.LocaleUtils.getInstance().getString(id);
    }

    /**
     * Asserts there is at most one match, ignoring names ending in "_temp.pcm"; with no match it
     * returns null.
     */
    private static File only(File folder, String suffix) {
        File found = null;
        for (File f : folder.listFiles()) {
            if (f.getName().endsWith(suffix) && !f.getName().endsWith("_temp.pcm")) {
                assertTrue("one recording", found == null);
                found = f;
            }
        }
        return found;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, y is fixed at 10 and there is no meta state.
        // recycle returns the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
