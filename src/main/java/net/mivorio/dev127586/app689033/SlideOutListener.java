package net.mivorio.dev127586.app689033;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides an overlay view once its slide-out animation ends.
 */
final class SlideOutListener implements Animation.AnimationListener {
    /**
     * Only the end callback acts; start and repeat are ignored.
     */
    private final View view;

    SlideOutListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the overlay also gives up its layout space.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
