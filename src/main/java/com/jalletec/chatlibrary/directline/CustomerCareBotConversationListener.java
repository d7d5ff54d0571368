package com.jalletec.chatlibrary.directline;

/**
 * Listener for receiving the conversation messages from the CustomerCare bot.
 */

public interface CustomerCareBotConversationListener {
    /**
     * These are callbacks for bot-specific events that a customer-care controller dispatches to
     * its UI.
     */
    void onOrganicChatInfoReceived(String chatInfoId);
    void onLinkUrlToOpenReceived(String url);
    void onEnableGeolabTypeRightTownReceived();
    void onEnableGeolabTypeRightStreetReceived(String jsonDataTown);
    void onEndOfConversationReceived();
}
