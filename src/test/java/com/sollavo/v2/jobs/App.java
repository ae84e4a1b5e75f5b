/*
 * Helpers shared by the job tests: entering the app from the launcher through to the tabs, routing
 * the in-app billing bind intent, draining the main looper, and reading private fields by
 * reflection. The tests call tabs only after Backend.start, because it waits for work that the
 * backend's answers drive.
 */
package com.sollavo.v2.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.android.vending.billing.UnpaidBillingService;
import com.bralevio.v2.rc.R;
import com.sollavo.core.Backend;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The user's way in for the job tests: the launcher (with a push's extras, if given), then the tabs it opens, on the backend replacement. */
final class App {
    private App() {}

    /**
     * Builds the launcher with the given extras (none when null) and waits until it starts another
     * activity. It then asserts that activity is the tabs screen and builds it from that same
     * intent, so the push extras carry through. Finally it waits until the tab strip has at least
     * one tab.
     */
    static ActivityController<TabsBaseActivity> tabs(android.os.Bundle extras) throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (extras != null) launch.putExtras(extras);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Backend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<TabsBaseActivity> tabs = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        Backend.await(() -> ((TabLayout) tabs.get().findViewById(R.id.menuItemTabs)).getTabCount() > 0);
        return tabs;
    }

    /** Routes the Play billing bind intent to the billing stand-in, as the Play Store would. */
    static void billingStandIn() {
        // The action and package must match the intent the app binds with for billing; otherwise
        // the shadow would not hand the bind to this UnpaidBillingService instance.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new UnpaidBillingService());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives null instead of throwing when the field is missing or unreadable, so it can sit inside
     * polling conditions that run before the field is set.
     */
    static <T> T fieldOrNull(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) throw e;
            }
        }
    }
}
