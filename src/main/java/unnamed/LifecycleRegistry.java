/*
 * Holds the last dispatched lifecycle event and the callbacks registered on a lifecycle.
 */
package unnamed;

import java.util.ArrayList;

public final class LifecycleRegistry {
    public final ArrayList<LifecycleCallback> callbacks = new ArrayList<>();
    public LifecycleEvent current;

    public void dispatch(LifecycleEvent event) {
        current = event;
    }

    public void register(LifecycleCallback callback) {
        callbacks.add(callback);
    }
}
