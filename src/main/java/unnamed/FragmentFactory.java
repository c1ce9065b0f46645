/*
 * Creates a fragment from its class name.
 */
package unnamed;

/**
 * Unlike FragmentClassLoader, Class.forName here initializes the class before its no-argument
 * constructor runs; any reflective failure becomes IllegalStateException.
 */
public final class FragmentFactory {
    public Fragment instantiate(String className) {
        try {
            return (Fragment) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
