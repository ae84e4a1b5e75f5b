/*
 * Handles alarm broadcasts and branches on the IS_REMINDER_ALARM extra. A reminder alarm, as built
 * by AlarmManagerWrapper, becomes a notification with the carried title and message that opens
 * SplashActivity when tapped. Any other broadcast acquires a wake lock through WakeLocker and
 * starts AlarmActivity in a new task. initChannels creates the channel the reminder notification
 * is posted on, and must run before the notification is built.
 */
package com.sollavo.core.utils.reminders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.WakeLocker;
import com.bralevio.v2.rc.R;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Shared by initChannels and the builder; on Android O and later a notification posted to a
     * channel id that was never created is not shown.
     */
    private static final String CHANNEL_ID = "reminder_channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AlarmWakeUpManager", "AlarmReceiver.onReceive has been called");
        // A missing extra defaults to false, so any broadcast without the reminder flag takes the
        // alarm-activity branch.
        boolean isReminderAlarm = intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false);
        if (isReminderAlarm) {
            String title = intent.getStringExtra(AlarmIntent.TITLE_KEY);
            String message = intent.getStringExtra(AlarmIntent.MESSAGE_KEY);
            Logger.logD(String.format("Alarm received title [%s] message [%s]", title, message));

            final Intent splash = new Intent(context, SplashActivity.class);
            // A receiver context has no activity task, so starting an activity from it needs a new
            // task.
            splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with no flags means every reminder shares and reuses this same
            // PendingIntent.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, splash, 0);

            final NotificationCompat.Builder builder;
            // Runs before every notification; creating a channel whose id already exists does not
            // add a second channel.
            initChannels(context);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // Emit sound if SDK is less than 26
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // From O on, sound comes from the channel configured in initChannels, so the
                // builder sound is set only below O.
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            final Notification notification = builder.build();

            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Show notification
            if (manager != null) {
                // Fixed id 0 means each new reminder replaces the previous notification instead of
                // stacking.
                manager.notify(0, notification);
            }
        } else {
            Log.e("AlarmReseiver", "now should launch the alarm activity");

            // Trigger alarm activity
            WakeLocker.getInstance().acquire(context);
            Intent activityIntent = new Intent(context, AlarmActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }

    public void initChannels(Context context) {
        // Notification channels exist only on Android O and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        final NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID,
                        "Alarm notification",
                        android.app.NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Displays, when alarm appears");

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        // A channel's sound cannot be changed after creation, so changing these attributes later
        // needs a new channel id.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

        mNotificationManager.createNotificationChannel(channel);
    }
}
