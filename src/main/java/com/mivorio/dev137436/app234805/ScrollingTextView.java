package com.mivorio.dev137436.app234805;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// TextView that always reports itself as focused, so that its text keeps scrolling.
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context)
	{
		super(context);
	}
	
	@Override
	public boolean isFocused()
	{
		// Reporting focus at all times keeps marquee scrolling running without real focus.
		return true;
	}
	
	// Stop telling text view that it is no longer focussed.
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Only focus gains reach the superclass, so a loss of focus never stops the scrolling.
		if(focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	// Stop telling text view that it is no longer focussed.
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if(hasWindowFocus)
			super.onWindowFocusChanged(hasWindowFocus);
	}
}
