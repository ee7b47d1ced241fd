package fema.time.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListView;

import fema.time.R;

/**
 * ListView whose rows can be reordered and removed by touch. A row pressed on its handle (the
 * child with id R.id.drag_handle) follows the finger, and on release the drop listener gets its
 * old and new position. A row pressed anywhere else and swiped right past half the list's width,
 * or flung right past a quarter of it, goes to the remove listener. The listeners must change the
 * adapter themselves; this view only reports the gesture.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    /**
     * Pressed outside the handle: it becomes a swipe once the finger moves right further than it
     * moves vertically, or goes back to the list as an ordinary touch otherwise.
     */
    private static final int MODE_SWIPE_PENDING = 2;
    private static final int MODE_SWIPE = 3;

    DropListener dropListener;
    RemoveListener removeListener;

    int mode = MODE_NONE;
    int from = INVALID_POSITION;
    float downX, downY;
    /**
     * The row being dragged or swiped. Its translation is always reset before a listener runs, so
     * a recycled row never keeps an offset.
     */
    View touchedRow;
    VelocityTracker velocityTracker;
    int touchSlop;
    int minFlingVelocity;
    private final Rect rect = new Rect();

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragSortListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Each event reaches either this method or onTouchEvent, except a DOWN nobody below takes,
        // which reaches both; handling DOWN twice gives the same state.
        if (handleTouch(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int modeBefore = mode;
        if (handleTouch(ev)) {
            if (modeBefore == MODE_SWIPE_PENDING) {
                // The list saw the start of this touch, which has turned into a swipe; cancel it
                // so the list does not scroll, press or click a row.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        // While a swipe may still start, the rest of the touch must come here.
        return super.onTouchEvent(ev) || mode != MODE_NONE;
    }

    /**
     * Returns true when the event belongs to a drag or a swipe, so the list must not handle it.
     */
    private boolean handleTouch(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetRow();
                mode = MODE_NONE;
                downX = x;
                downY = y;
                from = pointToPosition((int) x, (int) y);
                if (from == INVALID_POSITION)
                    return false;
                View row = getChildAt(from - getFirstVisiblePosition());
                if (row == null)
                    return false;
                if (dropListener != null && handleContains(row, x, y)) {
                    touchedRow = row;
                    mode = MODE_DRAG;
                    disallowParentIntercept();
                    return true;
                }
                if (removeListener != null) {
                    touchedRow = row;
                    mode = MODE_SWIPE_PENDING;
                    if (velocityTracker == null)
                        velocityTracker = VelocityTracker.obtain();
                    else
                        velocityTracker.clear();
                    velocityTracker.addMovement(ev);
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    touchedRow.setTranslationY(y - downY);
                    return true;
                }
                if (mode == MODE_SWIPE_PENDING) {
                    velocityTracker.addMovement(ev);
                    float dx = x - downX;
                    float dy = y - downY;
                    if (dx > touchSlop && dx > Math.abs(dy)) {
                        mode = MODE_SWIPE;
                        disallowParentIntercept();
                        touchedRow.setTranslationX(dx);
                        return true;
                    }
                    // A vertical move first means the user is scrolling the list.
                    if (Math.abs(dy) > touchSlop)
                        mode = MODE_NONE;
                    return false;
                }
                if (mode == MODE_SWIPE) {
                    velocityTracker.addMovement(ev);
                    touchedRow.setTranslationX(Math.max(0, x - downX));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (mode == MODE_DRAG) {
                    // Back in place first, or the dragged row itself would be found under y.
                    View dragged = touchedRow;
                    resetRow();
                    mode = MODE_NONE;
                    int to = dropPosition(dragged, y);
                    if (to != from && dropListener != null)
                        dropListener.drop(from, to);
                    return true;
                }
                if (mode == MODE_SWIPE || mode == MODE_SWIPE_PENDING) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    float dx = x - downX;
                    float dy = y - downY;
                    boolean swiping = mode == MODE_SWIPE || (dx > touchSlop && dx > Math.abs(dy));
                    int width = getWidth();
                    boolean remove = swiping
                            && (dx > width / 2f
                                || (velocityTracker.getXVelocity() > minFlingVelocity && dx >= width / 4f));
                    resetRow();
                    mode = MODE_NONE;
                    if (remove && removeListener != null)
                        removeListener.remove(from);
                    return swiping;
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
                boolean owned = mode == MODE_DRAG || mode == MODE_SWIPE;
                resetRow();
                mode = MODE_NONE;
                return owned;
        }
        return false;
    }

    /**
     * Whether (x, y), in list coordinates, falls on the row's drag handle.
     */
    private boolean handleContains(View row, float x, float y) {
        View handle = row.findViewById(R.id.drag_handle);
        if (handle == null || handle.getVisibility() != VISIBLE)
            return false;
        handle.getHitRect(rect);
        if (handle != row) {
            // The hit rect is in the handle's parent; each parent up to the row, and the row
            // itself, adds its own offset.
            ViewParent parent = handle.getParent();
            while (parent instanceof View && parent != row) {
                View p = (View) parent;
                rect.offset(p.getLeft() - p.getScrollX(), p.getTop() - p.getScrollY());
                parent = p.getParent();
            }
            rect.offset(row.getLeft() - row.getScrollX(), row.getTop() - row.getScrollY());
        }
        return rect.contains((int) x, (int) y);
    }

    /**
     * Position under y for a drop, found with the dragged row back in place. Between or beyond the
     * rows it is the nearest row below, or the last one, and always within the list.
     */
    private int dropPosition(View dragged, float y) {
        // The row's horizontal middle, so a finger that wandered sideways still hits a row.
        int x = dragged.getLeft() + dragged.getWidth() / 2;
        int to = pointToPosition(x, (int) y);
        if (to == INVALID_POSITION) {
            int first = getFirstVisiblePosition();
            int count = getChildCount();
            to = first + count - 1;
            for (int i = 0; i < count; i++) {
                if (y < getChildAt(i).getBottom()) {
                    to = first + i;
                    break;
                }
            }
        }
        return Math.max(0, Math.min(to, getCount() - 1));
    }

    private void resetRow() {
        if (touchedRow != null) {
            touchedRow.setTranslationX(0);
            touchedRow.setTranslationY(0);
            touchedRow = null;
        }
    }

    private void disallowParentIntercept() {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }
}
