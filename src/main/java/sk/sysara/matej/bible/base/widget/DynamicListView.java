package sk.sysara.matej.bible.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging them after a long press, and deleted with a
 * short slide. Its adapter must implement {@link OrderableAdapter}.
 */
public class DynamicListView extends ListView {

    /**
     * Adapter of a {@link DynamicListView}.
     */
    public interface OrderableAdapter {
        /**
         * @return whether the element may be deleted
         */
        boolean canDeleteElement(int index);

        void deleteElement(int index);

        /**
         * Moves the element from srcIndex to destIndex; the list refreshes itself afterwards.
         */
        void moveElement(int srcIndex, int destIndex);
    }

    /**
     * deleteItem animation: the row slides out to the left.
     */
    private static final int ANIMATION_SLIDE_LEFT = 1;
    /**
     * deleteItem animation: the row slides out to the right.
     */
    private static final int ANIMATION_SLIDE_RIGHT = 2;
    private static final long DELETE_ANIMATION_DURATION = 200;

    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private int dragedItemBackgroudColor = Color.TRANSPARENT;

    private float downX, downY, lastY;
    /**
     * Row under the finger when it went down.
     */
    private int pressedPosition = INVALID_POSITION;
    /**
     * Row being dragged, or INVALID_POSITION.
     */
    private int mobilePosition = INVALID_POSITION;
    /**
     * Picture of the dragged row, drawn under the finger instead of the row.
     */
    private Bitmap hoverBitmap;
    private int hoverLeft;
    /**
     * Distance from the top of the dragged row to the finger.
     */
    private float hoverTouchOffset;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the background of the row while it is dragged.
     */
    public void setDragedItemBackgroudColor(int color) {
        this.dragedItemBackgroudColor = color;
    }

    /**
     * Deletes the row if the adapter allows it, after a slide out.
     *
     * @param position  position of the row
     * @param animation 1 slides the row to the left, 2 to the right, 3 deletes it without a slide
     */
    public void deleteItem(final int position, int animation) {
        final OrderableAdapter adapter = (OrderableAdapter) getAdapter();
        if (!adapter.canDeleteElement(position)) {
            return;
        }
        final View view = getChildAt(position - getFirstVisiblePosition());
        if (view == null || (animation != ANIMATION_SLIDE_LEFT && animation != ANIMATION_SLIDE_RIGHT)) {
            adapter.deleteElement(position);
            return;
        }
        view.animate()
                .translationX(animation == ANIMATION_SLIDE_LEFT ? -view.getWidth() : view.getWidth())
                .setDuration(DELETE_ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setTranslationX(0);
                        adapter.deleteElement(position);
                    }
                });
    }

    /**
     * Ends a drag in progress, or one about to start; the moves done so far stay.
     */
    public void touchEventsEnded() {
        removeCallbacks(startDrag);
        if (mobilePosition != INVALID_POSITION) {
            mobilePosition = INVALID_POSITION;
            hoverBitmap = null;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = lastY = event.getY();
                pressedPosition = pointToPosition((int) downX, (int) downY);
                removeCallbacks(startDrag);
                if (pressedPosition != INVALID_POSITION) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = event.getY();
                if (mobilePosition != INVALID_POSITION) {
                    dragTo(lastY);
                    return true;
                }
                // A finger that moves before the long press scrolls or swipes instead.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(lastY - downY) > touchSlop) {
                    removeCallbacks(startDrag);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                removeCallbacks(startDrag);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mobilePosition != INVALID_POSITION) {
                    // The list saw no more of this touch, so it must not click the row.
                    touchEventsEnded();
                    return true;
                }
                touchEventsEnded();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void startDrag() {
        View view = getChildAt(pressedPosition - getFirstVisiblePosition());
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0
                || !(getAdapter() instanceof OrderableAdapter)) {
            return;
        }
        // The list's own handling of this touch (press state, click, long click) ends here.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, lastY, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        hoverBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(hoverBitmap);
        canvas.drawColor(dragedItemBackgroudColor);
        view.draw(canvas);
        hoverLeft = view.getLeft();
        hoverTouchOffset = lastY - view.getTop();
        mobilePosition = pressedPosition;
        invalidate();
    }

    /**
     * Moves the dragged row to the finger, one row at a time, and scrolls when it leaves the
     * list.
     */
    private void dragTo(float y) {
        int target = pointToPosition(getWidth() / 2, (int) y);
        if (target != INVALID_POSITION && target != mobilePosition) {
            OrderableAdapter adapter = (OrderableAdapter) getAdapter();
            while (mobilePosition != target) {
                int next = mobilePosition + (target > mobilePosition ? 1 : -1);
                adapter.moveElement(mobilePosition, next);
                mobilePosition = next;
            }
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
        float top = y - hoverTouchOffset;
        int height = hoverBitmap.getHeight();
        if (top < 0 && canScrollList(-1)) {
            smoothScrollBy(-height / 2, 100);
        } else if (top + height > getHeight() && canScrollList(1)) {
            smoothScrollBy(height / 2, 100);
        }
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged row is drawn under the finger only.
        if (hoverBitmap != null && getFirstVisiblePosition() + indexOfChild(child) == mobilePosition) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverBitmap != null) {
            canvas.drawBitmap(hoverBitmap, hoverLeft, lastY - hoverTouchOffset, null);
        }
    }
}
