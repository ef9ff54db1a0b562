/*
 * Paints a scrim drawable over the system-window insets of a RelativeLayout. The scrim is read
 * from index 0 of the ScrimInsetsFrameLayout styleable. fitSystemWindows stores a copy of the
 * insets, turns drawing on only if a drawable exists, and posts a redraw for the next animation
 * frame. draw paints the scrim as top, bottom, left and right strips after the children. The top
 * and bottom strips take the full width and the sides fill the gap between them. The drawable's
 * callback points at this view only while it is attached to a window.
 */
package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
	/**
	 * Stays null until fitSystemWindows runs, and no scrim is drawn before then.
	 */
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private Drawable scrimDrawable;
	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback
	{
	}

	public ScrimInsetsRelativeLayout (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout (Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		readAttributes(context, attrs, style);
	}

	private void readAttributes (Context context, AttributeSet attrs, int style)
	{
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, style, 0);
		if (attributes == null)
			return;
		scrimDrawable = attributes.getDrawable(0);
		attributes.recycle();
		// Drawing starts off and is turned on by fitSystemWindows when a drawable exists.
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
			// Save drawing layer for restoration
			int layer = canvas.save();
			// Take into account the vertical and horizontal scroll,
			// in case this View is scrolled around within its parent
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
			// Restore canvas to previous layer
			canvas.restoreToCount(layer);
		}
	}

	@Override
	protected boolean fitSystemWindows (Rect insets)
	{
		// Copied so later changes to the caller's Rect do not affect this view.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so child views do not get them.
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
