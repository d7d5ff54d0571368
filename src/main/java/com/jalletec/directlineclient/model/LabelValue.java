package com.jalletec.directlineclient.model;

/**
 * One labelled value of the user's custom data.
 */
public class LabelValue {
    /**
     * No getters: a label and value are only written and sent as JSON.
     */
    private String label;
    private String value;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
