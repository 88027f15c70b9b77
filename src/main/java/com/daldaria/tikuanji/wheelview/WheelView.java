/*
 * A vertical picker that draws adapter views in fixed-height rows around a centre selection band
 * and tracks a current index plus a pixel offset. Dragging feeds doScroll, which moves the offset
 * and turns each half row crossed into a change of current item; releasing runs settle, which
 * animates the leftover offset back to zero. Changing listeners hear each index change. Scrolling
 * listeners hear a start once a drag passes the touch slop and a finish when settling ends.
 * Adapter data changes and setCurrentItem both cancel any settling and reset the offset.
 */
package com.daldaria.tikuanji.wheelview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.daldaria.tikuanji.wheelview.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮视图：显示适配器的项，拖动滚动，松手后停在最近的一项上
 */
public class WheelView extends View {

	/** 可见项数 */
	private static final int VISIBLE_ITEMS = 5;
	/** 默认项高 (dp) */
	private static final int DEF_ITEM_HEIGHT = 40;
	/** 回弹时间 (ms) */
	private static final int SETTLE_DURATION = 200;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	/**
	 * Row height in pixels, set in onMeasure. It is zero until the first measure, and drawing and
	 * touch handling do nothing while it is zero.
	 */
	private int itemHeight = 0;
	// 滚动偏移（像素），正值表示内容向下移动，即朝较小的索引
	private int scrollingOffset = 0;
	/**
	 * True from the moment a drag passes the touch slop until finishScrolling runs, including
	 * while the settle animation plays.
	 */
	private boolean isScrollingPerformed = false;
	private float downY;
	/**
	 * Last y already turned into scroll. It moves only by whole pixels, so fractional movement
	 * carries over to the next move event.
	 */
	private float lastTouchY;
	private int touchSlop;
	/**
	 * Non-null only while a settle animation runs; stopSettling clears it.
	 */
	private ValueAnimator settleAnimator;

	// 每个绘制位置可重复使用的项视图
	private List<View> recycledViews = new ArrayList<View>();
	private Paint linePaint;
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();
	private List<OnWheelClickedListener> clickingListeners = new LinkedList<OnWheelClickedListener>();

	/**
	 * A change and an invalidation of the adapter's data both go through the same reset.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.parseColor("#dddddd"));
		linePaint.setStrokeWidth(dp(1));
		// Each gradient fades from nearly opaque white at its outer edge to transparent at the
		// selection band, which dims rows away from the centre.
		int[] colors = new int[] { 0xeeffffff, 0x00ffffff };
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
	}

	/** 设置适配器 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		// These views were built by the previous adapter, so they are dropped rather than offered
		// to the new one as convert views.
		recycledViews.clear();
		onDataChanged();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 设置当前项，超出范围时取最近的有效项 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		stopSettling();
		scrollingOffset = 0;
		// The index is clamped: with 10 items, 12 becomes 9 and -3 becomes 0.
		changeCurrentItem(Math.max(0, Math.min(index, count - 1)));
		// This also ends a drag in progress and tells scrolling listeners it has finished.
		finishScrolling();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void onDataChanged() {
		stopSettling();
		scrollingOffset = 0;
		int count = getItemsCount();
		// Only an index past the new end is moved, to the last item or to 0 when the adapter is
		// empty. It is assigned directly, so changing listeners are not told.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		// A new layout is requested because the row height can come from measuring an item view.
		requestLayout();
		finishScrolling();
	}

	private void changeCurrentItem(int index) {
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
		// The view is redrawn even when the index is unchanged, since doScroll also calls this
		// after moving the offset.
		invalidate();
	}

	/** 取得某个绘制位置的项视图，空项返回 getEmptyItem 的结果 */
	private View getItemView(int slot, int index) {
		// Rows before the first item or past the last get the adapter's empty view, which may be
		// null; onDraw then skips that row.
		if (index < 0 || index >= getItemsCount()) {
			return viewAdapter.getEmptyItem(null, null);
		}
		// Each slot keeps the last view the adapter returned for it and offers it back as the
		// convert view. The list is padded with nulls up to the slot when it first grows.
		View convertView = slot < recycledViews.size() ? recycledViews.get(slot) : null;
		View view = viewAdapter.getItem(index, convertView, null);
		if (view != null && view != convertView) {
			while (recycledViews.size() <= slot) {
				recycledViews.add(null);
			}
			recycledViews.set(slot, view);
		}
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int itemWidth = 0;
		int measuredItemHeight = 0;
		if (getItemsCount() > 0) {
			// Only the current item is measured, without limits, to size the width and the default
			// row height. It borrows slot 0, whose view onDraw later reuses.
			View view = getItemView(0, currentItem);
			if (view != null) {
				int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				view.measure(unspecified, unspecified);
				itemWidth = view.getMeasuredWidth();
				measuredItemHeight = view.getMeasuredHeight();
			}
		}
		int width = resolveSize(Math.max(itemWidth + getPaddingLeft() + getPaddingRight(),
				getSuggestedMinimumWidth()), widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
			// With an exact height the rows share it evenly: 250 px with no padding gives rows of
			// 250 / 5 = 50 px, and a row is never below 1.
			itemHeight = Math.max(1, (height - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS);
		} else {
			// Otherwise a row is the taller of the item's own height and 40 dp, and the wheel asks
			// for five rows plus padding.
			itemHeight = Math.max(measuredItemHeight, dp(DEF_ITEM_HEIGHT));
			height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
					heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getItemsCount() == 0 || itemHeight == 0) {
			return;
		}
		int itemWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		// half is 5 / 2 + 1 = 3, so rows -3 to 3 are drawn in slots 0 to 6. That is the five
		// visible rows plus one on each side, which slides into view while the offset is non-zero.
		int half = VISIBLE_ITEMS / 2 + 1;
		int widthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		for (int i = -half; i <= half; i++) {
			View view = getItemView(i + half, currentItem + i);
			if (view == null) {
				continue;
			}
			view.measure(widthSpec, heightSpec);
			view.layout(0, 0, itemWidth, itemHeight);
			canvas.save();
			// Row i sits i rows from the centre row, shifted by the scroll offset. Each view is
			// laid out at the origin and moved into place by translating the canvas.
			canvas.translate(getPaddingLeft(), center - itemHeight / 2 + i * itemHeight + scrollingOffset);
			view.draw(canvas);
			canvas.restore();
		}
		// 选中区域的上下两条线和上下渐隐阴影
		int selectTop = center - itemHeight / 2;
		int selectBottom = selectTop + itemHeight;
		topShadow.setBounds(0, 0, getWidth(), selectTop);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, selectBottom, getWidth(), getHeight());
		bottomShadow.draw(canvas);
		canvas.drawLine(0, selectTop, getWidth(), selectTop, linePaint);
		canvas.drawLine(0, selectBottom, getWidth(), selectBottom, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0 || itemHeight == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeping the parent from intercepting lets vertical drags reach the wheel inside
				// scrolling containers.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// 回弹中按下则停在当前位置，仍算作滚动中
			stopSettling();
			downY = event.getY();
			lastTouchY = downY;
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			// lastTouchY is reset when the slop is passed, so the slop distance itself is not
			// applied as scroll.
			if (!isScrollingPerformed && Math.abs(y - downY) > touchSlop) {
				isScrollingPerformed = true;
				lastTouchY = y;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			if (isScrollingPerformed) {
				// Truncating to whole pixels and advancing lastTouchY by the same amount keeps the
				// remainder: a move of 3.7 px scrolls 3 and leaves 0.7 for the next event.
				int delta = (int) (y - lastTouchY);
				lastTouchY += delta;
				doScroll(delta);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isScrollingPerformed) {
				settle();
			} else {
				// 点击：按点击位置离中心的项数计算被点击的项
				int center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
				// Example: with the centre at 100 and rows of 40, a tap at y 150 gives round(50 /
				// 40) = 1, the item just below the current one. Taps on rows with no item reach no
				// listener.
				int index = currentItem + Math.round((event.getY() - center) / itemHeight);
				if (index >= 0 && index < getItemsCount()) {
					for (OnWheelClickedListener listener : clickingListeners) {
						listener.onItemClicked(this, index);
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture that never passed the slop changes nothing.
			if (isScrollingPerformed) {
				settle();
			}
			break;
		}
		return true;
	}

	/** 按像素滚动，越过半项即更改当前项；首尾不能再拉出去 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		scrollingOffset += delta;
		// Whole rows are taken out of the offset once it passes half a row. Example: with rows of
		// 40, current item 3 and offset 25, round(0.625) = 1, so item 2 becomes current and the
		// offset becomes -15.
		int items = Math.round((float) scrollingOffset / itemHeight);
		int pos = currentItem - items;
		// At either end the index is held there and only the rows actually available are taken
		// out. Any remaining pull beyond the first or last item is then cut to zero: current item
		// 0 with offset 30 gives pos -1, which becomes item 0 with offset 0.
		if (pos < 0) {
			items = currentItem;
			pos = 0;
		} else if (pos >= count) {
			items = currentItem - count + 1;
			pos = count - 1;
		}
		scrollingOffset -= items * itemHeight;
		if ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		changeCurrentItem(pos);
	}

	/** 回弹到当前项的中心，结束后通知滚动停止 */
	private void settle() {
		stopSettling();
		// With no offset left there is nothing to animate, so listeners are told right away.
		if (scrollingOffset == 0) {
			finishScrolling();
			return;
		}
		settleAnimator = ValueAnimator.ofInt(scrollingOffset, 0);
		settleAnimator.setDuration(SETTLE_DURATION);
		settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollingOffset = (Integer) animation.getAnimatedValue();
				invalidate();
			}
		});
		settleAnimator.addListener(new AnimatorListenerAdapter() {
			// cancel() also leads to onAnimationEnd, and this flag keeps a cancelled settle from
			// zeroing the offset and announcing the finish. A touch-down during settling leaves
			// isScrollingPerformed set, so the drag carries on from the offset reached.
			private boolean canceled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!canceled) {
					settleAnimator = null;
					scrollingOffset = 0;
					finishScrolling();
				}
			}
		});
		settleAnimator.start();
	}

	private void stopSettling() {
		if (settleAnimator != null) {
			// The field is cleared before cancel, so anything run from the cancel no longer sees
			// this animator as active.
			ValueAnimator animator = settleAnimator;
			settleAnimator = null;
			animator.cancel();
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopping here keeps the animator from updating a view that has left its window.
		stopSettling();
		scrollingOffset = 0;
		super.onDetachedFromWindow();
	}

	private int dp(int value) {
		// The value is rounded to the nearest pixel: 1 dp at density 1.5 gives (int)(1.5 + 0.5) =
		// 2.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
