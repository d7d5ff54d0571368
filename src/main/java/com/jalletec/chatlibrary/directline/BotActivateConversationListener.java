/*
 * Callbacks for starting or reconnecting a conversation: success with the conversation and
 * history, or an error code and message.
 */
package com.jalletec.chatlibrary.directline;

import com.jalletec.directlineclient.model.ActivitySet;
import com.jalletec.directlineclient.model.Conversation;

/**
 * Listener for processing bot activate conversation
 */

public interface BotActivateConversationListener {
    void onSuccess(Conversation conversation, ActivitySet history);
    void onError(int code, String message);
}
