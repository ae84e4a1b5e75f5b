package com.sollavo.v2.alarm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.bralevio.v2.rc.R;
import com.sollavo.core.Backend;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The program's start as StartTest drives it: the launcher with the backend replacement, up to the tabs. */
final class AppStart {
    private AppStart() {}

    /** The tabs screen toTabs reached, to move it through its lifecycle. */
    static org.robolectric.android.controller.ActivityController<TabsBaseActivity> tabsScreen;

    /** Drops the alarm and reminder singletons an earlier test's application made. */
    static void fresh() throws Exception {
        String[][] singletons = {{"core.clients.RemindersManager", "instance"},
                {"core.utils.reminders.RemindersListener", "instance"}, {"v2.utils.AlarmWakeUpManager", "sInstance"},
                {"v2.utils.SleepTimerManager", "instance"}, {"v2.utils.WakeLocker", "instance"},
                {"v2.common.PreferenceSettings", "instance"}};
        for (String[] singleton : singletons) {
            java.lang.reflect.Field field = Class.forName("com.sollavo." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static TabsBaseActivity toTabs(File data) throws Exception {
        fresh();
        if (data == null) {
            Backend.start();
        } else {
            Backend.start(data);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Backend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        tabsScreen = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        TabsBaseActivity tabs = tabsScreen.get();
        Backend.await(() -> ((TabLayout) tabs.findViewById(R.id.menuItemTabs)).getTabCount() > 0);
        return tabs;
    }

    /** The next started activity of the given class, skipping the others started before it. */
    static Intent started(Class<?> activity) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        assertNotNull(activity.getSimpleName() + " not started", null);
        return null;
    }

    /** The actions of the services started since the last call (the player's commands). */
    static java.util.List<String> serviceActions() {
        java.util.List<String> actions = new java.util.ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The views of a class under root, in layout order. */
    static <T extends android.view.View> java.util.List<T> views(android.view.View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The alarms still armed: the system drops an alarm whose PendingIntent is cancelled (the way
     * AlarmManagerWrapper removes reminders), which Robolectric's alarm manager does not do.
     */
    static java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> armed(
            org.robolectric.shadows.ShadowAlarmManager alarms) {
        java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> armed = new java.util.ArrayList<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (!shadowOf(alarm.operation).isCanceled()) {
                armed.add(alarm);
            }
        }
        return armed;
    }
}
