/*
 * Robolectric tests of the attendee messaging service and of the history filters chosen for a
 * channel. startService downloads the event, turns on attendee_messaging, signs in, opens the home
 * and runs the MessagingService that the home started. deliver reads the service's private
 * callback and pubnub fields by reflection, calls the listener off the main thread with a message
 * whose timetoken is SENT * 10000, and then idles the main looper so replies to registered clients
 * arrive. The filter test reads end tokens of the pending filter, which is -1 unless a stored
 * history matches the signed-in user's conversation.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.gson.JsonParser;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.filter.LastMessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory;
import com.pelnenix.bearing.client.eventguide.messaging.filter.PendingMessagesHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** Ana (us1) talks to Ben (us2) on this channel. */
    private static final String CHANNEL = "evCurrent1.us1.us2";
    /**
     * deliver builds the timetoken as SENT * 10000, and both history checks expect that product.
     */
    private static final long SENT = 1700000000000L;

    @Test
    public void aMessageOnAChannelReachesItsClientAndThePendingFilterStartsAfterIt() throws Exception {
        ServiceController<MessagingService> service = startService();
        try {
            List<android.os.Message> received = new ArrayList<>();
            // Message.obtain(m) keeps a copy because the looper recycles each message once the
            // handler returns.
            Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(android.os.Message.obtain(m))));
            android.os.Message register = android.os.Message.obtain(null, MessagingService.MSG_REGISTER_CLIENT);
            register.getData().putString(MessagingService.KEY_CHANNEL, CHANNEL);
            register.replyTo = client;
            // Registering through the Messenger of the service's binder, with KEY_CHANNEL set,
            // ties this client to CHANNEL; replyTo is where the service sends what arrives on that
            // channel.
            new Messenger(service.get().onBind(service.getIntent())).send(register);

            // Ben's app publishes an org.json object: PubNub's Gson hands it over wrapped in nameValuePairs.
            deliver(service.get(), CHANNEL, "{\"nameValuePairs\": {\"text\": \"See you at the keynote\", \"sender_oid\": \"us2\","
                    + " \"receiver_oid\": \"us1\", \"send_date\": " + SENT + ", \"event_oid\": \"evCurrent1\"}}");

            // Exactly one message should reach the client, with what 109, and its obj should be
            // the parsed Message for CHANNEL typed RECEIVED.
            assertEquals(1, received.size());
            assertEquals(109, received.get(0).what);
            Message message = (Message) received.get(0).obj;
            assertEquals("See you at the keynote", message.getText());
            assertEquals(CHANNEL, message.getChannel());
            assertEquals(Message.Type.RECEIVED, message.getType());

            MessageHistory history = new MessageHistory(CHANNEL);
            // A history for the conversation with us2 is expected to have been stored when the
            // message arrived, and its end token should be the delivered timetoken.
            assertTrue(history.read("us2"));
            assertEquals(SENT * 10000, history.getEndToken().getValue());
            // Type 1 gives the pending filter, which must start from that same end token.
            PendingMessagesHistoryFilter pending = (PendingMessagesHistoryFilter) MessageHistoryFilterFactory.filterFromType(
                    new MessagingChannel(CHANNEL, "us1", "us2"), 1);
            assertEquals(SENT * 10000, pending.getEndTimeToken());

            // A targeted message telling of a new channel comes on the user's own channel; the app
            // does nothing with it yet, and no client hears of it.
            deliver(service.get(), "evCurrent1.us1", "{\"type\": \"new_channel\", \"metadata\": {\"channel\": \"c2\"}}");
            assertEquals(1, received.size());
        } finally {
            // The service is destroyed in finally, so it does not outlive a test whose assertions
            // failed.
            service.destroy();
        }
    }

    @Test
    public void thePendingFilterNeedsAStoredHistoryOfTheUsersConversationOtherTypesGiveLastOrFull() throws Exception {
        GuideHome.download();
        GuideKit.signIn("ana@example.com", "ana-pass");
        MessagingChannel channel = new MessagingChannel(CHANNEL, "us1", "us2");

        // Each check builds a new filter from what MessageHistory holds so far: nothing stored
        // gives -1, a history for us3 still gives -1 because the other party is us2, and one for
        // us2 gives its token 7.
        assertEquals("nothing stored", -1, pendingToken(channel));
        new MessageHistory(CHANNEL).record("us3", 5L);
        assertEquals("stored of another conversation", -1, pendingToken(channel));
        new MessageHistory(CHANNEL).record("us2", 7L);
        assertEquals(7L, pendingToken(channel));
        // A channel between us2 and us3 leaves out the signed-in user us1, so it gives -1 even
        // though a history is stored.
        assertEquals("the user takes no part", -1, pendingToken(new MessagingChannel(CHANNEL, "us2", "us3")));

        // Type 2 gives the last-message filter with a count of 1, and types 0 and 3 both give the
        // full history filter.
        LastMessageHistoryFilter last = (LastMessageHistoryFilter) MessageHistoryFilterFactory.filterFromType(channel, 2);
        assertEquals(1, last.getCount());
        for (int type : new int[]{0, 3}) {
            assertTrue(MessageHistoryFilterFactory.filterFromType(channel, type) instanceof MessageHistoryFilter.FullMessageHistoryFilter);
        }
        // typeForFilter maps each filter back to the type it was built from; 3 is left out because
        // it builds the same full filter as 0, which maps back to 0.
        for (int type = 0; type <= 2; type++) {
            assertEquals(type, MessageHistoryFilterFactory.typeForFilter(MessageHistoryFilterFactory.filterFromType(channel, type)));
        }
        // A null channel yields no filter at all.
        assertNull(MessageHistoryFilterFactory.filterFromType(null, 1));
    }

    /** Opens the guide of the event with messaging for a signed-in Ana and runs the service it starts. */
    private static ServiceController<MessagingService> startService() throws Exception {
        GuideHome.download();
        GuideKit.features("attendee_messaging");
        GuideKit.signIn("ana@example.com", "ana-pass");
        GuideHome.open();
        Intent started = GuideKit.startedService(MessagingService.class);
        // create then startCommand(0, 1) runs the service with the home's intent; the setup fails
        // if the service stopped itself.
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, started).create().startCommand(0, 1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    /** Hands the payload to the service's PubNub listener as PubNub does, on a thread of its own. */
    private static void deliver(MessagingService service, String channel, String payload) throws Exception {
        // These names must match MessagingService's private fields; a rename there makes these
        // lookups throw NoSuchFieldException.
        SubscribeCallback listener = (SubscribeCallback) field(service, "callback");
        PubNub pubnub = (PubNub) field(service, "pubnub");
        // Gson's JsonParser turns the payload text into the JsonElement that the listener
        // receives; the channel, actual channel and subscribed channel are all set to the same
        // value.
        PNMessageResult result = PNMessageResult.builder().message(new JsonParser().parse(payload)).channel(channel)
                .actualChannel(channel).subscribedChannel(channel).timetoken(SENT * 10000).build();
        // The listener runs on a background thread, so any work the service posts to the main
        // looper waits for the idle below.
        DirectoryKit.inBackground(() -> {
            listener.message(pubnub, result);
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static long pendingToken(MessagingChannel channel) {
        // The cast assumes type 1 yields a PendingMessagesHistoryFilter whenever the channel is
        // not null.
        return ((PendingMessagesHistoryFilter) MessageHistoryFilterFactory.filterFromType(channel, 1)).getEndTimeToken();
    }
}
