/*
 * Owner of a lifecycle registry.
 */
package unnamed;

public class LifecycleOwnerImpl {
    private final LifecycleRegistry registry = new LifecycleRegistry();

    public LifecycleRegistry lifecycle() {
        return registry;
    }
}
