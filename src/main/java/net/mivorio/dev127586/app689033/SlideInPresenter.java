/*
 * Base class for overlays that inflate a layout into a root view and can slide it away after a
 * delay. Subclasses supply the layout, an enabled check and a hook for the newly inflated view.
 * show inflates the layout and adds the view to rootView. For the top or bottom positions with
 * auto-hide enabled for the activity, it also schedules a slide-out animation 20 seconds later.
 * The activity lifecycle hooks are empty here, so subclasses can override them.
 */
package net.mivorio.dev127586.app689033;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideInPresenter {
    OverlayHost host;
    boolean shown = false;
    boolean hidden = false;

    protected abstract boolean onViewInflated(Activity activity, View view);
    protected abstract boolean isEnabled();
    protected abstract int getLayoutRes();

    public boolean show(Activity activity, ViewGroup rootView, int position) {
        if ((activity == null) || (rootView == null)) {
            return false;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = null;
        int layoutId = getLayoutRes();

        // When the presenter is disabled, nothing is inflated and show returns false, even if it
        // was given a valid activity and root view.
        if (isEnabled() && (inflater != null)) {
            // Inflating with a null parent ignores the layout root's layout attributes; addView
            // then gives the view the root view's default layout parameters.
            view = inflater.inflate(layoutId, null);
            if (view != null) {
                // The result of onViewInflated is ignored, and the view is added either way.
                onViewInflated(activity, view);
            }
        }
        if (view != null) {
            rootView.addView(view);
            // after a delay, slide the view out of sight in the direction of its edge
            switch (position) {
                case Overlay.Position.TOP: {
                    if (Overlay.AutoHide.isEnabled(activity)) {
                        Handler handler = new Handler();
                        // Moves the view from its current place to one full view height upward,
                        // measured relative to the view's own size.
                        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        slide.setDuration(500L);
                        slide.setInterpolator(new AccelerateInterpolator(1.0f));
                        slide.setAnimationListener(new SlideOutListener(view));
                        SlideOutRunnable hideRunnable = new SlideOutRunnable(view, slide);
                        // The runnable receives the view and the animation, and is posted to run
                        // 20 000 ms after the view is added.
                        handler.postDelayed(hideRunnable, 20000L);
                    }
                    break;
                }
                case Overlay.Position.BOTTOM: {
                    if (Overlay.AutoHide.isEnabled(activity)) {
                        Handler handler = new Handler();
                        // Same as the top case, except the end offset is +1.0, one view height
                        // downward.
                        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                        slide.setDuration(500L);
                        slide.setInterpolator(new AccelerateInterpolator(1.0f));
                        slide.setAnimationListener(new SlideOutListener(view));
                        SlideOutRunnable hideRunnable = new SlideOutRunnable(view, slide);
                        handler.postDelayed(hideRunnable, 20000L);
                    }
                    break;
                }
                // Any other position leaves the view where it is, with no auto-hide.
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    protected void onActivityPaused(Activity activity) { }
    protected void onActivityResumed(Activity activity) { }
    protected void onActivityAttached(Activity activity) { }
}
