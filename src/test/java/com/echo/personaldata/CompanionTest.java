/*
 * Checks the companion reminders under Robolectric: preferences saved through the
 * EchoCompanionNative interface come back unchanged and schedule an alarm, a fired reminder shows
 * a notification and schedules the next one, and the home screen widget shows saved content and
 * its record button relaunches MainActivity so the page receives a record action. Setup goes
 * either through the shadowed web view's interface or straight into the "echo-companion" shared
 * preferences.
 */
package com.echo.personaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.RobolectricTestRunner;

import unnamed.CompanionBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class CompanionTest {
    /**
     * Shared content JSON; its evening message is what both the notification and the widget are
     * expected to show.
     */
    private static final String CONTENT = "{\"evening\":{\"title\":\"晚间复盘\",\"message\":\"今天最开心的一件事？\"}}";

    private static CompanionBridge companion(MainActivity activity) {
        return (CompanionBridge) shadowOf(activity.bridge.webView).getJavascriptInterface("EchoCompanionNative");
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    @Test
    public void savedPreferencesComeBackAndScheduleAlarm() {
        CompanionBridge companion = companion(Page.start().get());
        // Morning is disabled, so only the enabled evening reminder may produce an alarm, hence
        // exactly one.
        String preferences = "{\"reminders\":{\"evening\":{\"time\":\"21:30\",\"enabled\":true},\"morning\":{\"time\":\"08:00\",\"enabled\":false}}}";
        assertEquals("{\"saved\":true}", companion.savePreferences(preferences));
        assertEquals(preferences, companion.loadPreferences());
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger must lie in the future, so at 22:00 the alarm is expected at 21:30 on the
        // next day.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CompanionReminderReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("evening", fired.getStringExtra("period"));
        // A time that is not a clock time is refused with saved false; only the start of the
        // answer is checked, so the error text may vary.
        assertTrue(companion.savePreferences("{\"reminders\":{\"evening\":{\"time\":\"late\"}}}").startsWith("{\"saved\":false"));
    }

    @Test
    public void reminderShowsNotificationAndSchedulesNextOne() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // commit writes synchronously, so the receiver called right after reads both keys.
        app.getSharedPreferences("echo-companion", Context.MODE_PRIVATE).edit()
                .putString("preferences", "{\"reminders\":{\"evening\":{\"time\":\"21:00\"}}}")
                .putString("content", CONTENT).commit();
        // The receiver is called directly with just the period extra; no alarm has to fire.
        new CompanionReminderReceiver().onReceive(app, new Intent().putExtra("period", "evening"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7103);
        assertEquals("晚间复盘", shadowOf(notification).getContentTitle().toString());
        assertEquals("今天最开心的一件事？", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("record", open.getStringExtra("companion_action"));
        // After showing the notification, the receiver is expected to schedule the evening
        // reminder again.
        assertEquals("evening", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("period"));
    }

    @Test
    public void widgetShowsContentAndRecordReachesPage() {
        Application app = RuntimeEnvironment.getApplication();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EchoCompanionWidgetProvider.class, R.layout.widget_companion);
        // Saving content should refresh the widget created above, so its view already shows the
        // message.
        assertEquals("{\"saved\":true}", companion(Page.start().get()).saveContent(CONTENT));
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("回声伙伴", ((TextView) view.findViewById(R.id.widget_companion_title)).getText().toString());
        assertEquals("今天最开心的一件事？", ((TextView) view.findViewById(R.id.widget_companion_message)).getText().toString());
        view.findViewById(R.id.widget_companion_record).performClick();
        // The click should start MainActivity; that intent is reused below to launch a fresh
        // activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Earlier recorded scripts are cleared so what is awaited next comes from the relaunched
        // activity.
        Page.scripts.clear();
        Robolectric.buildActivity(MainActivity.class, started).setup();
        // One second of main-looper time lets delayed posts from the launch run before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Page.await("window.EchoCompanionEvents.action(\"record\")");
    }
}
