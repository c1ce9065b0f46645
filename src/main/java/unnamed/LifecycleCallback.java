/*
 * Callback registered on a LifecycleOwnerImpl's lifecycle.
 */
package unnamed;

public final class LifecycleCallback {
    public final LifecycleOwnerImpl owner;
    public final byte kind;

    public LifecycleCallback(LifecycleOwnerImpl owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }
}
