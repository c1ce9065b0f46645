/*
 * Base class of EmptyComponent.
 */
package unnamed;

public class ComponentBase {
}
