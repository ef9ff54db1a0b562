package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme of a context.
 */
public final class ThemeUtils {
    /**
     * The resource an attribute of the theme points to, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is also 0 when the attribute holds a literal value rather than a reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with a style, such as a theme overlay, applied over its theme.
     */
    public static Context getThemedContext(Context context, int styleResId) {
        // A new wrapper on every call; the style is applied over the context's own theme.
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        TypedValue value = new TypedValue();
        // Checked first because, for an unset attribute, getAttrColor would return data 0, which
        // is transparent black.
        if (!themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return fallback;
        }
        return getAttrColor(themed, android.R.attr.textColorSecondary);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width in pixels the screen has upright, which column widths are measured against.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is used, so orientation does not matter: 1080x1920 gives 1080 either
        // way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The colour of a theme attribute; for a colour state list, its default colour.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The result is ignored; for an unset attribute data stays 0.
        context.getTheme().resolveAttribute(attr, value, true);
        // A reference, whether to a plain colour or to a state list, is read through a colour
        // state list; a literal colour is in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
