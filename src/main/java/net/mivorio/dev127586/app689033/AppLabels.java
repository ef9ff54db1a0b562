package net.mivorio.dev127586.app689033;

import android.content.Context;

/**
 * The app's name, for texts that need one.
 */
public final class AppLabels {
    /**
     * The string resource of the app's label, 0 when the label is not a resource.
     */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Uses the label's string resource when labelRes is not 0; otherwise the package manager loads
     * the label, which may be plain text.
     */
    public static String getLabel(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
