package com.jalletec.directlineclient.model;

/**
 * The answer to a posted activity: the id the service gave it.
 */
public class ResourceResponse {
    /**
     * No setter exists, so getId returns null until something writes the field.
     */
    private String id;

    public String getId() {
        return id;
    }
}
