package com.jalletec.directlineclient.model;

/**
 * What the user tells the bot (in the trigger) and the operator (as JSON) about themselves.
 */
public class UserInfo {
    /**
     * displayName has no setter; only customData can be replaced after construction.
     */
    private String displayName;
    private CustomData customData;

    public String getDisplayName() {
        return displayName;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }
}
