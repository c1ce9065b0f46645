/*
 * Loads a fragment class by name without initializing it.
 */
package unnamed;

public final class FragmentClassLoader {
    private FragmentClassLoader() {
    }

    public static Class<?> loadClass(ClassLoader classLoader, String className) throws ClassNotFoundException {
        return Class.forName(className, false, classLoader);
    }
}
