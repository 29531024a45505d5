/*
 * A chat message stored as a JSONObject under the keys text, sender_oid, receiver_oid, send_date
 * and event_oid. The channel name and the read flag are plain fields outside the JSON map. Setters
 * skip null values, so the matching getters throw JSONException when a key was never set. The
 * sender and receiver getters translate ids containing "-" into the attendee's messaging id.
 * getType, getOtherOid, equals and hashCode all build on those resolved ids, so each call may
 * repeat the attendee lookup.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends JSONObject {

    private static final String TAG = Message.class.getSimpleName();

    /**
     * Kept out of the JSON map, so the channel does not appear in toString() output, and the copy
     * constructor cannot recover it from the source object.
     */
    private String channel;
    private boolean read;

    public Message(String channel, JSONObject message) throws JSONException {
        // Re-parsing the source's string form gives this object its own map, so later puts here
        // leave the source unchanged.
        super(message.toString());
        setChannel(channel);
    }

    public Message(String channel, String message, String senderOid, String receiverOid,
                   long sendDate, String eventOid) throws JSONException {
        // Starts from an empty map; each setter below skips a null argument, leaving that key
        // absent.
        super();
        setChannel(channel);
        setText(message);
        setSenderOid(senderOid);
        setReceiverOid(receiverOid);
        setSendDate(sendDate);
        setEventOid(eventOid);
    }

    public String getChannel() throws JSONException {
        return channel;
    }

    public void setChannel(String channel) throws JSONException {
        this.channel = channel;
    }

    public String getText() throws JSONException {
        return getString("text");
    }

    public void setText(String text) throws JSONException {
        if (text != null) {
            put("text", text);
        }
    }

    public String getSenderOid() throws JSONException {
        // getString throws when the key is absent. A value containing "-" is looked up as an
        // attendee oid and replaced by that attendee's messaging id, or by "" if no attendee
        // matches. A value without "-" is returned as stored.
        String senderOid = getString("sender_oid");

        // if sender oid is a guid (oid)
        if (senderOid.contains("-")) {
            Attendee attendee = Attendee.findFirstByOid(Attendee.class, senderOid);

            // if attendee lookup succeeds
            if (attendee != null) {
                senderOid = attendee.getMessagingId();
            } else {
                CCLogger.error(TAG, "getSenderOid", "Unable to retrieve sender oid/message_id");
                senderOid = "";
            }
        }

        return senderOid;
    }

    public void setSenderOid(String senderOid) throws JSONException {
        if (senderOid != null) {
            put("sender_oid", senderOid);
        }
    }

    public String getReceiverOid() throws JSONException {
        // Resolves the receiver the same way as getSenderOid: a value containing "-" maps to an
        // attendee messaging id, or to "" when the lookup fails.
        String receiverOid = getString("receiver_oid");

        // if receiver oid is a guid (oid)
        if (receiverOid.contains("-")) {
            Attendee attendee = Attendee.findFirstByOid(Attendee.class, receiverOid);

            // if attendee lookup succeeds
            if (attendee != null) {
                receiverOid = attendee.getMessagingId();
            } else {
                CCLogger.error(TAG, "getReceiverOid", "Unable to retrieve receiver oid/message_id");
                receiverOid = "";
            }
        }

        return receiverOid;
    }

    public void setReceiverOid(String receiverOid) throws JSONException {
        if (receiverOid != null) {
            put("receiver_oid", receiverOid);
        }
    }

    public long getSendDate() throws JSONException {
        return getLong("send_date");
    }

    public void setSendDate(long date) throws JSONException {
        put("send_date", date);
    }

    public Type getType() {
        // Defaults to RECEIVED, which also covers a missing sender key and a failed lookup
        // returning "". It is SENT only when the resolved sender equals the current user's oid.
        Type type = Type.RECEIVED;

        try {
            String senderOid = getSenderOid();
            if (senderOid != null) {
                String userOid = User.getInstance().getOid();

                if (senderOid.equals(userOid)) {
                    type = Type.SENT;
                }
            }
        } catch(JSONException e) {
            CCLogger.warn(TAG, "getType", "Unable to get type for unknown sender oid.");
        }

        return type;
    }

    public void setEventOid(String eventOid) throws JSONException {
        if (eventOid != null) {
            put("event_oid", eventOid);
        }
    }

    public String getEventOid() throws JSONException {
        return getString("event_oid");
    }

    /**
     * The read flag lives outside the JSON map, defaults to false, and takes no part in equals or
     * hashCode.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Given an attendee oid that is involved in the conversation, returns the
     * other attendee oid that is involved in the conversation.
     */
    public String getOtherOid(String attendeeOid) {
        String otherAttendeeOid = null;

        try {
            String senderOid = getSenderOid();
            String receiverOid = getReceiverOid();
            if (senderOid != null && receiverOid != null) {
                if (senderOid.equals(attendeeOid) || receiverOid.equals(attendeeOid)) {
                    // Example: with sender A and receiver B, asking for A gives B and asking for B
                    // gives A. Asking for C gives null. When sender and receiver are both A, this
                    // check fails and the result stays null.
                    if (!senderOid.equals(attendeeOid) || !receiverOid.equals(attendeeOid)) {
                        if (senderOid.equals(attendeeOid)) {
                            otherAttendeeOid = receiverOid;
                        } else {
                            otherAttendeeOid = senderOid;
                        }
                    }
                }
            }
        } catch(JSONException e) {
            CCLogger.error(TAG, "getOtherOid", "Unable to determine other oid.", e);
        }

        return otherAttendeeOid;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((channel == null) ? 0 : channel.hashCode());

        try {
            String eventOid = getEventOid();
            result = prime * result + ((eventOid == null) ? 0 : eventOid.hashCode());
        } catch(JSONException e) {
            // do nothing
        }
        try {
            String senderOid = getSenderOid();
            result = prime * result + ((senderOid == null) ? 0 : senderOid.hashCode());
        } catch(JSONException e) {
            // do nothing
        }
        try {
            String receiverOid = getReceiverOid();
            result = prime * result + ((receiverOid == null) ? 0 : receiverOid.hashCode());
        } catch(JSONException e) {
            // do nothing
        }
        try {
            String text = getText();
            result = prime * result + ((text == null) ? 0 : text.hashCode());
        } catch(JSONException e) {
            // do nothing
        }
        try {
            long date = getSendDate();
            result = prime * result + (int)date;
        } catch(JSONException e) {
            // do nothing
        }

        result = prime * result + getType().getVal();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares class, channel, event, resolved sender and receiver, text, send date and type,
        // in that order. Any missing JSON key throws and yields false, so two distinct instances
        // both lacking a key are unequal.
        boolean equals = true;

        if (this != obj) {
            if (obj == null) {
                equals = false;
            } else if (getClass() != obj.getClass()) {
                equals = false;
            } else {
                Message other = (Message) obj;

                if (channel == null && other.channel != null) {
                    equals = false;
                } else if (channel != null && !channel.equals(other.channel)) {
                    equals = false;
                } else {
                    try {
                        if (getEventOid() == null && other.getEventOid() != null) {
                            equals = false;
                        } else if (!getEventOid().equals(other.getEventOid())) {
                            equals = false;
                        } else if (getSenderOid() == null && other.getSenderOid() != null) {
                            equals = false;
                        } else if (!getSenderOid().equals(other.getSenderOid())) {
                            equals = false;
                        } else if (!getReceiverOid().equals(other.getReceiverOid())) {
                            equals = false;
                        } else if (getText() == null && other.getText() != null) {
                            equals = false;
                        } else if (!getText().equals(other.getText())) {
                            equals = false;
                        } else if (getSendDate() != other.getSendDate()) {
                            equals = false;
                        } else if (getType().getVal() != other.getType().getVal()) {
                            equals = false;
                        }
                    } catch(JSONException e) {
                        equals = false;
                    }
                }
            }
        }




        return equals;
    }


    /**
     * The numeric val, 0 for SENT and 1 for RECEIVED, is what hashCode mixes in and what equals
     * compares.
     */
    public enum Type {

        SENT(0),
        RECEIVED(1);

        private int val;

        Type(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

}
