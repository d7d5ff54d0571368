/*
 * Receives conversation events: incoming messages, loaded history, delivery receipts, typing start
 * and stop, and status changes. Wrapper holds the client's listener and forwards each event to it
 * from inside a Runnable passed to Utils.runOnUiThread, so the implementation runs wherever that
 * helper dispatches, not on the caller's thread. A null listener is tolerated: the check sits
 * inside each Runnable, so such events are dropped.
 */
package com.jalletec.chatlibrary.listener;

import com.jalletec.chatlibrary.CustomerCareChatController;
import com.jalletec.chatlibrary.model.ChatHistory;
import com.jalletec.chatlibrary.model.ChatMessage;
import com.jalletec.chatlibrary.util.Utils;

public interface ConversationListener {
    void onChatMessage(String fromId, ChatMessage message);

    void onChatHistory(String conversationId, ChatHistory history);

    void onDeliveryReceipt(String messageId, long timestamp, ChatMessage.DeliveryReceipt deliveryReceipt);

    void onUserStartedTyping(String userId);

    void onUserStoppedTyping(String userId);

    void onConversationStatusChanged(CustomerCareChatController.ConversationStatus status);

    /**
     * The listener field is package-private and not final. Each Runnable reads it only when it
     * runs, so the value in the field at that moment decides which listener, if any, receives the
     * event.
     */
    class Wrapper implements ConversationListener {
        ConversationListener listener;

        public Wrapper(ConversationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onChatMessage(final String fromId, final ChatMessage message) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onChatMessage(fromId, message);
                }
            });
        }

        @Override
        public void onChatHistory(final String conversationId, final ChatHistory history) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onChatHistory(conversationId, history);
                }
            });
        }

        @Override
        public void onDeliveryReceipt(final String messageId, final long timestamp, final ChatMessage.DeliveryReceipt deliveryReceipt) {

            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onDeliveryReceipt(messageId, timestamp, deliveryReceipt);
                }
            });
        }

        @Override
        public void onUserStartedTyping(final String userId) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onUserStartedTyping(userId);
                }
            });
        }

        @Override
        public void onUserStoppedTyping(final String userId) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onUserStoppedTyping(userId);
                }
            });
        }

        @Override
        public void onConversationStatusChanged(final CustomerCareChatController.ConversationStatus status) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onConversationStatusChanged(status);
                }
            });
        }
    }
}
