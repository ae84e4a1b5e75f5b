/*
 * Follows a show reminder from start to finish. The app starts on data with a reminders tab among
 * the station pages. The schedule tab's one visible bell sets a reminder, five minutes before the
 * show's start. Firing that alarm posts a notification whose tap starts the splash. The Reminders
 * tab then lists the show, a swipe removes it and its alarm, and the snackbar's undo brings both
 * back. remindersAsTab rewrites the page list, showTab switches the pager by title, and bells
 * collects the visible bells of the like bars.
 */
package com.sollavo.v2.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.ShowReminderCellView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ShowReminderTest {

    @After
    public void stopBackend() {
        // Stops the backend after every test, failed ones included.
        BackendServer.stop();
    }

    /** The replacement's data with the reminders page as the fourth tab (the config decides where it goes). */
    static java.io.File remindersAsTab() throws Exception {
        // Rebuilds the kiss station's page list: a reminders page goes in just before the original
        // page at index 3, and every other reminders page is dropped. For example, pages A, B, C,
        // D become A, B, C, reminders, D. A list of three or fewer pages gets no reminders page.
        return Backend.dataWith(data -> {
            JSONArray pages = data.getJSONObject("stations").getJSONObject("kiss").getJSONObject("pageFeatures")
                    .getJSONObject("stationInfo").getJSONObject("kiss").getJSONArray("pages");
            JSONArray tabs = new JSONArray();
            for (int i = 0; i < pages.length(); i++) {
                // The insert comes before the type check, so the new page always precedes the
                // original page at index 3.
                if (i == 3) {
                    tabs.put(new JSONObject().put("type", "reminders"));
                }
                // Earlier reminders pages are skipped, so the only one left is the inserted page.
                if (!"reminders".equals(pages.getJSONObject(i).getString("type"))) {
                    tabs.put(pages.getJSONObject(i));
                }
            }
            // The pages key is overwritten with the rebuilt array.
            data.getJSONObject("stations").getJSONObject("kiss").getJSONObject("pageFeatures")
                    .getJSONObject("stationInfo").getJSONObject("kiss").put("pages", tabs);
        });
    }

    /**
     * Moves the pager to every page whose title matches, so the last match wins and no match
     * leaves it where it is. It then idles the main looper so that work posted by the switch has
     * run.
     */
    private static void showTab(TabsBaseActivity tabs, String title) throws Exception {
        ViewPager pager = tabs.findViewById(R.id.tabMainMenu);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // String.valueOf turns a null title into "null" rather than throwing.
            if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                pager.setCurrentItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderSetInTheScheduleNotifiesAtItsTimeOpensTheAppAndIsListedInItsTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app starts on the data with the reminders tab.
        TabsBaseActivity tabs = AppStart.toTabs(remindersAsTab());

        // The schedule's coming show gets a bell; a tap sets its reminder.
        showTab(tabs, "Schedule");
        View root = tabs.getWindow().getDecorView();
        // The bells appear only after the schedule has loaded, so the test waits for them, then
        // expects exactly one.
        Backend.await(() -> !bells(root).isEmpty());
        assertEquals(1, bells(root).size());
        bells(root).get(0).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The bell's click must have armed the reminder's alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long start = DateHelper.calendar("2099-01-01T16:00:00Z").getTimeInMillis();
        // Five minutes before 2099-01-01T16:00:00Z, that is 15:55 UTC.
        assertEquals(start - 5 * 60 * 1000, alarm.triggerAtTime);

        // At its time: the notification, whose tap opens the app through its launcher.
        alarm.operation.send();
        // Sending the PendingIntent only queues its work; idling runs it so the notification
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow returns the notification posted with id 0.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(notification);
        assertEquals("Drive Time", notification.extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        // AppStart.started fails the test if no SplashActivity start is queued.
        assertNotNull(AppStart.started(SplashActivity.class));

        // The Reminders tab lists it; a swipe removes it and its alarm, the snackbar's undo brings both back.
        showTab(tabs, "Reminders");
        // The list fills in asynchronously, so the test waits for the first reminder cell.
        Backend.await(() -> !AppStart.views(root, ShowReminderCellView.class).isEmpty());
        ShowReminderCellView row = AppStart.views(root, ShowReminderCellView.class).get(0);
        // Some TextView inside the cell must show the show's name.
        assertTrue(AppStart.views(row, TextView.class).stream().anyMatch(t -> "Drive Time".equals(t.getText().toString())));
        RecyclerView list = (RecyclerView) row.getParent();
        // ItemTouchHelper keeps its callback in the private field mCallback, so reflection reads
        // it from the helper attached to the list.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swipe = null;
        // ItemTouchHelper is an ItemDecoration, so it is found among the list's decorations. If
        // several are attached the last wins; if none is, swipe stays null.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                swipe = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        // The callback is called directly with LEFT, skipping the touch gesture.
        swipe.onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
        // The swipe alone removes both the stored reminder and its alarm.
        assertTrue(RemindersManager.getInstance().getReminders().isEmpty());
        assertTrue(AppStart.armed(alarms).isEmpty());
        // Idling lets the snackbar appear before its action view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The undo button uses the snackbar action id from the support design library.
        View undo = tabs.findViewById(android.support.design.R.id.snackbar_action);
        undo.performClick();
        // Undo restores the reminder, and its alarm at the same time as before.
        assertEquals("Drive Time", RemindersManager.getInstance().getReminders().get(0).getName());
        assertEquals(start - 5 * 60 * 1000, AppStart.armed(alarms).get(0).triggerAtTime);
    }

    /** The visible reminder bells of the like bars under root. */
    private static List<View> bells(View root) {
        // Each LikeView's first child is read as a bar whose second child is the bell. A bell
        // counts only while its LikeView is shown and the bell itself is visible.
        List<View> bells = new java.util.ArrayList<>();
        for (LikeView like : AppStart.views(root, LikeView.class)) {
            ViewGroup bar = (ViewGroup) like.getChildAt(0);
            if (like.isShown() && bar.getChildAt(1).getVisibility() == View.VISIBLE) {
                bells.add(bar.getChildAt(1));
            }
        }
        return bells;
    }
}
