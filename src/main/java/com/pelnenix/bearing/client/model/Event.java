/*
 * Models one event as a row of the "events" table, a property bag inherited from SyncObject whose
 * column list comes from propertyNamesAndTypes, with typed getters and setters over those columns.
 * A process-wide "selected event" is kept as a JSON snapshot, and every Event returned by
 * getSelectedEvent is rebuilt from it. The selection setters route through selectedEventDidChange,
 * which broadcasts the change and then repoints storage, user preferences, the HTTP client and the
 * URI builder at the new oid. Date helpers read the stored yyyy-MM-dd strings in the event's own
 * time zone. Static helpers build SQL criteria strings for current, past, future and downloaded
 * event lists.
 */
package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted in the app-level database context; toJSON, fromJSON and the persistence layer learn
 * the column set from propertyNamesAndTypes, and is_downloaded is additionally reported as an
 * ignorable column.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject implements Parcelable {
    public static final String TAG = Event.class.getSimpleName();

	/**
	 * Shared pattern for date-only columns; it is only cloned in getDateFormatter and never parsed
	 * with directly, so its own time zone never matters.
	 */
	private static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Process-wide selection snapshot, null when nothing is selected; getSelectedEvent turns it
	 * into a new Event on each call, so edits to a returned Event do not change the selection
	 * until passed back through a setter.
	 */
	protected static JSONObject _selectedEvent = null;


	/**
	 * Gates the logging in the setSelectedEvent overloads only; selectedEventDidChange reads the
	 * same DebugConstants flag directly.
	 */
	private static final Boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    public Event() {
        super();
    }

    /**
     * Used only by CREATOR; field reading from the parcel is left to SyncObject.
     */
    private Event(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Extends the inherited map, and LinkedHashMap keeps insertion order, so toJSON and
        // fromJSON visit the base columns first and then these in the listed order. Only Boolean
        // and Long get special handling in those methods, so String columns and the Date column
        // last_update both travel as strings.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("name", String.class);
        toReturn.put("short_name", String.class);
        toReturn.put("event_description", String.class);
        toReturn.put("time_zone", String.class);
        toReturn.put("start_date", String.class);
        toReturn.put("end_date", String.class);
        toReturn.put("sync_url", String.class);
        toReturn.put("database_url", String.class);
        toReturn.put("database_size", String.class);
        toReturn.put("asset_packages", String.class);
        toReturn.put("event_directory_icon_url", String.class);
        toReturn.put("event_url", String.class);
        toReturn.put("api_url", String.class);
        toReturn.put("event_thumb_url", String.class);
        toReturn.put("features", String.class);
        toReturn.put("invite_only", Boolean.class);
        toReturn.put("locality", String.class);
        toReturn.put("venue", String.class);
        toReturn.put("published", Boolean.class);
        toReturn.put("is_private", Boolean.class);
        toReturn.put("is_hidden", Boolean.class);
        toReturn.put("cc_branding", Boolean.class);
        toReturn.put("checkin_disabled", Boolean.class);
        toReturn.put("rating_disabled", Boolean.class);
        toReturn.put("activity_scheduling_disabled", Boolean.class);
        toReturn.put("is_downloaded", Boolean.class);
        toReturn.put("event_secret", String.class);
        toReturn.put("feeds", String.class);
        toReturn.put("last_update", Date.class);
        toReturn.put("hashtags", String.class);
        toReturn.put("game_settings_url", String.class);
        toReturn.put("inactive_limit_seconds", Long.class);
        toReturn.put("default_home", String.class);
        toReturn.put("content_mode", String.class);
        toReturn.put("compliance", String.class);
        toReturn.put("attendee_attachments_api", String.class);
        toReturn.put("appointment_mode", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the whole map on each call, so the set always includes the inherited columns as
        // well as the ones added here.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        // Yields null for a name not in the map; fromJSON skips such columns.
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * Returns the currently selected event
     *
     * @deprecated
     */
    @Deprecated
    public static synchronized Event getSelectedEvent() {
        // Parses the shared snapshot into a fresh Event; null when nothing is selected, because
        // fromJSON returns null for null input.
        return Event.fromJSON(getSelectedEventJSON());
    }

    /**
     * Returns the currently selected event as JSON
     *
     * @deprecated
     */
    @Deprecated
    public static synchronized JSONObject getSelectedEventJSON() {
        // Hands back the stored JSONObject itself, so changes to it alter the selection without
        // any broadcast.
        return _selectedEvent;
    }

    /**
     * Returns a loadable for the event icon
     */
    public ListLoadable getEventIcon() {
        // Built from event_thumb_url, read through getAsUrl, not from event_directory_icon_url.
        String url = getEventThumbUrl();
        return new ListLoadable(url, DBContext.DBContextType.APP);
    }

    /**
     * Set the currently selected event
     *
     * @param newSelectedEvent the bundle to select... events can be unselected by passing in null
     * @deprecated
     */
    @Deprecated
    public static void setSelectedEvent(JSONObject newSelectedEvent) {
        if (DEBUG) {
            // Log only the oid so the event secret never reaches the log
            CCLogger.log(TAG, "setSelectedEvent", String.format("event = %s",
                    newSelectedEvent == null ? null : newSelectedEvent.optString("oid")));
        }

        // Remember what the old event was
        String oldEventOid = Event.getSelectedEventOid();

        // A non-null argument always triggers a change notification, even when it carries the oid
        // that is already selected.
        if (newSelectedEvent != null) {
            String eventOid = newSelectedEvent.optString("oid");

            try {
                // Round-tripping through toString detaches the stored snapshot from the caller's
                // object. If the copy fails, the previous snapshot stays in place but the change
                // is still announced with the new oid.
                _selectedEvent = new JSONObject(newSelectedEvent.toString());
            } catch (JSONException exception) {
                // purposely empty
            }

            // localEvent false means the theme and entity-metadata caches are not refreshed for
            // this path.
            selectedEventDidChange(false, oldEventOid, eventOid);
        } else if (_selectedEvent != null) {
            // Only reached when something was selected; passing null with no current selection
            // does nothing and sends no broadcast.
            _selectedEvent = null;
            selectedEventDidChange(false, oldEventOid, null);
        }
    }

    /**
     * Set the currently selected event
     *
     * @param eventOid eventOid
     * @deprecated
     */
    @Deprecated
    public static void setSelectedEvent(String eventOid) {
        if (DEBUG) {
            CCLogger.log(TAG, "setSelectedEvent", String.format("selecting eventOid = %s", eventOid));
        }

        // Null or empty oids are ignored without touching the selection.
        if (!TextUtils.isEmpty(eventOid)) {
            // getSelectedEventOid is evaluated twice here, and each call rebuilds an Event from
            // the snapshot.
            boolean isCurrentEvent = Event.getSelectedEventOid() != null && Event.getSelectedEventOid().equals(eventOid);

            // Ensure we aren't trying to set the current event again, and the event we're trying to select is downloaded.
            if (!isCurrentEvent) {
                // Looks the oid up in the local table. A missing row, or one not flagged as
                // downloaded, leaves the selection unchanged and reports nothing to the caller.
                Event event = Event.findFirstByOid(Event.class, eventOid);
                if (event != null && event.isDownloaded()) {
                    setSelectedEvent(event);
                }
            }
        }
    }

    /**
     * True only when a row exists with this oid and is_downloaded stored as "1"; an empty oid
     * returns false without querying.
     */
    public static boolean isDownloaded(String eventOid) {
        boolean toReturn = false;

        if (!TextUtils.isEmpty(eventOid)) {
            toReturn = Event.findFirstByCriteria(Event.class, String.format("%s = ? and %s = ?", "oid", "is_downloaded"), eventOid, "1") != null;
        }

        return toReturn;
    }

    /**
     * Update the currently selected event
     *
     * @return true if the event with this oid was set as selected.
     * @deprecated
     */
    @Deprecated
    public static boolean updateSelectedEvent(Event event) {
        // The return value is true only when a full selection change (with broadcast) happened;
        // refreshing the attributes of the already selected event returns false.
        boolean inserted = false;

        if (event != null) {
            Event selectedEvent = getSelectedEvent();

            // this is the selected event, update its attributes
            if (selectedEvent != null && event.sameAs(selectedEvent)) {
                // Same event: the snapshot is replaced in place, with no broadcast, storage switch
                // or cache refresh.
                _selectedEvent = event.toJSON();
            }
            // this is a different event let's update the selected event
            else {
                // Any other event, including when nothing was selected, goes through the full
                // selection path with localEvent true.
                setSelectedEvent(event);
                inserted = true;
            }
        }

        return inserted;
    }

    /**
     * Set the currently selected event
     *
     * @param newSelectedEvent the bundle to select... events can be unselected by passing in null
     * @deprecated
     */
    @Deprecated
    public static void setSelectedEvent(Event newSelectedEvent) {
        // toString covers name, short_name, oid and time_zone only, so the event secret is not
        // part of this log line.
        if (DEBUG) {
            CCLogger.log(TAG, "setSelectedEvent", String.format("event = %s", newSelectedEvent));
        }

        // Remember what the old event was
        String oldEventOid = Event.getSelectedEventOid();

        if (newSelectedEvent != null) {
            // toJSON builds a new JSONObject, so later changes to newSelectedEvent do not leak
            // into the snapshot.
            _selectedEvent = newSelectedEvent.toJSON();
        } else {
            _selectedEvent = null;
        }

        // Unlike the JSON overload, this one notifies even when both the old and the new selection
        // are null.
        if (newSelectedEvent != null) {
            selectedEventDidChange(true, oldEventOid, newSelectedEvent.getOid());
        } else {
            selectedEventDidChange(true, oldEventOid, null);
        }
    }

    /**
     * Returns null when time_zone is unset; the other date helpers pass getTimeZone() straight to
     * TimeZone.getTimeZone instead.
     */
    public TimeZone timeZone() {
        TimeZone timeZone = null;

        if (this.getTimeZone() != null) {
            timeZone = TimeZone.getTimeZone(this.getTimeZone());
        }

        return timeZone;
    }

    public List<String> getFeatures() {
        // The features column holds the feature list; the two setFeatures overloads store either a
        // List or a raw array string in that same column, and featureEnabled reads it back through
        // this getter.
        return getAsList("features");
    }
    
    public void setFeatures(List<String> list){
    	put("features", list);
    }

    public void setFeatures(String featuresArrayAsAtring){
        put("features", featuresArrayAsAtring);
    }

	public String getName() {
		return this.getAsString("name");
	}

    public void setName(String name) {
    	put("name", name);
    }

	public String getShortName() {
		return this.getAsString("short_name");
	}

    public void setShortName(String shortName) {
    	put("short_name", shortName);
    }

	public String getEventDescription() {
		return this.getAsString("event_description");
	}

    public void setEventDescription(String eventDescription) {
    	put("event_description", eventDescription);
    }

	public String getTimeZone() {
		return this.getAsString("time_zone");
	}

    public void setTimeZone(String timeZone) {
    	put("time_zone", timeZone);
    }

    /**
     * TimeZone.getTimeZone maps an unrecognised ID to GMT, so an unknown time_zone value formats
     * and parses in GMT.
     */
    public SimpleDateFormat getDateFormatter() {
        TimeZone tz = TimeZone.getTimeZone(this.getTimeZone());
        // Each call gets its own copy of the shared pattern, set to this event's zone, so callers
        // neither share parse state nor see another event's zone.
        SimpleDateFormat formatter = (SimpleDateFormat) EVENT_DATE_FORMAT.clone();
        formatter.setTimeZone(tz);

        return formatter;
    }

    /**
     * Get either the start or end date for the event in the event time zone.
     */
    private Calendar getCalendar(final String dateColumn) {
        // Parses the yyyy-MM-dd column value as midnight of that day in the event zone.
        Date eventDate;

        // Parse date using event time zone
        try {
            eventDate = getDateFormatter().parse(getAsString(dateColumn));
        } catch (ParseException e) {
            // A value that fails to parse falls back to the start date, whichever column was
            // requested.
            eventDate = getStartDate();
        }

        // Generate calendar object using event time zone
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(getTimeZone()));
        // The calendar is created in the event zone, so its day fields read as the event-local
        // date rather than the device date.
        cal.setTime(eventDate);

        return cal;
    }

    /**
     * Get start date calendar object for the event in the event time zone.
     */
    public Calendar getStartCalendar() {
        return getCalendar("start_date");
    }

    /**
     * Get start date Date object for the event in the event time zone.
     */
    public Date getStartDate() {
        // Reads start_date through the inherited getDate helper with the event zone;
        // getStartDateUtc reads the same column with UTC instead.
        return getDate("start_date", TimeZone.getTimeZone(this.getTimeZone()));
    }

    public Date getStartDateUtc() {
        return getDate("start_date", TimeZone.getTimeZone("UTC"));
    }

    public void setStartDate(Date startDate) {
    	// The Date overload formats through the date helper's date-only DB format; the String
    	// overload below stores its argument verbatim with no format check.
    	put("start_date", getDateHelper().formatForDbDateOnly(startDate));
    }

    public void setStartDate(String startDate) {
        put("start_date", startDate);
    }

    /**
     * Get end date Date object for the event in the event time zone.
     */
    public Date getEndDate() {
        // Same as getStartDate, but reading end_date.
        return getDate("end_date", TimeZone.getTimeZone(this.getTimeZone()));
    }

    public Date getEndDateUtc() {
        return getDate("end_date", TimeZone.getTimeZone("UTC"));
    }

    /**
     * Get end date calendar object for the event in the event time zone.
     */
    public Calendar getEndCalendar() {
        return getCalendar("end_date");
    }

    public void setEndDate(Date endDate) {
    	put("end_date", getDateHelper().formatForDbDateOnly(endDate));
    }

    public void setEndDate(String endDate) {
        put("end_date", endDate);
    }

	public String getSyncUrl() {
		// The sync, event, API and thumb URLs are read through getAsUrl, while database_url and
		// event_directory_icon_url come back as plain strings.
		return this.getAsUrl("sync_url");
	}

    public void setSyncUrl(String syncUrl) {
    	put("sync_url", syncUrl);
    }

	public String getDatabaseUrl() {
		return this.getAsString("database_url");
	}

    public void setDatabaseUrl(String databaseUrl) {
    	put("database_url", databaseUrl);
    }

	public String getDatabaseSize() {
		return this.getAsString("database_size");
	}

    public void setDatabaseSize(String databaseSize) {
    	put("database_size", databaseSize);
    }

	public String getAssetPackages() {
		return this.getAsString("asset_packages");
	}

    public void setAssetPackages(String assetPackages) {
    	put("asset_packages", assetPackages);
    }

	public String getEventDirectoryIconUrl() {
		return this.getAsString("event_directory_icon_url");
	}

    public void setEventDirectoryIconUrl(String eventDirectoryIconUrl) {
    	put("event_directory_icon_url", eventDirectoryIconUrl);
    }

	public String getEventUrl() {
		return this.getAsUrl("event_url");
	}

    public void setEventUrl(String eventUrl) {
    	put("event_url", eventUrl);
    }

    public String getApiUrl() {
        return this.getAsUrl("api_url");
    }

    public void setApiUrl(String apiUrl) {
        put("api_url", apiUrl);
    }
	
	public String getEventThumbUrl() {
		return this.getAsUrl("event_thumb_url");
	}

    public void setEventThumbUrl(String eventThumbUrl) {
    	put("event_thumb_url", eventThumbUrl);
    }
	
	public Boolean isInviteOnly() {
		return this.getAsBoolean("invite_only");
	}
	
	public void setInviteOnly(Boolean inviteOnly) {
		put("invite_only", inviteOnly);
	}

    public void setLocality(String locality) {
        put("locality", locality);
    }
	
	public String getLocality() {
		return this.getAsString("locality");
	}

	public String getVenue() {
		return this.getAsString("venue");
	}
	
	public void setVenue(String venue) {
		put("venue", venue);
	}
	
	// public methods that wrap around published

    public Boolean isPreview() {
    	// Preview is the negation of published; setPreview(true) therefore stores published =
    	// false.
    	return !getPublished();
    }

    public void setPreview(Boolean isPreview) {
		setPublished(!isPreview);
	}

    public Boolean getPublished() {
        return this.getAsBoolean("published");
    }

    public void setPublished(Boolean isPublished) {
        put("published", isPublished);
    }

    public Boolean getIsPrivate() {
        return this.getAsBoolean("is_private");
    }

    public void setIsPrivate(Boolean isPrivate) {
        put("is_private", isPrivate);
    }

    public Boolean getCcBranding() {
        return this.getAsBoolean("cc_branding");
    }

    public void setCcBranding(Boolean isBranded) {
        put("cc_branding", isBranded);
    }

    public Boolean isCheckinEnabled() {
        // The enabled checks invert the stored disabled flags, so a stored false reads as enabled.
        return !getAsBoolean("checkin_disabled");
    }

    public Boolean getCheckinDisabled() {
        return this.getAsBoolean("checkin_disabled");
    }

    public void setCheckinDisabled(Boolean checkinDisabled) {
        put("checkin_disabled", checkinDisabled);
    }

    public Boolean isRatingEnabled() {
		return !getAsBoolean("rating_disabled");
	}

    public Boolean getRatingDisabled() {
        return this.getAsBoolean("rating_disabled");
    }

    public void setRatingDisabled(Boolean ratingDisabled) {
        put("rating_disabled", ratingDisabled);
    }

    public Boolean isSessionSchedulingEnabled() {
        return !getAsBoolean("activity_scheduling_disabled");
    }

    public void setActivitySchedulingDisabled(Boolean activitySchedulingDisabled) {
        put("activity_scheduling_disabled", activitySchedulingDisabled);
    }

    /**
     * Same value as getIsDownloaded; both read the is_downloaded column that isIgnorableColumn
     * flags.
     */
    public Boolean isDownloaded() {
        return this.getAsBoolean("is_downloaded");
    }

    public Boolean getIsDownloaded() {
        return this.getAsBoolean("is_downloaded");
    }

    public void setIsDownloaded(Boolean isDownloaded) {
        put("is_downloaded", isDownloaded);
    }

    public Boolean getIsHidden() {
        return this.getAsBoolean("is_hidden");
    }

    public void setIsHidden(Boolean hidden) {
        put("is_hidden", hidden);
    }

    public void setEventSecret(String eventSecret) {
        put("event_secret", eventSecret);
    }

    public String getEventSecret() {
        return this.getAsString("event_secret");
    }

    public void setFeeds(String feeds) {
        put("feeds", feeds);
    }

    public String getFeeds() {
        return this.getAsString("feeds");
    }

    public void setHashtags(String hashtags) {
        put("hashtags", hashtags);
    }

    public String getHashtags() {
        return this.getAsString("hashtags");
    }

    public Date getLastUpdate() {
        // last_update is written with putUTC and read with getAsUTCDate, while the start and end
        // dates go through the date-only helpers.
        return this.getAsUTCDate("last_update");
    }

    public void setLastUpdate(Date value) {
        this.putUTC("last_update", value);
    }

    public String getGameSettingsUrl() {
        return getAsString("game_settings_url");
    }

    public void setGameSettingsUrl(String url) {
        put("game_settings_url", url);
    }

    public void setInactiveLimitSeconds(Long inactiveLimitSeconds) {
        put("inactive_limit_seconds", inactiveLimitSeconds);
    }

    public Long getInactiveLimitSeconds() {
        return getAsLong("inactive_limit_seconds");
    }

    public String getDefaultHome() {
        return getAsString("default_home");
    }

    public void setDefaultHome(String defaultHome) {
        put("default_home", defaultHome);
    }

    public String getContentMode() {
        return getAsString("content_mode");
    }

    public void setContentMode(String contentMode) {
        put("content_mode", contentMode);
    }

    public void setCompliance(String compliance) {
        put("compliance", compliance);
    }

    public String getAttendeeAttachmentsApi() {
        return getAsString("attendee_attachments_api");
    }

    public String getAppointmentMode() {
        // Normalises the stored mode to one of "native", "external" or "none". For example, a
        // stored "external" returns "external", a stored "other" returns "none", and an empty
        // value returns "native" only if the features list contains "attendee_appointments".
        String mode = getAsString("appointment_mode");

        if (TextUtils.isEmpty(mode)) {
            // Set simple default based on presence of native feature
            return featureEnabled(Feature.ATTENDEE_APPOINTMENTS) ? "native" : "none";
        } else {
            // Unknown modes fall back to none
            switch (mode) {
                case "native":
                    return "native";
                case "external":
                    return "external";
                default:
                    return "none";
            }
        }
    }

    public void setAppointmentMode(String mode) {
        put("appointment_mode", mode);
    }

    public String getCompliance() {
        return getAsString("compliance");
    }

    /**
     * @param feature
     * @return true if feature is enabled for this event
     */
    public boolean isComplianceFeatureEnabled(ComplianceFeature feature) {
        // The compliance column is a JSON object string keyed by ComplianceFeature values. For
        // example, {"checkin":true} with CHECKIN gives true. An empty column gives false; a
        // missing key or bad JSON throws JSONException, which is logged, and false is returned.
        boolean result = false;

        String compliance = getCompliance();
        if (!TextUtils.isEmpty(compliance)) {
            try {
                JSONObject complianceJson = new JSONObject(compliance);
                result = complianceJson.getBoolean(feature.getValue());
            } catch (JSONException e) {
                CCLogger.error(TAG, "isComplianceFeatureEnabled", "Unable to parse value - " + e.getMessage(), e);
            }
        }

        return result;
    }


    public Boolean hasEventSecret() {
        // Prefers the stored row with the same oid; this object's own secret is consulted only
        // when no such row exists, so an unsaved secret is ignored once the event has been saved.
        Event event = Event.findFirstByOid(Event.class, getOid());
        String eventSecret = null;

        if (event != null) {
            eventSecret = event.getEventSecret();
        } else {
            eventSecret = this.getEventSecret();
        }

        return !TextUtils.isEmpty(eventSecret);
    }

	@Override
	public String toString() {
		// Only these four columns define the text that equals and hashCode are built on.
		return getFormattedValues("name", "short_name", "oid", "time_zone");
	}
	
	@Override
	public int hashCode(){
		// Consistent with equals because both derive from toString: two events that match on name,
		// short_name, oid and time_zone compare equal and hash alike, even when other columns
		// differ.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		
		if (object != null) {
			
			if (object == this) {
				result = true;
			} else if (object instanceof Event) {
				Event event = (Event)object;
				if (this.toString().equals(event.toString())) {
					result = true;
				}
			}			
		}
		
		return result;
	}
	
	@Override
	protected boolean isIgnorableColumn(String colName){
		// Adds is_downloaded to whatever columns the base class already treats as ignorable.
		return super.isIgnorableColumn(colName) || "is_downloaded".equals(colName);
	}
	
	@Override
	public long saveWithUpdatedAt(Date updatedAtUTC) {
		// Delegates unchanged to SyncObject.
		return super.saveWithUpdatedAt(updatedAtUTC);
	}

    /**
     * Whenever we change the selected event we need to do several things
     *
     * @param localEvent  true if updating using locally stored event
     * @param oldEventOid oid of previous event
     * @param eventOid    oid of new event
     * @deprecated
     */
    @Deprecated
    private static void selectedEventDidChange(boolean localEvent, String oldEventOid, String eventOid) {
        if (DebugConstants.DEBUG_MY_EVENTS) {
            CCLogger.log(TAG, "selectedEventDidChange", String.format("eventOid = %s, localEvent = %s", eventOid, localEvent));
        }

        // Generate broadcast event to notify the rest of the app that the selected event changed
        Intent eventChangedIntent = new Intent("com.pelnenix.eventDidChange");
        // The "oid" extra is a two-element array, with the previous oid at index 0 and the new one
        // at index 1; either entry may be null.
        eventChangedIntent.putExtra("oid", new CharSequence[]{oldEventOid, eventOid});

        // Uses the in-process LocalBroadcastManager, so the broadcast reaches only receivers
        // registered within this app.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        mgr.sendBroadcast(eventChangedIntent);

        // Update the database to point to this new event
        StorageManager.setEventDatabaseOid(eventOid);

        // Reload all preferences specific to this user
        User.getInstance().reload();

        // Let CompassHttpClient updated with global and event level globals
        CompassHttpClient.reinitialize();

        // As well as compass uri builder.
        CompassUriBuilder.refreshEventSpecificUrlMapping();

        // Refresh the cached theme and entity metadata for a locally stored event.
        if (localEvent && eventOid != null) {
            // Runs only when localEvent is true and a new event was chosen, so the JSON overload
            // and deselection skip these cache refreshes.
            Theme.refreshCachedThemeJson();
            EntityMetadata.invalidateCache();
        }
    }

    /**
     * Helper function to force the event to change, not actually changing the selected event
     */
    public static void refresh() {
        // Passes the current oid as both old and new. With nothing selected both are null, and the
        // storage oid is reset to null.
        String eventOid = Event.getSelectedEventOid();
        selectedEventDidChange(true, eventOid, eventOid);
    }

    /**
     * Serializes the event's properties to JSON.
     */
    public JSONObject toJSON() {
        // Boolean and Long columns are written as JSON booleans and numbers, and everything else
        // as a string. org.json's put removes the key when the value is null, so unset columns are
        // left out.
        Set<String> columnNames = this.propertyNames();

        JSONObject object = new JSONObject();

        for (String colName : columnNames) {
            try {
                Class<?> type = this.propertyType(colName);
                if (type.equals(Boolean.class)) {
                    object.put(colName, this.getAsBoolean(colName));
                } else if (type.equals(Long.class)) {
                    object.put(colName, this.getAsLong(colName));
                } else {
                    object.put(colName, this.getAsString(colName));
                }
            } catch (JSONException e) {
                // A column that fails is logged and skipped, and the loop carries on with the
                // remaining columns.
                CCLogger.error(TAG, "toJSON failed to parse object into JSON " + e.getMessage());
            }
        }

        return object;
    }

    public static Event fromJSON(JSONObject eventJSON) {
        Event toReturn = null;
        // Also rejects JSONObject.NULL, so a JSON null selection yields null rather than an empty
        // Event.
        if (eventJSON != null && !JSONObject.NULL.equals(eventJSON))  {
            toReturn = new Event();
            Set<String> keys = toReturn.propertyNames();
            for(String propName : keys) {
                // optString returns "" for missing keys, so absent and empty values stay unset.
                // For example, {"published": false} has optString "false", which is not empty, so
                // published is stored as false. Keys outside the property map are never read.
                if (!TextUtils.isEmpty(eventJSON.optString(propName))) {
                    Class<?> type = toReturn.propertyType(propName);
                    if (type != null) {
                        if (type.equals(Boolean.class)) {
                            toReturn.put(propName, eventJSON.optBoolean(propName));
                        } else if (type.equals(Long.class)) {
                            toReturn.put(propName, eventJSON.optLong(propName));
                        } else {
                            toReturn.put(propName, eventJSON.optString(propName));
                        }

                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * @return oid of the currently selected event, or null if none is selected
     * @deprecated
     */
    @Deprecated
    public static String getSelectedEventOid() {
        // Both static accessors below rebuild an Event from the snapshot; each returns null when
        // nothing is selected.
        Event curEvt = getSelectedEvent();
        return curEvt == null ? null : curEvt.getOid();
    }

    public static TimeZone getSelectedEventTimeZone() {
        Event curEvt = getSelectedEvent();
        return curEvt == null ? null : TimeZone.getTimeZone(curEvt.getTimeZone());
    }

    /**
     * The stored end date is pushed to 23:59:59.999 in the event zone, so the event counts as
     * ended only from that instant onward (compareTo >= 0), not earlier on its last day.
     */
    public boolean hasEnded() {
        TimeZone tz = TimeZone.getTimeZone(this.getTimeZone());

        // Grab the current event's end date and set the time to end of day, but keep the timezone
        Calendar endDate = Calendar.getInstance(tz);
        endDate.setTime(this.getEndDate());
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);
  
        // Determines if finished
        return Calendar.getInstance(tz).compareTo(endDate) >= 0;
    }

    /**
     * True when DateUtility.isSameDay matches today with the start date in the event zone, or when
     * the start lies before now; any day before the start gives false.
     */
    public boolean hasStarted() {
        TimeZone tz = TimeZone.getTimeZone(this.getTimeZone());

        // Grab the current event's start date in the right time zone
        Calendar today = Calendar.getInstance(tz);
        Calendar startDate = Calendar.getInstance(tz);
        startDate.setTime(this.getStartDate());

        // Determines if started
        return DateUtility.isSameDay(today, startDate) || startDate.before(today);
    }

    /**
     * @param time millis to check
     * @return true if the given time in millis is within the start and end of this event (start at midnight on the first day, and end at 23:59:59.999 on the last day)
     */
    public boolean isTimeWithinEventWindow(final long time, final long reminderOffsetMillis) {
        // The window runs from start-of-day minus the offset to end-of-day plus the offset. With
        // an offset of 900000 ms (15 minutes), it opens 900000 ms before the start date's midnight
        // and closes 86399999 + 900000 ms after the end date's midnight.
        return time >= this.getStartDate().getTime() - reminderOffsetMillis
                && time <= this.getEndDate().getTime() + TimeUnit.DAYS.toMillis(1) - 1 + reminderOffsetMillis;
    }

    @Override
    public int describeContents() {
        // No file-descriptor contents, so the Parcelable flags are 0.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild events through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public static List<Event> getCurrentEvents(String eventNameFilter, boolean includePreviewEvents) {
        // Current means start_date <= today <= end_date, inclusive at both ends. The comparison is
        // textual, so it depends on getCurrentDate using the same yyyy-MM-dd form as the stored
        // columns.
        String currentDate = getCurrentDate();
        String dateFilter = String.format("%s <= '%s' and %s >= '%s'",
                "start_date",
                currentDate,
                "end_date",
                currentDate);

        return getEvents(dateFilter, eventNameFilter, includePreviewEvents);
    }

    public static List<Event> getPastEvents(String eventNameFilter, boolean includePreviewEvents) {
        String currentDate = getCurrentDate();
        // Past means end_date is strictly before today, so an event ending today still counts as
        // current.
        String dateFilter = String.format("%s < '%s'", "end_date", currentDate);

        return getEvents(dateFilter, eventNameFilter, includePreviewEvents);
    }

    private static String getCurrentDate() {
        // Today is taken in the device's zone, not each event's zone, for all three list queries.
        Date currentDate = Calendar.getInstance().getTime();
        return DateUtility.formatDateToDeviceTimezone(currentDate);
    }

    public static List<Event> getFutureEvents(String eventNameFilter, boolean includePreviewEvents) {
        String currentDate = getCurrentDate();
        // Future means start_date strictly after today, so current, past and future do not overlap
        // for rows whose start is on or before their end.
        String dateFilter = String.format("%s > '%s'", "start_date", currentDate);

        return getEvents(dateFilter, eventNameFilter, includePreviewEvents);
    }

    public static List<Event> getEvents(String dateFilter, String eventNameFilter, boolean includePreviewEvents) {
        // For the filter "expo" without previews, the result is "<dateFilter> AND name LIKE ? AND
        // ( published = '1' ) AND ( is_hidden = '0' OR is_downloaded = '1' )" with the argument
        // "%expo%". Hidden events appear only once downloaded.
        StringBuilder criteria = new StringBuilder();
        criteria.append(dateFilter);

        if (!TextUtils.isEmpty(eventNameFilter)) {
            criteria.append(" AND ");
            criteria.append(String.format("%s LIKE ? ", "name"));
        }

        if (!includePreviewEvents) {
            criteria.append(" AND ");
            criteria.append(String.format("( %s = '1' )", "published"));
        }

        criteria.append(" AND ");
        criteria.append(String.format("( %s = '0' OR %s = '1' )", "is_hidden", "is_downloaded"));

        // Sorts by start_date, then end_date, both ascending.
        String orderBy = String.format("%s, %s ASC", "start_date", "end_date");

        if (DebugConstants.DEBUG_MY_EVENTS) {
            CCLogger.log(TAG, "getEvents",
                    String.format("dateFilter = %s, eventNameFilter = %s, includePreviewEvents = %s, criteria = %s, orderBy = %s",
                            dateFilter,
                            eventNameFilter,
                            includePreviewEvents,
                            criteria,
                            orderBy));
        }

        String criteriaString = criteria.length() > 0 ? criteria.toString() : null;
        // The name filter is bound as a parameter wrapped in % wildcards rather than spliced into
        // the SQL, and this ? is the only placeholder in the criteria.
        String[] criteriaArgs = TextUtils.isEmpty(eventNameFilter) ? null : new String[]{"%" + eventNameFilter + "%"};
        return findByCriteria(Event.class, criteriaString, criteriaArgs, orderBy);
    }

    /**
     * Unlike the overload above, this one applies no date filter, no hidden filter and no
     * ordering. AND is inserted only when both clauses are present, and criteria become null when
     * there is no name filter and previews are included, so every row matches.
     */
    public static List<Event> getEvents(String eventNameFilter, boolean includePreviewEvents) {
        StringBuilder criteria = new StringBuilder();

        if (!TextUtils.isEmpty(eventNameFilter)) {
            criteria.append(String.format("%s LIKE ?", "name"));

            if (!includePreviewEvents) {
                criteria.append(" AND ");
            }
        }

        if (!includePreviewEvents) {
            criteria.append(String.format("( %s = '1' )", "published"));
        }

        String criteriaString = criteria.length() > 0 ? criteria.toString() : null;
        String[] criteriaArgs = TextUtils.isEmpty(eventNameFilter) ? null : new String[]{"%" + eventNameFilter + "%"};
        return findByCriteria(Event.class, criteriaString, criteriaArgs);
    }

    /**
     * Gets all events that you have downloaded.
     *
     * @return list of events that you have downloaded
     */
    public static List<Event> getDownloadedEvents() {
        // Matches rows whose is_downloaded column is stored as "1".
        String criteria = String.format("%s = ?", "is_downloaded");
        return findByCriteria(Event.class, criteria, new String[]{"1"});
    }

    /**
     * Removes all events with is_downloaded set to false
     *
     * @return the number of events removed from the events table
     */
    public static int deleteUndownloadedEvents() {
        String criteria = String.format("%s = ?", "is_downloaded");
        // Deletes rows whose flag equals "0"; in SQL, rows where the flag is NULL do not satisfy
        // "= ?" and stay in the table.
        return deleteByCriteria(Event.class, "events", criteria, new String[]{"0"});
    }

    /**
     * @param previewEvents true if preview, false if public
     * @return the last sync date of the mobile-event-directory call by syncing using the given isPreview value
     */
    public static Date getLastEventDirectorySyncDate(final boolean previewEvents) {
        // Preview and public directory syncs keep separate timestamps. The UTC calendar does not
        // affect the returned Date, which is just the stored millis.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (previewEvents) {
            date.setTimeInMillis(PreferencesHelper.getLastDirectorySyncDatePreview());
        } else {
            date.setTimeInMillis(PreferencesHelper.getLastDirectorySyncDatePublic());
        }

        return date.getTime();
    }

    /**
     * Stores the last sync date of the mobile-event-directory call for the given isPreview value
     *
     * @param previewEvents true if preview, false if public
     */
    public static void setLastEventDirectorySyncDate(Calendar calendar, final boolean previewEvents) {
        // Only the calendar's epoch millis are stored, so its time zone is irrelevant.
        if (previewEvents) {
            PreferencesHelper.setLastDirectorySyncDatePreview(calendar.getTimeInMillis());
        } else {
            PreferencesHelper.setLastDirectorySyncDatePublic(calendar.getTimeInMillis());
        }
    }

    public boolean featureEnabled(Feature feature) {
        List<String> features = this.getFeatures();
        // False for a null feature. Otherwise it checks the feature's value(), not its enum name,
        // against the stored list; SURVEY, for example, matches "surveys".
        return feature != null && features.contains(feature.value());
    }

    /**
     * Checks the selected event; false when nothing is selected.
     */
    public static boolean isFeatureEnabled(Feature feature) {
        boolean result = false;

        Event event = getSelectedEvent();
        if (event != null) {
            result = event.featureEnabled(feature);
        }

        return result;
    }

    public boolean isLite() {
        // An event is lite only when the app-wide "limited_content_client_apps" flag is on and its
        // content_mode is exactly "limited"; My Schedule and My Stuff are disabled exactly when it
        // is lite.
        if (!ApplicationSettings.isFeatureEnabled("limited_content_client_apps")) {
            return false;
        } else {
            return "limited".equals(getContentMode());
        }
    }

    public boolean isMyScheduleEnabled() {
        return !isLite();
    }

    public boolean isMyStuffEnabled() {
        return !isLite();
    }


    /**
     * Values are the strings stored in an event's features list, and several differ from the
     * constant names, for example MESSAGING is "attendee_messaging" and HIDE_EVENT_SCHEDULE is
     * "hidden_event_schedule".
     */
    public enum Feature {
        GIF("gif"),
        EXTERNAL_SHARING("external_sharing"),
        INTERNAL_SHARING("internal_sharing"),
        SOCIAL_FEED("social_feed"),
        BEAM("beam"),
        SURVEY("surveys"),
        POLL("polls"),
        MESSAGING("attendee_messaging"),
        LEAD_SCANNING("lead_retrieval"),
        ATTENDEE_LIST_VISIBILITY("attendee_list_visibility"),
        BEACON_TRIGGERS("beacon_triggers"),
        ATTENDEE_APPOINTMENTS("attendee_appointments"),
        UPDATED_SCHEDULE_FORMAT("updated_schedule_format"),
        GAME("game"),
        SOCIAL_WALL("social_wall"),
        SESSION_RULES("session_rules"),
        HIDE_EVENT_SCHEDULE("hidden_event_schedule"),
        ATTENDEE_PROFILE_SETUP("attendee_profile_setup");

        /**
         * A separate field from Enum.name(): Feature.SURVEY.name() returns "SURVEY", while value()
         * returns this field, "surveys".
         */
        String name;

        Feature(String name) {
            this.name = name;
        }

        public String value() {
            return name;
        }

    }

    /**
     * Values are keys looked up in the compliance JSON object by isComplianceFeatureEnabled.
     */
    public enum ComplianceFeature {
        CHECKIN("checkin"),
        MESSAGING("messaging");

        String value;

        ComplianceFeature(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
