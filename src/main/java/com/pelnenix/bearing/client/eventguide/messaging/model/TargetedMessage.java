package com.pelnenix.bearing.client.eventguide.messaging.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message PubNub delivers to one attendee that is not part of a conversation but tells the app
 * something, such as a new channel to listen on. Its JSON: {"type": ..., "metadata": {...}}.
 */
public class TargetedMessage {

    private static final String TYPE = "type";
    private static final String METADATA = "metadata";

    private final JSONObject json;
    private final TargetedMessageType messageType;

    /**
     * @throws JSONException when the message has no type
     */
    public TargetedMessage(JSONObject json) throws JSONException {
        this.json = json;
        // A missing type throws here. An unknown type is not an error: it becomes null.
        this.messageType = TargetedMessageType.fromValue(json.getString(TYPE));
    }

    /**
     * @return the type of the message, null for a type the app does not know
     */
    public TargetedMessageType getMessageType() {
        return messageType;
    }

    /**
     * Returns the metadata of the message: a {@link NewChannelMetadata} for NEW_CHANNEL, the
     * plain JSON (or null) for other types.
     *
     * @throws JSONException when a NEW_CHANNEL message lacks its metadata
     */
    public Object getMetadata() throws JSONException {
        // Parsed anew on every call. A missing or non-object metadata throws.
        if (messageType == TargetedMessageType.NEW_CHANNEL) {
            return new NewChannelMetadata(json.getJSONObject(METADATA));
        }
        // Other and unknown (null) types get null when the metadata is missing or not an object.
        return json.optJSONObject(METADATA);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * The kinds of targeted message.
     */
    public enum TargetedMessageType {
        /** Another attendee opened a conversation channel with the user. */
        NEW_CHANNEL("new_channel");

        private final String value;

        TargetedMessageType(String value) {
            this.value = value;
        }

        static TargetedMessageType fromValue(String value) {
            for (TargetedMessageType type : values()) {
                // Exact, case-sensitive match. A null value matches nothing.
                if (type.value.equals(value)) {
                    return type;
                }
            }
            // Null for an unknown type, which getMetadata compares with == and treats as a plain
            // message.
            return null;
        }
    }

    /**
     * The metadata of a NEW_CHANNEL message: {"channel": name}.
     */
    public static class NewChannelMetadata {

        private final String channelName;

        /**
         * @throws JSONException when the channel name is missing
         */
        public NewChannelMetadata(JSONObject metadata) throws JSONException {
            // A missing channel throws, so no metadata exists without a name.
            this.channelName = metadata.getString("channel");
        }

        /**
         * @return the name of the new channel
         */
        public String getChannelName() {
            return channelName;
        }
    }
}
