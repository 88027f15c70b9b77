/*
 * A horizontally scrolling strip of text tabs, one for each page of a bound ViewPager, each titled
 * from the adapter's page title. A tap sets the pager's page, and a swipe comes back through the
 * page-change listener. Both paths end in selectTab, which recolours every tab and scrolls the
 * chosen one toward the middle. Tabs are built only in setViewPager, so a changed page count or
 * title shows only after binding again.
 */
package com.daldaria.tikuanji.weight;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 横向滚动的标签条，标签为ViewPager各页标题，点击切换页面，选中项跟随ViewPager
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private static final int COLOR_SELECTED = Color.parseColor("#e5383b");
	private static final int COLOR_NORMAL = Color.parseColor("#333333");

	private LinearLayout mTabStrip;
	private ViewPager mViewPager;

	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			selectTab(position);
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
		// Fill-viewport stretches the strip to at least this view's width when the tabs are
		// narrower.
		setFillViewport(true);
		mTabStrip = new LinearLayout(context);
		mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 绑定ViewPager，重新生成标签
	 */
	public void setViewPager(ViewPager viewPager) {
		// Detaching from the previous pager first stops it from moving these tabs after a new one
		// is bound.
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPageChangeListener);
		}
		mViewPager = viewPager;
		mTabStrip.removeAllViews();
		if (viewPager == null) {
			return;
		}
		viewPager.addOnPageChangeListener(mPageChangeListener);
		PagerAdapter adapter = viewPager.getAdapter();
		// Without an adapter the strip is left empty, but the page listener stays attached.
		if (adapter == null) {
			return;
		}
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(padding, 0, padding, 0);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mViewPager != null) {
						mViewPager.setCurrentItem(position);
					}
					selectTab(position);
				}
			});
			mTabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			TextView tab = (TextView) mTabStrip.getChildAt(i);
			boolean selected = i == position;
			tab.setSelected(selected);
			tab.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
		}
		// getChildAt gives null for a position with no tab, such as any position on an empty
		// strip, and then no scroll is posted.
		final View selectedTab = mTabStrip.getChildAt(position);
		if (selectedTab != null) {
			// Posting waits until the strip has been laid out, so the tab's left and width are set
			// even right after the tabs were built. Example: a view 400 wide and a tab at left 500
			// with width 100 scroll to 500 - 150 = 350, which shows 350 to 750 with the tab's
			// middle at 550.
			post(new Runnable() {
				@Override
				public void run() {
					// 选中项滚动到中间
					smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
				}
			});
		}
	}
}
