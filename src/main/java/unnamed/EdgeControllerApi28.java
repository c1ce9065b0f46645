/*
 * SDK 28: content may also extend into a display cutout on the short edges.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

public class EdgeControllerApi28 extends EdgeController {
    @Override
    public void applyToWindow(Window window) {
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
