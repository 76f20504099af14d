package com.example.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles for a ViewPager: tapping a title shows its page, and a coloured bar under
 * the titles follows the pages while they are swiped.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final TabStrip mTabStrip;
	private ViewPager mViewPager;
	private boolean mDistributeEvenly;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mTabStrip.onPageScrolled(position, positionOffset);
			scrollToTab(position, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			mTabStrip.onPageScrolled(position, 0f);
			scrollToTab(position, 0f);
			for (int i = 0; i < mTabStrip.getChildCount(); i++)
				mTabStrip.getChildAt(i).setSelected(i == position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setShowUnderline(boolean show) {
		mTabStrip.showUnderline = show;
		mTabStrip.invalidate();
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
	}

	/**
	 * The bar colour of each tab position; positions past the end use the colours in turn.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		mTabStrip.colors = colors;
		mTabStrip.invalidate();
	}

	/**
	 * Shows the titles of the pager's adapter. Call again after the adapter or its pages change.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(mPageListener);
		mViewPager = viewPager;
		mTabStrip.removeAllViews();
		if (viewPager == null)
			return;
		viewPager.addOnPageChangeListener(mPageListener);
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = createTabView(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
			if (mDistributeEvenly)
				mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			else
				mTabStrip.addView(tab);
			tab.setSelected(i == viewPager.getCurrentItem());
		}
		mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
	}

	private TextView createTabView(CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		tab.setTypeface(Typeface.DEFAULT_BOLD);
		tab.setAllCaps(true);
		tab.setText(title);
		// Light titles on a dark strip, dark ones on a light strip.
		if (getBackground() instanceof ColorDrawable)
			tab.setTextColor(ColorUtils.calculateLuminance(((ColorDrawable) getBackground()).getColor()) < 0.5 ? Color.WHITE : Color.BLACK);
		int padding = (int) (14 * getResources().getDisplayMetrics().density);
		tab.setPadding(padding, padding, padding, padding);
		TypedValue background = new TypedValue();
		if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true))
			tab.setBackgroundResource(background.resourceId);
		return tab;
	}

	private void scrollToTab(int position, float offset) {
		View tab = mTabStrip.getChildAt(position);
		if (tab != null)
			scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - getWidth() / 2 + tab.getWidth() / 2, 0);
	}

	private static class TabStrip extends LinearLayout {
		private final Paint paint = new Paint();
		private final float density;
		int[] colors = {0xFF33B5E5};
		boolean showUnderline = true;
		private int position;
		private float offset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			density = context.getResources().getDisplayMetrics().density;
		}

		void onPageScrolled(int position, float offset) {
			this.position = position;
			this.offset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int height = getHeight();
			if (showUnderline) {
				paint.setColor(0x33000000);
				canvas.drawRect(0, height - density, getWidth(), height, paint);
			}
			View tab = getChildAt(position);
			if (tab == null || colors == null || colors.length == 0)
				return;
			int left = tab.getLeft(), right = tab.getRight();
			View next = getChildAt(position + 1);
			if (offset > 0f && next != null) {
				left = (int) (offset * next.getLeft() + (1f - offset) * left);
				right = (int) (offset * next.getRight() + (1f - offset) * right);
			}
			paint.setColor(colors[position % colors.length]);
			canvas.drawRect(left, height - 3 * density, right, height, paint);
		}
	}
}
