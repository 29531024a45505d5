/*
 * Connects the My Notes screen to its list adapter, an empty-state view, a login action listener
 * and analytics. Note data goes into the adapter through swapData. The adapter's current data and
 * item count then feed the email share and the export metric. The empty-state holder is built from
 * a view passed in later, so setEmptyListViewHolder must run before updateEmptyView.
 * updateEmptyView then fills in one of two layouts depending on whether the user is authenticated.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

/***********************************
 * ViewModel for the MyNotes notebook/feature.
 * Handles data binding, action triggering,
 * and metrics logging for the MyNotes client code.
 */
public class MyNotesViewModel {

    /**
     * Holds the displayed notes; the share and export methods read its data and item count instead
     * of keeping their own copy.
     */
    private MyNotesRecyclerAdapter adapter;

    /**
     * Null until setEmptyListViewHolder is called; updateEmptyView and both setup helpers use it
     * without a null check.
     */
    private EmptyListViewHolder emptyListViewHolder;
    /**
     * Called back when the unauthenticated empty view's action button is tapped.
     */
    private IMyNotesAction myNotesActionListener;


    // ------------------------- //
    // Constructors              //
    // ------------------------- //


    public MyNotesViewModel(
            MyNotesRecyclerAdapter adapter,
            IMyNotesAction myNotesActionListener
    ){
        this.adapter = adapter;
        this.myNotesActionListener = myNotesActionListener;
    }


    // ---------------------------- //
    // Public Methods               //
    // Data Yielding                //
    // ---------------------------- //


    public void swapData(List<MyNote> newData){
        adapter.swapData(newData);
    }

    public MyNotesRecyclerAdapter getAdapter(){
        return adapter;
    }


    // ---------------------------- //
    // Public Methods               //
    // Empty View                   //
    // ---------------------------- //


    /***
     * Bind an external EmptyListViewHolder view to this VM,
     * so we can hide/show/bind data to the empty view
     * when the MyNotesActivity hosting this feature is empty.
     * @param emptyListView the hookup view for the empty state.
     */
    public void setEmptyListViewHolder(View emptyListView){
        // Each call wraps the given view in a new holder and replaces any holder set earlier.
        emptyListViewHolder = new EmptyListViewHolder(emptyListView);
    }

    public void updateEmptyView(){
        // The same icon is used in both states, so it is set before the branch.
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contacts);

        if (AuthenticationHelper.isAuthenticated()) {
            setupAuthenticatedEmptyList();
        }
        else {
            setupNotAuthenticatedEmptyList();
        }
    }

    private void setupAuthenticatedEmptyList(){
        Context context = ApplicationDelegate.getContext();
        emptyListViewHolder.setTitleText(context.getResources().getString(R.string.my_notes_empty_set_title));
        // Visibility is set explicitly because the unauthenticated layout hides the title; without
        // this, going from logged out to logged in would leave the title hidden.
        emptyListViewHolder.title.setVisibility(View.VISIBLE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_notes_empty_set_body));
        // Likewise hides the login button that an earlier unauthenticated update may have shown.
        emptyListViewHolder.actionButton.setVisibility(View.GONE);
    }

    private void setupNotAuthenticatedEmptyList(){
        Context context = ApplicationDelegate.getContext();
        emptyListViewHolder.title.setVisibility(View.GONE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_notes_log_in_prompt));
        emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.my_notes_log_in_button));
        emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
        // A new listener is attached on every update; it only forwards the tap to
        // myNotesActionListener and does not start login itself.
        emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
    }

    private View.OnClickListener getLoginClickListener(){
        return new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                myNotesActionListener.login();
            }
        };
    }


    // ---------------------------- //
    // Public Methods               //
    // Actions                      //
    // ---------------------------- //


    public void shareNotesByEmail(MyNotesActivity activity) {
        // The active event supplies the context that NotesSharingHelper uses to build the subject
        // and body.
        Event event = ActiveEventHelper.getActiveEvent(activity);
        NotesSharingHelper notesSharingHelper = new NotesSharingHelper();
        final String mailId = "";
        // ACTION_SENDTO with a mailto URI limits the candidate handlers to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailId, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, notesSharingHelper.getEmailSubject(event));
        // The body covers the adapter's current data, and the helper's HTML output is converted
        // with Html.fromHtml so the mail app receives formatted text.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(notesSharingHelper.getEmailBody(event, adapter.getData())));

        // Wrapping the intent in a chooser lets the user pick the mail app each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.universal_action_chooser)));
    }


    // ---------------------------- //
    // Public Methods               //
    // Metrics                      //
    // ---------------------------- //


    public void logNotesExportMetrics(){
        // Reports the adapter's current item count; for example, an adapter showing 5 items logs
        // an export of 5.
        AnalyticsEngine.logNoteExport(adapter.getItemCount());
    }

    public void logMyNotesMetrics(String fragmentName, Bundle bundle){
        TrackedParameterMap metricsProperties = new TrackedParameterMap();

        metricsProperties.put(TrackedParameterType.VIEW_TITLE, fragmentName);

        // Records a detail-type page view with the fragment name as the view title, and passes the
        // caller's bundle along to the analytics engine.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,  TrackedParameterType.VIEW_TYPE_DETAIL, null, bundle, metricsProperties);
    }


}
