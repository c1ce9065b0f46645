/*
 * Registers lifecycle callbacks on one activity.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;

/**
 * Static pass-through to the activity-level registration method, which Android offers from API 29,
 * so the callbacks hear only that activity's events rather than the whole application's.
 */
public final class ActivityCallbackRegistrar {
    private ActivityCallbackRegistrar() {
    }

    public static void register(Activity activity, Application.ActivityLifecycleCallbacks callbacks) {
        activity.registerActivityLifecycleCallbacks(callbacks);
    }
}
