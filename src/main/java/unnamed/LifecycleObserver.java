/*
 * Follows the lifecycle of one LifecycleSource.
 */
package unnamed;

public final class LifecycleObserver {
    public final LifecycleSource source;

    public LifecycleObserver(LifecycleSource source) {
        this.source = source;
    }
}
