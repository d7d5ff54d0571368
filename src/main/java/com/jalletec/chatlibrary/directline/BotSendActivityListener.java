package com.jalletec.chatlibrary.directline;

/**
 * Listener for sending an activity to the bot.
 */


public interface BotSendActivityListener {

    /**
     * This is a success callback with no payload; failures go to onError instead.
     */
    void onSuccess();

    void onError(int code, String message);
}
