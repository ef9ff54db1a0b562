// Stand-in for the analytics service, which is not part of this project: each event is written
// to the log instead.
package net.mivorio.dev127586.app689033;

import android.util.Log;

public final class Analytics {
    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
