/*
 * Fragment that reports an activity's lifecycle; holds the process owner's initialization
 * listener below SDK 29.
 */
package unnamed;

import android.app.Fragment;

public class LifecycleReportFragment extends Fragment {
    public Object processListener;
}
