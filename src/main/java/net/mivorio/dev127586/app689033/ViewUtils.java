package net.mivorio.dev127586.app689033;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.a_2;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public final class ViewUtils {
	/**
	 * setBackground exists only from API 16; older versions use the deprecated setter.
	 */
	public static void setBackgroundCompat(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Rebuilds a constraint set from the live state of every sibling and then changes only the
	 * widget's dimension, so the other children keep their current layout when it is applied.
	 */
	public static void setConstraintDimension(View widget, String newDimension) {
		if (newDimension == null) {
			return;
		}
		ViewParent parent = widget.getParent();
		if (!(parent instanceof ConstraintLayout)) {
			return;
		}

		ConstraintLayout layout = (ConstraintLayout) parent;
		a_2 constraintSet = new a_2();

		final int paramCount = layout.getChildCount();
		constraintSet.a.clear();

		for (int i = 0; i < paramCount; i++) {
			View view = layout.getChildAt(i);
			ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) view.getLayoutParams();
			final int childId = view.getId();
			if (childId == ConstraintLayout.LayoutParams.UNSET) {
				// Building the set needs an id on every child, and a child with no id aborts the
				// whole call.
				throw new RuntimeException("All children of ConstraintLayout must have ids to use ConstraintSet");
			}
			if (!constraintSet.a.containsKey(childId)) {
				constraintSet.a.put(childId, new a_2.a_3((byte) 0));
			}
			final a_2.a_3 constraint = constraintSet.a.get(childId);
			constraint.a(childId, param);
			constraint.J = view.getVisibility();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				constraint.U = view.getAlpha();
				constraint.X = view.getRotation();
				constraint.Y = view.getRotationX();
				constraint.Z = view.getRotationY();
				constraint.aa = view.getScaleX();
				constraint.ab = view.getScaleY();
				float pivotX = view.getPivotX();
				float pivotY = view.getPivotY();
				// Pivot values are copied only when they are not the zero default.
				if ((pivotX != 0.0) || (pivotY != 0.0)) {
					constraint.ac = pivotX;
					constraint.ad = pivotY;
				}
				constraint.ae = view.getTranslationX();
				constraint.af = view.getTranslationY();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					constraint.ag = view.getTranslationZ();
					if (constraint.V) {
						constraint.W = view.getElevation();
					}
				}
			}
		}

		final int id = widget.getId();
		if (!constraintSet.a.containsKey(id)) {
			constraintSet.a.put(id, new a_2.a_3((byte) 0));
		}
		final a_2.a_3 constraint = constraintSet.a.get(id);
		constraint.w = newDimension;
		// Applying the set to the layout puts the new dimension into effect.
		constraintSet.a(layout);
	}

	public static void setBaselinePaddingDp(TextView textView, float baselinePaddingDp) {
		// Rounds to the nearest whole value, e.g. 3.6 becomes 4. No conversion from dp to px is
		// done here.
		setBaselinePadding(textView, (int) (baselinePaddingDp + 0.5));
	}

	public static void setBaselinePadding(TextView textView, int baselinePadding) {
		textView.setIncludeFontPadding(false);

		// Subtract the font's descent (distance from baseline to bottom) from
		// the required baseline padding.
		Paint textPaint = textView.getPaint();
		Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
		// For example, padding 20 with descent 5 gives 15 as the bottom padding, clamped to at
		// least fontMetrics.bottom.
		int topPadding = baselinePadding - fontMetrics.descent;
		if (topPadding < fontMetrics.bottom) {
			topPadding = fontMetrics.bottom;
		}
		textView
        .setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                textView.getPaddingRight(), topPadding);
	}
}
