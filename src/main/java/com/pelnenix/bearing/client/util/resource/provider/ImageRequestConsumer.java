/*
 * Receives image load requests as handler messages, queues them, downloads each asset URL through
 * CompassHttpClient, writes the bytes to the loadable's asset path and posts the outcome to a
 * callback handler. Control runs from handleMessage to enqueueRequest to next, then into the
 * asynchronous HTTP callback, which clears the request from activeDownloads and calls next again
 * to take the following queued request. The queue, the activeDownloads set and the runningTasks
 * counter are shared between the handler methods and the HTTP callbacks. setCallbackHandler must
 * be called before results arrive, because success and failure messages are discarded while no
 * handler is set.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/* package */class ImageRequestConsumer extends Handler {
    private final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;
    private static final String TAG = ImageRequestConsumer.class.getSimpleName();

    /**
     * Compared with runningTasks in next(); at a value of 1 the very first increment already
     * reaches it.
     */
    private final int RUNNING_POOL_COUNT = 1;
    private final boolean USING_LIMIT = true;

    private AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Holds requests whose download has started: filled in didStartRequest, emptied by clear(),
     * and scanned by enqueueRequest to skip duplicates. The synchronized wrapper still needs the
     * explicit lock taken in enqueueRequest while iterating.
     */
    private final Set<LoadableRequest> activeDownloads = Collections.synchronizedSet(new HashSet<LoadableRequest>());
    /**
     * FIFO of requests waiting for next(); a LinkedBlockingQueue made without a capacity is
     * bounded only by Integer.MAX_VALUE, so add fails only at that size.
     */
    private final BlockingQueue<LoadableRequest> queue = new LinkedBlockingQueue<LoadableRequest>();

    /**
     * Receives a ResultMessage on success and a RequestStatus on failure; stays null until
     * setCallbackHandler is called.
     */
    private Handler callbackHandler;

    public ImageRequestConsumer(Looper looper)
    {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // msg.obj must be an ImageMessage; any other object makes this cast throw
        // ClassCastException.
        ImageMessage imageMessage = (ImageMessage)msg.obj;
        enqueueRequest(imageMessage.loadable, imageMessage.processor, imageMessage.inflateBitmap);
    }

    protected void enqueueRequest(ILoadable loadable, IDrawableProcessor processor, final boolean inflateBitmap) {
        boolean goodToGo = true;
        // Iterating a synchronized set needs the set's own lock, or an add from didStartRequest or
        // a remove from clear could break the loop with a ConcurrentModificationException.
        synchronized (activeDownloads) {
            for (LoadableRequest lr : activeDownloads) {
                // A request is a duplicate only when both the asset URL and the inflate flag
                // match, so one URL may be fetched once for a bitmap and once without. Only
                // started requests are in this set, so two identical requests still waiting in the
                // queue are both kept.
                if (lr.getLoadable().getAssetUrl().equals(loadable.getAssetUrl())) {

                    boolean transformToBitmap = lr.isInflateBitmap();
                    if(transformToBitmap == inflateBitmap)
                    {
                        goodToGo = false;
                        break;
                    }
                }
            }
        }
        if (goodToGo) {
            LoadableRequest request = new LoadableRequest(loadable, processor);
            request.setInflateBitmap(inflateBitmap);
            // On failure the loadable is told right away, since no HTTP callback will ever report
            // on this request.
            if (!queue.add(request)) {
                CCLogger.error(TAG, "enqueueRequest: failed to enqueue request for some reason.");
                if(loadable != null){
                    loadable.didFinishLoad(false);
                }
            }
            if (DEBUG) CCLogger.log(TAG, "enqueueRequest: queue size now " + queue.size());
        }
        // Called even when the request was skipped as a duplicate, so a request already waiting in
        // the queue still gets a chance to start.
        next();
    }

    private void next() {
        // With RUNNING_POOL_COUNT at 1 the counter goes from 0 to 1 here and is decremented
        // straight back to 0 below; the method goes on to the queue in both branches.
        int count = runningTasks.incrementAndGet();
        if (DEBUG) CCLogger.verbose(TAG, "next: ", "count="+count+" pool=" + RUNNING_POOL_COUNT);

        if(USING_LIMIT){
            if (count >= RUNNING_POOL_COUNT) {
                runningTasks.decrementAndGet();
            }
        }

        final LoadableRequest request;
        try {
            // The emptiness check keeps take() from blocking the calling thread when nothing is
            // waiting.
            if (queue.isEmpty()) {
                return;
            }
            request = queue.take();
        }
        catch (InterruptedException e) {
            CCLogger.warn(TAG, "next", "queue interrupted!");
            return;
        }

        final ILoadable loadable = request.getLoadable();
        // A request with a null loadable has already been taken off the queue and is dropped
        // without any message to the callback handler.
        if(loadable != null) {
            // The .tmp file beside the asset path is created before the download; the downloaded
            // bytes are later written to the asset path itself, not to this file.
            String temp = getTempPathForFile(loadable.getAssetPath());

            final File localFile = new File(temp);
            // A path with no parent directory ends the attempt here without clearing the request
            // or notifying the loadable or the callback handler.
            if (localFile.getParentFile() == null) {
                CCLogger.error(TAG, "next", String.format("failed to get local file. File will not be dowloaded. loadable=%s, temp=%s", loadable, temp));
                return;
            }

            // The mkdirs result is ignored; a directory that could not be made surfaces as an
            // IOException from createNewFile below.
            localFile.getParentFile().mkdirs();
            try {
                // createNewFile returns false when the file already exists, which is not treated
                // as an error.
                if(localFile.createNewFile() && DEBUG)
                {
                    CCLogger.log(TAG, "next", "file created file="+localFile);
                }
            } catch (IOException e) {
                CCLogger.error(TAG, "next", "failed to create temp file.  File will not be downloaded. loadable=" + loadable);
                loadable.didFinishLoad(false);
                clear(request);
                return;
            }

            final String assetUrl = loadable.getAssetUrl();
            CompassHttpClient.getInstance().getFileAsync(assetUrl, null, new HttpClientResultCallback<byte[]>() {

                @Override
                public void didFinishWithError(HubError e) {
                    // A "Forbidden" message is also reported to ErrorTracker as a silent
                    // exception; every other error is only logged together with a Throwable.
                    if("Forbidden".equals(e.getMessage())) {
                        CCLogger.error(
                                TAG, "next",
                                String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s, assetUrl = %s]. Error message = %s]",e , assetUrl, e.getHubErrorMessage())
                        );
                        ErrorTracker.logSilentException(ImageRequestConsumer.class, new Throwable(e.getMessage()));
                    } else {
                        CCLogger.error(
                                TAG, "next",
                                String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s,  assetUrl = %s]. Error message = %s]", e, assetUrl, e.getHubErrorMessage()),
                                new Throwable(e.getMessage())
                        );
                    }
                    // Failure reaches the callback handler before the request leaves
                    // activeDownloads, and next() then starts the following queued request.
                    runningTasks.decrementAndGet();
                    sendRequestFailToUi(request);
                    clear(request);
                    next();
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, byte[] result) {

                    if (DEBUG)
                        CCLogger.log(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: file=" + loadable.getAssetPath());

                    //is that file already there?

                    File testFile = new File(loadable.getAssetPath());
                    // If the asset file already exists the downloaded bytes are not written, and
                    // the result still counts as success.
                    boolean fileExists = testFile.exists();
                    if (DEBUG && fileExists) {
                        CCLogger.log(TAG, "onSuccess: file already exists in output");
                    }
                    try {
                        if (!fileExists) {
                            // A null return from saveDataToFile is treated as a failed write.
                            String f = FilesystemUtil.saveDataToFile(result, loadable.getAssetPath());
                            if (f == null) {
                                if(DEBUG)
                                    CCLogger.warn(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: error occurred copying file");
                            }
                            fileExists = f != null;
                        }
                        // Success goes to the UI only when the file is there; a failed write
                        // goes as a failure.
                        if (fileExists) {
                            sendSuccessMessageToUi(request);
                        } else {
                            sendRequestFailToUi(request);
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception inside the try, including one raised while building the
                        // bitmap in sendSuccessMessageToUi, is turned into a failure message.
                        if(DEBUG)
                            CCLogger.warn(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: error occurred copying file - "+e.getMessage());
                        sendRequestFailToUi(request);
                    }
                    // Runs on every outcome, so the same URL is accepted again by enqueueRequest
                    // once this callback returns.
                    clear(request);
                    runningTasks.decrementAndGet();
                    next();
                }

                @Override
                public void didStartRequest() {
                    // The request joins activeDownloads only once the HTTP client reports the
                    // start, so duplicates are caught from then until clear().
                    activeDownloads.add(request);
                }
            });
        }
    }

    private void sendSuccessMessageToUi(LoadableRequest request) {
        ResultMessage result = new ResultMessage();
        // Bitmap requests decode the saved file here, on the thread running the HTTP callback,
        // before the message is sent; other requests only mark that no bitmap follows.
        if(request.isInflateBitmap()){
            LocalLoadableProvider provider = new LocalLoadableProvider();
            result.bitmap = provider.bitmapFromLoadable(request.getLoadable(), true);
        } else {
            result.bitmapExpected = false;
        }
        result.request = request;
        // Message.obtain takes a Message from the shared pool; with no callback handler set the
        // result is never delivered.
        Message success = Message.obtain();
        success.obj = result;
        if(callbackHandler != null){
            callbackHandler.sendMessage(success);
        }
    }

    private void sendRequestFailToUi(LoadableRequest request) {
        RequestStatus requestStats = new RequestStatus();
        requestStats.request = request;
        requestStats.status = "fail";

        Message failure = Message.obtain();
        failure.obj = requestStats;
        if(callbackHandler != null){
            callbackHandler.sendMessage(failure);
        }
    }

    /**
     * Appends ".tmp", so "/cache/icon.png" maps to "/cache/icon.png.tmp".
     */
    private String getTempPathForFile(String assetPath) {
        return assetPath + ".tmp";
    }

    /**
     * Returns true only when the request was in activeDownloads; a request that never started, or
     * was already cleared, gives false.
     */
    public boolean clear(LoadableRequest request) {
        return activeDownloads.remove(request);
    }

    public void setCallbackHandler(Handler handler) {
        this.callbackHandler = handler;
    }

}
