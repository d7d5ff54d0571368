package com.jalletec.directlineclient.model;

/**
 * The channel-specific part of an activity; the customer-care bot and this client exchange their
 * data in its "message" object.
 */
public class ChannelData {
    /**
     * Null when the activity carries no "message" object.
     */
    private MessageData message;

    public MessageData getMessage() {
        return message;
    }

    public void setMessage(MessageData message) {
        this.message = message;
    }
}
