package com.pelnenix.bearing.client.eventguide.mynotes.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A note of the user on an entity of the event (a compass_items row of share type NOTE), with
 * the title of the entity it is written on.
 */
public class MyNote {

    /**
     * The user's notes, newest first, with the name of the session, location, organization or
     * person each is written on (null for other entities). Notes deleted on the device but not yet
     * on the Hub are left out.
     */
    private static final String NOTES_QUERY = "SELECT c.entity_table_name AS entity_table_name, c.message AS message,"
            + " COALESCE(a.name, l.name, o.organization_name, p.display_name) AS entity_title"
            + " FROM compass_items c"
            + " LEFT JOIN activities a ON c.entity_table_name = 'activities' AND a.oid = c.entity_record_oid"
            + " LEFT JOIN locations l ON c.entity_table_name = 'locations' AND l.oid = c.entity_record_oid"
            + " LEFT JOIN organizations o ON c.entity_table_name = 'organizations' AND o.oid = c.entity_record_oid"
            + " LEFT JOIN people p ON c.entity_table_name = 'people' AND p.oid = c.entity_record_oid"
            + " WHERE c.share_type = ? AND (c.status IS NULL OR c.status <> ?)"
            + " ORDER BY c.updated_at DESC, c.pk DESC";

    private final String entityTitle;
    private final String message;

    public MyNote(String entityTitle, String message) {
        this.entityTitle = entityTitle;
        this.message = message;
    }

    /**
     * Reads the user's notes from the selected event's database.
     *
     * @return the notes, newest first; empty when there are none
     */
    public static List<MyNote> findAll() {
        List<MyNote> notes = new ArrayList<MyNote>();
        // The arguments fill the query's two ? in order: share type NOTE, then the status to leave
        // out. Notes whose status is null stay in because the query tests IS NULL on its own; a
        // bare <> would drop them. Each join matches only its own table name, so COALESCE takes
        // the one name that exists. pk breaks ties between equal updated_at values, so the order
        // is the same on every read.
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(NOTES_QUERY,
                new String[]{CompassItem.ShareType.NOTE.name(), CompassItem.Status.deleted.name()}, DBContextType.EVENT);
        for (ContentValues row : rows) {
            String title = row.getAsString("entity_title");
            // Empty catches both a missing joined row and a table outside the four joined ones, as
            // well as an empty name.
            if (TextUtils.isEmpty(title)) {
                // An entity without a name column of its own is named by its kind, e.g. "Attendee".
                title = EntityMetadata.singularDisplayNameForTableName(row.getAsString("entity_table_name"));
            }
            notes.add(new MyNote(title, row.getAsString("message")));
        }
        return notes;
    }

    /**
     * @return the name of what the note is written on, e.g. a session's name
     */
    public String getEntityTitle() {
        return entityTitle;
    }

    /**
     * @return the note's text
     */
    public String getMessage() {
        return message;
    }
}
