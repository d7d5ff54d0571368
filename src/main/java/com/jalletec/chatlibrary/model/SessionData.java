/*
 * Describes a session that Gson parses from snake_case JSON keys: chat info id, operator
 * availability, title, a status string, chatbot settings, XMPP connection settings and a nested
 * conversation id. Nested objects are null when their key is missing.
 */
package com.jalletec.chatlibrary.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SessionData {

    /**
     * These are the known values of status. status is a plain String from JSON, so compare with
     * equals.
     */
    public static String STATUS_IDLE = "IDLE";
    public static String STATUS_WITH_OPERATOR = "WITH_OPERATOR";
    public static String STATUS_WITH_CHATBOT = "WITH_CHATBOT";
    public static String STATUS_PENDING_OPERATOR = "PENDING_OPERATOR";

    @SerializedName("chat_info_id")
    public String chatInfoId;

    /**
     * A missing operator_availability key leaves this false.
     */
    @SerializedName("operator_availability")
    public boolean isOperatorAvailable;

    @SerializedName("title")
    public String title;

    @SerializedName("status")
    public String status;

    @SerializedName("chatbot")
    public ChatBot chatBotConfig;

    @SerializedName("xmpp_config")
    public XmppConfig xmppConfig;

    @SerializedName("msbf_address")
    public MsbfAddress msbfAddress;

    /**
     * The conversation id sits two levels deep and is read as msbfAddress.conversation.id. Either
     * level may be null when its key is absent.
     */
    public static class MsbfAddress {
        @SerializedName("conversation")
        public Conversation conversation;

        public static class Conversation {
            @SerializedName("id")
            public String id;
        }
    }

    public static class ChatBot {
        @SerializedName("enabled")
        public boolean isEnabled;

        @SerializedName("id")
        public String id;

        @SerializedName("display_name")
        public String displayName;

        @SerializedName("api_key")
        public String apiKey;

        @SerializedName("dialog")
        public String dialog;
    }

    public static class XmppConfig {
        @SerializedName("xid")
        public String xid;

        @SerializedName("domain")
        public String domain;

        @SerializedName("token")
        public String token;

        @SerializedName("servers")
        public List<String> servers;
    }
}
