/*
 * ComponentBase subclass that declares nothing of its own and keeps all inherited behavior.
 */
package unnamed;

public final class EmptyComponent extends ComponentBase {
}
