package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExtraLinearLayoutParams extends LinearLayout.LayoutParams {
    public ExtraLinearLayoutParams(int width, int height) {
        super(width, height);
    }

    public ExtraLinearLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ExtraLinearLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }

    public ExtraLinearLayoutParams(ViewGroup.MarginLayoutParams layoutParams) {
        super(layoutParams);
    }
}
