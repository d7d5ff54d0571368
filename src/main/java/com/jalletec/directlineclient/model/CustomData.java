/*
 * Holds the user's label/value pairs. The list is stored and returned as given, without copying.
 */
package com.jalletec.directlineclient.model;

import java.util.List;

/**
 * Free label/value pairs about the user.
 */
public class CustomData {
    private List<LabelValue> userData;

    public List<LabelValue> getUserData() {
        return userData;
    }

    public void setUserData(List<LabelValue> userData) {
        this.userData = userData;
    }
}
