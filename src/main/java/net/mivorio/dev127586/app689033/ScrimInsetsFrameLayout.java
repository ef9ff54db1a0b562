/*
 * Paints a scrim drawable over the system-window insets of a FrameLayout. fitSystemWindows copies
 * the insets, turns drawing on only if a drawable exists, and asks for a redraw. draw then paints
 * the drawable as four edge strips on top of the children. The drawable comes from index 0 of the
 * ScrimInsetsFrameLayout styleable. The view is its callback only while attached to a window.
 */
package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	/**
	 * Null until the first fitSystemWindows, so draw paints no scrim before insets arrive.
	 */
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private Drawable scrimDrawable;
	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback
	{
	}

	public ScrimInsetsFrameLayout (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout (Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		readAttributes(context, attrs, style);
	}

	private void readAttributes (Context context, AttributeSet attrs, int style)
	{
		// Index 0 of the styleable is read as the scrim drawable.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, style, 0);
		if (attributes == null)
			return;
		scrimDrawable = attributes.getDrawable(0);
		attributes.recycle();
		// Drawing stays off until fitSystemWindows turns it on when a drawable exists.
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

			// Offsets by the scroll position so the strips stay on the visible edges.
			canvas.translate(getScrollX(), getScrollY());
			// Draw top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Draw bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Draw left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Draw right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(layer);
		}
	}

	@Override
	protected boolean fitSystemWindows (Rect insets)
	{
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed, so they are not passed on to the children.
		return true;
	}

	@Override
	protected void onAttachedToWindow ()
	{
		super.onAttachedToWindow();
		// As the drawable's callback, this view is invalidated when the drawable changes; the
		// callback is cleared on detach.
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

	public void setOnInsetsCallback (OnInsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}
}
