/*
 * Creates a fragment from its class name.
 */
package unnamed;

public final class FragmentFactory {
    public Fragment2 instantiate(String className) {
        try {
            return (Fragment2) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
