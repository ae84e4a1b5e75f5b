/*
 * Base of every screen with a toolbar. setContentView puts the screen's layout under a toolbar
 * (title, navigation icon, station chooser) and then calls onContentViewSet, where subclasses set
 * their title. Starting and stopping the screen is reported to the application and analytics, and
 * configureStations loads the station configuration for a screen that waits for it.
 */
package com.sollavo.v2.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.TopSheetAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackableActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    /**
     * The station chooser in the toolbar. It is shown only when showStationSpinner() allows it and
     * there is more than one station to choose from.
     */
    protected View spinnerParent;
    private TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar of the base layout is the action bar, so the window's own one is removed.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStartSession(this);
        ((SollavoApplication) getApplication()).activityStarted();
    }

    /**
     * Places the screen's layout in the content area of the base layout, under the toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(getBaseLayoutResId());
        ViewGroup content = (ViewGroup) findViewById(R.id.trackable_content);
        getLayoutInflater().inflate(layoutResID, content, true);

        toolbar = (Toolbar) findViewById(R.id.trackable_toolbar);
        toolbarTitle = (TextView) findViewById(R.id.trackable_toolbar_title);
        spinnerParent = findViewById(R.id.trackable_station_chooser);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // 0 keeps the default back arrow.
            if (getNavigationResId() != 0) {
                getSupportActionBar().setHomeAsUpIndicator(getNavigationResId());
            }
        }
        setupStationSpinner();
        onContentViewSet();
    }

    protected int getBaseLayoutResId() {
        return R.layout.trackable_activity;
    }

    /**
     * Called once the layout and the toolbar exist.
     */
    protected void onContentViewSet() {
    }

    /**
     * The navigation icon of the toolbar. 0 shows the back arrow, which closes the screen.
     */
    protected int getNavigationResId() {
        return 0;
    }

    protected boolean shouldInflateMenu() {
        return false;
    }

    protected boolean showStationSpinner() {
        return false;
    }

    /**
     * Height of the station chooser that drops from the toolbar.
     */
    public int getPopupWindowHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void setToolbarTitle(String title) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shouldInflateMenu()) {
            getMenuInflater().inflate(R.menu.base_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the station configuration when the client has not loaded it yet. The listener hears
     * about it through stateChanged.
     */
    protected void configureStations(SollavoClient.StateListener listener) {
        SollavoClient.INSTANCE.start(listener, false);
    }

    /**
     * Shows the current station's name in the chooser; a tap lists the stations to switch to.
     */
    protected void setupStationSpinner() {
        if (spinnerParent == null) {
            return;
        }
        final List<StationInfo> stations = SollavoDataStore.getInstance().getStationsInfo();
        boolean canChoose = showStationSpinner() && stations != null && stations.size() > 1;
        spinnerParent.setVisibility(canChoose ? View.VISIBLE : View.GONE);
        if (!canChoose) {
            return;
        }
        ((TextView) findViewById(R.id.trackable_station_name)).setText(SollavoDataStore.getInstance().getCurrentStationName());
        spinnerParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStationChooser(stations);
            }
        });
    }

    /**
     * Drops the station list from the toolbar, getPopupWindowHeight() high.
     */
    private void showStationChooser(final List<StationInfo> stations) {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        for (StationInfo info : stations) {
            Map<String, Object> row = new HashMap<>();
            row.put("StationName", info.getName());
            row.put("StationLogo", info.getLogoResourceId());
            rows.add(row);
        }
        ListView list = new ListView(this);
        list.setBackgroundColor(Color.WHITE);
        final PopupWindow chooser = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, getPopupWindowHeight(), true);
        TopSheetAdapter adapter = new TopSheetAdapter(this, rows, new TopSheetAdapter.StationSelectedListener() {
            @Override
            public void onStationSelected(int favNum) {
                chooser.dismiss();
                StationInfo info = stations.get(favNum);
                if (!TextUtils.equals(info.getId(), SollavoDataStore.getInstance().getCurrentStationId())) {
                    switchStation(info);
                }
            }
        });
        adapter.setContentView(R.layout.trackable_station_item);
        list.setAdapter(adapter);
        chooser.showAsDropDown(toolbar);
    }

    /**
     * The chosen station becomes current, playback of the old one stops, and the screen is built
     * again for the new station.
     */
    private void switchStation(StationInfo info) {
        SollavoDataStore.getInstance().setCurrentStation(info.getId());
        AppConfigDataStore.getInstance().setStationLogoUrl(info.getLogoResourceId());
        AnalyticsHelper.reportStationChanged(info.getName());
        PlaybackServiceHelper.stop(getApplicationContext(), true, true);
        recreate();
    }
}
