/*
 * Attributes of a fragment tag: class name, id and tag, in the order FragmentInflaterFactory reads
 * them.
 */
package unnamed;

public final class FragmentStyleables {
    public static final int[] ATTRS = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};

    private FragmentStyleables() {
    }
}
