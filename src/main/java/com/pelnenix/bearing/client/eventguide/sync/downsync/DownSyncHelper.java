package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.RestError;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for sync capabilities from the server for one opened event at a time
 *
 */
public class DownSyncHelper extends AbstractSyncHelper {

	public static final String TAG = DownSyncHelper.class.getSimpleName();
	public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

	private List<SyncObject> syncRowCounts;

	private String databaseDownloadUrl = null;
	private Date lastDownSync;

	/**
	 * Default constructor for the DownSyncHelper class
	 */
	public DownSyncHelper() {
		// The list starts empty, but resetDownSyncRowCounts can leave it null, so readers must
		// handle null as well as empty.
		syncRowCounts = new ArrayList<SyncObject>();
		// Loads the stored last down-sync time, so the first row-count request uses it; if no
		// setting exists yet, the row-count URL comes out null and nothing is fetched.
		resetLastDownSyncDate();
	}

	public List<SyncObject> getSyncRowCounts() {
		return syncRowCounts;
	}

	public String getDatabaseDownloadUrl() {
		return databaseDownloadUrl;
	}

	/**
	 * Returns the parsed Date response header, or null when the headers are null, no Date header
	 * is present, or DateUtility yields null.
	 */
	protected Date getDateFromHeaders(HttpHeaders headerArgs) {
		Date date = null;
		
		String dateHeaderString = null;
		
		if (headerArgs != null) {
			for (String key: headerArgs.keySet()) {
				// Header names are matched case-insensitively, so "Date", "DATE" and "date" all
				// count; Locale.US keeps lowercasing stable under locales such as Turkish.
				if ("date".equals(key.toLowerCase(Locale.US))) {
					dateHeaderString = headerArgs.getFirst(key);
					break;
				}
			}
			
			if (dateHeaderString != null) {
				date = DateUtility.stringToDate(dateHeaderString);
			}
		}
		
		return date;
	}
	
	/**
     * Goes out to specified url, downloads json and creates objects from them
     * @param aUrl the url to fetch the objects from
     * @return the deserialized object, or null
     *   <p>
     *   On error, throws a SyncException
     *   <p>
     */
	protected Object fetchObjectsFromUrl(String aUrl) throws SyncException {
		if (DEBUG) {
			CCLogger.log(TAG, "fetchObjectsFromUrl", "aUrl = " + aUrl);
		}
		
		Object toReturn = null;
		// An empty or null URL is only logged, not thrown, so callers get null and must treat it
		// like an empty response.
		if (TextUtils.isEmpty(aUrl)) {
			CCLogger.warn(TAG, "fetchObjectsFromUrl: ", "url null while attempting to fetch objects");
		}
		else {
			CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(aUrl);

			//Log the JSON; for debugging only
			Result jsonResult = result.getResult();
			
			if (DEBUG) {
				CCLogger.log(TAG, "fetchObjectsFromUrl", "jsonResult = " + jsonResult);
			}
			
			//If there is an error, raise a sync exception
			HubError error = result.getError();
			// The error check comes before deserialization, so a failed request never sets the
			// last response date.
			if (error != null) {
				CCLogger.warn(TAG, "fetchObjectsFromUrl: failed with error=" + error.getHubErrorMessage() +
						" statusCode=" + error.getStatusCode());
				
				throw new SyncException(result.getError());
			}
			
			if (jsonResult != null) {
				Object jsonObject = jsonResult.getObject();
				if (jsonObject != null) {
			    	// Only array responses are logged to the sync logger; single objects are
			    	// deserialized without logging.
			    	if (jsonObject instanceof JSONArray) {
			    		SyncLogger logger = SyncLogger.getSyncLogger();
	    				if (logger != null) {
	    					logger.logResponse(aUrl, (JSONArray) jsonObject);
	    				}
			    	}
			    	
					// Deserialization failures are rethrown as SyncException so callers deal with
					// one exception type.
					try {
						toReturn = ObjectJSONSerializer.deserializeJSONObject(jsonObject);
					} catch (InstantiationException | IllegalAccessException
							| JSONException e) {
						throw new SyncException(e);
					}
					
					if (DEBUG) {
						CCLogger.log(TAG, "fetchObjectsFromUrl", String.format("ended up with object %s", toReturn));
					}
				}
			}
			
			// The response date is recorded for every successful request, including ones with an
			// empty body.
			Date respDate = getDateFromHeaders(result.getHeaders());
			if (respDate != null) {
				setLastResponseDate(respDate);
			}
		}
		return toReturn;
	}

	/**
     * Keeps track of last datetime when a succesful DownSync occurred
     */
	protected void resetLastDownSyncDate() {
		lastDownSync = fetchSyncEventSetting("lastDownSyncUTC");
	}

	/**
	 * Fetches the database download URL from the server.
	 */
	protected String fetchDatabaseDownloadUrl() {
		String databaseUrl = null;
		// Uses the same row-count URL as resetDownSyncRowCounts; there the response was not a
		// list, so a JSONObject carrying "full_database" is expected.
		String urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(null, SyncRowCount.class, lastDownSync);
		try {
			Object fromServer = this.fetchObjectsFromUrl(urlPath);
			if ((fromServer != null) && (JSONObject.class.isAssignableFrom(fromServer.getClass()))) {
				JSONObject theObject = (JSONObject)fromServer;
				databaseUrl = theObject.getString("full_database");
			}
		}
		catch (Exception e) {
			SyncLogger.logError(TAG, "fetchDatabaseDownloadUrl",
					String.format("Problem fetching database download URL from %s, ", urlPath), e);
		}
		
		return databaseUrl;
	}

	/**
     * Methods clears out the syncRowCounts from the previous DownSync and grabs new ones from remote
     * to determine which tables need to be changed and who's been added or changed since the last downsync
     * @see SyncRowCount
     *   <p>
     *   On error, throws a SyncException
     *   <p>
     */
	protected void resetDownSyncRowCounts() throws SyncException, InterruptedException {
		// Reloads the stored date first, so the request covers changes since the last down sync
		// that was persisted.
		resetLastDownSyncDate();
		// Both fields are cleared before fetching, so an exception part way through never leaves
		// values from an earlier run.
		this.syncRowCounts = null;
		this.databaseDownloadUrl = null;
		
		 this.syncRowCounts = findRemoteNewAndUpdatedForTableSinceUTCDate(null, SyncRowCount.class, lastDownSync);
		 // A null result means no row-count list came back; the full database URL is then the
		 // fallback source.
		 if (this.syncRowCounts == null) {
			 //try to fetch the database URL
			 databaseDownloadUrl = fetchDatabaseDownloadUrl();
		 }
	}

	/**
	 * Returns total number of rows to sync for all the model objects specified in the sync row counts
	 */
	protected int totalSyncRowCount() {
		int toReturn = 0;
		if (syncRowCounts == null) {
			if (DEBUG) {
				CCLogger.log(TAG, "totalSyncRowCount", "No rows to sync");
			}
		}
		else {
			for (SyncObject syncRowCount: syncRowCounts) {
				// Entries that are not SyncRowCount are skipped and add nothing to the total.
				if (syncRowCount instanceof SyncRowCount) {
					SyncRowCount currentRow = (SyncRowCount) syncRowCount;
					toReturn += currentRow.totalSyncCount().intValue();
					
					if (DEBUG) {
						CCLogger.log(TAG, "totalSyncRowCount", String.format("totalSyncCount for %s = %d", currentRow, currentRow.totalSyncCount()));
					}
				}
			}
		}
		return toReturn;
	}

	/**
     * Gets the urlPath from a SyncObject
     */
	protected static String findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(String tableName, Class<?> aClass, Date utcEffectiveDate) {
		String urlPath = null;
		if (aClass != null && utcEffectiveDate != null) {
			String syncUrl = (new OpenedEvent()).getSyncUrl();
			if (!TextUtils.isEmpty(syncUrl)) {
				CompassUriBuilder syncUriBuilder;
				// Row counts use the event sync URL plus the schema version, while deletions and
				// new/updated rows use typed URLs keyed by table name.
				if (SyncRowCount.class.equals(aClass)) {
					syncUriBuilder = new CompassUriBuilder(syncUrl, utcEffectiveDate);
					syncUriBuilder.appendQueryParameter("schema_version", EventSetting.settingValueForName("schemaVersion"));
				} else if (DeletedItem.class.equals(aClass)) {
					syncUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_DELETED, tableName, utcEffectiveDate);
				} else {
					syncUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED, tableName, utcEffectiveDate);
				}
				urlPath = syncUriBuilder.toString();
			}
		}
		
		return urlPath;
	}

	/**
     * Goes to server to pull down updates since the last Downsync
     * @param tableName name of table to retrieve updates from
     * @param aClass class of the model object to be retrieved
     * @param utcEffectiveDate date of the last downsync to retrieve information since
     * @throws InterruptedException
     * @throws SyncException
     * @return list of syncObjects if any were retreived
     *   <p>
     *   On error, throws a SyncException
     *   <p>
     */
	public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(String tableName, Class<?> aClass, Date utcEffectiveDate) throws InterruptedException, SyncException {
		List<SyncObject> list = null;

		String urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(tableName, aClass, utcEffectiveDate);
		// A missing URL is logged and gives null, not an exception.
		if (urlPath == null) {
			SyncLogger.logError(TAG, "findRemoteNewAndUpdatedForTableSinceUTCDate", "Failed to parse url for table name. Is sync supported for this table? table=" + tableName);
		}
		else {
			if (DEBUG) {
				CCLogger.log(TAG, "findRemoteNewAndUpdatedForTableSyncUTCDate", String.format("Url for %s = %s", tableName, urlPath));
			}
			
			list = findRemoteNewAndUpdatedForTableSinceUTCDate(urlPath, aClass);
		}
		return list;
	}

	public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(String urlPath, Class<?> aClass) throws InterruptedException, SyncException {
		List<SyncObject> list = null;

		Object objectsFromServerObj = fetchObjectsFromUrl(urlPath);
		
		if(objectsFromServerObj != null) {

			// A RestError payload throws an unchecked RuntimeException, not a SyncException, so it
			// escapes callers that catch only SyncException.
			if(objectsFromServerObj instanceof RestError) {
				RestError resultError = (RestError)objectsFromServerObj;
				SyncLogger.logError(TAG, "findRemoteNewAndUpdatedForTableSinceUTCDate", "RestError from server: " + resultError.toString());
				throw new RuntimeException("RestError from server: " + resultError.toString());
			}

			if(objectsFromServerObj instanceof List) {
				List<SyncObject> objectsFromServerList = (List<SyncObject>)objectsFromServerObj;
				// Copies into a new list when the class is a SyncObject type; otherwise the
				// deserialized list is returned as is.
				if (SyncObject.class.isAssignableFrom(aClass)) {
					list = new ArrayList<SyncObject>(objectsFromServerList.size());
					for (SyncObject syncObject : objectsFromServerList) {
						list.add(syncObject);
					}
				}	
				else {
					list = objectsFromServerList;
				}
			}
		}
		return list;
	}

	/**
     * Goes to server to pull down deletions since the last Downsync
     * @param row sync row count of the table to retrieve deletions for
     * @throws InterruptedException
     * @throws SyncException
     * @return list of deleted items if any were retreived
     *   <p>
     *   On error, throws a SyncException
     *   <p>
     */
	public List<DeletedItem> fetchDeletedFor(SyncRowCount row) throws SyncException, InterruptedException {
		if (DEBUG) {
			CCLogger.log(TAG, "fetchDeletedFor", String.format("tableName = %s", row.getTableName()));
		}
		
		String urlPath = row.getDeletionsUrl();
		// A deletions URL on the row takes precedence; the built URL from the last down-sync date
		// is only the fallback.
		if (TextUtils.isEmpty(urlPath)) {
			urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(row.getTableName(), DeletedItem.class, lastDownSync);
		}
		if (DEBUG) {
			CCLogger.log(TAG, "fetchDeletedFor", String.format("Fetching deletions from urlPath=%s", urlPath));
		}
		
		// Never returns null; non-list responses and entries that are not DeletedItem produce an
		// empty or shorter list.
		List<DeletedItem> deletedItems = new ArrayList<DeletedItem>();
		Object fetchedObjects = this.fetchObjectsFromUrl(urlPath);
		
		if (fetchedObjects instanceof List<?>) {
			List<?> objects = (List<?>)fetchedObjects;
			for (Object object : objects) {
				if (object instanceof DeletedItem) {
					deletedItems.add((DeletedItem)object);
				}
				else {
					CCLogger.warn(TAG, "fetchDeletedFor", "Object fetched from url = " + urlPath + " is not a deleted item - item = " + object);
				}
			}
		}
		
		return deletedItems;
	}
}
