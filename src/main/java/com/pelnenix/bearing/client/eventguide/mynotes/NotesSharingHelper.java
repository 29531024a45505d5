package com.pelnenix.bearing.client.eventguide.mynotes;

import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.model.Event;

import java.util.List;

/**
 * Writes the email that shares the user's notes of an event.
 */
public class NotesSharingHelper {

    /**
     * @return the subject, e.g. "My notes from Developer Summit"
     */
    public String getEmailSubject(Event event) {
        // The subject is the my_notes_email_subject string with the event's name in its
        // placeholder.
        return ApplicationDelegate.getContext().getString(R.string.my_notes_email_subject, event.getName());
    }

    /**
     * The body as HTML: the event's name as the heading, then each note under the name of what
     * it is written on. The texts are escaped and the notes' line breaks kept.
     *
     * @param event the event the notes belong to
     * @param notes the notes, in the order they are listed
     * @return the HTML of the body
     */
    public String getEmailBody(Event event, List<MyNote> notes) {
        StringBuilder body = new StringBuilder();
        // With no notes the body is only this heading.
        body.append("<h3>").append(html(event.getName())).append("</h3>");
        for (MyNote note : notes) {
            body.append("<p><b>").append(html(note.getEntityTitle())).append("</b><br/>")
                    .append(html(note.getMessage())).append("</p>");
        }
        return body.toString();
    }

    /**
     * Null gives an empty string, not the word "null". Escaping runs before the line breaks become
     * <br/>, so the tags added here are not escaped. A "\r\n" keeps its "\r" before the <br/>.
     */
    private static String html(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text).replace("\n", "<br/>");
    }
}
