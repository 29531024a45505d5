package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a screen's toolbar search: the text being typed, the last submitted search and
 * whether the search view is open. Kept across a recreation of the screen. The texts are never
 * null: a text set to null reads back as "".
 */
public class SearchParcel implements Parcelable {

    private String ongoingSearch = "";
    private String submittedSearch = "";
    private boolean searchExpanded;

    public SearchParcel() {
    }

    /**
     * Reads in the order writeToParcel writes: ongoing search, submitted search, expanded flag.
     * The two must change together.
     */
    protected SearchParcel(Parcel in) {
        ongoingSearch = in.readString();
        submittedSearch = in.readString();
        searchExpanded = in.readByte() != 0;
    }

    /**
     * @return the text typed into the search view and not yet submitted, "" when none
     */
    public CharSequence getOngoingSearch() {
        return ongoingSearch;
    }

    /**
     * Sets the text being typed; null clears it.
     */
    public void setOngoingSearch(String query) {
        // Null is stored as "" so the getters never return null.
        ongoingSearch = query == null ? "" : query;
    }

    /**
     * @return the search that was last submitted, "" when none
     */
    public CharSequence getSubmittedSearch() {
        return submittedSearch;
    }

    /**
     * Sets the submitted search; null clears it.
     */
    public void setSubmittedSearch(String query) {
        submittedSearch = query == null ? "" : query;
    }

    /**
     * @return true while the search view is open
     */
    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean expanded) {
        searchExpanded = expanded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ongoingSearch);
        dest.writeString(submittedSearch);
        // The flag goes as one byte, 1 or 0; it is read back as "!= 0".
        dest.writeByte((byte) (searchExpanded ? 1 : 0));
    }

    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel in) {
            return new SearchParcel(in);
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
