package com.jalletec.chatlibrary.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

/**
 * UserInfo.addUserData, a library call offered to callers: the pairs go, in order, into the JSON
 * that activation sends to the bot and to the operator.
 */
public class UserInfoTest {

    @Test
    public void addedUserDataIsSentInOrder() {
        UserInfo userInfo = new UserInfo();
        userInfo.addUserData("plan", "fiber");
        userInfo.addUserData("city", "Roma");

        // Gson leaves out null fields by default, so a UserInfo holding only user data gives
        // customData alone, with the pairs in call order.
        assertEquals("{\"customData\":{\"userData\":[{\"label\":\"plan\",\"value\":\"fiber\"},"
                        + "{\"label\":\"city\",\"value\":\"Roma\"}]}}",
                new Gson().toJson(userInfo));
    }
}
