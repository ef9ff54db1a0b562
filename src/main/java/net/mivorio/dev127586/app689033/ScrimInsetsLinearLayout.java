/*
 * Paints a scrim drawable over the system-window insets of a LinearLayout. The drawable is read
 * from index 0 of the ScrimInsetsFrameLayout styleable. fitSystemWindows copies the given insets
 * and turns drawing on when a drawable exists. draw paints four strips along the edges after the
 * children have drawn. Attach and detach set and clear the drawable's callback.
 */
package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	private Drawable scrimDrawable;
	/**
	 * Null until insets arrive, and draw checks it before painting.
	 */
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback
	{
	};

	public ScrimInsetsLinearLayout (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout (Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		readAttributes(context, attrs, style);
	}

	private void readAttributes (Context context, AttributeSet attrs, int style)
	{
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
			style, 0);
		if (attributes == null)
			return;
		scrimDrawable = attributes.getDrawable(0);
		attributes.recycle();
		// Drawing stays off until fitSystemWindows finds a drawable to paint.
		setWillNotDraw(true);
	}

	@Override
	public void draw (Canvas canvas)
	{
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null)
		{
			int layer = canvas.save();

			// Offsets by the scroll position so the strips follow the visible area, not the
			// scrolled content.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(layer);
		}
	}

	@Override
	protected boolean fitSystemWindows (Rect insets)
	{
		// Copied so later changes to the caller's Rect do not move the scrim.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Consumes the insets, so children do not get them.
		return true;
	}

	@Override
	protected void onAttachedToWindow ()
	{
		super.onAttachedToWindow();
		if (scrimDrawable != null)
			scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow ()
	{
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
			scrimDrawable.setCallback(null);
	}

	/**
	 * @param insetsCallback the insetsCallback to set
	 */
	public void setOnInsetsCallback (OnInsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}
}
