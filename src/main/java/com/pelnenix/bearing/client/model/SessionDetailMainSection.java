/*
 * Carries the display values for the main section of a session detail screen: name, time, image,
 * location, parent, track and icon strings, plus flags for sub-session, reminder and bookmark
 * state. Instances are made through Builder or rebuilt from a Parcel. After creation, only the
 * reminder, bookmark, schedule action, capacity status, callback and schedule-button values can
 * change. writeToParcel and the Parcel constructor must handle fields in the same order, because a
 * Parcel holds values by position only.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

public class SessionDetailMainSection implements Parcelable {
	private String oid;
	private String tableName;
	private String sessionName;
	private String time;
	private String imageUrl;
	private String locationName;
    private String locationOid;
	private String parentName;
	private String parentOid;
	private String trackName;
	private String trackColor;
	private String codeName;
	private String iconName;
	private boolean isSubsession;
	private boolean hasSubsessions;
	private boolean hasReminder;
	private boolean isBookmarked;

    /**
     * Defaults to NO_AVAILABLE_ACTION. Builder has no setter for this field or for capacityStatus,
     * so every built section starts with these defaults until setAvailableScheduleAction or
     * setCapacityStatus is called.
     */
    private AvailableAction availableScheduleAction = AvailableAction.NO_AVAILABLE_ACTION;

	private int capacityStatus = 0;


	/**
	 * Neither callback nor isScheduleButtonEnabled is written to the Parcel, so a section
	 * recreated from one has no callback and an enabled schedule button until they are set again.
	 */
	private SessionDetailMainCallback callback;
    private boolean isScheduleButtonEnabled = true;

	/**
	 * Reads in exactly the order writeToParcel writes. A new field must go in at the same position
	 * in both methods, or every later field is read from the wrong slot. Booleans come back from
	 * single bytes, where any non-zero byte means true.
	 */
	protected SessionDetailMainSection(Parcel in) {
		oid = in.readString();
		tableName = in.readString();
		sessionName = in.readString();
		time = in.readString();
		imageUrl = in.readString();
		locationName = in.readString();
        locationOid = in.readString();
		parentName = in.readString();
		parentOid = in.readString();
		trackName = in.readString();
		trackColor = in.readString();
		codeName = in.readString();
		iconName = in.readString();
		isSubsession = in.readByte() != 0;
		hasSubsessions = in.readByte() != 0;
		hasReminder = in.readByte() != 0;
		isBookmarked = in.readByte() != 0;
        // The enum travels as a Serializable, so this cast relies on writeToParcel having stored
        // an AvailableAction at this position.
        availableScheduleAction = (AvailableAction) in.readSerializable();
		capacityStatus = in.readInt();
	}

	/**
	 * Copies every Builder value into the section's own fields, so later changes to the Builder do
	 * not affect a section already built.
	 */
	private SessionDetailMainSection(Builder builder) {
		this.oid = builder.oid;
		this.tableName = builder.tableName;
		this.sessionName = builder.sessionName;
		this.time = builder.time;
		this.imageUrl = builder.imageUrl;
		this.locationName = builder.locationName;
        this.locationOid = builder.locationOid;
		this.parentName = builder.parentName;
		this.parentOid = builder.parentOid;
		this.trackName = builder.trackName;
		this.trackColor = builder.trackColor;
		this.codeName = builder.codeName;
		this.iconName = builder.iconName;
		this.isSubsession = builder.isSubsession;
		this.hasSubsessions = builder.hasSubsessions;
		this.hasReminder = builder.hasReminder;
		this.isBookmarked = builder.isBookmarked;
        this.availableScheduleAction = builder.availableScheduleAction;
		this.capacityStatus = builder.capacityStatus;

	}

	public String getOid() {
		return oid;
	}

	public String getTableName() {
		return tableName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getTime() {
		return time;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLocationName() {
		return locationName;
	}

    public String getLocationOid() { return locationOid; }

	public String getParentName() {
		return parentName;
	}

	public String getParentOid() {
		return parentOid;
	}

	public String getTrackName() {
		return trackName;
	}

	public String getTrackColor() {
		return trackColor;
	}

	public String getCodeName() {
		return codeName;
	}

	public String getIconName() {
		return iconName;
	}

	public boolean isSubsession() {
		return isSubsession;
	}

	public boolean hasSubsessions() {
		return hasSubsessions;
	}

	public boolean hasReminder() {
		return hasReminder;
	}

	public void setHasReminder(boolean hasReminder) {
		this.hasReminder = hasReminder;
	}

	public boolean isBookmarked() {
		return isBookmarked;
	}

	public void setIsBookmarked(boolean isBookmarked) {
		this.isBookmarked = isBookmarked;
	}

	public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
		this.callback = callback;
	}

	public void setAvailableScheduleAction(AvailableAction availableScheduleAction) {
		this.availableScheduleAction = availableScheduleAction;
	}

	public AvailableAction getAvailableScheduleAction() {
		return this.availableScheduleAction;
	}

	public void setCapacityStatus(int capacityStatus) {
		this.capacityStatus = capacityStatus;
	}

	public int getCapacityStatus() {
		return this.capacityStatus;
	}

	public SessionDetailMainCallback getSessionDetailMainCallback() {
		return callback;
	}

    public void setIsScheduleButtonEnabled(boolean enableScheduleButton) {
        isScheduleButtonEnabled = enableScheduleButton;
    }

    public boolean isScheduleButtonEnabled() {
        return isScheduleButtonEnabled;
    }

	/**
	 * Returns 0 because no file descriptors are written to the Parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans are written as 1 or 0 bytes, and capacityStatus goes last as an int, mirroring the
	 * Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(oid);
		dest.writeString(tableName);
		dest.writeString(sessionName);
		dest.writeString(time);
		dest.writeString(imageUrl);
		dest.writeString(locationName);
        dest.writeString(locationOid);
		dest.writeString(parentName);
		dest.writeString(parentOid);
		dest.writeString(trackName);
		dest.writeString(trackColor);
		dest.writeString(codeName);
		dest.writeString(iconName);
		dest.writeByte((byte) (isSubsession ? 1 : 0));
		dest.writeByte((byte) (hasSubsessions ? 1 : 0));
		dest.writeByte((byte) (hasReminder ? 1 : 0));
		dest.writeByte((byte) (isBookmarked ? 1 : 0));
        dest.writeSerializable(availableScheduleAction);
		dest.writeInt(capacityStatus);
	}

	/**
	 * Android uses this to rebuild sections from a Parcel and to size arrays of them.
	 */
	public static final Creator<SessionDetailMainSection> CREATOR = new Creator<SessionDetailMainSection>() {
		@Override
		public SessionDetailMainSection createFromParcel(Parcel in) {
			return new SessionDetailMainSection(in);
		}

		@Override
		public SessionDetailMainSection[] newArray(int size) {
			return new SessionDetailMainSection[size];
		}
	};

	/**
	 * Collects values through chained setters that each return the same Builder; strings left
	 * unset stay null and flags left unset stay false when build is called.
	 */
	public static class Builder {
		private String oid;
		private String tableName;
		private String sessionName;
		private String time;
		private String imageUrl;
		private String locationName;
		private String locationOid;
		private String parentName;
		private String parentOid;
		private String trackName;
		private String trackColor;
		private String codeName;
		private String iconName;
		private boolean isSubsession;
		private boolean hasSubsessions;
		private boolean hasReminder;
		private boolean isBookmarked;
        private AvailableAction availableScheduleAction = AvailableAction.NO_AVAILABLE_ACTION;

		private int capacityStatus = 0;

		/**
		 * Each call creates a new section from the current values, so one Builder can produce
		 * several sections.
		 */
		public SessionDetailMainSection build() {
			return new SessionDetailMainSection(this);
		}

		public Builder oid(String oid) {
			this.oid = oid;
			return this;
		}

		public Builder tableName(String tableName) {
			this.tableName = tableName;
			return this;
		}

		public Builder sessionName(String sessionName) {
			this.sessionName = sessionName;
			return this;
		}

		public Builder time(String time) {
			this.time = time;
			return this;
		}

		public Builder imageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder locationName(String locationName) {
			this.locationName = locationName;
			return this;
		}

		public Builder locationOid(String locationOid) {
			this.locationOid = locationOid;
			return this;
		}

		public Builder parentName(String parentName) {
			this.parentName = parentName;
			return this;
		}

		public Builder parentOid(String parentOid) {
			this.parentOid = parentOid;
			return this;
		}

		public Builder trackName(String trackName) {
			this.trackName = trackName;
			return this;
		}

		public Builder trackColor(String trackColor) {
			this.trackColor = trackColor;
			return this;
		}

		public Builder codeName(String codeName) {
			this.codeName = codeName;
			return this;
		}

		public Builder iconName(String iconName) {
			this.iconName = iconName;
			return this;
		}

		public Builder isSubsession(boolean isSubsession) {
			this.isSubsession = isSubsession;
			return this;
		}

		public Builder hasSubsessions(boolean hasSubsessions) {
			this.hasSubsessions = hasSubsessions;
			return this;
		}

		public Builder hasReminder(boolean hasReminder) {
			this.hasReminder = hasReminder;
			return this;
		}

		public Builder isBookmarked(boolean isBookmarked) {
			this.isBookmarked = isBookmarked;
			return this;
		}
	}
}
