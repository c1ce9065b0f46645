/*
 * Keeps the companion's preferences and content in shared preferences and schedules its daily
 * reminders. Preferences hold {"reminders": {period: {"time": "HH:mm", "enabled": bool}}} for the
 * periods morning, midday and evening; content holds {period: {"title", "message"}}. Each enabled
 * reminder has one alarm at the next occurrence of its time, which fires CompanionReminderReceiver.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.echo.personaldata.CompanionReminderReceiver;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CompanionStorage {
    private static final String PREFS = "echo-companion";
    private static final String PREFERENCES_KEY = "preferences";
    private static final String CONTENT_KEY = "content";

    private CompanionStorage() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject read(Context context, String key) {
        try {
            return new JSONObject(store(context).getString(key, "{}"));
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    public static JSONObject loadPreferences(Context context) {
        return read(context, PREFERENCES_KEY);
    }

    // Saves the preferences whole and schedules their reminders again.
    public static void savePreferences(Context context, JSONObject preferences) {
        store(context).edit().putString(PREFERENCES_KEY, preferences.toString()).commit();
        scheduleReminders(context);
    }

    public static void saveCompanionContent(Context context, JSONObject content) {
        store(context).edit().putString(CONTENT_KEY, content.toString()).commit();
    }

    // The period's title and message, or an empty object when none was saved.
    public static JSONObject getCompanionContent(Context context, String period) {
        JSONObject content = read(context, CONTENT_KEY).optJSONObject(period);
        return content == null ? new JSONObject() : content;
    }

    public static void scheduleReminders(Context context) {
        JSONObject reminders = loadPreferences(context).optJSONObject("reminders");
        if (reminders == null) {
            return;
        }
        Iterator<String> periods = reminders.keys();
        while (periods.hasNext()) {
            String period = periods.next();
            JSONObject reminder = reminders.optJSONObject(period);
            if (reminder != null) {
                scheduleReminder(context, period, reminder);
            }
        }
    }

    // Stores the period's time, then sets its alarm.
    public static void saveReminderTime(Context context, String period, String time) {
        JSONObject preferences = loadPreferences(context);
        JSONObject reminder;
        try {
            JSONObject reminders = preferences.optJSONObject("reminders");
            if (reminders == null) {
                reminders = new JSONObject();
                preferences.put("reminders", reminders);
            }
            reminder = reminders.optJSONObject(period);
            if (reminder == null) {
                reminder = new JSONObject();
                reminders.put(period, reminder);
            }
            reminder.put("time", time);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        store(context).edit().putString(PREFERENCES_KEY, preferences.toString()).commit();
        scheduleReminder(context, period, reminder);
    }

    // Sets the period's alarm for the next time the clock shows its time; a disabled reminder has
    // its alarm cancelled instead.
    private static void scheduleReminder(Context context, String period, JSONObject reminder) {
        Intent intent = new Intent(context, CompanionReminderReceiver.class).putExtra("period", period);
        int requestCode = "morning".equals(period) ? 7101 : ("midday".equals(period) ? 7102 : 7103);
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (!reminder.optBoolean("enabled", true)) {
            alarms.cancel(pending);
            return;
        }
        String[] parts = reminder.optString("time", "21:00").split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        at.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarms.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pending);
    }
}
