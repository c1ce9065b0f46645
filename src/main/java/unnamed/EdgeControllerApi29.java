/*
 * SDK 29: the system's own contrast scrim is turned off for the status bar, and for the navigation
 * bar when it is given a transparent scrim.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

public class EdgeControllerApi29 extends EdgeControllerApi28 {
    @Override
    public void setUp(ColorPair statusBars, ColorPair navigationBars, Window window, View view,
                      boolean statusBarDark, boolean navigationBarDark) {
        super.setUp(statusBars, navigationBars, window, view, statusBarDark, navigationBarDark);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(navigationBars.scrim(navigationBarDark) == Color.TRANSPARENT);
    }
}
