// Stand-in for the ad network, which is not part of this project: no ad is ever loaded, so the
// ad container stays empty and hidden.
package net.mivorio.dev127586.app689033;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
