package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.XmppUtils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.Message;
import com.jalletec.chatlibrary.xmpp.strophewrapper.MessageListener;

/**
 * Per-message wrapper: willSendMessage may fire first, and didSendMessage or didReceiveError ends
 * it by deleting both listeners.
 */
public class MessageListenerWrapper extends MessageListener {

    private MessageListener listener;

    public MessageListenerWrapper(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void willSendMessage(Message message) {

        // Do a deep copy of all the parameters which originate from native code
        final Message messageClone = message != null ? new Message(message) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No delete here, since a final didSendMessage or didReceiveError is still
                // expected.
                listener.willSendMessage(messageClone);
            }
        });
    }

    @Override
    public void didSendMessage(Message message) {

        // Do a deep copy of all the parameters which originate from native code
        final Message messageClone = message != null ? new Message(message) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.didSendMessage(messageClone);
                XmppUtils.dispatchListenerDelete(listener);
                XmppUtils.dispatchListenerDelete(MessageListenerWrapper.this);
            }
        });
    }

    @Override
    public void didReceiveError(String messageId, String description) {

        // Do a deep copy of all the parameters which originate from native code
        final String messageIdClone = messageId != null ? new String(messageId) : null;
        final String descriptionClone = description != null ? new String(description) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.didReceiveError(messageIdClone, descriptionClone);
                XmppUtils.dispatchListenerDelete(listener);
                XmppUtils.dispatchListenerDelete(MessageListenerWrapper.this);
            }
        });
    }
}
