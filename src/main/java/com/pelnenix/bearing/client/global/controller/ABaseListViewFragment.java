package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * A fragment showing one ListView. Its layout ({@link #specifyContentViewId()}) holds the list
 * (android:id/list) and may hold the view shown while the list is empty (android:id/empty). Once
 * the screen is there, the subclass sets up its data from the fragment's arguments (the screen's
 * extras).
 */
public abstract class ABaseListViewFragment extends ListFragment {

    /**
     * @return the layout of this fragment
     */
    protected int specifyContentViewId() {
        // This is the default layout. Subclasses override it for another one.
        return R.layout.view_list;
    }

    /**
     * Sets up the list's data.
     *
     * @param intentExtras the fragment's arguments, or null
     */
    protected abstract void setupDataSource(Bundle intentExtras);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view and the activity both exist by now, so the subclass can set the adapter
        // here. getArguments is null when no arguments were set.
        setupDataSource(getArguments());
    }
}
