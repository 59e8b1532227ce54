// Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe): a FrameLayout whose last child
// (the surface) is dragged sideways to pull out a view added with addDrag, telling its SwipeListeners
// as the library does (onStartOpen, onUpdate, onHandRelease, onOpen / onStartClose, onClose).
// Only the left and right edges and the PullOut mode are handled; the swipe snaps open or shut.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {Left, Right}

    public enum ShowMode {PullOut}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final Map<DragEdge, Boolean> swipeEnabled = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    /**
     * Stored but never read here: the library switches between its PullOut and LayDown layouts on
     * this setting, while this stub always lays out as PullOut.
     */
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge currentEdge;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;
    private int offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        this.showMode = mode;
    }

    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
        requestLayout();
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Left, enabled);
    }

    public void setRightSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Right, enabled);
    }

    // Vertical edges are not handled by this stand-in.
    public void setTopSwipeEnabled(boolean enabled) {
    }

    public void setBottomSwipeEnabled(boolean enabled) {
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return true;
    }

    /** Returns true once a sideways drag towards an enabled edge has started. */
    private boolean handleTouch(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    DragEdge edge = dx > 0 ? DragEdge.Left : DragEdge.Right;
                    if (dragViews.containsKey(edge) && Boolean.TRUE.equals(swipeEnabled.get(edge))) {
                        dragging = true;
                        currentEdge = edge;
                        for (SwipeListener l : listeners) {
                            l.onStartOpen(this);
                        }
                    }
                }
                if (dragging) {
                    int range = dragRange();
                    setOffset(currentEdge == DragEdge.Left ? (int) Math.max(0, Math.min(dx, range))
                            : (int) Math.min(0, Math.max(dx, -range)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000);
                    for (SwipeListener l : listeners) {
                        l.onHandRelease(this, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    }
                    // Here only the distance passed decides, the release velocity being reported
                    // but unused, and the surface jumps to its end position, whereas the library
                    // also weighs fling speed and animates the slide.
                    boolean open = Math.abs(offset) > dragRange() / 2;
                    if (!open) {
                        for (SwipeListener l : listeners) {
                            l.onStartClose(this);
                        }
                    }
                    setOffset(open ? (currentEdge == DragEdge.Left ? dragRange() : -dragRange()) : 0);
                    for (SwipeListener l : listeners) {
                        if (open) {
                            l.onOpen(this);
                        } else {
                            l.onClose(this);
                        }
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    return true;
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return dragging;
    }

    /** How far the surface moves: the width of the pulled-out view, or of this layout. */
    private int dragRange() {
        View view = dragViews.get(currentEdge);
        return view != null && view.getWidth() > 0 ? view.getWidth() : getWidth();
    }

    private void setOffset(int newOffset) {
        offset = newOffset;
        placeChildren();
        for (SwipeListener l : listeners) {
            l.onUpdate(this, offset, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeChildren();
    }

    /** The surface moves by the offset; each enabled edge's view sits just outside it (PullOut). */
    private void placeChildren() {
        if (getChildCount() == 0) {
            return;
        }
        getChildAt(getChildCount() - 1).setTranslationX(offset);
        for (Map.Entry<DragEdge, View> e : dragViews.entrySet()) {
            if (!Boolean.TRUE.equals(swipeEnabled.get(e.getKey()))) {
                continue;
            }
            View view = e.getValue();
            int edgeOffset = e.getKey() == currentEdge ? offset : 0;
            int targetLeft = e.getKey() == DragEdge.Left ? edgeOffset - view.getWidth() : getWidth() + edgeOffset;
            view.setTranslationX(targetLeft - view.getLeft());
        }
    }
}
