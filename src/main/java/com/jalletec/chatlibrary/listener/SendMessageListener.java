/*
 * Sends three notifications about an outgoing ChatMessage: willSendMessage and didSendMessage
 * carry the message itself, and onError carries only its id and an error string. Wrapper forwards
 * each call to the wrapped listener from a Runnable given to Utils.runOnUiThread and skips it when
 * that listener is null.
 */
package com.jalletec.chatlibrary.listener;

import com.jalletec.chatlibrary.model.ChatMessage;
import com.jalletec.chatlibrary.util.Utils;

public interface SendMessageListener {
    void willSendMessage(ChatMessage message);

    void didSendMessage(ChatMessage message);

    void onError(String messageId, String error);

    class Wrapper implements SendMessageListener {
        SendMessageListener listener;

        public Wrapper(SendMessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void willSendMessage(final ChatMessage message) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.willSendMessage(message);
                }
            });
        }

        @Override
        public void didSendMessage(final ChatMessage message) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.didSendMessage(message);
                }
            });
        }

        @Override
        public void onError(final String messageId, final String error) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onError(messageId, error);
                }
            });
        }
    }
}
