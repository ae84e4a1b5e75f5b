/*
 * The launcher. It shows the station's logo while SollavoClient loads the app's configuration and
 * station, then opens the main screen the configuration asks for: the station directory
 * (BrowseActivity) for the full radio app, the tabs (TabsBaseActivity) otherwise. A failed load
 * shows the connection error with a retry button. Reminder notifications and the alarm screen
 * open the app through here too.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class SplashActivity extends AppCompatActivity implements SollavoClient.StateListener {

    private static final String TAG = "SplashActivity";
    /**
     * Key of the stored station the full radio app loads, "alarm_station" when the alarm opens the
     * app. Without it the station opened last is loaded.
     */
    public static final String STATION_TO_LOAD_KEY = "station_to_load";

    private View progress;
    private TextView message;
    private Button retryButton;
    /**
     * Set once the main screen is opened, so a late state change does not open it twice.
     */
    private boolean mainScreenOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        ((ImageView) findViewById(R.id.splash_logo)).setImageResource(R.drawable.logo_station);
        progress = findViewById(R.id.splash_progress);
        message = (TextView) findViewById(R.id.splash_message);
        retryButton = (Button) findViewById(R.id.splash_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client is set back so that start loads everything again.
                SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
                loadClient(true);
            }
        });

        // The station is set before the configuration loads, so that its data loads with it.
        // Only the full radio app stores stations (its directory and alarm settings write them);
        // for the other apps there is none and nothing changes.
        String stationKey = getIntent().getStringExtra(STATION_TO_LOAD_KEY);
        SollavoDataStore.getInstance().configureCurrentStation(TextUtils.isEmpty(stationKey) ? BrowseActivity.STATION_KEY : stationKey);
        loadClient(false);
    }

    private void loadClient(boolean reload) {
        message.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
            openMainScreen();
        } else {
            SollavoClient.INSTANCE.start(this, reload);
        }
    }

    @Override
    public void stateChanged(SollavoClient client) {
        if (isFinishing()) {
            return;
        }
        if (client.getState() == SollavoClient.ClientState.LOADED) {
            openMainScreen();
        } else if (client.getState() == SollavoClient.ClientState.ERROR) {
            Log.e(TAG, "The client could not load the configuration");
            progress.setVisibility(View.GONE);
            message.setText(LocaleUtils.getInstance().getString(R.string.connection_error_message));
            message.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The full radio app opens its station directory, which goes on to the tabs by itself when a
     * station was chosen before; other apps open the tabs. A screen already running is brought to
     * the front instead of being stacked again.
     */
    private void openMainScreen() {
        if (mainScreenOpened) {
            return;
        }
        mainScreenOpened = true;
        Intent intent;
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            intent = new Intent(this, BrowseActivity.class);
            intent.putExtra("stationExists", !TextUtils.isEmpty(SollavoDataStore.getInstance().getCurrentStationId()));
        } else {
            intent = new Intent(this, TabsBaseActivity.class);
        }
        // A tapped push notification opens the launcher with its payload as extras: the main screen reads them.
        intent.putExtras(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Log.d(TAG, "Open " + intent.getComponent().getShortClassName());
        startActivity(intent);
        finish();
    }
}
