package com.jalletec.directlineclient.model;

import java.util.Date;

/**
 * A Direct Line activity: a message, typing or endOfConversation, in or out. Field names are the
 * JSON names of the schema.
 */
public class Activity {
    /**
     * "message", "typing" or "endOfConversation".
     */
    private String type;
    /**
     * Given by the service to activities it has received.
     */
    private String id;
    private Date timestamp;
    private ChannelAccount from;
    private ChannelAccount recipient;
    private String text;
    private String textFormat;
    /**
     * Null when the activity carries no channelData; it holds the MessageData.
     */
    private ChannelData channelData;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public ChannelAccount getFrom() {
        return from;
    }

    public void setFrom(ChannelAccount from) {
        this.from = from;
    }

    /**
     * No setter: the recipient is only read, from incoming activities.
     */
    public ChannelAccount getRecipient() {
        return recipient;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * "plain", "markdown" or "xml"; null when the sender gave none.
     */
    public String getTextFormat() {
        return textFormat;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public void setChannelData(ChannelData channelData) {
        this.channelData = channelData;
    }
}
