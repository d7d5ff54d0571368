package com.jalletec.directlineclient.model;

/**
 * A conversation as the start and reconnect calls return it: its id, its token and the URL of its
 * WebSocket stream.
 */
public class Conversation {
    private String conversationId;
    /**
     * The reconnect call answers with a fresh one.
     */
    private String token;
    /**
     * No setters: a Conversation is only filled from JSON.
     */
    private String streamUrl;

    public String getConversationId() {
        return conversationId;
    }

    public String getToken() {
        return token;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
