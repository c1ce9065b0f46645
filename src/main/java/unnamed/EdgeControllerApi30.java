/*
 * SDK 30: the window stops fitting the system bars, and the bars' icon colours are set through its
 * insets controller.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public class EdgeControllerApi30 extends EdgeControllerApi29 {
    @Override
    protected void layoutBehindBars(Window window, View view, boolean lightStatusBar, boolean lightNavigationBar) {
        window.setDecorFitsSystemWindows(false);
        WindowInsetsController insets = window.getInsetsController();
        if (insets != null) {
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            int appearance = (lightStatusBar ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                    | (lightNavigationBar ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            insets.setSystemBarsAppearance(appearance, mask);
        }
    }
}
