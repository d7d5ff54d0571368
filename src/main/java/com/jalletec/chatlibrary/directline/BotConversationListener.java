package com.jalletec.chatlibrary.directline;

import com.jalletec.directlineclient.model.Activity;

/**
 * Listener for receiving the conversation messages from bot .
 */

public interface BotConversationListener {
    /**
     * Called only when the status actually changes, never for a repeat of the same status.
     */
    void onConversationStatusChanged(ChatBotManager.ConversationStatus status);
    void onMessageReceived(Activity activity);
    void onActivityReceived(Activity activity);
}
