/*
 * Tells whether the current configuration uses the dark theme.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class ColorState {
    public boolean isDark(Resources resources) {
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
