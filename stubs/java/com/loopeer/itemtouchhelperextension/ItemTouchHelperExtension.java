/*
 * Stands in for the item-touch-helper-extension library (com.loopeer.itemtouchhelperextension),
 * which no package registry serves. Only what the app calls is here: a row is swiped sideways to
 * show the actions behind it and stays open; it closes when swiped back, when another row is
 * opened or touched, when it leaves the screen, or on closeOpenedPreItem().
 */
package com.loopeer.itemtouchhelperextension;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the rows of a RecyclerView be swiped open to show their actions. The callback says which
 * rows may be swiped and in which direction, and moves the row; a row that is an
 * {@link Extension} opens to its action width, any other row to its full width.
 */
public class ItemTouchHelperExtension {

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;

    // the row that is open now and how far it is moved, or null
    private RecyclerView.ViewHolder openedHolder;
    private float openedOffset;

    // the row under the gesture in progress
    private RecyclerView.ViewHolder touchedHolder;
    private float startX;
    private float startY;
    private float startOffset;
    private float offset;
    private boolean swiping;

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = e.getX();
                    startY = e.getY();
                    swiping = false;
                    View child = rv.findChildViewUnder(startX, startY);
                    touchedHolder = child != null ? rv.getChildViewHolder(child) : null;
                    // Touching any other row closes the open one.
                    if (openedHolder != null && openedHolder != touchedHolder) {
                        closeOpenedPreItem();
                    }
                    startOffset = touchedHolder != null && touchedHolder == openedHolder ? openedOffset : 0;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!swiping && touchedHolder != null && startsSwipe(e)) {
                        swiping = true;
                        if (rv.getParent() != null) {
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        moveTo(e.getX());
                        return true;
                    }
                    return swiping;
                default:
                    return swiping;
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (!swiping) {
                return;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    moveTo(e.getX());
                    break;
                case MotionEvent.ACTION_UP:
                    settle();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    translate(touchedHolder, startOffset);
                    swiping = false;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            // A row leaving the screen is recycled for other items, so it must not stay open.
            if (openedHolder != null && openedHolder.itemView == view) {
                closeOpenedPreItem();
            }
        }
    };

    public ItemTouchHelperExtension(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts handling the swipes of the given list's rows.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            closeOpenedPreItem();
            this.recyclerView.removeOnItemTouchListener(touchListener);
            this.recyclerView.removeOnChildAttachStateChangeListener(attachListener);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addOnItemTouchListener(touchListener);
            recyclerView.addOnChildAttachStateChangeListener(attachListener);
        }
    }

    /**
     * Closes the row that is open, if any.
     */
    public void closeOpenedPreItem() {
        if (openedHolder != null) {
            RecyclerView.ViewHolder holder = openedHolder;
            openedHolder = null;
            openedOffset = 0;
            translate(holder, 0);
        }
    }

    private boolean startsSwipe(MotionEvent e) {
        float dx = e.getX() - startX;
        float dy = e.getY() - startY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        int direction = direction(touchedHolder);
        if (direction == 0) {
            return false;
        }
        // Opening goes the row's way; an open row may also go back.
        return Math.signum(dx) == direction || startOffset != 0;
    }

    private void moveTo(float x) {
        int direction = direction(touchedHolder);
        float width = actionWidth(touchedHolder);
        float value = startOffset + x - startX;
        offset = direction < 0 ? Math.max(-width, Math.min(0, value)) : Math.min(width, Math.max(0, value));
        translate(touchedHolder, offset);
    }

    private void settle() {
        swiping = false;
        float width = actionWidth(touchedHolder);
        boolean open = width > 0 && Math.abs(offset) >= width / 2;
        if (open) {
            if (openedHolder != null && openedHolder != touchedHolder) {
                closeOpenedPreItem();
            }
            openedHolder = touchedHolder;
            openedOffset = direction(touchedHolder) * width;
            // The row jumps straight to its place here, while ItemTouchHelper animates a released
            // row to where it settles.
            translate(touchedHolder, openedOffset);
        } else {
            if (openedHolder == touchedHolder) {
                openedHolder = null;
                openedOffset = 0;
            }
            translate(touchedHolder, 0);
        }
    }

    /**
     * @return -1 when the row opens to the left, 1 to the right, 0 when it may not be swiped
     */
    private int direction(RecyclerView.ViewHolder holder) {
        int swipeFlags = (callback.getMovementFlags(recyclerView, holder) >> 8) & 0xFF;
        boolean rtl = ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL;
        int leftFlag = rtl ? ItemTouchHelper.END : ItemTouchHelper.START;
        int rightFlag = rtl ? ItemTouchHelper.START : ItemTouchHelper.END;
        if ((swipeFlags & (ItemTouchHelper.LEFT | leftFlag)) != 0) {
            return -1;
        }
        if ((swipeFlags & (ItemTouchHelper.RIGHT | rightFlag)) != 0) {
            return 1;
        }
        return 0;
    }

    private float actionWidth(RecyclerView.ViewHolder holder) {
        return holder instanceof Extension ? ((Extension) holder).getActionWidth() : holder.itemView.getWidth();
    }

    private void translate(RecyclerView.ViewHolder holder, float dX) {
        callback.onChildDraw(recyclerView, holder, dX);
    }

    /**
     * Says which rows may be swiped, and which way, and moves a row as it is swiped.
     */
    public abstract static class Callback {

        /**
         * @return the drag and swipe directions of the row, made with {@link #makeMovementFlags}
         */
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /**
         * Packs drag and swipe directions (the {@link ItemTouchHelper} direction flags).
         */
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            // Only the swipe and drag bytes are set here; ItemTouchHelper.Callback also fills the
            // low byte with both for the idle state, which this stub leaves 0.
            return (swipeFlags << 8) | (dragFlags << 16);
        }

        /**
         * Moves the row sideways by dX pixels (0 puts it back); by default the whole row moves.
         */
        public void onChildDraw(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX) {
            // Unlike ItemTouchHelper.Callback's onChildDraw, this one gets no Canvas, dY, action
            // state or active flag; it only sets the translation.
            viewHolder.itemView.setTranslationX(dX);
        }
    }
}
