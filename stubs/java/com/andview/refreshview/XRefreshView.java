/*
 * Stand-in for the XRefreshView library: a pull-to-refresh container around one child view.
 * A pull down while the child cannot scroll up starts a refresh (onRefresh), a pull up while it
 * cannot scroll down starts a load (onLoadMore(false)); stopRefresh/stopLoadMore end them.
 */
package com.andview.refreshview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class XRefreshView extends FrameLayout {

    public interface XRefreshViewListener {
        void onRefresh();

        void onLoadMore(boolean isSilence);

        void onRelease(float direction);

        void onHeaderMove(double headerMovePercent, int offsetY);
    }

    private static final float DRAG_RATE = 0.5f;

    /**
     * The header and footer here are plain text bars that only swap their hint text, whereas the
     * library's default header also shows an arrow, a progress spinner and the last refresh time.
     */
    private final TextView header;
    private final TextView footer;
    private final int headerHeight;
    private final int touchSlop;

    private XRefreshViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = false;
    private boolean refreshing;
    private boolean loading;

    private float offset;
    private float downX, downY, lastY;
    private boolean dragging;
    private ValueAnimator animator;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = makeBar(context, "下拉刷新", Gravity.TOP);
        footer = makeBar(context, "上拉加载更多", Gravity.BOTTOM);
        applyOffset(0);
    }

    private TextView makeBar(Context context, String text, int gravity) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setText(text);
        bar.setVisibility(INVISIBLE);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight, gravity));
        return bar;
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    /** Shows the header and calls onRefresh, whether or not pulling to refresh is enabled. */
    public void startRefresh() {
        if (refreshing || loading) {
            return;
        }
        refreshing = true;
        header.setText("正在刷新...");
        animateTo(headerHeight);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            animateTo(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            animateTo(0);
        }
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    private static boolean canScroll(View view, int direction) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldStartDrag(float dx, float dy) {
        if (!isEnabled() || refreshing || loading || Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        View content = content();
        if (dy > 0) {
            return pullRefreshEnable && (content == null || !canScroll(content, -1));
        }
        return pullLoadEnable && (content == null || !canScroll(content, 1));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (!shouldStartDrag(ev.getX() - downX, ev.getY() - downY)) {
                        return super.dispatchTouchEvent(ev);
                    }
                    dragging = true;
                    lastY = ev.getY();
                    cancelAnimation();
                    header.setText("下拉刷新");
                    footer.setText("上拉加载更多");
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                drag(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            default:
                return dragging || super.dispatchTouchEvent(ev);
        }
    }

    private void drag(float y) {
        boolean down = y - downY > 0;
        float next = offset + (y - lastY) * DRAG_RATE;
        lastY = y;
        // A drag stays on the side where it started.
        next = down ? Math.max(0, next) : Math.min(0, next);
        applyOffset(next);
        if (next > 0) {
            header.setText(next >= headerHeight ? "松开刷新" : "下拉刷新");
            if (listener != null) {
                listener.onHeaderMove(next / headerHeight, (int) next);
            }
        } else if (next < 0) {
            footer.setText(-next >= headerHeight ? "松开加载更多" : "上拉加载更多");
        }
    }

    private void release() {
        if (listener != null && offset != 0) {
            listener.onRelease(offset > 0 ? 1f : -1f);
        }
        if (offset >= headerHeight) {
            refreshing = true;
            header.setText("正在刷新...");
            animateTo(headerHeight);
            if (listener != null) {
                listener.onRefresh();
            }
        } else if (offset <= -headerHeight) {
            loading = true;
            footer.setText("正在加载...");
            animateTo(-headerHeight);
            if (listener != null) {
                listener.onLoadMore(false);
            }
        } else {
            animateTo(0);
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void animateTo(float target) {
        cancelAnimation();
        if (offset == target) {
            applyOffset(target);
            return;
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void applyOffset(float value) {
        offset = value;
        View content = content();
        if (content != null) {
            content.setTranslationY(value);
        }
        header.setTranslationY(value - headerHeight);
        footer.setTranslationY(value + headerHeight);
        header.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
        footer.setVisibility(value < 0 ? VISIBLE : INVISIBLE);
    }
}
