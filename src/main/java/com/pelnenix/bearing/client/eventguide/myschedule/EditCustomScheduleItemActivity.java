/*
 * Hosts the screen for adding or editing a custom schedule item inside a simple toolbar layout. On
 * first creation it places an EditCustomScheduleItemFragment in the container and gives it the
 * launching intent's extras as arguments. It also acts as the active-event holder for
 * ActiveEventHelper, which writes the event into the saved state.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.DebugConstants;

public class EditCustomScheduleItemActivity extends BaseToolbarActivity implements
        ActiveEventHelper.IActiveEventContext {

    private static final String TAG = EditCustomScheduleItemActivity.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Set only through setActiveEvent; it stays null until that is called.
     */
    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation so the fragment that the framework restores is not replaced, which
        // would discard its state.
        if (savedInstanceState == null) {
            showMyScheduleAddFragment();
        }
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    private void showMyScheduleAddFragment() {
        // No transaction is committed once the activity is finishing.
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment addFragment = new EditCustomScheduleItemFragment();
            // Builder extras such as "oid" and "startDateTime" reach the fragment this way, as its
            // arguments.
            addFragment.setArguments(getIntent().getExtras());
            fragmentTransaction.replace(R.id.container, addFragment);
            fragmentTransaction.commit();

            showUpButton();
        }
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }
}
