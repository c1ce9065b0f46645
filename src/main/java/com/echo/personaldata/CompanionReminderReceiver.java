/*
 * Turns a reminder broadcast into a notification for its period, then sets up the next reminder
 * and refreshes the widgets. The period extra selects content from CompanionStorage and a request
 * and notification ID. Tapping the notification opens MainActivity with a record action. The
 * notification is skipped without permission, but the later steps still run.
 */
package com.echo.personaldata;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

import unnamed.CompanionStorage;

public class CompanionReminderReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String period = intent.getStringExtra("period");
        // Nothing happens without a period: no channel, no notification, no re-save and no widget
        // refresh.
        if (period == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Creating a channel that already exists with this ID does not make a duplicate, so
            // this is safe to repeat on every reminder.
            NotificationChannel channel = new NotificationChannel(
                    "echo-companion-reminders",
                    "回声伙伴提醒",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("每日复盘、计划进度和伙伴提示");
            manager.createNotificationChannel(channel);
        }

        JSONObject content = CompanionStorage.getCompanionContent(context, period);
        String title = content.optString("title", "回声伙伴");
        String message = content.optString("message", "今天发生了什么？记一句就好。");
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // releases posting is always allowed.
        boolean canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (canNotify) {
            Intent open = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("companion_action", "record");
            // morning maps to 7101 and midday to 7102; any other period, evening included, maps to
            // 7103. Each period therefore keeps its own PendingIntent under FLAG_UPDATE_CURRENT.
            int requestCode = "morning".equals(period) ? 7101 : ("midday".equals(period) ? 7102 : 7103);
            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    requestCode,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Notification notification = new Notification.Builder(context, "echo-companion-reminders")
                    .setSmallIcon(R.drawable.ic_stat_echo)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build();
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // This uses the same mapping as the request code, so a new reminder for a period
                // replaces that period's earlier notification instead of stacking.
                int notificationId = "morning".equals(period) ? 7101 : ("midday".equals(period) ? 7102 : 7103);
                notificationManager.notify(notificationId, notification);
            }
        }

        // Passes the stored time for this period back to saveReminderTime, using 21:00 when the
        // entry has no time. Periods with no stored entry are skipped.
        JSONObject reminders = CompanionStorage.loadPreferences(context).optJSONObject("reminders");
        JSONObject reminder = reminders == null ? null : reminders.optJSONObject(period);
        if (reminder != null) {
            CompanionStorage.saveReminderTime(context, period, reminder.optString("time", "21:00"));
        }
        EchoCompanionWidgetProvider.refreshWidgets(context);
    }
}
