package com.jalletec.directlineclient.model;

import java.util.List;

/**
 * The customer-care data carried in channelData.message, both ways: the trigger's service,
 * source and user info, the local id that the echo of a sent message brings back, and the bot's
 * reply buttons, links, hand-over and geolab requests.
 */
public class MessageData {
    /**
     * Write-only fields up to sdkCompatibility; the client only sends them.
     */
    private String service;
    private String source;
    private UserInfo userInfo;
    private String platform;
    private String sdkCompatibility;
    /**
     * Boxed, so null rather than false stands for unset.
     */
    private Boolean geolab;
    /**
     * Set on a sent message. The echo of that message brings it back, which ties the echo to the
     * local message.
     */
    private String localMessageId;
    /**
     * Read and written, so it can travel both ways.
     */
    private String extra;
    /**
     * The bot's reply button labels; null when it sent none.
     */
    private List<String> buttons;
    private String chatInfoId;
    /**
     * Null when the bot asks for no link to be opened.
     */
    private String openLink;
    private Boolean geolabCity;
    private Boolean geolabStreet;

    public void setService(String service) {
        this.service = service;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSdkCompatibility(String sdkCompatibility) {
        this.sdkCompatibility = sdkCompatibility;
    }

    /**
     * Tells the bot that this client can show geolab suggestions.
     */
    public void setGeolab(Boolean geolab) {
        this.geolab = geolab;
    }

    public String getLocalMessageId() {
        return localMessageId;
    }

    public void setLocalMessageId(String localMessageId) {
        this.localMessageId = localMessageId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public List<String> getButtons() {
        return buttons;
    }

    public String getChatInfoId() {
        return chatInfoId;
    }

    public String getOpenLink() {
        return openLink;
    }

    /**
     * Null when the bot did not send the flag.
     */
    public Boolean getGeolabCity() {
        return geolabCity;
    }

    /**
     * Null when the bot did not send the flag.
     */
    public Boolean getGeolabStreet() {
        return geolabStreet;
    }
}
