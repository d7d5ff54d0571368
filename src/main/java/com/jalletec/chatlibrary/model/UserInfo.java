/*
 * Extends the Direct Line UserInfo so that callers can append label/value pairs without first
 * creating the custom data containers.
 */
package com.jalletec.chatlibrary.model;

import com.jalletec.directlineclient.model.CustomData;
import com.jalletec.directlineclient.model.LabelValue;

import java.util.ArrayList;
import java.util.List;

public class UserInfo extends com.jalletec.directlineclient.model.UserInfo {
    public void addUserData(String label, String value) {
        LabelValue labelValue = new LabelValue();
        labelValue.setLabel(label);
        labelValue.setValue(value);
        getValidUserData().add(labelValue);
    }

    /**
     * Creates CustomData and its user-data list on first use, so addUserData never sees null. A
     * repeated label is appended rather than replaced.
     */
    private List<LabelValue> getValidUserData() {
        if (getCustomData() == null)
            setCustomData(new CustomData());
        if (getCustomData().getUserData() == null)
            getCustomData().setUserData(new ArrayList<LabelValue>());
        return getCustomData().getUserData();
    }
}
