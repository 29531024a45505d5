package com.pelnenix.view.util;

import android.view.View;

/**
 * A list row that can be swiped aside to show the actions behind it.
 */
public interface ISwipable {

    /**
     * @return true when the row may be swiped now
     */
    boolean isSwipable();

    /**
     * @return the part of the row that moves aside; the actions lie beneath it
     */
    View getContentView();
}
