package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A specialised {@link GridLayoutManager} that determines its spanCount by comparing the
 * width of the containing RecyclerView with a desired column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Shadows the span count of the superclass; setSpanCount keeps the two equal.
     */
    protected int spanCount;
    /**
     * The span count given for the upright screen; each landscape count is worked out from it.
     */
    private final int uprightSpanCount;
    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView;

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself so the count is recomputed once per layout that was
                // waited for.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // Non-deprecated method needed for API v16 onwards
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(uprightSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        uprightSpanCount = spanCount;
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Calculates the number of columns for the RecyclerView once it has a width.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rcView = recyclerView.get();
        if (rcView == null) {
            return spanCount;
        }

        int newSpanCount = spanCount;

        if (rcView.getWidth() == 0) {
            // Width hasn't yet been calculated, so listen for that happening so the spanCount can be recalculated
            rcView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(rcView));
        } else {
            // Now that we have a width, recalculate how many columns we should have.
            Context context = rcView.getContext();
            if (ThemeUtils.isLandscape(context)) {
                int viewWidth = rcView.getWidth();
                // The target column width comes from the reference width split across the upright
                // number of columns.
                int desiredColumnWidth = ThemeUtils.getReferenceWidth(context) / spanCount;
                int prevDiff = Integer.MAX_VALUE;
                int closestSpanCount = newSpanCount;
                int smallestDiff = Integer.MAX_VALUE;
                // Try up to 8 extra columns, stopping once the difference starts growing
                for (int index = 0; index < 9; index++) {
                    int hypotheticalNewSpanCount = spanCount + index;
                    int currentColumnWidth = viewWidth / (hypotheticalNewSpanCount);
                    int diff = Math.abs(currentColumnWidth - desiredColumnWidth);
                    if (diff < smallestDiff) {
                        smallestDiff = diff;
                        closestSpanCount = hypotheticalNewSpanCount;
                    } else {
                        if (diff > prevDiff) {
                            break;
                        }
                    }
                    prevDiff = diff;
                }
                newSpanCount = closestSpanCount;
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<>(recyclerView);

        // Do initial calculation
        setSpanCount(computeSpanCount(uprightSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
