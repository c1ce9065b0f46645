/*
 * Inflater hook that handles two tags: the TagView class name, which it builds with the fragment
 * manager, and "fragment", whose class name, id and tag come from the XML attributes. A fragment
 * class must load and extend Fragment2. The id, tag and parent id are then checked against the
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
import java.util.HashMap;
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
    public final View onCreateView(View view, String str, Context context, AttributeSet attributeSet) {
        if (TagView.class.getName().equals(str)) {
            return new TagView(context, attributeSet, fragmentManager);
        }
        if (!"fragment".equals(str)) {
            return null;
        }
        // The plain class attribute takes precedence; the styled value at index 0 is read only
        // when it is absent.
        String className = attributeSet.getAttributeValue(null, "class");
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, FragmentStyleables.ATTRS);
        if (className == null) {
            className = obtainStyledAttributes.getString(0);
        }
        // A missing id yields -1, which the checks below treat as no id.
        int resourceId = obtainStyledAttributes.getResourceId(1, -1);
        String tag = obtainStyledAttributes.getString(2);
        // Recycled as soon as the three values are read, before any return path.
        obtainStyledAttributes.recycle();
        if (className == null) {
            return null;
        }
        boolean isAssignableFrom;
        try {
            ClassLoader classLoader = context.getClassLoader();
            isAssignableFrom = Fragment2.class.isAssignableFrom(FragmentClassLoader.loadClass(classLoader, className));
        } catch (ClassNotFoundException unused) {
            isAssignableFrom = false;
        }
        if (!isAssignableFrom) {
            return null;
        }
        // Without a parent this is 0, so the check below can only fire for a parent whose id is
        // -1. Example: a parent with id -1, no android:id (-1) and no android:tag (null) throws.
        int i = view != null ? view.getId() : 0;
        if (i == -1 && resourceId == -1 && tag == null) {
            throw new IllegalArgumentException(attributeSet.getPositionDescription() + ": Must specify unique android:id, android:tag, or have a parent with an id for " + className);
        }
        if(resourceId!=-1)fragmentManager.findExistingFragment();
        // With a tag, the added list is scanned from its end and then the active map's values are
        // scanned. The first non-null entry in either calls Failures.fail() and returns null.
        if (tag != null) {
            FragmentRegistry fragmentRegistry = fragmentManager.registry;
            ArrayList added = (ArrayList) fragmentRegistry.added;
            int size = added.size() - 1;
            while (true) {
                if (size < 0) {
                    Iterator it = ((HashMap) fragmentRegistry.active).values().iterator();
                    while (it.hasNext()) {
                        if (it.next() != null) {
                            Failures.fail();
                            return null;
                        }
                    }
                    break;
                }
                if (added.get(size) != null) {
                    Failures.fail();
                    return null;
                }
                size--;
            }
        }
        if (i != -1) {
            fragmentManager.findExistingFragment();
        }
        context.getClassLoader();
        this.fragmentManager.factory.instantiate(className);
        throw null;
    }

}
