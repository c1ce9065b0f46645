/*
 * Container view that FragmentInflaterFactory builds with its fragment manager.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that adds only the fragment manager passed at construction; the field is final and
 * is read by callers.
 */
public final class TagView extends FrameLayout {
    public final FragmentManagerImpl fragmentManager;

    public TagView(Context context, AttributeSet attributes, FragmentManagerImpl fragmentManager) {
        super(context, attributes);
        this.fragmentManager = fragmentManager;
    }
}
