/*
 * Brings the local event database up to date with server changes, table by table. sync prepares a
 * Handler on the calling thread and asks DownSyncHelper for row counts. If a full database
 * download URL is returned, the work is handed to SyncTaskHelper and finishes with result 2.
 * Otherwise a TableSyncStatus is made for each table, and Volley requests fetch new and updated
 * rows. Responses come back through the Handler to onResponseThreaded, which saves them, applies
 * deletes and calls checkAndFinishSync. Once every table is done or has failed, changed tables go
 * to the callbacks and finishedExecuting reports analytics and a done message.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.model.PersonDeserializer;
import com.pelnenix.bearing.client.model.SessionDeserializer;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseSync implements ISyncTask {
	
	/**
	 * The helper supplies this date at the start of the current run; checkAndFinishSync saves it
	 * as lastDownSyncUTC only when no table errored.
	 */
	public Date getCurrentDownSyncBasisDate() { return currentDownSyncBasisDate; }

	private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
	private static final String TAG = DatabaseSync.class.getSimpleName();
	/**
	 * Callbacks receive the list of changed table names, and null entries are skipped when
	 * sending.
	 */
	private List<ISyncTaskCallback> callbacks = new ArrayList<ISyncTaskCallback>();
	private DownSyncHelper helper;
	private Handler handler;
	private Messenger replyTo;
	/**
	 * Keyed by table name; onResponseThreaded drops responses while this is still null.
	 */
	protected Map<String, TableSyncStatus> tables;
	private long syncStartTime = 0;
	private int totalSyncRowCount = 0;
	/**
	 * The catch blocks use compareAndSet(true, false) so only the first interrupted path logs the
	 * failure and finishes the run.
	 */
	final AtomicBoolean syncing = new AtomicBoolean();
	/**
	 * May be null, in which case interrupt() and checkInterrupt() do nothing.
	 */
	private final AtomicBoolean interrupt;
	private Date currentDownSyncBasisDate;

	public DatabaseSync(ISyncTaskCallback callback, AtomicBoolean interrupt){
		addCallback(callback);
		this.interrupt = interrupt;
	}

	/**
	 * Ends the run with result 1, which finishedExecuting counts as a down-sync failure.
	 */
	private void logSyncFailure(Exception e) {
        SyncLogger.logError(TAG, "logSyncFailure", "----- Sync failed! " + e.getClass().getName() + ": " + e.getMessage() + " -----", e);
        finishedExecuting(1);
        if(!(e instanceof InterruptedException)) {
            // no need to report InterruptException as error.
            ErrorTracker.logSilentException(getClass(), e);
        }
	}

	@Override
	public void sync() throws InterruptedException {
		sync(null);
	}
	
	@Override
	public void sync(Messenger replyTo) throws InterruptedException{
		CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----");
		this.replyTo = replyTo;
        
		// Handler() needs a Looper on this thread, and Looper.prepare throws if one already
		// exists, so it is prepared only when missing.
		if(Looper.myLooper() == null)
			Looper.prepare();
        
        // The Volley listener posts what=1 messages carrying a StringResponseContainer to this
        // thread's Looper, so saving happens here and not on the thread Volley delivers responses
        // on.
        handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1)
					onResponseThreaded((StringResponseContainer)msg.obj);
			}
        	
        };
        
		// Reset for each run, because the same instance can sync again.
		totalSyncRowCount = 0;
		syncing.set(true);
		syncStartTime = System.currentTimeMillis();

        // Start logging for this sync.
        SyncLogger syncLogger = SyncLogger.getSyncLogger();
        if (syncLogger != null) {
            syncLogger.logStartTime(syncStartTime);
        }
		try {
			syncWithStreamingAPI();
		} catch (InterruptedException e) {
			CCLogger.warn(TAG, "sync", "Sync with streaming API was interrupted.");
			if(syncing.compareAndSet(true, false)) logSyncFailure(e);
		}
	}

	@Override
	public void interrupt() {
		if(interrupt != null)
			interrupt.set(true);
	}

	private void syncWithStreamingAPI() throws InterruptedException{
		helper = new DownSyncHelper();
		try{
			// If resetting fails, the run ends with result 1 before any request is made.
			helper.resetDownSyncRowCounts();
		}
		catch (InterruptedException | SyncException e1) {
			logSyncFailure(e1);
			return;
		}

		String databaseDownloadUrl = helper.getDatabaseDownloadUrl();
		currentDownSyncBasisDate = helper.getLastResponseDate();
		// A non-null URL means a whole-database download: it is handed off and counted as a big
		// sync, with no per-table work.
		if(databaseDownloadUrl!=null){
			SyncTaskHelper.sendBigSyncMessage(databaseDownloadUrl, this, replyTo);
			finishedExecuting(2);
		}else{
			totalSyncRowCount = helper.totalSyncRowCount();
			// With nothing to fetch the run finishes at once, and tables keeps whatever it held
			// before.
			if(totalSyncRowCount == 0){
				CCLogger.verbose(TAG, "sync", "No rows to sync.");
				finishedExecuting(0);
			}else{
				tables = new HashMap<String, TableSyncStatus>();
				List<SyncObject> rowCounts = helper.getSyncRowCounts();
				
				for(SyncObject rowCount : rowCounts){
					if(rowCount instanceof SyncRowCount) {
						SyncRowCount src = (SyncRowCount)rowCount;
						// For example, new 0, updated 3 and deleted 2 gives needsUpdate and
						// needsDelete both true.
						tables.put(src.getTableName(), new TableSyncStatus(src.getNewCount() + src.getUpdatedCount() > 0, src.getDeletedCount() > 0));
					}
				}
				// Every table is listed before any is synced, so a table done early cannot finish the sync.
				for(SyncObject rowCount : rowCounts){
					if(rowCount instanceof SyncRowCount) {
						SyncRowCount src = (SyncRowCount)rowCount;
						TableSyncStatus sync = tables.get(src.getTableName());
						// A table that needs updates gets its deletes later, from
						// onResponseThreaded once the update response is saved. Delete-only tables
						// apply their deletes here, synchronously, and tables needing neither are
						// already done.
						if(sync.needsUpdate) 
							requestNewAndUpdated(src);
						else if(sync.needsDelete) 
							requestDeletes(src);
					}
				}
				// Finishes at once when every table completed synchronously above; otherwise it
				// returns false and the last response or error finishes the run.
				checkAndFinishSync();
			}
		}
	}

	/**
	 * Returns true once every table is done and the run is finished, false while any table is
	 * pending. Throws InterruptedException when the shared flag is set. If the map is empty it
	 * returns true without calling finishedExecuting.
	 */
	protected boolean checkAndFinishSync() throws InterruptedException {
		if(!tables.isEmpty()){
			checkInterrupt();
			boolean allDone = true;
			
			for(String tableName : tables.keySet()){
				TableSyncStatus tableSyncStatus = tables.get(tableName);
				if(!tableSyncStatus.isDone()) {
					allDone = false;
					break;
				}
			}
			
			if(allDone){
				boolean didError = false;
				
				List<String> tablesReturned = new ArrayList<String>();
				
				for(String table : tables.keySet()) {
					TableSyncStatus status = tables.get(table);
					if(status.didError()) didError = true;
					// An errored table is never reported as changed, and one error anywhere blocks
					// saving the basis date.
					if(!status.didError() && status.hasChanged()) tablesReturned.add(table);
				}
				
				if(!tablesReturned.isEmpty()) sendMessage(tablesReturned);
				if(!didError) DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", currentDownSyncBasisDate);
				finishedExecuting(0);
				return true;
			}
		}else{
			return true;
		}
		return false;
	}

	private void requestNewAndUpdated(final SyncRowCount row){
		// Returns at once when the table has no new or updated rows.
		if((row.getUpdatedCount()+row.getNewCount()) == 0) return;
		
		SyncStringListener listener = new SyncStringListener(row);
		Response.ErrorListener errorListener = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				// Marking the table errored makes isDone true for it, so the run can still finish.
				tables.get(row.getTableName()).setDidError(true);

                // Volley leaves networkResponse null when no HTTP response arrived, such as on a
                // timeout, so the status reads "unknown" and the exception message is used
                // instead.
                String statusCode = error.networkResponse != null ? Integer.toString(error.networkResponse.statusCode) : "unknown";
                String message = error.networkResponse != null ? new String(error.networkResponse.data) : error.getMessage();

                SyncLogger.logError(TAG, "requestNewAndUpdated: onErrorResponse",
                        String.format("Failed to request new and updated for table = %s - statusCode=%s, message=%s",
                                row.getTableName(), statusCode, message));

				try {
					checkAndFinishSync();
				} catch (InterruptedException e) {
					CCLogger.warn(TAG, "requestNewAndUpdated: onErrorResponse", "Check and finish sync was interrupted while requesting new and updated.");
					if(syncing.compareAndSet(true, false)) logSyncFailure(e);
				}
			}
			
		};
		StringRequest stringRequest = new NetworkQueue.CCStringRequest(row.getChangesUrl(), listener, errorListener);
		int timeout = 30000;
		// Each attempt may take 30 seconds, with Volley's default retry count and backoff
		// multiplier.
		RetryPolicy retry = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retry);
		NetworkQueue.getInstance().addToRequestQueue(stringRequest);
	}

	private void requestDeletes(final SyncRowCount syncRowCount){
		if(syncRowCount.getDeletedCount() < 1) return;
		if(DEBUG) CCLogger.verbose(TAG, "requestDeletes:", "fetching deletes for table "+syncRowCount.getTableName());
		try {
			// Deletes are fetched synchronously by the helper, then applied in one transaction on
			// the EVENT database.
			final List<DeletedItem> deletesForTable = helper.fetchDeletedFor(syncRowCount);
			boolean saveSuccess = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction(){
				@Override
				public boolean runWithDb(SQLiteDatabaseHolder wdb) {
					for(DeletedItem delItem : deletesForTable){
						delItem.deleteLocalItem(false);
						// Lets other threads reach the database between deletes during a long
						// loop.
						wdb.yieldIfContendedSafely();
					}
					return true;
				}
			});
			
			// The callers check whether the sync is finished, once per table.
			if(saveSuccess){
				tables.get(syncRowCount.getTableName()).hasSyncedDeletes = true;
			}else{
				tables.get(syncRowCount.getTableName()).setDidError(true);
			}
		} catch (SyncException | InterruptedException e) {
			// An interruption here only marks the table errored and is not logged; the run goes
			// on.
			tables.get(syncRowCount.getTableName()).setDidError(true);
            if(e instanceof SyncException) {
                SyncLogger.logError(TAG, "requestDeletes", "Failed to delete rows for table = " + syncRowCount.getTableName(), e);
            }
		}
	}

	public void addCallback(ISyncTaskCallback callback){
		callbacks.add(callback);
	}

	private synchronized void sendMessage(Object obj){
		for(ISyncTaskCallback callback : callbacks)if(callback != null)callback.sendMessage(obj);
	}

	public void checkInterrupt() throws InterruptedException{
		// The flag is only read, never cleared, so once set every later check throws.
		if(interrupt != null && interrupt.get())throw new InterruptedException();
	}

	/**
	 * Result 0 means success or nothing to sync, 1 failure and 2 a big sync. Result 2 only raises
	 * the big-sync count; the others log duration and row count, and 1 also raises the failure
	 * count.
	 */
	private void finishedExecuting(int syncResult) {
		long syncEndTime = System.currentTimeMillis();
        SyncLogger syncLogger = SyncLogger.getSyncLogger();
        if (syncLogger != null) {
            syncLogger.logEndTime(syncEndTime);
        }
		syncing.set(false);
		long duration = syncEndTime - syncStartTime;
		// Report to any analytics that require it.
		switch (syncResult) {
			case 2:
				AnalyticsEngine.incrementBigSyncCount();
				break;
			default:
				AnalyticsEngine.logDownSyncDuration(duration);
				AnalyticsEngine.logSyncRowChanges(totalSyncRowCount);
				if (syncResult == 1) {
					AnalyticsEngine.incrementDownSyncFailureCount();
				}
				break;
		}

		// Sent for every result, so the messenger hears about failures and big syncs too.
		SyncTaskHelper.sendDoneMessage(this, replyTo);
		CCLogger.verbose(TAG, "sync", String.format("----- Sync Finished (%s) -----", duration));
	}

	protected void onResponseThreaded(StringResponseContainer response){
		if(tables != null){
			try{
				if(DEBUG) CCLogger.verbose(TAG, "onResponse: ", "sync result returned for table "+response.syncRowCount.getTableName());
				// The deserializer chosen for this table in SyncStringListener parses the body and
				// writes the rows.
				response.streamingJsonDeserializer.deserializeAndSaveObjects(response.response);
			}catch(SyncException | DatabaseException e){
                SyncLogger.logError(TAG, "onResponseThreaded", "Error saving response for table " + response.syncRowCount.getTableName(), e);
				// After a failed save the table is marked errored and its deletes are skipped.
				tables.get(response.syncRowCount.getTableName()).setDidError(true);
				
				try {
					checkAndFinishSync();
				} catch (InterruptedException e1) {
					if(syncing.compareAndSet(true, false)) logSyncFailure(e1);
                    return;
                }
				
				return;
			}
			tables.get(response.syncRowCount.getTableName()).hasSyncedUpdates = true;
			// Deletes run only after updates are saved, so a table needing both is marked done
			// only after both steps.
			requestDeletes(response.syncRowCount);

			try {
				checkAndFinishSync();
			} catch (InterruptedException e) {
				CCLogger.warn(TAG, "onResponseThreaded", "Check and finish sync was interrupted for response = "+response.response);
				if(syncing.compareAndSet(true, false)) logSyncFailure(e);
			}
		}
	}

    /**
     * One listener per table, and its container is the message payload posted to the Handler.
     */
    private class SyncStringListener implements Response.Listener<String>{
		private StringResponseContainer container = new StringResponseContainer();
		public SyncStringListener(SyncRowCount syncRowCount){
            String syncingTable = syncRowCount.getTableName();
            // The people and activities tables have their own deserializers; any other table uses
            // the generic one built from its name.
            if (syncingTable != null && syncingTable.equals("people"))
                this.container.streamingJsonDeserializer = new PersonDeserializer();
            else if(syncingTable != null && syncingTable.equals("activities"))
                this.container.streamingJsonDeserializer = new SessionDeserializer();
            else
                this.container.streamingJsonDeserializer = new StreamingJsonDeserializer(syncingTable);
			this.container.syncRowCount = syncRowCount;
		}
		
		@Override
		public void onResponse(String response) {

            SyncLogger syncLogger = SyncLogger.getSyncLogger();
            // The response is checked and logged only while a SyncLogger is active, and only by
            // its brackets; the message is posted either way.
            if (syncLogger != null) {
                // Verify that this is a valid JSON response.
                if (response != null && response.startsWith("[") && response.endsWith("]")) {
                    try {
                        syncLogger.logResponse(this.container.syncRowCount.getChangesUrl(), new JSONArray(response));
                    } catch (JSONException e) {
                        CCLogger.warn(TAG, "onResponse", "Could not log sync response - " + e.getMessage());
                    }
                } else {
                    SyncLogger.logError(TAG, "onResponse", "Unexpected response = " + response);
                }
            }

			Message msg = Message.obtain();
			// Must match the what == 1 test in the Handler, or the response is never saved.
			msg.what = 1;
			this.container.response = response;
			msg.obj = this.container;
			handler.sendMessage(msg);
		}
		
	}

	protected static class StringResponseContainer{
		StreamingJsonDeserializer streamingJsonDeserializer;
		SyncRowCount syncRowCount;
		String response;
	}

	/**
	 * Tracks one table's progress during a run; needsUpdate and needsDelete come from the server's
	 * counts.
	 */
	static class TableSyncStatus {
		public TableSyncStatus(boolean needsUpdate, boolean needsDelete){
			this.needsDelete = needsDelete;
			this.needsUpdate = needsUpdate;
		}

		boolean hasSyncedDeletes;
		boolean hasSyncedUpdates;
		private final boolean needsDelete;
		private final boolean needsUpdate;
		private boolean didError;

		public boolean isDone(){
			// For example, needsUpdate true, needsDelete false and hasSyncedUpdates true gives
			// done; needing both with only updates synced is not done.
			return didError || ((!(needsDelete) || hasSyncedDeletes) && (!(needsUpdate) || hasSyncedUpdates));
		}

		public boolean hasChanged(){
			// True whenever the server reported rows for the table, whether or not they have been
			// synced yet.
			return needsUpdate || needsDelete;
		}

		public boolean didError(){
			return didError;
		}

		public void setDidError(boolean didError) {
			this.didError = didError;
		}

	}
}
