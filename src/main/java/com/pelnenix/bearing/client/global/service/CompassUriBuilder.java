/*
 * Builds the URLs the client uses for the hub REST API, OAuth, event center, chat, live Q&A and
 * web pages. A static table maps each UrlType to a full base URL; it is filled once at class load
 * with event-independent entries, and refreshEventSpecificUrlMapping adds or removes entries that
 * embed the selected event's oid. An instance copies one base, from that table or from a raw
 * string, into its own Uri.Builder, and callers then append segments, query parameters and the
 * access token before calling build or toString. Every table entry goes through buildUrl, which in
 * integration testing may swap a host for a proxied URL. Event-dependent types resolve only after
 * a refresh with a selected event; before that the instance stays uninitialized.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CalabashHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public final class CompassUriBuilder {
	/**
	 * Each base host is read from string resources once, when the class loads, so
	 * ApplicationDelegate.getContext() must already return a context on first use of this class,
	 * and these finals never change afterwards.
	 */
	public final static String HUB_URL= ApplicationDelegate.getContext().getString(R.string.cc_hub_basesync);
	public final static String ACCOUNTS_URL= ApplicationDelegate.getContext().getString(R.string.cc_hub_accounts);
	public final static String EVENT_CENTER_URL= ApplicationDelegate.getContext().getString(R.string.cc_event_center_basesync);
	public static final String EVENT_GUIDE_URL = ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide); 
	public static final String NX_URL = ApplicationDelegate.getContext().getString(R.string.cc_url_scheme);
	public static final String CHAT_URL = ApplicationDelegate.getContext().getString(R.string.cc_chat);
	public final static String ATTENDEE_DIRECTORY_URL= ApplicationDelegate.getContext().getString(R.string.cc_attendee_directory_basesync);
	public final static String AUTHENTICATION_SERVICE_URL= ApplicationDelegate.getContext().getString(R.string.cc_authentication_service);
        public final static String LIVE_QA_URL = ApplicationDelegate.getContext().getString(R.string.cc_live_qa_basesync);
	
	/**
	 * Keys of urlMapper. A type resolves only if getHubSpecificUrls or generateEventSpecficUrls
	 * put it there; constructing with any other type logs an error and leaves the instance
	 * uninitialized.
	 */
	public enum UrlType { 
		NX_SCHEME,
		NX_AUTHENTICATE_CALLBACK,
		NX_WEBVIEWDONE_CALLBACK,
		V3_CLIENT,
		V3_BASE_URL,
		V3_EVENT_FETCH_SCOPED_URL,
		V3_EVENT_FETCH_URL,		
		V3_ASSOCIATED_EVENT_URL,
		V3_OAUTH_AUTHENTICATE_URL,
		V3_OAUTH_LOGOUT_URL,
		V3_OAUTH_TOKEN_FETCH_URL,
		V3_OAUTH_USER_FETCH_URL,
		V3_EVENT_REQUEST_ATTENDANCE,
		V3_OAUTH_AUTHENTICATE_EVENT_URL,
		V3_COMPASS_USER_ACCOUNT_URL,
		V3_COMPASS_USER_PROFILE_URL,
		V3_REG_CODE_USER_PROFILE_URL,
		V3_USER_AVATAR_URL,
    	V3_USER_HIDE_ON_ATTENDEE_LIST_URL,
		V3_CONTACT_SHARING_URL,
		V3_CONTACT_SHARING_LIST_RECIEVED_URL,
		V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,
		V3_CONTACT_SHARING_LIST_SHARED_URL,
		V3_CONTACT_SHARING_ACCEPT_URL,
		V3_CONTACT_SHARING_IGNORE_URL,
		V3_CONTACT_SHARING_SHARE_CONTACT_URL,
		V3_CONTACT_SHARING_UNSHARE_CONTACT_URL,
		V3_MY_SCHEDULE_LIST_ITEMS_URL,
		V3_MY_SCHEDULE_ADD_ITEM_URL,
		V3_MY_SCHEDULE_UPDATE_ITEM_URL,
		V3_MY_SCHEDULE_DELETE_ITEM_URL,
		V3_MY_SCHEDULE_ADD_INVITEE_URL,
    	V3_MY_SCHEDULE_UPDATE_INVITEE_URL,
		V3_SYNC_NEW_UPDATED,
		V3_SYNC_DELETED,
		V3_SYNC_USER_AGGREGATE,
		V3_USER_DOWNLOADS,
		V3_CHECK_EVENT_ACCESS,
		V3_BOOKMARK_URL,
		V3_RATING_URL,
		V3_DOCUMENT_VIEWER_URL,
		V3_NOTES_URL,
		V3_CHECKIN_URL,
		V3_SHARES_URL,
		V3_ATTENDEE_DIRECTORY_URL,
		V3_EVENT_THEME,
		V3_EVENT_SURVEYS,
		V3_PUSH_NOTIFICATIONS,
		V3_ACTIVITIY_FETCH_EXTRAS,
		V3_ONLINE_EVENT_GUIDE,
		V3_PHOTO_UPLOAD_URL,
		V3_GALLERY_URL,
		V3_CHECK_CREDENTIALS,
		V3_SOCIAL_FEED,
		V3_MESSAGING_CHANNELS,
		V3_MESSAGING_SUBSCRIPTIONS,
		V3_MESSAGING_BLOCK,
		V3_MESSAGING_CARBON_COPY,
		V3_LIVE_QA_STATE,
		V3_LIVE_QA_MODERATOR_WEBVIEW,
		V3_SOCIAL_FEED_COMMENT_POST,
	}

	public static final String TAG = CompassUriBuilder.class.getSimpleName();

	// reference event 
	public static Event theEvent = null; 
	
	/**
	 * Shared by every instance: hub entries stay once added, while event entries are overwritten
	 * on each event refresh and removed when no event is selected.
	 */
	private static HashMap<UrlType, String> urlMapper = new HashMap<UrlType, String>();

	/**
	 * False when no base could be resolved; builder is then still the empty Uri.Builder from its
	 * field initializer, so later appends yield a URL with no scheme or host.
	 */
	private boolean initialized;

	static {
		// Static initializers run in textual order, so urlMapper and the base-URL constants above
		// are already set when this runs; moving this block above urlMapper's declaration would
		// make putAll hit a null map.
		refreshUrlMapping();
	}
	

	/**
	 * Each instance owns its builder; init replaces it with a fresh one parsed from the base, so
	 * appends on one instance never reach the shared table or other instances.
	 */
	Uri.Builder builder = new Uri.Builder();

	/**
	 * Leaves initialized false and builder empty; the caller has to supply the whole URL, for
	 * example through encodedPath and the append methods.
	 */
	public CompassUriBuilder() {
	}

	public CompassUriBuilder(UrlType type) {
		init(type);

	}

	public CompassUriBuilder(String url) {
		init(url);
	}

	/**
	 * Fills the ":time" placeholder before parsing: a URL ending "/deleted/:time" gets the
	 * formatted date in that spot, passed through Uri.encode so characters such as colons are
	 * percent-escaped. Every occurrence of ":time" is replaced, and a null url skips straight to
	 * init, which marks the instance uninitialized.
	 */
	public CompassUriBuilder(String url, Date utcEffectiveDate) {
		if (url!= null) {
			url = url.replace(":time", Uri.encode(DateUtility.formatDatetimeForRESTURL(utcEffectiveDate)));
		}
		init(url);
	}

	 /**
	  * Null and "" both count as empty, so neither replaces the builder; the instance keeps its
	  * empty builder and reports false from isInitialized.
	  */
	 private void init(String url) {
		if (!TextUtils.isEmpty(url)) {
		    this.builder = Uri.parse(url).buildUpon();
		    initialized = true;
		} else {
		    initialized = false;
		}
	 }

	/**
	 * containsKey is checked first so a missing type is logged instead of passing null to
	 * Uri.parse.
	 */
	private void init(UrlType type) {
		if (urlMapper.containsKey(type)) {
			Uri baseUrl = Uri.parse(urlMapper.get(type));
			builder = baseUrl.buildUpon();
			initialized = true;
		} else {
			CCLogger.error(TAG, "CompassUriBuilder", String.format("could not resolve URL from type. type = %s", type));
			initialized = false;
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Creates a compass uri builder for the given type. For
	 * UrlType.V3_CHECK_EVENT_ACCESS the event oid and the check_access
	 * segment are appended to the path.
	 * 
	 * @param type
	 *            - used to indicate which url this builder will represent
	 * @param eventOid
	 *            - the event to which the type belongs
	 */
	public CompassUriBuilder(UrlType type, String eventOid) {
		this(type);
		// eventOid is read only for V3_CHECK_EVENT_ACCESS; for that type a base ending in
		// "client/v3/events" becomes "client/v3/events/<oid>/check_access", and other types ignore
		// the argument.
		if (type == UrlType.V3_CHECK_EVENT_ACCESS) {
			builder.appendPath(eventOid);
			builder.appendPath("check_access");
		}
	}
	
	/**
	 * Builds sync download paths by appending three segments to the event-center base "e/<oid>":
	 * for table "sessions" and V3_SYNC_DELETED the path becomes
	 * "e/<oid>/sessions/deleted/<yyyy-MM-ddTHH:mm:ssZ>.js". Both sync types are event-specific, so
	 * the path segments are appended only when an event refresh has already mapped them.
	 */
	public CompassUriBuilder(UrlType type, String tableName, Date utcEffectiveDate) {
		this(type);
		
		if (urlMapper.containsKey(type)) {
			builder.appendPath(tableName);
			// Stays null for any type other than the two sync types, because the switch only picks
			// the middle segment for those.
			String newOrDeletedPath = null;
			
			switch (type) {
				case V3_SYNC_NEW_UPDATED:
					// ":table_name/new_and_updated/:time"
					newOrDeletedPath = "new_and_updated";
					break;
				case V3_SYNC_DELETED:
					// ":table_name/deleted/:time"
					newOrDeletedPath = "deleted";
					break;
				default:
					break;
			}
			
			builder.appendPath(newOrDeletedPath);
			// The pattern puts a literal 'Z' after the time, and the date is rendered in the UTC
			// zone constant so the literal is accurate; appendPath then percent-encodes the colons
			// in the time segment.
			SimpleDateFormat dateTransportFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			builder.appendPath(DateUtility.localDateStringForDateAndFormat(utcEffectiveDate, dateTransportFormatter, DateFormatterConstants.UTC_TZ) + ".js");		}
	}

	/**
	 * Read on each call, and also embedded into the V3_EVENT_FETCH_SCOPED_URL and
	 * V3_USER_DOWNLOADS paths when the hub table is built.
	 */
	public static String getAppOid() {
		return ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
	}

	/**
	 * Fills the urlMapper with the hub specific url types, built from the
	 * base urls in the app resources.
	 */
	public static void refreshUrlMapping() {
		// putAll overwrites entries with the same type and never removes any, so calling this
		// again rebuilds the hub entries from the current buildUrl results while leaving event
		// entries in place.
		HashMap<UrlType, String> hubSpecificUrls = CompassUriBuilder.getHubSpecificUrls();
	    urlMapper.putAll(hubSpecificUrls);
	}

	private static  HashMap<UrlType, String> getHubSpecificUrls() {
		HashMap<UrlType, String> hubUrlMap = new HashMap<UrlType, String>();
		// The callback entries use the resource string NX_URL as the scheme and the resource host
		// or "nxwebviewdone" as the authority, with an empty path.
		hubUrlMap.put(UrlType.NX_AUTHENTICATE_CALLBACK, buildUrl(CompassUriBuilder.getNxAppOidBaseUrl(), ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_authentication_host), ""));
		hubUrlMap.put(UrlType.NX_WEBVIEWDONE_CALLBACK, buildUrl(CompassUriBuilder.getNxAppOidBaseUrl(), "nxwebviewdone", ""));
		hubUrlMap.put(UrlType.V3_BASE_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), ""));
		hubUrlMap.put(UrlType.V3_CLIENT, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), "client/v3/"));
		hubUrlMap.put(UrlType.V3_EVENT_FETCH_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), "client/v3/events"));
		hubUrlMap.put(UrlType.V3_EVENT_FETCH_SCOPED_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/apps/%s/events", getAppOid())));		
		hubUrlMap.put(UrlType.V3_OAUTH_AUTHENTICATE_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "oauth/event_site/authorize"));
		hubUrlMap.put(UrlType.V3_EVENT_REQUEST_ATTENDANCE, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), "client/v3/user/request_attendance"));
		hubUrlMap.put(UrlType.V3_OAUTH_LOGOUT_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "oauth/logout"));
		hubUrlMap.put(UrlType.V3_OAUTH_TOKEN_FETCH_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "oauth/access_token"));
		hubUrlMap.put(UrlType.V3_OAUTH_USER_FETCH_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "oauth/user.json"));
		hubUrlMap.put(UrlType.V3_COMPASS_USER_ACCOUNT_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "user/edit"));
		hubUrlMap.put(UrlType.V3_COMPASS_USER_PROFILE_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "user/profile"));
		hubUrlMap.put(UrlType.V3_USER_AVATAR_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "client/v3/user/avatar"));
    	// Because buildUrl always sets an authority, Uri.Builder.build makes the path absolute, so
    	// a leading slash here gives the same URL as the entries written without one.
    	hubUrlMap.put(UrlType.V3_USER_DOWNLOADS, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("/client/v3/user/apps/%s/event_downloads", getAppOid())));
    	hubUrlMap.put(UrlType.V3_CHECK_EVENT_ACCESS, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), "/client/v3/events"));
        hubUrlMap.put(UrlType.V3_ASSOCIATED_EVENT_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), "client/v3/user/event_associations"));
    	hubUrlMap.put(UrlType.V3_PUSH_NOTIFICATIONS, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), "notifications"));
		return hubUrlMap;
	}
	
	/**
	 * Returns the URL as a string. Only when CalabashHelper.TESTING_INTEGRATION is on, the
	 * authority is proxied and mapUrl returns non-null is the proxied URL used; in every other
	 * case the URL is assembled from the three arguments.
	 */
	protected static String buildUrl(String scheme, String authority, String path){
		Uri.Builder builder = null;
		if (CalabashHelper.TESTING_INTEGRATION) {
			if (CalabashHelper.isProxied(authority)) {
				String proxiedUrl = CalabashHelper.mapUrl(scheme, authority, path);
				if (proxiedUrl != null) {
					builder = Uri.parse(proxiedUrl).buildUpon();
				}
			}
		}
		if (builder == null) {
			builder = new Uri.Builder();
			builder.scheme(scheme);
			// encodedAuthority takes the host string as it is, so a port in the resource survives,
			// while path() percent-encodes everything except slashes, including characters in the
			// oid.
			builder.encodedAuthority(authority);
			builder.path(path);
		}
		return builder.build().toString();
	}

	/**
	 * Reloads the event-specific table entries for the currently selected event. With no selected
	 * event it clears only event entries and returns; otherwise it builds the entries for that
	 * event's oid and copies them into urlMapper.
	 */
	public static void refreshEventSpecificUrlMapping() {
	    String eventOid = null;
		theEvent = Event.getSelectedEvent();
	    if(theEvent == null){
			clearEventSpecificUrls();
		    return;
		}
	    else {
	        eventOid = theEvent.getOid();
	    }
			
	    // The same set of types is generated for every event, so switching events overwrites each
	    // old entry rather than leaving stale ones beside it.
	    HashMap<UrlType, String> eventUrlMap = generateEventSpecficUrls(eventOid);
	    urlMapper.putAll(eventUrlMap);
	}

	/**
	 * Holds the key set of the map most recently returned by generateEventSpecficUrls, so
	 * clearEventSpecificUrls knows which urlMapper entries to remove.
	 */
	private static Set<UrlType> eventSpecificUrls;
	private static HashMap<UrlType, String> generateEventSpecficUrls(
			String eventOid) {
	    HashMap<UrlType, String> eventUrlMap = new HashMap<UrlType, String>();
	    // Unlike most entries this base ends in a slash, which the built URL keeps.
	    eventUrlMap.put(UrlType.V3_CONTACT_SHARING_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/contacts/", "client/v3/user/events", eventOid))); 
	    eventUrlMap.put(UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), String.format("oauth/event_site/%s/authorize", eventOid)));
	    eventUrlMap.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/contacts/list_received", "client/v3/user/events", eventOid))); 
	    eventUrlMap.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/contacts/list_received/all", "client/v3/user/events", eventOid))); 
	    eventUrlMap.put(UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/contacts/list_shared",  "client/v3/user/events", eventOid))); 
	    eventUrlMap.put(UrlType.V3_CONTACT_SHARING_ACCEPT_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/contacts/accept",  "client/v3/user/events", eventOid))); 
	    eventUrlMap.put(UrlType.V3_CONTACT_SHARING_IGNORE_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/contacts/ignore",  "client/v3/user/events", eventOid))); 
	    eventUrlMap.put(UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/contacts/share_contact",  "client/v3/user/events", eventOid))); 
	    eventUrlMap.put(UrlType.V3_CONTACT_SHARING_UNSHARE_CONTACT_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/contacts/unshare_contact",  "client/v3/user/events", eventOid)));	    
	    // All six schedule types map to the same "schedule_items" URL, so the type alone does not
	    // tell these requests apart.
	    eventUrlMap.put(UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/schedule_items",  "client/v3/user/events", eventOid)));
	    eventUrlMap.put(UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/schedule_items",  "client/v3/user/events", eventOid)));
	    eventUrlMap.put(UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/schedule_items",  "client/v3/user/events", eventOid)));
	    eventUrlMap.put(UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/schedule_items",  "client/v3/user/events", eventOid)));
	    eventUrlMap.put(UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/schedule_items",  "client/v3/user/events", eventOid)));	    
	    eventUrlMap.put(UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/schedule_items",  "client/v3/user/events", eventOid)));	    
	    
	    eventUrlMap.put(UrlType.V3_NOTES_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/notes",  "client/v3/user/events", eventOid))); 
	    eventUrlMap.put(UrlType.V3_CHECKIN_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/checkins",  "client/v3/user/events", eventOid)));
        eventUrlMap.put(UrlType.V3_SHARES_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/shares",  "client/v3/user/events", eventOid)));
        eventUrlMap.put(UrlType.V3_ATTENDEE_DIRECTORY_URL, buildUrl("https", CompassUriBuilder.getAttendeeDirectoryBaseUrl(), String.format("attendee_directory/%s/sync", eventOid)));
	    eventUrlMap.put(UrlType.V3_EVENT_THEME, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("api/client/events/%s/theme", eventOid)));
	    eventUrlMap.put(UrlType.V3_EVENT_SURVEYS, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("api/client/events/%s/surveys", eventOid)));
	    eventUrlMap.put(UrlType.V3_BOOKMARK_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/bookmarks",  "client/v3/user/events", eventOid)));
	    eventUrlMap.put(UrlType.V3_RATING_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/ratings",  "client/v3/user/events", eventOid)));
	    eventUrlMap.put(UrlType.V3_SYNC_USER_AGGREGATE, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/user/event/%s/aggregate", eventOid)));
	    eventUrlMap.put(UrlType.V3_DOCUMENT_VIEWER_URL, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("e/%s/documents/named", eventOid)));
	    eventUrlMap.put(UrlType.V3_SYNC_NEW_UPDATED, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("e/%s", eventOid)));
 	    eventUrlMap.put(UrlType.V3_SYNC_DELETED, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("e/%s", eventOid)));

 	    eventUrlMap.put(UrlType.V3_ACTIVITIY_FETCH_EXTRAS, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/events/%s/activities.json", eventOid)));
 	    
 	    // The guide path uses the event short name rather than the oid; it is read again from
 	    // Event.getSelectedEvent, and with no selected event the path is just "/".
 	    String shortName = "";
 	    Event event = Event.getSelectedEvent();
 	    if (event != null) {
 	    	shortName = event.getShortName(); 
 	    }
 		
 	    // build the Online Event Guide service path 
 	            
 	    eventUrlMap.put(UrlType.V3_ONLINE_EVENT_GUIDE, buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s", shortName)));
 	    eventUrlMap.put(UrlType.V3_PHOTO_UPLOAD_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/user/events/%s/photos",  eventOid)));
 	    eventUrlMap.put(UrlType.V3_GALLERY_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/user/events/%s/photos/for_entity/Activity/",  eventOid)));
 	    eventUrlMap.put(UrlType.V3_CHECK_CREDENTIALS, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("oauth/%s/check.json",  eventOid)));
                eventUrlMap.put(UrlType.V3_REG_CODE_USER_PROFILE_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), String.format("registrations/%s/profile",  eventOid)));
                eventUrlMap.put(UrlType.V3_SOCIAL_FEED, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("/client/v3/user/events/%s/social_connections", eventOid)));
 	    eventUrlMap.put(UrlType.V3_MESSAGING_CHANNELS, buildUrl("https", CompassUriBuilder.getChatBaseUrl(), String.format("/api/e/%s/chat/channels", eventOid)));
 	    eventUrlMap.put(UrlType.V3_MESSAGING_SUBSCRIPTIONS, buildUrl("https", CompassUriBuilder.getChatBaseUrl(), String.format("/api/e/%s/chat/subscriptions", eventOid)));
 	    eventUrlMap.put(UrlType.V3_MESSAGING_BLOCK, buildUrl("https", CompassUriBuilder.getChatBaseUrl(), String.format("/api/e/%s/chat/block", eventOid)));
 	    eventUrlMap.put(UrlType.V3_MESSAGING_CARBON_COPY, buildUrl("https", CompassUriBuilder.getChatBaseUrl(), String.format("/api/e/%s/chat/publish", eventOid)));
	    eventUrlMap.put(UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/events/%s/attendee_directory", eventOid)));

            eventUrlMap.put(UrlType.V3_LIVE_QA_STATE, buildUrl("https", CompassUriBuilder.getAuthenticationServiceUrl(), String.format("questions/events/%s/periods", eventOid)));
            eventUrlMap.put(UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW, buildUrl("https", CompassUriBuilder.getLiveQaUrl(), String.format("%s/questions", eventOid)));
            eventUrlMap.put(UrlType.V3_SOCIAL_FEED_COMMENT_POST, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), String.format("client/v3/user/events/%s/shares/",eventOid)));

	    
	    // keySet() is a live view of eventUrlMap, not a copy, so clearing it later also empties
	    // that map, which by then has already been copied into urlMapper.
	    eventSpecificUrls =  eventUrlMap.keySet();

		return eventUrlMap;
	}
	
	/**
	 * Clears the event specific urls from the urlMapper table
	 * 
	 */
	static void clearEventSpecificUrls(){
	    // Entries are removed from urlMapper before the set is cleared, because clearing first
	    // would leave nothing to iterate; afterwards the set is empty but non-null, so a repeat
	    // call removes nothing.
	    if(eventSpecificUrls!=null){
	        Iterator<UrlType> iterator = eventSpecificUrls.iterator();
	        while (iterator.hasNext()) {
	    	    UrlType next = iterator.next();
	            urlMapper.remove(next);
	        }	
	    	eventSpecificUrls.clear();
	    }
	}
	
	/**
	 * These getters return the constants read at class load; getHubSpecificUrls and
	 * generateEventSpecficUrls pass them to buildUrl as authorities.
	 */
	public static String getEventCenterBaseUrl() {
		return EVENT_CENTER_URL;
	}
	
	public static String getNxAppOidBaseUrl() {
		return NX_URL;
	}
	
	public static String getHubBaseUrl(){
		return HUB_URL;
	}

    public static String getAccountAuthBaseUrl() {
        return ACCOUNTS_URL;
    }

	public static String getOnlineEventGuideBaseUrl() {
		return EVENT_GUIDE_URL;
	}

	public static String getChatBaseUrl() {
		return CHAT_URL;
	}

    public static String getAttendeeDirectoryBaseUrl() {
        return ATTENDEE_DIRECTORY_URL;
    }
	
	public static String getAuthenticationServiceUrl() {
	    return AUTHENTICATION_SERVICE_URL;
	}

    public static String getLiveQaUrl() {
        return LIVE_QA_URL;
    }

    /**
     * Adds a segment that is already percent-encoded and may contain slashes, whereas appendPath
     * encodes its argument as a single segment.
     */
    public CompassUriBuilder appendEncodedPath(String newSegment) {
        builder.appendEncodedPath(newSegment);
        return this;
    }

    public CompassUriBuilder appendPath(String newSegment) {
        builder.appendPath(newSegment);
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }
    
    /**
     * Adds the access_token query parameter only for an authenticated user; otherwise the builder
     * is returned unchanged so the chain still works.
     */
    public CompassUriBuilder appendAccessToken() {
        if(AuthenticationHelper.isAuthenticated()) {
            return appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken());
        } else {
            return this;
        }
    }

    /**
     * Builds from the current state without resetting it, so callers may build, append more and
     * build again.
     */
    public Uri build() {
        return builder.build();
    }
	
	@Override
	public String toString() {
		return builder.build().toString();
	}

	/**
	 * Replaces the whole path of the resolved base with an already-encoded path, discarding any
	 * segments appended before.
	 */
	public void encodedPath(String path) {
	       builder.encodedPath(path);
    }
	
    /**
     * Returns the online event guide URL for the provided table name, record oid 
     * @param tableName
     * @param oid
     * @return  OEG url or null 
     */
    public static String buildOEGDetailPageUrl(String tableName, String oid){

    	 // An unknown table name yields null from the entity lookup, and this method then returns
    	 // null instead of a URL.
    	 String entityName = EntityMetadata.modelClassNameForTableName(tableName);
   	 
    	 if (entityName == null) {
    		 return null;
    	 }

   	  // V3_ONLINE_EVENT_GUIDE is event-specific, so without an earlier event refresh the builder
   	  // is empty and the result lacks scheme and host. If the entity name were "Session", the path
   	  // would gain "session/<oid>" after the short name.
   	  CompassUriBuilder uriBuilder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE);
   	  uriBuilder.appendPath(entityName.toLowerCase(Locale.US)).appendPath(oid); 
   	 
   	  return uriBuilder.toString();
     } 
    
    /**
     * Returns the survey URL for a given event OID. 
     * @param eventOID
     * @return  Survey url or null 
     */
   public static String getSurveyRespondentUrl(String eventOID){
	   String surveyURL = null;
	   // Null or empty oid returns null without touching the table; otherwise the hub events URL
	   // becomes "client/v3/events/<oid>/respondents".
	   if (TextUtils.isEmpty(eventOID)) {
		   return surveyURL;
	   }
	   CompassUriBuilder cb = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
	   cb.appendPath(eventOID).appendPath("respondents");
	   return cb.toString();
   }

    /**
     * Builds the login URL directly from the authentication-service resource instead of the table,
     * so buildUrl's integration proxy is never applied here; authority() encodes the host, and the
     * redirect URL is percent-encoded as the authorized_redirect query value.
     */
    public static String getAuthenticationUrl(String eventOid, String authRedirectUrl) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
               .authority(ApplicationDelegate.getContext().getString(R.string.cc_authentication_service))
               .appendPath("login")
               .appendPath("e")
               .appendPath(eventOid)
               .appendPath("login")
               .appendQueryParameter("authorized_redirect", authRedirectUrl);

        return builder.toString();
    }
}
