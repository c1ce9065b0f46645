/*
 * Lifecycle events that ProcessLifecycleOwner sends.
 */
package unnamed;

public enum LifecycleEvent {
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP
}
