/*
 * Lays the window out behind the system bars and colours the bars with their scrims. This base
 * serves SDK levels below 28; the EdgeControllerApi classes adjust it for newer levels.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public class EdgeController {
    public void setUp(ColorPair statusBars, ColorPair navigationBars, Window window, View view,
                      boolean statusBarDark, boolean navigationBarDark) {
        layoutBehindBars(window, view, !statusBarDark, !navigationBarDark);
        window.setStatusBarColor(statusBars.scrim(statusBarDark));
        window.setNavigationBarColor(navigationBars.scrim(navigationBarDark));
    }

    protected void layoutBehindBars(Window window, View view, boolean lightStatusBar, boolean lightNavigationBar) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (lightNavigationBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        view.setSystemUiVisibility(flags);
    }

    public void applyToWindow(Window window) {
    }
}
