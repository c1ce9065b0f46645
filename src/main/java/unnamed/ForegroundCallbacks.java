/*
 * Post-start and post-resume callbacks that raise ProcessLifecycleOwner's counts, while resume
 * handling is left to owner.activityResumed.
 */
package unnamed;

import android.app.Activity;

public final class ForegroundCallbacks extends ActivityCallbacksBase {
    final ProcessLifecycleOwner owner;
    public ForegroundCallbacks(ProcessLifecycleOwner owner){
        super();
        this.owner = owner;
    }


    @Override
    public void onActivityPostResumed(final Activity activity) {
        activity.getClass();
        owner.activityResumed();
    }

    @Override
    public void onActivityPostStarted(final Activity activity) {
        activity.getClass();
        ++this.owner.startedCount;
        // ON_START goes out only on the change from 0 to 1 started activities after an ON_STOP.
        // Clearing stopSent keeps the two events paired.
        if(this.owner.startedCount==1&&this.owner.stopSent){
            this.owner.registry.dispatch(LifecycleEvent.ON_START);
            this.owner.stopSent = false;
        }
    }

}
