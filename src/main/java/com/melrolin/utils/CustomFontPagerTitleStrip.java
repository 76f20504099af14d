/*
 * Pager title strip that sets every TextView child to the monospace typeface on each onLayout
 * call, after the superclass has positioned its children.
 */
package com.melrolin.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTitleStrip;

public class CustomFontPagerTitleStrip extends PagerTitleStrip
{
	public CustomFontPagerTitleStrip(Context context)
	{
		super(context);
	}

	public CustomFontPagerTitleStrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof TextView) ((TextView)getChildAt(i)).setTypeface(Typeface.MONOSPACE);
    }
}
