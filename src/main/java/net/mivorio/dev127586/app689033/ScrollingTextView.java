/*
 * TextView that always reports itself focused, so TextView behaviour that depends on focus, such
 * as its marquee, stays on. Focus-loss callbacks are dropped, and focus-gain callbacks pass
 * through to TextView.
 */
package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView (Context context)
	{
		super (context);
	}
	
	public ScrollingTextView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	public ScrollingTextView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
	}

	@Override
	public boolean isFocused()
	{
		return true;
	}

	@Override
	protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// A loss event never reaches TextView, so it does not leave its focused behaviour.
		if (focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged (boolean focused)
	{
		if (focused)
		{
			super.onWindowFocusChanged(focused);
		}
	}
}
