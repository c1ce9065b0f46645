/*
 * Process-wide lifecycle counts and flags that ActivityLifecycleTracker and ForegroundCallbacks
 * keep. When the last activity pauses, delayedPause sends ON_PAUSE unless one resumes first.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class ProcessLifecycleOwner {
    public final LifecycleRegistry registry = new LifecycleRegistry();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Object initializationListener;
    public int startedCount;
    public int resumedCount;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final Runnable delayedPause = () -> {
        if (resumedCount == 0) {
            pauseSent = true;
            registry.dispatch(LifecycleEvent.ON_PAUSE);
        }
    };

    public void activityResumed() {
        ++resumedCount;
        if (resumedCount == 1) {
            if (pauseSent) {
                registry.dispatch(LifecycleEvent.ON_RESUME);
                pauseSent = false;
            } else {
                handler.removeCallbacks(delayedPause);
            }
        }
    }
}
