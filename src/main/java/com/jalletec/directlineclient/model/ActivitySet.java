package com.jalletec.directlineclient.model;

import java.util.List;

/**
 * A batch of activities, as the activities call and the WebSocket stream return them, with the
 * watermark to ask for the ones after it.
 */
public class ActivitySet {
    /**
     * Null when the JSON has no activities field.
     */
    private List<Activity> activities;
    /**
     * Passing this to the next activities or reconnect call returns only later activities.
     */
    private String watermark;

    public List<Activity> getActivities() {
        return activities;
    }

    public String getWatermark() {
        return watermark;
    }
}
