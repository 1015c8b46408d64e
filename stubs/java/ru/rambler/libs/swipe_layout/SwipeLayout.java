/*
 * Stand-in for the Rambler swipe-layout (not served by any package registry here): a FrameLayout
 * whose first child follows a horizontal drag. Released past half the width it slides on to the
 * edge (sticky edge), otherwise it springs back; reaching the full width (the clamp) is reported.
 */
package ru.rambler.libs.swipe_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public interface OnSwipeListener {
        void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight);
        void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight);
        void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);
        void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);
    }

    private final int touchSlop;
    private OnSwipeListener listener;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean clampReported;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return track(event);
    }

    private boolean track(MotionEvent event) {
        View child = getChildAt(0);
        if (child == null) return false;
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                clampReported = false;
                child.animate().cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    // Keep a vertically dragging parent (the sliding panel) from taking the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (listener != null) listener.onBeginSwipe(this, dx > 0);
                }
                if (dragging) {
                    float x = Math.max(-getWidth(), Math.min(getWidth(), dx));
                    child.setTranslationX(x);
                    if (Math.abs(x) >= getWidth()) reportClamp(x > 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settle(child, event.getActionMasked() == MotionEvent.ACTION_UP);
                dragging = false;
                break;
        }
        return true;
    }

    private void settle(View child, boolean released) {
        final boolean toRight = child.getTranslationX() > 0;
        if (!released || Math.abs(child.getTranslationX()) < getWidth() / 2f) {
            child.animate().translationX(0);
            return;
        }
        child.animate().translationX(toRight ? getWidth() : -getWidth()).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (toRight) listener.onRightStickyEdge(SwipeLayout.this, true);
                    else listener.onLeftStickyEdge(SwipeLayout.this, false);
                }
                reportClamp(toRight);
            }
        });
    }

    private void reportClamp(boolean toRight) {
        if (!clampReported && listener != null) listener.onSwipeClampReached(this, toRight);
        clampReported = true;
    }

    /** Hidden (itself or with the sliding panel): the child is back in place when shown again. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE && getChildCount() > 0) {
            getChildAt(0).animate().cancel();
            getChildAt(0).setTranslationX(0);
        }
    }
}
