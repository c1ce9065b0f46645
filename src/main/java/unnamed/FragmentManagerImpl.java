/*
 * Fragment manager that FragmentInflaterFactory consults: its registry of fragments and the
 * factory that instantiates them.
 */
package unnamed;

public final class FragmentManagerImpl {
    public final FragmentRegistry registry = new FragmentRegistry();
    public final FragmentFactory factory = new FragmentFactory();

    // No fragment is kept under an id here, so none is found.
    public Fragment findExistingFragment() {
        return null;
    }
}
