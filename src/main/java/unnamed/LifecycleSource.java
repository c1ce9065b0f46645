/*
 * Something whose lifecycle a LifecycleObserver follows.
 */
package unnamed;

public class LifecycleSource {
}
