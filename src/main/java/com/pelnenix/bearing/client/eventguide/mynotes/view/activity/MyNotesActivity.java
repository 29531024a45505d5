/*
 * Shows the signed-in user's notes in a list, reading them off the main thread each time the
 * screen resumes and switching between the list and the empty view. onCreate hands the adapter and
 * the empty view to MyNotesViewModel, passing this activity as the IMyNotesAction its empty state
 * calls. The loaded notes go through showNotes, which swaps the adapter's data, sets which view
 * shows and rebuilds the menu. onPrepareOptionsMenu then shows the share item only when the
 * adapter has rows.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.mynotes.viewmodel.MyNotesViewModel;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * My Notes (nx://notes): the notes the signed-in user wrote in the event, and a menu item that
 * shares them by email. With no notes it shows the empty state, which asks a signed-out user to
 * sign in.
 */
public class MyNotesActivity extends GuideActivity implements IMyNotesAction {

    private static final String TAG = MyNotesActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * The title the screen was launched with; when it is absent or empty, onCreate uses the
     * my_notes_title string instead.
     */
    private static final String EXTRA_LAUNCH_ITEM_DISPLAY_NAME = "launch_item_display_name";
    /**
     * The share item's id, used by onPrepareOptionsMenu to find the item and by
     * onOptionsItemSelected to match it.
     */
    private static final int MENU_SHARE = Menu.FIRST;

    private MyNotesViewModel viewModel;
    private RecyclerView notesList;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        String title = getIntent().getStringExtra(EXTRA_LAUNCH_ITEM_DISPLAY_NAME);
        setTitle(TextUtils.isEmpty(title) ? getString(com.pelnenix.bearing.R.string.my_notes_title) : title);

        // The layout is attached to the container here, so the list and the empty view can be
        // found on the following lines.
        getLayoutInflater().inflate(R.layout.view_my_notes, (ViewGroup) findViewById(R.id.container), true);
        notesList = (RecyclerView) findViewById(R.id.my_notes_list);
        notesList.setLayoutManager(new LinearLayoutManager(this));
        // The view model gets this activity as its IMyNotesAction, so signing in can be started
        // from the empty state.
        viewModel = new MyNotesViewModel(new MyNotesRecyclerAdapter(), this);
        notesList.setAdapter(viewModel.getAdapter());
        emptyView = findViewById(R.id.empty_list_view);
        // The empty view is given to the view model here, and updateEmptyView fills it later when
        // there are no notes.
        viewModel.setEmptyListViewHolder(emptyView);
    }

    /**
     * The notes are read again each time the screen shows, e.g. after signing in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Metrics are logged on every resume, with the current title and the launch extras, not
        // only on the first show.
        viewModel.logMyNotesMetrics(getTitle().toString(), getIntent().getExtras());
        loadNotes();
    }

    private void loadNotes() {
        // Running on THREAD_POOL_EXECUTOR keeps the query from waiting in line behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, List<MyNote>>() {
            @Override
            protected List<MyNote> doInBackground(Void... params) {
                // The notes are the signed-in user's: signed out, none are shown.
                return AuthenticationHelper.isAuthenticated() ? MyNote.findAll() : new ArrayList<MyNote>();
            }

            @Override
            protected void onPostExecute(List<MyNote> notes) {
                // The result can arrive after the activity began finishing; it is then dropped and
                // no view is touched.
                if (!isFinishing()) {
                    showNotes(notes);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showNotes(List<MyNote> notes) {
        if (DEBUG) {
            CCLogger.log(TAG, "showNotes", notes.size() + " notes");
        }
        viewModel.swapData(notes);
        // Emptiness is judged by the adapter after the swap. For example, when signed out the
        // empty list hides the list and shows the empty view filled by updateEmptyView.
        boolean empty = viewModel.getAdapter().getItemCount() == 0;
        notesList.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            viewModel.updateEmptyView();
        }
        // This rebuilds the menu so the share item's visibility follows the new note count.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, com.pelnenix.bearing.R.string.my_notes_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sharing is offered only while there are notes to share.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This relies on onCreateOptionsMenu having added MENU_SHARE; otherwise findItem returns
        // null.
        menu.findItem(MENU_SHARE).setVisible(viewModel.getAdapter().getItemCount() > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            // The export is counted before the email is prepared, whether or not the user sends
            // it.
            viewModel.logNotesExportMetrics();
            viewModel.shareNotesByEmail(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts signing in to the event (its login page opens).
     */
    @Override
    public void login() {
        logIn();
    }
}
