/*
 * Shared edge-to-edge settings: the default navigation bar scrims for light and dark themes, and
 * the EdgeController that MainActivity picks once for the SDK level.
 */
package unnamed;

import android.graphics.Color;

public final class SystemBars {
    public static final int defaultLightScrim = Color.argb(0xe6, 0xff, 0xff, 0xff);
    public static final int defaultDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b);
    public static EdgeController controller;

    private SystemBars() {
    }
}
