/*
 * Robolectric tests of the My Notes screen and its email sharing. Notes are compass_items rows
 * inserted after the guide download. A signed-out user sees a sign-in prompt, a signed-in user
 * sees the list, and the share menu item builds a chooser around a mailto intent. The second test
 * calls NotesSharingHelper.getEmailBody directly to pin down the body's order, escaping and
 * headings.
 */
package com.pelnenix.bearing.client.eventguide.mynotes;

import static com.pelnenix.bearing.client.eventguide.controller.GuideHome.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyNotesTest {

    @Test
    public void signedOutTheNotesAskToSignInAndSignedInTheyAreListedAndSharedByEmail() throws Exception {
        GuideHome.download();
        EventGuideController home = GuideHome.open();
        GuideHome.button(home, "My Notes").performClick();
        // The intent is captured before any note exists and is reused for both the signed-out and
        // the signed-in build, so both read the same inserted rows.
        Intent notesIntent = shadowOf(home).getNextStartedActivity();
        addNotes();

        MyNotesActivity notes = Robolectric.buildActivity(MyNotesActivity.class, notesIntent).setup().get();
        View empty = notes.findViewById(R.id.empty_list_view);
        // The list loads asynchronously, so the test waits for the empty view before asserting.
        DirectoryKit.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, notes.findViewById(R.id.empty_list_title).getVisibility());
        assertEquals("Sign in to see the notes you wrote.", text(notes, R.id.empty_list_description));
        notes.findViewById(R.id.empty_list_action_button).performClick();
        // The action button leads to an https url; only its scheme is checked.
        assertEquals("the event's login page", "https", shadowOf(notes).getNextStartedActivity().getData().getScheme());

        GuideHome.signIn("ana@example.com", "ana-pass");
        // A fresh activity is built after signing in; the signed-out one is not reused.
        notes = Robolectric.buildActivity(MyNotesActivity.class, notesIntent).setup().get();
        RecyclerView list = (RecyclerView) notes.findViewById(R.id.my_notes_list);
        DirectoryKit.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Three of the five rows count: n4 is deleted, and n5 is an ENTITY share rather than a
        // NOTE.
        assertEquals(3, list.getAdapter().getItemCount());

        // Menu.FIRST is the share item's id; the activity answers with a chooser that wraps the
        // email intent.
        shadowOf(notes).clickMenuItem(Menu.FIRST);
        Intent chooser = shadowOf(notes).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("My notes from Pelnenix Developer Summit", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The chooser body holds the note text as written, <sync> included, whereas the string
        // from getEmailBody below is escaped.
        assertTrue(body, body.contains("Opening Keynote") && body.contains("Great start") && body.contains("Ask about <sync>"));
    }

    @Test
    public void theEmailBodyHasTheNewestNoteFirstEscapedUnderWhatItIsWrittenOn() throws Exception {
        GuideHome.download();
        addNotes();

        // No activity is needed, because the body is built straight from the selected event and
        // all stored notes.
        String body = new NotesSharingHelper().getEmailBody(Event.getSelectedEvent(), MyNote.findAll());

        // A track has no name column of its own here: it is named by its kind. The deleted note is left out.
        assertEquals("<h3>Pelnenix Developer Summit</h3>"
                + "<p><b>Grace Hallberg</b><br/>Ask about &lt;sync&gt;<br/>&amp; offline</p>"
                + "<p><b>Opening Keynote</b><br/>Great start</p>"
                + "<p><b>Track</b><br/>Keynotes all day</p>", body);
    }

    /** The user's notes as the user sync leaves them, and a bookmark that is no note. */
    private static void addNotes() {
        // The columns are oid, share_type, entity_table_name, entity_record_oid, message,
        // updated_at and status, and each row becomes one compass_items record.
        String[][] items = {{"n1", "NOTE", "activities", "ac1", "Great start", "2024-01-02 10:00:00.000", "added"},
                {"n2", "NOTE", "people", "sp1", "Ask about <sync>\n& offline", "2024-01-03 10:00:00.000", "added"},
                {"n3", "NOTE", "tracks", "tr1", "Keynotes all day", "2024-01-01 10:00:00.000", "updated"},
                {"n4", "NOTE", "activities", "ac2", "Deleted", "2024-01-04 10:00:00.000", "deleted"},
                {"n5", "ENTITY", "activities", "ac3", "Bookmark", "2024-01-05 10:00:00.000", "added"}};
        for (String[] item : items) {
            insert("compass_items", "oid", item[0], "share_type", item[1], "entity_table_name", item[2], "entity_record_oid", item[3],
                    "message", item[4], "updated_at", item[5], "status", item[6]);
        }
    }

    private static String text(MyNotesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
