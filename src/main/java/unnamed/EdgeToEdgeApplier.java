/*
 * Runnable that applies edge-to-edge to the activity's window with the scrims that suit the
 * current theme. MainActivity runs it at creation and EdgeToEdgeView again on each configuration
 * change.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

public final class EdgeToEdgeApplier implements Runnable {
    public final EdgeController controller;
    public final ColorPair statusBars;
    public final ColorPair navigationBars;
    public final Activity activity;
    public final View view;
    public final byte kind;

    public EdgeToEdgeApplier(EdgeController controller, ColorPair statusBars, ColorPair navigationBars,
                             Activity activity, View view, byte kind) {
        this.controller = controller;
        this.statusBars = statusBars;
        this.navigationBars = navigationBars;
        this.activity = activity;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        Resources resources = view.getResources();
        controller.setUp(statusBars, navigationBars, activity.getWindow(), view,
                statusBars.state.isDark(resources), navigationBars.state.isDark(resources));
    }
}
