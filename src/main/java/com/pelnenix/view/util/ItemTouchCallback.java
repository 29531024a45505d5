package com.pelnenix.view.util;

import android.support.v7.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

/**
 * Swipe rules for list rows: only a row that is {@link ISwipable} and swipable now may be swiped,
 * and only its content view moves, uncovering the actions beneath it.
 */
public class ItemTouchCallback extends ItemTouchHelperExtension.Callback {

    private final int dragDirs;
    private final int swipeDirs;

    /**
     * @param dragDirs  the directions a row may be dragged in (ItemTouchHelper flags)
     * @param swipeDirs the directions a row may be swiped in (ItemTouchHelper flags)
     */
    public ItemTouchCallback(int dragDirs, int swipeDirs) {
        this.dragDirs = dragDirs;
        this.swipeDirs = swipeDirs;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows that are not swipable get no flags, so they can be neither dragged nor swiped.
        // isSwipable is asked each time, so a row can change its answer.
        if (viewHolder instanceof ISwipable && ((ISwipable) viewHolder).isSwipable()) {
            return makeMovementFlags(dragDirs, swipeDirs);
        }
        return makeMovementFlags(0, 0);
    }

    @Override
    public void onChildDraw(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX) {
        // Only the content view moves. The row stays where it is, so the actions beneath stay
        // still. Other holders are drawn the default way.
        if (viewHolder instanceof ISwipable) {
            ((ISwipable) viewHolder).getContentView().setTranslationX(dX);
        } else {
            super.onChildDraw(recyclerView, viewHolder, dX);
        }
    }
}
