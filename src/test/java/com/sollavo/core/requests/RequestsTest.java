package com.sollavo.core.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.push.GcmRegisterUtils;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /** What a handler heard: the model on success, or the failure's error and response. */
    private final List<Object[]> answers = new ArrayList<>();
    private final ModelRequest.ResponseHandler handler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model model) {
            answers.add(new Object[]{model});
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String response) {
            answers.add(new Object[]{error, response});
        }
    };

    private int port;

    @Before
    public void startBackend() throws Exception {
        port = Backend.start();
        SollavoDataStore.getInstance().setCurrentStation("kiss");
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    private Object[] send(ModelRequest request) throws InterruptedException {
        int before = answers.size();
        request.setHandler(handler);
        request.send();
        Backend.await(() -> answers.size() > before);
        return answers.get(before);
    }

    @Test
    public void genericListRequestBrowsesAndSearchesTheDirectory() throws Exception {
        GenericListModel root = (GenericListModel) send(new GenericListRequest("StationRoot"))[0];
        assertEquals(3, root.getListItems().size());
        assertEquals("Pop and hits", ((ListModel) root.getListItems().get(0)).getText());
        assertEquals("kiss", ((ListStationModel) root.getListItems().get(2)).getStationID());

        // The search id SearchActivity builds: the query between "$FreeTextSearch$Text=" and "$".
        GenericListRequest search = new GenericListRequest("$FreeTextSearch$Text=smooth JAZZ$");
        GenericListModel found = (GenericListModel) send(search)[0];
        assertEquals(1, found.getListItems().size());
        assertEquals("Night Jazz", ((ListStationModel) found.getListItems().get(0)).getName());
        assertEquals(ModelRequest.LoadState.LOADED, search.getLoadState());
        assertTrue(search.getModel() == found);

        GenericListModel none = (GenericListModel) send(new GenericListRequest("$FreeTextSearch$Text=a$$b$"))[0];
        assertEquals(0, none.getListItems().size());
    }

    @Test
    public void playEndAndVolumeEventsAreRecordedByTheBackend() throws Exception {
        ShowModel live = (ShowModel) send(new CurrentShowRequest("kiss"))[0];
        assertEquals("Kiss Morning", live.getName());
        PlaybackDataStore.getInstance().setPlayedShow(live);

        Object[] preroll = send(new OnPlayRequest());
        assertNull(((PrerollModel) preroll[0]).getAudioUrl());
        send(new OnEndRequest("stopped by user", false));
        send(RecordEventRequest.newVolumeChangedRequest(live, -2));
        send(RecordEventRequest.getLogRequest("log", new JSONObject().put("details", "buffering")));

        Map<String, String> play = BackendServer.received("/api/onPlay").get(0).query;
        assertEquals("morning", play.get("showId"));
        assertEquals("http://127.0.0.1:" + port + "/stream/kiss.mp3", play.get("stream"));
        assertEquals("true", play.get("live"));
        assertEquals("kiss", play.get("station"));
        assertEquals(RegistrationManager.getInstance(RuntimeEnvironment.getApplication()).getDeviceId(), play.get("uid"));
        Map<String, String> end = BackendServer.received("/api/onEnd").get(0).query;
        assertEquals("stopped by user", end.get("details"));
        assertEquals("false", end.get("wasPlaying"));
        List<BackendServer.Received> events = BackendServer.received("/api/recordEvent");
        assertEquals("volume_changed", events.get(0).query.get("event"));
        assertEquals(-2, new JSONObject(events.get(0).query.get("details")).getInt("change"));
        assertEquals("log", events.get(1).query.get("event"));
    }

    @Test
    public void tokensRegistrationsAndRecordedFilesReachTheBackend() throws Exception {
        send(new SubscribeTokenRequest("purchase-token-1"));
        assertEquals("purchase-token-1", BackendServer.received("/api/subscribeToken").get(0).query.get("token"));

        // Push: the install's token is registered once; a token the backend holds is not sent again.
        GcmRegisterUtils push = new GcmRegisterUtils(Robolectric.buildActivity(Activity.class).get());
        push.checkGcm(null, "1000000001");
        Backend.await(() -> BackendServer.received("/api/register").size() == 1);
        Map<String, String> registered = BackendServer.received("/api/register").get(0).query;
        assertEquals("1000000001", registered.get("senderId"));
        String token = registered.get("pushToken");
        assertTrue(token.startsWith("token-"));
        push.checkGcm(token, "1000000001");
        push.checkGcm(null, "");
        RegistrationManager.getInstance(RuntimeEnvironment.getApplication()).registerPushToken("push-2", "1000000001");
        Backend.await(() -> BackendServer.received("/api/register").size() == 2);
        assertEquals("push-2", BackendServer.received("/api/register").get(1).query.get("pushToken"));

        File recording = File.createTempFile("voice", ".mp3");
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4, 5});
        List<String> outcome = new ArrayList<>();
        RecordedFilesUploader uploader = new RecordedFilesUploader(recording.getPath(), "Hello studio");
        uploader.setOnResponseListener(new RecordedFilesUploader.OnResponseListener() {
            @Override
            public void onSuccess() {
                outcome.add("ok");
            }

            @Override
            public void onFailure() {
                outcome.add("failed");
            }
        });
        uploader.send();
        Backend.await(() -> !outcome.isEmpty());
        assertEquals("ok", outcome.get(0));
        String body = BackendServer.received("/api/upload").get(0).body;
        assertTrue(body.contains("name=\"message\"") && body.contains("Hello studio"));
        assertTrue(body.contains("filename=\"" + recording.getName() + "\"") && body.contains("\u0001\u0002\u0003\u0004\u0005"));
    }

    @Test
    public void failuresReachTheHandler() throws Exception {
        // The backend refuses: status 1 in the reply, which the handler gets.
        GenericListRequest unknown = new GenericListRequest("no-such-list");
        Object[] refused = send(unknown);
        assertNull(refused[0]);
        assertTrue(((String) refused[1]).contains("\"status\":1"));
        assertEquals(ModelRequest.LoadState.FAILED, unknown.getLoadState());

        // A reply without the envelope's keys (an audio file here) is a failure too.
        Backend.pointAt("http://127.0.0.1:" + port + "/stream/");
        assertNull(send(new CurrentShowRequest("kiss"))[0]);

        // No backend at all: the error reaches the handler.
        Backend.pointAt("http://127.0.0.1:" + port + "/api/");
        BackendServer.stop();
        Object[] down = send(new CurrentShowRequest("kiss"));
        assertTrue(down[0] instanceof IOException);
    }
}
