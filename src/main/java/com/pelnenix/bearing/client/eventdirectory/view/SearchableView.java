package com.pelnenix.bearing.client.eventdirectory.view;

/**
 * A screen that hosts the directory search; lists ask it to open the search field.
 */
public interface SearchableView {

    /**
     * Opens the search field so the user can type a query.
     */
    void expandSearchView();
}
