package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpSyncHelper implements ISyncTask {

	private static final String TAG = UpSyncHelper.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

	private final UpsyncCache cache;
	private final AtomicBoolean busy = new AtomicBoolean();
	private final AtomicBoolean interrupt;
	private Date lastUpSync;
	private boolean abandonSync;
	
	/**
	 * UpSync constructor
	 * @param interrupt: When set true all upsyncs will stop
	 */
	public UpSyncHelper(AtomicBoolean interrupt, UpsyncCache cache) {
		// The flag is shared with the caller, so setting it from elsewhere stops this helper too.
		this.interrupt = interrupt;
		this.cache = cache;
		resetLastUpSyncDate();
	}

	/**
	 * This returns a JSONObject of params for the synchronous procedures.
	 * We will send this object as the POST body
	 * @param item - The SyncObject to get the JSON body from
	 * @return JSONObject of params to send to server
	 */
	public static 	JSONObject getParamsForSyncObject( IUpSyncable item, boolean isAuthenticatedRequest ) {

		JSONObject toReturn = item.getSyncable();

		// Authenticated requests always get a body, created empty when the item gives none, so the
		// access token can be added.
		if( isAuthenticatedRequest ) {
			if(toReturn == null) {
				toReturn = new JSONObject();
			}
			
			try {
				toReturn.put( "access_token", AuthenticationHelper.getLocalAccessToken() );
			} catch (JSONException e) {
				// should never happen
			}
		}
		
		return toReturn;

	}
	
	/**
	 * Starts upsync process
	 * @throws InterruptedException
	 */
	@Override
	public void sync() throws InterruptedException {
		this.sync(null);
	}
	
	/**
	 * Starts upsync process, and send a done message to the messenger if one is passed in.
	 * @throws InterruptedException
	 */
	@Override
	public void sync(Messenger replyTo) throws InterruptedException {
		// Reset on every run so an abandon from an earlier run does not skip this one.
		abandonSync = false;
		//Only do upsyncs if we actually have a user
		if (User.getInstance().hasProfileInfo()) {
		
			// Only one run drains the queue at a time; a concurrent call skips the loop.
			if (busy.compareAndSet(false, true)) {
				try {
		            while (cache.peek() != null) {
		                poll();
		                // Abandon is checked before interrupt, so a retryable failure ends the loop
		                // quietly rather than by InterruptedException.
		                if (abandonSync) break;
		                checkInterrupt();
		            }
				} finally {
					// Only the run that set the flag clears it, also when an interrupt ends the loop.
					busy.set(false);
				}
	        }
		} else {
			if (DEBUG) {
				CCLogger.log(TAG, "sync: no authenticated user.  skipping upsync.");
			}
		}
        
		SyncTaskHelper.sendDoneMessage(this, replyTo);
	}
	
	/**
	 * Interrupts upsync process
	 */
	@Override
	public void interrupt() {
		interrupt.set(true);
	}
	
	/**
	 * checkInterrupt - checks whether the interrupted flag has been set
	 * @throws InterruptedException
	 */
	public void checkInterrupt() throws InterruptedException {
		if (interrupt.get()) {
			throw new InterruptedException();
		}
	}

	/**
	 * This method gets the first upsync queue item from the queue and performs an upsync action for that item
	 * 
	 * NOTE: A ScheduleItemInvitee that failed with item_not_found is only enqueued again if its ScheduleItem
	 * still exists locally.
	 * 
	 * @return boolean indicating whether or not the sync was successful
	 */
	 boolean poll() {
		 
		 QueuedShareItem item = cache.poll();
		 
		  return processQueueItem(item);

	}

	 private boolean processQueueItem(QueuedShareItem queueItem) {
		 boolean synced = false;

		 if(queueItem != null) {
			 Object upSyncItem = null;
			 //If it is a feed item, retrieve it again.
			 if ("feed_items".equals(queueItem.getTableName()))
				 upSyncItem = FeedItem.findFirstByOid(queueItem.getOid());
			 else
				 upSyncItem =  queueItem.getItem();
			 
			 CompassHttpResult result = null;	
			 JSONObject postData = null;

			 if(upSyncItem instanceof IUpSyncable) {
				 postData = getParamsForSyncObject((IUpSyncable)upSyncItem, true);
			 }

			 QueuedShareItem.Method method = queueItem.getMethod();
			 switch (method) {
			 case PUT:
				 if (upSyncItem != null) {
					 result = CompassHttpClient.getInstance().synchronousPut(queueItem.getUrl(),postData);
				 } else {
					 // PUT and POST need the item for the body; if it is missing the queue entry
					 // is dropped without being re-enqueued.
					 return false;
				 }
				 break;
			 case POST:
				 if (upSyncItem != null) {
					 result = CompassHttpClient.getInstance().synchronousPost(queueItem.getUrl(),postData);	
				 } else { 
					 return false; 
				 }
				 break;
			 case DELETE:
				 // DELETE has no body, so the access token goes into the query string.
				 String url = appendAccessToken(queueItem.getUrl());

				 result = CompassHttpClient.getInstance().synchronousDelete(url, null);
				 if (result.getError() == null) {
					 if (upSyncItem instanceof SyncObject) {
						 ((SyncObject)upSyncItem).delete();
					 }
					 // Cleared after a successful delete so no success callback or last-sync
					 // update runs for the removed object.
					 upSyncItem = null; //If it is successful we no longer need the object for the onSyncSuccess callback)
				 }
				 break;
			 default:
				 return false;
			 }

			 if (result != null) {
				 if (result.getError() != null) {
					 String content = String.format("upsync failed with hubError=%s queueItem=%s" , result.getError().getHubErrorMessage(), queueItem.toString());
					 CCLogger.error(TAG, "processQueueItem", content);

					 // Offline and unauthorized errors requeue the item and stop the run, since
					 // later items would fail the same way.
					 if (processFailureResult(result.getError())) {
						 cache.enqueue(queueItem);
						 abandonSync = true; 
						 // no need to try other upsyncs
						 // if authentication fails or
						 // network is unavailable
					 } else if (result.getError().getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND) {
						 //If the error is 'item not found' it can possibly mean that the obj was a scheduleitem and the correct scheduleitem needs to be retrieved for it.
						 //in this case we will retry enqueue the item
						 if (upSyncItem instanceof ScheduleItemInvitee && 
								 SyncObject.findFirstByOid(ScheduleItem.class, ((ScheduleItemInvitee) upSyncItem).getScheduleItemOID()) != null) {
							 // Refreshing the update date before requeueing marks the entry as
							 // changed again.
							 queueItem.setUpdateDateToCurrentDate();
							 cache.enqueue(queueItem);
							 // Retried at the next run; in this one it would come straight back.
							 abandonSync = true;
						 } 
					 }
				 } else {
					 synced = true;
					 if(upSyncItem instanceof FeedItem) {
						 ((FeedItem)upSyncItem).setUpdatedAt(this.lastUpSync);
						 ((FeedItem)upSyncItem).save();
					 }
					 else if (upSyncItem instanceof SyncObject) {
						 resetLastUpSyncDate((SyncObject)upSyncItem);
						 
						 //If item IUpSyncable, notify of successful sync
						 if (upSyncItem instanceof IUpSyncable) {
							 ((IUpSyncable)upSyncItem).onSyncSuccess(result.getResult() != null ? result.getResult().getObject() : null);
						 }
					 }
				 }
			 }
		 }

		 return synced;			
	 }

	private String appendAccessToken(String url) {
		return url + "?" + getAccessTokenForPost();
	}

	private String getAccessTokenForPost() {
		return "access_token=" + AuthenticationHelper.getLocalAccessToken();
	}

	boolean processFailureResult(HubError error) {
		boolean retry = false;
		//Returns whether or not we should re try the sync again
		HubError.HubErrorCode code = error.getStatusCode();
		switch(code){
		case DEVICE_OFFLINE:
		case UNAUTHORIZED_REQUEST: ///fall through on purpose to retry the request
			retry = true;
			break;
		default:
			break;
		}

		return retry;
	}

	protected void resetLastUpSyncDate() {
		// Set once at construction; every item synced by this helper is stamped with this same
		// time.
		lastUpSync = new Date();
	}

	protected void resetLastUpSyncDate(SyncObject item) {
		//If item is null, skip this, but it really shouldnt be null here anyways
		if (item != null) {
			item.setLastSync(lastUpSync);
			item.update();
		}
	}

}
