/*
 * Models a user's share, note, check-in or photo about an event-guide entity as a row in
 * compass_items, with share_type choosing which of those it is. Going up, getSyncable picks the
 * JSON builder that matches share_type. Coming down, getMappingFrom and
 * appendExtraDeserializedValues turn a server resource named note, checkin or photo into columns.
 * NoteFactory finds the note stored for an entity or makes an unsaved one. Items are passed as
 * Parcelables through the SyncObject parcel constructor, and they compare by oid plus their
 * formatted key columns.
 */
package com.pelnenix.bearing.client.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to represent all values for Compass items (Used for social share and notes)
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements Parcelable, AggregateMappable, IUpSyncable {

    private static final String TAG = CompassItem.class.getSimpleName();

    /**
     * Rebuilds items through the Parcel constructor, which hands the parcel to SyncObject.
     */
    public static final Parcelable.Creator<CompassItem> CREATOR = new Parcelable.Creator<CompassItem>() {
        public CompassItem createFromParcel(Parcel in) {
            return new CompassItem(in);
        }

        public CompassItem[] newArray(int size) {
            return new CompassItem[size];
        }
    };

    /**
     * Maps a plural table name to the singular path segment of the online event guide. Any table
     * not listed, such as attendees, maps to null.
     */
    private static Map<String, String> sharingNameMap = new HashMap<String, String>();

    static {
        sharingNameMap.put("activities", "activity");
        sharingNameMap.put("locations", "location");
        sharingNameMap.put("organizations", "organization");
        sharingNameMap.put("people", "person");
    }


    public CompassItem() {}

    public CompassItem(Parcel in) {
        super(in);
    }

    /**
     * Adds the item's columns after the parent's. social_networks is typed as a Vector, which
     * getSocialNetworks reads back as a list.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("share_type", String.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("message", String.class);
        toReturn.put("social_networks", Vector.class);
        toReturn.put("attachment_path", String.class);
        toReturn.put("attachment_type", String.class);
        toReturn.put("attachment_status", String.class);
        toReturn.put("status", String.class);
        return toReturn;
    }

    /**
     * Gets the names of the column properties supported by this model class.
     */
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public String getShareType() {
        return getAsString("share_type");
    }

    /**
     * The enum overloads store the constant's name, so share_type holds text such as NOTE, which
     * getSyncable compares against.
     */
    public void setShareType(ShareType shareType) {
        put("share_type", shareType.name());
    }

    public void setShareType(String shareType) {
        put("share_type", shareType);
    }

    public String getStatus() {
        return getAsString("status");
    }

    /**
     * Status names are lower case, so the column holds added, deleted or updated.
     */
    public void setStatus(Status status) {
        put("status", status.name());
    }


    /**
     * Example: table people with record oid p1 gives the guide address followed by the segments
     * person and p1. A table with no entry in sharingNameMap leaves out that segment, and a null
     * record oid leaves out the last one.
     */
    public String getOegDetailUrl() {

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ONLINE_EVENT_GUIDE);
        String toAppend = getEntityRecordOid();

        String sharingName = getSharingName();
        if (!TextUtils.isEmpty(sharingName)) {
            builder.appendPath(sharingName);
        }

        if (toAppend != null) {
            builder.appendPath(toAppend);
        }

        return builder.toString();
    }

    /**
     * Null for null or unlisted tables; getOegDetailUrl then skips the segment.
     */
    public String getSharingName() {
        return sharingNameMap.get(getEntityTableName());
    }


    /**
     * True only for checkins, photos and notes, the three names singularFor maps. Null and any
     * other string give false.
     */
    public static boolean isCompassEntityType(String toTest) {
        boolean toReturn = false;
        try {
            if (ShareType.singularFor(toTest) != null) {
                toReturn = true;
            }
        } catch (IllegalArgumentException e) {
        }
        return toReturn;
    }


    public List<String> getSocialNetworks() {
        return getAsList("social_networks");
    }

    public void setSocialNetworks(List<String> socialNetworks) {
        put("social_networks", socialNetworks);
    }

    public String getAttachmentType() {
        return getAsString("attachment_type");
    }

    public void setAttachmentType(AttachmentType attachmentType) {
        put("attachment_type", attachmentType.name());
    }

    public void setAttachmentType(String attachmentType) {
        put("attachment_type", attachmentType);
    }

    public String getAttachmentPath() {
        return getAsString("attachment_path");
    }

    public void setAttachmentPath(String attachmentPath) {
        put("attachment_path", attachmentPath);
    }

    public String getAttachmentStatus() {
        return getAsString("attachment_status");
    }

    public void setAttachmentStatus(AttachmentStatus attachmentStatus) {
        put("attachment_status", attachmentStatus.name());
    }

    public void setAttachmentStatus(String attachmentStatus) {
        put("attachment_status", attachmentStatus);
    }


    public enum Status {
        added, deleted, updated;
    }

    public enum ShareType {
        ENTITY,
        CHECKIN,
        NOTE,
        PHOTO;

        /**
         * An exact, case-sensitive match on the plural name. ENTITY is never returned, so entity
         * shares cannot be found this way.
         */
        public static ShareType singularFor(String pluralName) {
            ShareType toReturn = null;
            if (pluralName != null) {
                if ("checkins".equals(pluralName)) {
                    toReturn = CHECKIN;
                } else if ("photos".equals(pluralName)) {
                    toReturn = PHOTO;
                } else if ("notes".equals(pluralName)) {
                    toReturn = NOTE;
                }

            }
            return toReturn;
        }
    }

    /**
     * The oid is sent only once the item has one, so a note not yet known to the server posts
     * without it. entity_type carries the model class name, not the table name.
     */
    public JSONObject getNoteJSON() {
        JSONObject postData = new JSONObject();
        try {
            JSONObject data = new JSONObject();

            String oid = getOid();
            if (oid != null) {
                data.put("oid", getOid());
            }
            String tName = EntityMetadata.modelClassNameForTableName(getEntityTableName());
            data.put("entity_type", tName);
            data.put("entity_oid", getEntityRecordOid());
            data.put("note", getMessage());

            postData.put("note", data);

        } catch (JSONException e) {
            CCLogger.error(TAG, "getNoteJSON: failed to convert to json");
        }
        return postData;
    }


    /**
     * Sends only the guide link and the networks. Each network is lower-cased with Locale.US, so
     * the result does not depend on the device language. The socials key is left out when the list
     * is null, while an empty list gives an empty array.
     */
    public JSONObject getPhotoJSON() {
        JSONObject postData = new JSONObject();
        try {
            JSONObject data = new JSONObject();

            data.put("link", getOegDetailUrl());
            JSONArray socialNetworks = null;
            List<String> socials = getSocialNetworks();


            if (socials != null) {
                socialNetworks = new JSONArray();
                for (String item : socials) {
                    socialNetworks.put(item.toLowerCase(Locale.US));
                }
            }
            if (socialNetworks != null) {
                data.put("socials", socialNetworks);
            }

            postData.put("share", data);

        } catch (JSONException e) {
            CCLogger.error(TAG, "getEntityShareJSON: failed to conver to json");
        }
        return postData;
    }


    /**
     * The record oid goes out as activity_oid, the same field the check-in column map reads back.
     */
    public JSONObject getCheckinJSON() {
        JSONObject postData = new JSONObject();
        try {
            JSONObject data = new JSONObject();

            String oid = getOid();

            if (oid != null) {
                data.put("oid", getOid());
            }
            data.put("activity_oid", getEntityRecordOid());

            postData.put("checkin", data);

        } catch (JSONException e) {
            CCLogger.error(TAG, "getNoteJSON: failed to conver to json");
        }
        return postData;
    }


    @SuppressLint("DefaultLocale")
    public JSONObject getEntityShareJSON() {
        JSONObject postData = new JSONObject();
        try {
            JSONObject data = new JSONObject();

            String oid = getOid();

            if (oid != null) {
                data.put("oid", getOid());
            }
            String tName = EntityMetadata.modelClassNameForTableName(getEntityTableName());
            data.put("entity_type", tName);
            data.put("entity_oid", getEntityRecordOid());
            data.put("body", getMessage());

            data.put("link", getOegDetailUrl());
            JSONArray socialNetworks = null;
            List<String> socials = getSocialNetworks();


            if (socials != null) {
                socialNetworks = new JSONArray();
                for (String item : socials) {
                    socialNetworks.put(item.toLowerCase(Locale.US));
                }
            }
            if (socialNetworks != null) {
                data.put("socials", socialNetworks);
            }

            postData.put("share", data);

        } catch (JSONException e) {
            CCLogger.error(TAG, "getEntityShareJSON: failed to conver to json");
        }
        return postData;
    }

    public static class NoteFactory {


        /**
         * Builds a WHERE clause, or returns null when any argument is null. Example: NOTE, people
         * and o'1 give share_type = 'NOTE' and entity_table_name = 'people'  and entity_record_oid
         * = 'o''1' , with the quote doubled.
         */
        private static String getQueryParam(final ShareType type, final String table, final String oid) {
            String toReturn = null;
            if (table != null && oid != null && type != null) {
                StringBuilder builder = new StringBuilder();
                // Quotes in the values are doubled so they stay inside the SQL string literals
                builder.append("share_type").append(" = ").append("'" + type.name() + "'");
                builder.append(" and ").append("entity_table_name").append(" = '").append(table.replace("'", "''")).append("' ");
                builder.append(" and ").append("entity_record_oid").append(" = '").append(oid.replace("'", "''")).append("' ");
                toReturn = builder.toString();
            }
            return toReturn;
        }

        /**
         * Matches only items whose share type is NOTE, using the table name exactly as passed.
         */
        public static CompassItem findWithEntityTableNameAndEntityOid(String tableName, String oid) {
            return SyncObject.findFirstByCriteria(CompassItem.class, getQueryParam(ShareType.NOTE, tableName, oid));
        }


        /**
         * Reduces the table name to its base name, then returns the stored note. If there is none,
         * it returns a new note filled with type, table and oid that is not yet saved, so a caller
         * must save it to keep it.
         */
        public static CompassItem getNoteWithTableNameAndEntityOid(String tableName, String oid) {
            tableName = tableName != null ? EntityMetadata.baseTableNameFor(tableName) : null;
            CompassItem note = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(tableName, oid);
            if (note == null) {
                note = new CompassItem();
                note.setShareType(ShareType.NOTE);

                note.setEntityTableName(tableName);
                note.setEntityRecordOid(oid);
            }
            return note;
        }


    }

    public enum AttachmentType {
        PHOTO, NONE, OTHER, UNDEFINED
    }


    public enum AttachmentStatus {
        /**
         * Each status carries a number, with UNDEFINED at -1. The attachment_status column stores
         * the constant's name, not the number.
         */
        WAITING_TO_UPLOAD(0), UPLOADING(1), UPLOADING_FAILED(2), CANCELLED(3), FINALIZED(4), UNDEFINED(-1);

        private final int value;

        AttachmentStatus(int value) {
            this.value = value;
        }
    }


    /**
     * Pairs the singular and plural name of each entity table. The constructor's switch fills both
     * from the singular that each constant passes.
     */
    public enum TableNameProvider {
        ORGANIZATION("organization"), ACTIVITY("activity"), ATTENDEE("attendee"), PERSON("person"), LOCATION("location");

        String singularForm;
        String pluralForm;


        TableNameProvider(String singular) {

            switch (singular) {
                case "organization":
                    singularForm = "organization";
                    pluralForm = "organizations";
                    break;
                case "activity":
                    singularForm = "activity";
                    pluralForm = "activities";
                    break;
                case "attendee":
                    singularForm = "attendee";
                    pluralForm = "attendees";
                    break;
                case "person":
                    singularForm = "person";
                    pluralForm = "people";
                    break;
                case "location":
                    singularForm = "location";
                    pluralForm = "locations";
                    break;
            }


        }

        public String getPluralForm() {
            return pluralForm;
        }

        /**
         * Accepts either form and ignores case: People and person both give PERSON, whose plural
         * is people. Null, empty or unknown names give null.
         */
        public static TableNameProvider providerFor(String singularName) {

            TableNameProvider toReturn = null;

            if (!TextUtils.isEmpty(singularName)) {

                if (singularName.equalsIgnoreCase("organization") || singularName.equalsIgnoreCase("organizations")) {
                    toReturn = TableNameProvider.ORGANIZATION;
                } else if (singularName.equalsIgnoreCase("activity") || singularName.equalsIgnoreCase("activities")) {
                    toReturn = TableNameProvider.ACTIVITY;
                } else if (singularName.equalsIgnoreCase("attendee") || singularName.equalsIgnoreCase("attendees")) {
                    toReturn = TableNameProvider.ATTENDEE;
                } else if (singularName.equalsIgnoreCase("person") || singularName.equalsIgnoreCase("people")) {
                    toReturn = TableNameProvider.PERSON;
                } else if (singularName.equalsIgnoreCase("location") || singularName.equalsIgnoreCase("locations")) {
                    toReturn = TableNameProvider.LOCATION;
                }


            }
            return toReturn;
        }

    }


    @Override
    public boolean equals(Object o) {
        boolean toReturn;
        if (o instanceof CompassItem) {
            CompassItem item = (CompassItem) o;
            // Two items are equal when their oids match, two nulls included, and their formatted
            // oid, table, record oid and share type match. Two unsaved items for the same entity
            // and type therefore compare equal.
            toReturn = TextUtils.equals(getOid(), item.getOid()) && hashCode() == item.hashCode();
        } else {
            toReturn = super.equals(o);
        }
        return toReturn;
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal items always hash alike.
        // Changing any of them while the item sits in a hashed collection would lose it there.
        return toString().hashCode();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Pairs each server field name with a local column for a note resource. The entity type is
     * afterwards replaced with a table name by appendExtraDeserializedValues.
     */
    private static String[][] jsonToColumnMapNote = new String[][]{
            {"entity_type", "entity_table_name"},
            {"entity_oid", "entity_record_oid"},
            {"note", "message"}
    };


    private static String[][] jsonToColumnMapCheckin = new String[][]{
            {"activity_oid", "entity_record_oid"}
    };

    /**
     * For photos, url fills attachment_path and caption fills message.
     */
    private static String[][] jsonToColumnMapPhoto = new String[][]{
            {"entity_type", "entity_table_name"},
            {"entity_oid", "entity_record_oid"},
            {"url", "attachment_path"},
            {"caption", "message"}
    };

    @Override
    public String[][] getMappingFrom(String resource) {
        String[][] toReturn;
        if (resource == null) {
            toReturn = null;
        } else {
            // The resource must be a constant's name in any case, such as note, checkin or photo.
            // valueOf throws IllegalArgumentException for other names, and entity reaches the
            // default branch, which logs and returns null.
            ShareType aggregateType = ShareType.valueOf(resource.toUpperCase(Locale.US));
            switch (aggregateType) {
                case NOTE:
                    toReturn = jsonToColumnMapNote;
                    break;
                case CHECKIN:
                    toReturn = jsonToColumnMapCheckin;
                    break;
                case PHOTO:
                    toReturn = jsonToColumnMapPhoto;
                    break;
                default:
                    CCLogger.error(TAG, "getMappingFrom: unsupported for type=" + aggregateType);
                    toReturn = null;
            }
        }
        return toReturn;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String resource) {
        if (resource != null) {

            // Takes the same resource names as getMappingFrom and sets the columns that the maps
            // cannot fill.
            ShareType preferenceType = ShareType.valueOf(resource.toUpperCase(Locale.US));
            switch (preferenceType) {
                case NOTE:

                    setShareType(ShareType.NOTE);

                    // optString gives an empty string when entity_type is missing. The class name
                    // is converted to the local table name.
                    String tName = EntityMetadata.tableNameForClassName(inJson.optString("entity_type"));
                    setEntityTableName(tName);


                    break;
                case CHECKIN: {
                    setShareType(ShareType.CHECKIN);
                    // Check-ins always refer to activities, so the table is fixed at activities
                    // whatever the JSON holds.
                    setEntityTableName(TableNameProvider.ACTIVITY.getPluralForm());
                }
                break;
                case PHOTO: {
                    setShareType(ShareType.PHOTO);
                    setAttachmentType(AttachmentType.PHOTO);
                    // As for notes, a model class name sent by the server becomes the local table
                    // name.
                    if (inJson.has("entity_type")) {
                        setEntityTableName(EntityMetadata.tableNameForClassName(inJson.optString("entity_type")));
                    }
                }
                break;
                default:
                    CCLogger.error(TAG, "appendExtraDeserializedValues: unsupported for type=" + preferenceType);
            }
        }

    }

    @Override
    public String toString() {
        // These four columns are also the basis of hashCode and equals.
        return getFormattedValues("oid", "entity_table_name", "entity_record_oid", "share_type");
    }


    /**
     * Methods et al for IUpSyncable
     */

    @Override
    public JSONObject getSyncable() {
        // Each known share type gets its own JSON shape; an unknown or missing share type gives
        // null.
        JSONObject toReturn = null;
        if (ShareType.NOTE.name().equals(getShareType())) {
            toReturn = getNoteJSON();
        } else if (ShareType.ENTITY.name().equals(getShareType())) {
            toReturn = getEntityShareJSON();
        } else if (ShareType.CHECKIN.name().equals(getShareType())) {
            toReturn = getCheckinJSON();
        } else if (ShareType.PHOTO.name().equals(getShareType())) {
            toReturn = getPhotoJSON();
        }
        return toReturn;
    }

    @Override
    public void onSyncSuccess(Object syncResponse) {
        // Do nothing
    }
}
