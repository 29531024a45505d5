package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. After asking it waits until the
 * list has grown before asking again; {@link #resetLoadingState()} starts over from the first
 * page.
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener {

    // how many rows from the end the next page is asked for
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int previousTotal;
    /**
     * Starting as loading treats the first page as on its way, so nothing is asked for until the
     * list first has rows.
     */
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // The page asked for has arrived once the list has grown.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Example: 20 rows, 6 on screen, first visible 9 gives 14 <= 14, so the next page is asked
        // for.
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            // Page 1 is the first load, so the first call asks for page 2.
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    /**
     * Forgets the pages asked for, as when the list is loaded again from its first page.
     */
    public void resetLoadingState() {
        // With previousTotal at 0, the first rows of the reloaded list count as the page that
        // arrived.
        previousTotal = 0;
        loading = true;
        currentPage = 1;
    }

    /**
     * Called when the list is near its end.
     *
     * @param currentPage the number of the page to load, 2 for the first call
     */
    public abstract void onLoadMore(int currentPage);
}
