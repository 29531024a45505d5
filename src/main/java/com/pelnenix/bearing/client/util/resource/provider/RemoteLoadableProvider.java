package com.pelnenix.bearing.client.util.resource.provider;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Downloads images that are not on the device. Requests go to one download queue
 * (ImageRequestConsumer) on a background thread; when a download ends, the request's loadable is
 * told on the main thread through didFinishLoad.
 */
public class RemoteLoadableProvider {

    /**
     * The tag names the download thread, which makes it easy to pick out in thread dumps.
     */
    private static final String TAG = RemoteLoadableProvider.class.getSimpleName();

    private static RemoteLoadableProvider instance;

    private final ImageRequestConsumer consumer;

    private RemoteLoadableProvider() {
        // Downloads run on their own looper thread so they never block the main thread. Nothing
        // here quits that thread, so it lives as long as the single instance.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        consumer = new ImageRequestConsumer(thread.getLooper());
        // Results are posted to a main-looper handler, so didFinishLoad is only ever called on the
        // main thread.
        consumer.setCallbackHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A ResultMessage always counts as success, even when its bitmap is null. Only a
                // RequestStatus of "fail" reports failure; any other status or object is ignored.
                if (msg.obj instanceof ResultMessage) {
                    ((ResultMessage) msg.obj).request.getLoadable().didFinishLoad(true);
                } else if (msg.obj instanceof RequestStatus && "fail".equals(((RequestStatus) msg.obj).status)) {
                    ((RequestStatus) msg.obj).request.getLoadable().didFinishLoad(false);
                }
            }
        });
    }

    /**
     * @return the one provider of the app, with its download thread started on the first call
     */
    public static synchronized RemoteLoadableProvider getInstance() {
        if (instance == null) {
            // The instance is created under the class lock, so only one download thread is ever
            // started.
            instance = new RemoteLoadableProvider();
        }
        return instance;
    }

    /**
     * Queues the download of message.loadable from its url to its asset path; a request for an
     * image being downloaded already is dropped.
     *
     * @param message the image to download and what to do with it
     */
    public void send(ImageMessage message) {
        // The request travels as the message's obj with what 0. Dropping duplicates is left to the
        // consumer.
        consumer.sendMessage(consumer.obtainMessage(0, message));
    }
}
