package net.mivorio.dev127586.app689033;

import android.app.Activity;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * Where an overlay view sits, and whether it slides away by itself.
 */
public final class Overlay {
    /**
     * Plain int constants; no other value is defined as a position.
     */
    public static final class Position {
        public static final int TOP = 1;
        public static final int BOTTOM = 2;
    }

    public static final class AutoHide {
        /**
         * Overlays slide away by themselves, except while touch exploration (a screen reader) is
         * on, so that its user can still reach them.
         */
        public static boolean isEnabled(Activity activity) {
            AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(
                    Context.ACCESSIBILITY_SERVICE);
            // No accessibility service counts as touch exploration being off, so overlays hide by
            // themselves.
            return accessibility == null || !accessibility.isTouchExplorationEnabled();
        }
    }
}
