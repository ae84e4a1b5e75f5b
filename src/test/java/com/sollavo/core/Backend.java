package com.sollavo.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sollavo.backend.BackendServer;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.requests.ModelRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the backend replacement (stubs/) for a test, points the app's backend setting at it, and
 * gives the app's singletons a fresh start.
 */
public final class Backend {
    private Backend() {}

    /** Starts the replacement with its own data file (the analytics SDK off, see dataWith); returns its port. */
    public static int start() throws Exception {
        return start(dataWith(data -> {}));
    }

    public static int start(File data) throws Exception {
        for (String name : new String[]{"core.clients.SollavoDataStore", "core.clients.AppConfigDataStore",
                "core.clients.PlaybackDataStore", "core.clients.FavoritesManager", "core.clients.RegistrationManager",
                "core.utils.LocaleUtils", "v2.common.PreferenceSettings"}) {
            Field field = Class.forName("com.sollavo." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        int port = BackendServer.start(0, data);
        pointAt("http://127.0.0.1:" + port + "/api/");
        return port;
    }

    public static void pointAt(String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ModelRequest.BASE_URL_PREFERENCE, baseUrl).commit();
    }

    /**
     * The replacement's data file with one change, written to a temporary file. The default
     * station's page features switch the analytics SDK off: only its own test runs it.
     */
    public static File dataWith(Changer changer) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend-data.json").toPath()), "UTF-8"));
        data.getJSONObject("stations").getJSONObject("kiss").getJSONObject("pageFeatures").put("isSmartlookSupport", false);
        changer.change(data);
        File file = File.createTempFile("backend-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        return file;
    }

    public interface Changer {
        void change(JSONObject data) throws Exception;
    }

    /** Runs the main looper (where replies are delivered) until the condition holds, for up to 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
