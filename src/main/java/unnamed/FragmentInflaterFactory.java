/*
 * Inflater hook that handles two tags: the TagView class name, which it builds with the fragment
 * manager, and "fragment", whose class name, id and tag come from the XML attributes. A fragment
 * class must load and extend Fragment. The id, tag and parent id are then checked against the
 * fragment manager and its registry before its factory is asked to instantiate the class. Any
 * other tag returns null, so the inflater falls back to its default handling.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public final class FragmentInflaterFactory implements LayoutInflater.Factory2 {
    public final FragmentManagerImpl fragmentManager;

    public FragmentInflaterFactory(FragmentManagerImpl fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final View onCreateView(String name, Context context, AttributeSet attributes) {
        return onCreateView(null, name, context, attributes);
    }

    @Override
    public final View onCreateView(View parent, String name, Context context, AttributeSet attributes) {
        if (TagView.class.getName().equals(name)) {
            return new TagView(context, attributes, fragmentManager);
        }
        if (!"fragment".equals(name)) {
            return null;
        }
        // The plain class attribute takes precedence; the styled value at index 0 is read only
        // when it is absent.
        String className = attributes.getAttributeValue(null, "class");
        TypedArray styled = context.obtainStyledAttributes(attributes, FragmentStyleables.ATTRS);
        if (className == null) {
            className = styled.getString(0);
        }
        // A missing id yields View.NO_ID, which the checks below treat as no id.
        int resourceId = styled.getResourceId(1, View.NO_ID);
        String tag = styled.getString(2);
        // Recycled as soon as the three values are read, before any return path.
        styled.recycle();
        if (className == null) {
            return null;
        }
        boolean isFragment;
        try {
            isFragment = Fragment.class.isAssignableFrom(FragmentClassLoader.loadClass(context.getClassLoader(), className));
        } catch (ClassNotFoundException ignored) {
            isFragment = false;
        }
        if (!isFragment) {
            return null;
        }
        // Without a parent this is 0, so the check below can only fire for a parent whose id is
        // View.NO_ID. Example: such a parent with no android:id and no android:tag (null) throws.
        int parentId = parent != null ? parent.getId() : 0;
        if (parentId == View.NO_ID && resourceId == View.NO_ID && tag == null) {
            throw new IllegalArgumentException(attributes.getPositionDescription() + ": Must specify unique android:id, android:tag, or have a parent with an id for " + className);
        }
        if(resourceId!=View.NO_ID)fragmentManager.findExistingFragment();
        // With a tag, the added list is scanned from its end and then the active map's values are
        // scanned. The first non-null entry in either calls Failures.fail() and returns null.
        if (tag != null) {
            FragmentRegistry registry = fragmentManager.registry;
            ArrayList<Fragment> added = registry.added;
            int index = added.size() - 1;
            while (true) {
                if (index < 0) {
                    Iterator<Fragment> it = registry.active.values().iterator();
                    while (it.hasNext()) {
                        if (it.next() != null) {
                            Failures.fail();
                            return null;
                        }
                    }
                    break;
                }
                if (added.get(index) != null) {
                    Failures.fail();
                    return null;
                }
                index--;
            }
        }
        if (parentId != View.NO_ID) {
            fragmentManager.findExistingFragment();
        }
        this.fragmentManager.factory.instantiate(className);
        throw null;
    }

}
