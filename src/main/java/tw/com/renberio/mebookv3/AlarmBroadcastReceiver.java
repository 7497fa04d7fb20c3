/*
 * Handles two kinds of broadcast. After the device boots, it reads the serialized alarm list from
 * the app data directory and schedules each saved alarm again through
 * AlarmListDialog.scheduleAlarm. Any other broadcast is treated as a fired alarm and posts a
 * notification that opens MainActivity. The notification uses the "default" channel, which
 * createNotificationChannel registers first on Android O and later.
 */
package tw.com.renberio.mebookv3;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.FileUtils;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.alarm_notification);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id "default" must match the channel id passed to the NotificationCompat.Builder
            // below; on API 26 and later a notification whose channel does not exist is not shown.
            NotificationChannel channel = new NotificationChannel("default", name, importance);
            channel.setDescription(name.toString());
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            final String filePath = String.format("%s/%s", FileUtils.getDataPath(context), "alarmlist.ser");
            // With no saved list there is nothing to reschedule, so the boot broadcast is ignored.
            if (!FileUtils.exists(filePath)) return;
            ArrayList<AlarmItem> array = null;
            try (final FileInputStream fileInputStream = new FileInputStream(filePath)) {
                final ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                try {
                    // The cast is unchecked. A ClassNotFoundException or any IOException leaves
                    // array null, so the loop below is skipped and no alarm is restored.
                    array = (ArrayList<AlarmItem>) objectInputStream.readObject();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (array != null) {
                for (AlarmItem item : array) {
                    // Each saved item supplies its own id, day, hour and minute, so alarms keep
                    // the identities they had before the reboot.
                    AlarmListDialog.scheduleAlarm(context, item.getId(), item.getDay(), item.getHour(), item.getMinute());
                }
            }
        } else {
            createNotificationChannel(context);
            Intent newintent = new Intent(context, MainActivity.class);
            newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse and refresh one
            // PendingIntent instead of creating a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
            String appName = context.getResources().getString(R.string.app_name);
            final String format = context.getResources().getString(R.string.msg_alarm_notification);
            // The message template receives the app name as its only format argument.
            String contentText = String.format(format, appName);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default"); // Android 26 or higher
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(appName);
            mBuilder.setContentText(contentText);
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setAutoCancel(true);
            NotificationManagerCompat nma = NotificationManagerCompat.from(context);
            // Because the id is fixed, a later alarm replaces the earlier notification instead of
            // adding a second one.
            int notificationID = 1;
            nma.notify(notificationID, mBuilder.build());
        }
    }
}
