/*
 * Stands in for the item-touch-helper-extension library (com.loopeer.itemtouchhelperextension),
 * which no package registry serves. Only what the app calls is here.
 */
package com.loopeer.itemtouchhelperextension;

/**
 * A swipable row that tells how far it opens: the width of the actions behind it.
 */
public interface Extension {

    /**
     * @return the width, in pixels, that the row opens to when swiped
     */
    float getActionWidth();
}
