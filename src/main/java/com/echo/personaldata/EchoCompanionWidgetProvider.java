/*
 * Renders the companion home-screen widget. Each instance shows the evening prompt from
 * CompanionStorage and opens MainActivity with a record action when tapped. refreshWidgets lets
 * receivers redraw every placed widget without waiting for a system update.
 */
package com.echo.personaldata;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import unnamed.CompanionStorage;

public class EchoCompanionWidgetProvider extends AppWidgetProvider {
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, EchoCompanionWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(provider);
        // With no widgets placed, nothing is built or read from storage.
        if (ids.length > 0) {
            // Calls onUpdate directly on a fresh provider instead of sending an update broadcast;
            // the provider keeps no state, so a new instance works.
            new EchoCompanionWidgetProvider().onUpdate(context, manager, ids);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_companion);
            views.setTextViewText(R.id.widget_companion_title, "回声伙伴");
            // Uses the evening content's message even for morning or midday reminders. An absent
            // or empty message falls back to the fixed prompt below.
            String prompt = CompanionStorage.getCompanionContent(context, "evening").optString("message", "");
            if (prompt.isEmpty()) {
                prompt = "今天发生了什么？记一句，晚上再慢慢整理。";
            }
            views.setTextViewText(R.id.widget_companion_message, prompt);

            Intent intent = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("companion_action", "record");
            // Request code 0 keeps this PendingIntent apart from the notification ones (7101 to
            // 7103), even though the Intent is the same. Both the whole widget and its record
            // button share it.
            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.widget_companion_root, pending);
            views.setOnClickPendingIntent(R.id.widget_companion_record, pending);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
