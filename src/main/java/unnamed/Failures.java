/*
 * Ends a path that must not be reached.
 */
package unnamed;

public final class Failures {
    private Failures() {
    }

    public static void fail() {
        throw new IllegalStateException();
    }
}
