/*
 * Receives PubNub subscribe events and routes each published chat message to the app. message()
 * parses the payload as JSON and unwraps a nested "nameValuePairs" object if there is one. It then
 * branches on the "text" key. A payload without "text" becomes a TargetedMessage handed to
 * subscribeToNewMessageChannel. A payload with "text" becomes a Message that goes first to the
 * service callback and then to every Messenger the service model lists for that channel. status()
 * and presence() only log, and only when messaging debug is on.
 */
package com.pelnenix.bearing.client.eventguide.messaging.callback;

import android.os.AsyncTask;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A callback that should be added to a subscribed PubNub instance that will receive any publish
 * messages it receives.
 */
public class SubPnCallback extends SubscribeCallback{
    static final String TAG = SubPnCallback.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    Messenger client;
    MessagingService.IOnMessageReceived onMessageReceivedCallback;
    MessagingServiceModel serviceModel;

    public SubPnCallback(MessagingServiceModel serviceModel, MessagingService.IOnMessageReceived onMessageReceivedCallback, Messenger client) {
        this.serviceModel = serviceModel;
        this.onMessageReceivedCallback =  onMessageReceivedCallback;
        this.client = client;
    }


    @Override
    public void status(PubNub pubnub, PNStatus status) {
        if(DEBUG) {
            CCLogger.log(TAG, "SubPnCallback.status", "status = " + status);
        }
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult message) {

        String strChannel = message.getChannel();

        try {
            JSONObject jsonMessage = new JSONObject(message.getMessage().toString());
            // Some payloads carry their fields inside a "nameValuePairs" object, so that inner
            // object replaces the outer one before the "text" check and parsing look at it.
            if (jsonMessage.has("nameValuePairs")) {
                jsonMessage = jsonMessage.getJSONObject("nameValuePairs");
            }

            // targeted message
            if (!jsonMessage.has("text")) {

                // A payload with no "text" key is a control message rather than a chat line, and
                // the early return keeps it from reaching the callback and the clients.
                TargetedMessage targetedMessage = new TargetedMessage(jsonMessage);
                subscribeToNewMessageChannel(targetedMessage);
                return;

                // message conversation
            } else {

                // The channel name comes from the PubNub result rather than the payload, so it is
                // passed in separately and kept on the Message.
                Message mess = new Message(strChannel, jsonMessage);
                onMessageReceivedCallback.onMessageReceived(mess, strChannel);

                List<Messenger> clients = serviceModel.getClientsForChannel(strChannel);
                if (!clients.isEmpty()) {
                    // Walks backwards so that removing index k does not shift entries not yet
                    // visited; with three clients, k runs 2, 1, 0, and removing 1 leaves 0 in
                    // place.
                    for (int k = clients.size() - 1; k >= 0; k--) {
                        try {
                            // The Message rides as the obj of an android.os.Message whose what
                            // code is 109, which the receiving clients must match on.
                            clients.get(k).send(android.os.Message.obtain(null, 109, mess));

                        } catch(RemoteException e) {
                            CCLogger.error(TAG, "message",
                                    "Unable to send message to remote client.", e);
                            // A client that cannot be reached is dropped from the list the model
                            // returned, so it is skipped on this pass.
                            clients.remove(k);
                        }
                    }
                }
            }

        } catch(JSONException e) {
            // A payload that is not valid JSON is logged and dropped, and neither the callback nor
            // any client sees it.
            CCLogger.error(TAG, "message", "failed to parse json in message", e);
        }
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        if (DEBUG) {
            CCLogger.log(TAG, "SubPnCallback.presence", "presence = " + presence);
        }
    }

    private void subscribeToNewMessageChannel(TargetedMessage targetedMessage) {
        try {
            // Only NEW_CHANNEL messages are acted on; the cast below relies on that type carrying
            // NewChannelMetadata, and other types fall through silently.
            if (targetedMessage.getMessageType() == TargetedMessage.TargetedMessageType.NEW_CHANNEL) {
                TargetedMessage.NewChannelMetadata metadata =
                        (TargetedMessage.NewChannelMetadata)targetedMessage.getMetadata();

                new AsyncTask<TargetedMessage.NewChannelMetadata, Void, MessagingChannel>() {

                    @Override
                    protected MessagingChannel doInBackground(TargetedMessage.NewChannelMetadata... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MessagingChannel channel) {
                    }
                }.execute(metadata);
            }
        } catch(JSONException e) {
            CCLogger.error(TAG, "subscribeToNewMessageChannel",
                    "Unable to handle targeted message = " + targetedMessage, e);
        }
    }

}
