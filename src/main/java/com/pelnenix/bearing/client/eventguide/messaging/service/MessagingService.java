package com.pelnenix.bearing.client.eventguide.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;

import org.json.JSONException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.Collections;

/**
 * Receives the selected event's attendee messages through PubNub while the event's messaging
 * feature is on and a user is signed in. It listens on the user's own channel of the event
 * ("eventOid.userOid", where targeted messages come) and on every channel a bound client
 * registers for; each conversation message goes to the channel's clients as what = 109, and the
 * device's message history of the channel is extended to it.
 * <p>
 * Clients bind and send {@link #MSG_REGISTER_CLIENT} / {@link #MSG_UNREGISTER_CLIENT} with their
 * Messenger as replyTo and the channel under {@link #KEY_CHANNEL} in the data.
 */
public class MessagingService extends Service {

    private static final String TAG = MessagingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * A client starts listening on a channel.
     */
    public static final int MSG_REGISTER_CLIENT = 1;

    /**
     * A client stops listening on a channel.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;

    /**
     * The key of the channel name in a client message's data.
     */
    public static final String KEY_CHANNEL = "channel";

    /**
     * PubNub time tokens count 100-nanosecond units; message send dates are milliseconds.
     */
    private static final long TIME_TOKENS_PER_MILLISECOND = 10000L;

    private final MessagingServiceModel serviceModel = new MessagingServiceModel();
    /**
     * Made once, so every client that binds gets the same binder and handler.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler(this));

    /**
     * Extends the device's history of the channel to each conversation message.
     */
    private final IOnMessageReceived historyRecorder = new IOnMessageReceived() {
        @Override
        public void onMessageReceived(Message message, String channel) {
            // The other attendee is found from the signed-in user's oid. Null means the user is in
            // neither place.
            String otherOid = message.getOtherOid(User.getInstance().getOid());
            if (otherOid == null) {
                CCLogger.warn(TAG, "onMessageReceived", "the user takes no part in the message on " + channel);
                return;
            }
            try {
                // The token comes from the message's send date, converted from milliseconds.
                new MessageHistory(channel).record(otherOid, message.getSendDate() * TIME_TOKENS_PER_MILLISECOND);
            } catch (JSONException | GeneralSecurityException | IOException e) {
                // A failure is logged only. Nothing is thrown back to the caller.
                CCLogger.error(TAG, "onMessageReceived", "failed to record the message history of " + channel, e);
            }
        }
    };

    private PubNub pubnub;
    private SubPnCallback callback;
    private String userChannel;

    /**
     * Told of every conversation message PubNub delivers, before the clients are.
     */
    public interface IOnMessageReceived {
        void onMessageReceived(Message message, String channel);
    }

    /**
     * Connects to PubNub for the selected event and the signed-in user, anew when either changed;
     * stops when messaging is off or nobody is signed in.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping with this startId stops only if no later start came. NOT_STICKY keeps the
        // system from restarting a service with nothing to do.
        if (!connect()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A restart after being killed comes with a null intent. onStartCommand does not read the
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Makes sure PubNub listens on the user's channel of the selected event.
     *
     * @return false when there is nothing to listen for: no event, messaging off, or no user
     */
    private boolean connect() {
        Event event = Event.getSelectedEvent();
        String userOid = User.getInstance().getOid();
        // Turning messaging off or signing out also drops a live connection.
        if (event == null || !event.featureEnabled(Event.Feature.MESSAGING) || TextUtils.isEmpty(userOid)) {
            if (DEBUG) {
                CCLogger.log(TAG, "connect", "messaging is off");
            }
            disconnect();
            return false;
        }

        // For example, event e1 and user u1 give "e1.u1". A change of either gives another channel
        // and a new connection.
        String channel = event.getOid() + "." + userOid;
        // Same channel: the connection is kept, so repeated start commands and registrations do
        // not reconnect.
        if (!channel.equals(userChannel)) {
            // Client channels subscribed on the old connection go with it. They are not subscribed
            // again here.
            disconnect();
            PNConfiguration configuration = new PNConfiguration();
            configuration.setSubscribeKey(getString(R.string.pubnub_subscribe_key));
            // PubNub knows this device by the user's oid.
            configuration.setUuid(userOid);
            // Connects over TLS.
            configuration.setSecure(true);
            pubnub = new PubNub(configuration);
            // One callback serves every client, through the model.
            callback = new SubPnCallback(serviceModel, historyRecorder, null);
            pubnub.addListener(callback);
            userChannel = channel;
            pubnub.subscribe().channels(Collections.singletonList(channel)).execute();
            if (DEBUG) {
                CCLogger.log(TAG, "connect", "listening on " + channel);
            }
        }
        return true;
    }

    private void disconnect() {
        if (pubnub != null) {
            // The listener goes first, so the old callback hears nothing of the teardown that
            // follows.
            pubnub.removeListener(callback);
            pubnub.unsubscribeAll();
            pubnub.destroy();
            pubnub = null;
            callback = null;
            // With no user channel, the next connect() always builds a new connection.
            userChannel = null;
        }
    }

    private void register(String channel, Messenger client) {
        // The client is kept in the model even when connect() finds messaging off.
        serviceModel.addClient(channel, client);
        // The user's channel is already subscribed by connect() and is not subscribed twice.
        if (connect() && !channel.equals(userChannel)) {
            pubnub.subscribe().channels(Collections.singletonList(channel)).execute();
        }
    }

    private void unregister(String channel, Messenger client) {
        // Unsubscribed only when its last client is gone. Never the user's own channel, which
        // carries targeted messages.
        if (serviceModel.removeClient(channel, client) && pubnub != null && !channel.equals(userChannel)) {
            pubnub.unsubscribe().channels(Collections.singletonList(channel)).execute();
        }
    }

    /**
     * Handles the clients' messages on the main thread.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<MessagingService> serviceRef;

        IncomingHandler(MessagingService service) {
            // The main looper: register, unregister and connect() run on the same thread as
            // onStartCommand, so the service's fields need no lock.
            super(Looper.getMainLooper());
            // Weak, so a client still holding the binder does not keep a destroyed service alive.
            this.serviceRef = new WeakReference<MessagingService>(service);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            MessagingService service = serviceRef.get();
            // getData() makes an empty bundle when there is none, so channel is only null when not
            // sent.
            String channel = msg.getData().getString(KEY_CHANNEL);
            // Both the channel and replyTo are needed for any client message. Without them it is
            // logged and dropped.
            if (service == null || channel == null || msg.replyTo == null) {
                CCLogger.warn(TAG, "handleMessage", "dropped client message " + msg.what);
                return;
            }
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    service.register(channel, msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    service.unregister(channel, msg.replyTo);
                    break;
                default:
                    // Unknown codes go to Handler, which does nothing with them.
                    super.handleMessage(msg);
            }
        }
    }
}
