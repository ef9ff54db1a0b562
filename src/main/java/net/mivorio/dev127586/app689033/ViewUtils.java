/*
 * Static helpers for views: setting a background on any API level, changing a view's dimension
 * ratio inside a ConstraintLayout, and setting a TextView's bottom padding relative to its text
 * baseline.
 */
package net.mivorio.dev127586.app689033;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public final class ViewUtils {
	public static void setBackgroundCompat(View view, Drawable drawable) {
		// setBackground exists from API 16; older versions fall back to the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	public static void setConstraintDimension(View widget, String newDimension) {
		if (newDimension == null) {
			return;
		}
		ViewParent parent = widget.getParent();
		// Only views whose direct parent is a ConstraintLayout are changed; for any other view the
		// call returns without doing anything.
		if (!(parent instanceof ConstraintLayout)) {
			return;
		}

		ConstraintLayout layout = (ConstraintLayout) parent;
		ConstraintSet constraintSet = new ConstraintSet();
		// Cloning copies the layout's current constraints, so applying the set back changes only
		// this view's ratio.
		constraintSet.clone(layout);
		constraintSet.setDimensionRatio(widget.getId(), newDimension);
		constraintSet.applyTo(layout);
	}

	public static void setBaselinePaddingDp(TextView textView, float baselinePaddingDp) {
		// Converts to pixels and rounds to the nearest whole value, e.g. 3.6 px becomes 4.
		setBaselinePadding(textView, (int) (baselinePaddingDp * textView.getResources().getDisplayMetrics().density + 0.5));
	}

	public static void setBaselinePadding(TextView textView, int baselinePadding) {
		// With font padding disabled, the view's bottom edge sits at the font's descent, which the
		// calculation below relies on.
		textView.setIncludeFontPadding(false);

		// Subtract the font's descent (distance from baseline to bottom) from
		// the required baseline padding.
		Paint textPaint = textView.getPaint();
		Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
		// descent is positive below the baseline; for example, a 12 px target with a 4 px descent
		// gives 8 px of padding.
		int bottomPadding = baselinePadding - fontMetrics.descent;
		// The padding never drops below fontMetrics.bottom; for example, with bottom 5 and a
		// computed value of 3, 5 is used.
		if (bottomPadding < fontMetrics.bottom) {
			bottomPadding = fontMetrics.bottom;
		}
		textView
        .setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                textView.getPaddingRight(), bottomPadding);
	}
}
