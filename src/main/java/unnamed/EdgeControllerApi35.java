/*
 * SDK 35: content extends into display cutouts on every edge.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

public class EdgeControllerApi35 extends EdgeControllerApi30 {
    @Override
    public void applyToWindow(Window window) {
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
