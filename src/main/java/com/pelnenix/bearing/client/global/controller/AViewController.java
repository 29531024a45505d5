package com.pelnenix.bearing.client.global.controller;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the screens that have a search view in their toolbar; fragments ask it whether the
 * search view is open.
 */
public abstract class AViewController extends AppCompatActivity {

    /**
     * @return true while the toolbar's search view is expanded
     */
    public abstract boolean isSearchViewExpanded();
}
