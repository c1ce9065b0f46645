/*
 * Activity callbacks that lower ProcessLifecycleOwner's started and resumed counts and send the
 * process-level ON_STOP. Before creation, each activity gets a ForegroundCallbacks instance, which
 * does the matching increments after start and resume. Counts therefore fall here and rise there.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

public final class ActivityLifecycleTracker extends ActivityCallbacksBase {
    final ProcessLifecycleOwner owner;
    public ActivityLifecycleTracker(ProcessLifecycleOwner owner){
        super();
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle bundle) {
        activity.getClass();
        // Below API 29, the report fragment is given the owner's initialization listener. getClass
        // throws NullPointerException if the fragment is not found.
        if(Build.VERSION.SDK_INT<29) {
            final Fragment frag = activity.getFragmentManager().findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag");
            frag.getClass();
            ((LifecycleReportFragment) frag).processListener = this.owner.initializationListener;
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        activity.getClass();
        // When the last resumed activity pauses, delayedPause is posted to run after 700 ms
        // instead of at once.
        --this.owner.resumedCount;
        if(owner.resumedCount==0){
            final Handler handler = this.owner.handler;
            handler.getClass();
            handler.postDelayed(this.owner.delayedPause,700L);
        }
    }

    @Override
    public void onActivityPreCreated(final Activity activity, final Bundle bundle) {
        activity.getClass();
        ActivityCallbackRegistrar.register(activity, new ForegroundCallbacks(this.owner));
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        activity.getClass();
        --this.owner.startedCount;
        // ON_STOP is sent only when no activity is started and the pause was already sent. Setting
        // stopSent then lets ForegroundCallbacks send ON_START on the next start.
        if(this.owner.startedCount==0&&this.owner.pauseSent) {
            this.owner.registry.dispatch(LifecycleEvent.ON_STOP);
            this.owner.stopSent = true;
        }
    }

}
