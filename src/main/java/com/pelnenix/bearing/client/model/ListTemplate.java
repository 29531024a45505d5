package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

/**
 * The template of one of the guide's multi-level lists: its level and the JavaScript that says
 * what the list shows (see
 * {@link com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursor}).
 */
@DatabaseTable(tableName = "list_templates")
public class ListTemplate extends SyncObject implements Parcelable {

    /**
     * These names are the column keys, the keys added in propertyNamesAndTypes and the keys the
     * getters read, so they must stay the same in all three places.
     */
    public static final String LIST_LEVEL = "list_level";
    public static final String JAVASCRIPT = "javascript";

    /**
     * Parcelable needs a public static CREATOR; it rebuilds a template through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ListTemplate> CREATOR = new Parcelable.Creator<ListTemplate>() {
        public ListTemplate createFromParcel(Parcel in) {
            return new ListTemplate(in);
        }

        public ListTemplate[] newArray(int size) {
            return new ListTemplate[size];
        }
    };

    public ListTemplate() {
    }

    public ListTemplate(Parcel in) {
        super(in);
    }

    /**
     * The superclass's properties come first and these two follow; both are kept as text, so the
     * list level is a String even when it holds a number.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(LIST_LEVEL, String.class);
        toReturn.put(JAVASCRIPT, String.class);
        return toReturn;
    }

    /**
     * @return the level of the list among the multi-level lists, e.g. "1" for a top list
     */
    public String getListLevel() {
        return getAsString(LIST_LEVEL);
    }

    /**
     * @return the JavaScript that defines the list
     */
    public String getJavascript() {
        return getAsString(JAVASCRIPT);
    }

    /**
     * Two templates are equal when they have the same oid.
     */
    @Override
    public boolean equals(Object object) {
        // This also returns false for null.
        if (!(object instanceof ListTemplate)) {
            return false;
        }
        String oid = getOid();
        // With a null oid the result is false whatever the argument is.
        return oid != null && oid.equals(((ListTemplate) object).getOid());
    }

    @Override
    public int hashCode() {
        // This matches equals: templates with the same oid get the same hash, and a template
        // without an oid hashes to 0.
        String oid = getOid();
        return oid == null ? 0 : oid.hashCode();
    }
}
