package com.jalletec.chatlibrary.directline;

import com.jalletec.directlineclient.model.ActivitySet;

/**
 * Listener for processing bot conversation history.
 */

public interface BotConversationHistoryListener {
    /**
     * Called on a Volley response callback after the history request succeeds.
     */
    void onHistoryReceived(ActivitySet history);
    void onError(int code, String message);
}
