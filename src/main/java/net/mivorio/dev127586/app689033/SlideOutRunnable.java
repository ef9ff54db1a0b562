package net.mivorio.dev127586.app689033;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the slide-out animation of an overlay view.
 */
final class SlideOutRunnable implements Runnable {
    private final View view;
    private final Animation slide;

    SlideOutRunnable(View view, Animation slide) {
        this.view = view;
        this.slide = slide;
    }

    @Override
    public void run() {
        // Once the slide ends, the view is still visible unless a listener such as
        // SlideOutListener hides it.
        view.startAnimation(slide);
    }
}
