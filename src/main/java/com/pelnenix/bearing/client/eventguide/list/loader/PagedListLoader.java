package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Loads a list page by page in the background. The first load makes the list's model
 * ({@link #createFirstPage()}) and loads its first page; {@link #loadNextPage()} loads the page
 * after the one delivered. Each page delivered holds the rows of all the pages before it. A
 * change notified on the model's content uri loads the list again from the start.
 */
public abstract class PagedListLoader extends AsyncTaskLoader<PagedListLoader.PagedModel> {

    private static final String TAG = PagedListLoader.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PAGINATION;

    /**
     * A page of a list, which loads its rows onto those of the pages before it.
     */
    public interface PagedModel {

        /**
         * @return the next page, to be loaded, or null when this is the last one
         */
        PagedModel getNextPage();

        /**
         * @return the content uri whose changes make the list load again
         */
        Uri getContentUri();

        /**
         * @return true when the list has rows past those loaded
         */
        boolean hasMore();

        /**
         * Loads this page's rows (in the background).
         */
        void loadWithMore(boolean forceReload);
    }

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private boolean observing;

    /**
     * The page the next load loads; null to load the list from the start.
     */
    private volatile PagedModel pageToLoad;

    /**
     * The page delivered last.
     */
    private PagedModel delivered;

    public PagedListLoader(Context context) {
        super(context);
    }

    /**
     * Makes the list's model, its first page (in the background).
     *
     * @return the first page, or null when the list cannot be shown
     */
    protected abstract PagedModel createFirstPage();

    /**
     * Loads the page after the one delivered.
     *
     * @return false when there is no such page
     */
    public boolean loadNextPage() {
        // Nothing delivered yet, or the last page delivered: no load is started and this gives
        // false.
        PagedModel next = (delivered == null) ? null : delivered.getNextPage();
        if (next == null) {
            return false;
        }
        // Volatile because loadInBackground reads it on the loader's worker thread.
        pageToLoad = next;
        forceLoad();
        return true;
    }

    @Override
    public PagedModel loadInBackground() {
        PagedModel page = pageToLoad;
        // Cleared as it is taken, so a later load starts from the first page unless another page
        // is asked for.
        pageToLoad = null;
        if (page == null) {
            page = createFirstPage();
            if (page == null) {
                return null;
            }
        }

        if (page instanceof CursorModel) {
            ((CursorModel<?>) page).broadcastPageLoad();
        }
        page.loadWithMore(false);
        // The end is told only once the page has no rows past those loaded.
        if (!page.hasMore() && page instanceof CursorModel) {
            ((CursorModel<?>) page).broadcastPageEnd();
        }
        if (DEBUG) {
            CCLogger.log(TAG, "loadInBackground", "loaded " + page + ", more: " + page.hasMore());
        }
        return page;
    }

    @Override
    public void deliverResult(PagedModel page) {
        // A result that arrives after a reset is not kept; its cursor is closed.
        if (isReset()) {
            release(page);
            return;
        }
        PagedModel old = delivered;
        // Set before release(old), so release sees the new page and keeps a cursor the two pages
        // share.
        delivered = page;
        observe(page);

        if (isStarted()) {
            super.deliverResult(page);
        }
        // The old page is released only after the new one is handed on, so the list is never left
        // with a closed cursor.
        release(old);
    }

    @Override
    protected void onStartLoading() {
        // A page already loaded is shown again at once when the loader restarts.
        if (delivered != null) {
            deliverResult(delivered);
        }
        // A page asked for while stopped is loaded now.
        if (takeContentChanged() || delivered == null || pageToLoad != null) {
            forceLoad();
        }
    }

    @Override
    public void onContentChanged() {
        // The list changed: load it from the start.
        pageToLoad = null;
        super.onContentChanged();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(PagedModel page) {
        release(page);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        PagedModel old = delivered;
        delivered = null;
        release(old);
        // Unregistered only if registered; the observer can be registered again after a reset.
        if (observing) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }
    }

    private void observe(PagedModel page) {
        // Registered once, from the first delivered page that has a usable uri; later pages do not
        // change it.
        if (observing || page == null) {
            return;
        }
        Uri uri = page.getContentUri();
        // Only a uri with an authority is registered with the content resolver.
        if (uri != null && uri.getAuthority() != null) {
            // true: changes to uris under this one also reload the list.
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
            observing = true;
        }
    }

    /**
     * Closes the cursor of a page that is not (or no longer) shown, unless the page delivered
     * shares it (a next page shares the cursor of the pages before it).
     */
    private void release(PagedModel page) {
        // A page that is not a cursor model has nothing to close, and the page delivered is never
        // closed here.
        if (!(page instanceof CursorModel) || page == delivered) {
            return;
        }
        CursorModel<?> model = (CursorModel<?>) page;
        // A next page shares the merged cursor of the pages before it; closing it would close the
        // rows shown.
        if (delivered instanceof CursorModel && ((CursorModel<?>) delivered).getMergeCursor() == model.getMergeCursor()) {
            return;
        }
        if (!model.isClosed()) {
            model.closeCursor();
        }
    }
}
