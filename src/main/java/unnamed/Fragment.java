/*
 * Base class of the fragments that FragmentInflaterFactory accepts.
 */
package unnamed;

public class Fragment {
}
