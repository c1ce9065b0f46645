/*
 * Hidden view kept on the decor view so that edge-to-edge is applied again when the configuration,
 * and with it the theme, changes.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

public final class EdgeToEdgeView extends View {
    public final EdgeToEdgeApplier applier;

    public EdgeToEdgeView(EdgeToEdgeApplier applier, Context context) {
        super(context);
        this.applier = applier;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applier.run();
    }
}
