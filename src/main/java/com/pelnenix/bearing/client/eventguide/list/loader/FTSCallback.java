package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * Told the outcome of a full-text search loader.
 */
public interface FTSCallback {

    /**
     * The loader with the id has a result (for a search, the Cursor of the matches).
     */
    void onLoaderResult(Object result, int loaderID);

    /**
     * The loader's earlier result is no longer valid and must not be used.
     */
    void onLoaderReset();
}
