package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.Backend;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the program from its launcher with the backend replacement, as a user would. */
final class Screens {
    private Screens() {}

    /** The launcher's next screen, with the given data file (null: the replacement's own). */
    static Intent launch(File data) throws Exception {
        if (data == null) Backend.start(); else Backend.start(data);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Backend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The tabs screen reached from the launcher, the given extras added to its intent. */
    static TabsBaseActivity tabs(File data, Intent extras) throws Exception {
        Intent next = launch(data);
        if (extras != null) next.putExtras(extras);
        ActivityController<TabsBaseActivity> tabs = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        TabLayout layout = tabs.get().findViewById(R.id.menuItemTabs);
        Backend.await(() -> layout.getTabCount() > 0);
        shadowOf(tabs.get()).clearNextStartedActivities(); // the full player the tabs open behind them
        return tabs.get();
    }

    /** Waits for the list to hold items and clicks the one at the position. */
    static void click(RecyclerView list, int position) throws Exception {
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        layout(list);
        list.scrollToPosition(position);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    static Intent started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
