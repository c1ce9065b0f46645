/*
 * The fragments that a FragmentManagerImpl has added and the active ones by key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class FragmentRegistry {
    public final ArrayList<Fragment> added = new ArrayList<>();
    public final HashMap<String, Fragment> active = new HashMap<>();
}
