package com.jalletec.chatlibrary.directline;

import com.jalletec.directlineclient.model.Activity;

/**
 * Listener for sending message activities.
 */


public interface BotSendActivityMessageListener  {

    /**
     * Called before sending the message activity.
     */
    void willSendMessageActivity(Activity activity);

    /**
     * Called when the sent message activity is received back from the bot.
     */
    void didSendMessageActivity(Activity activity);

    /**
     * On error when sending activity
     */
    void onError(Activity activity, String message);
}
