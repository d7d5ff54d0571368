/*
 * Relays incoming messages and delivery receipts to a wrapped listener through
 * Utils.runOnUiThread. String and Message arguments are copied before the hop, so the queued
 * Runnable captures the new objects. The Runnable checks the listener for null, so with none set
 * the events are dropped. Unlike the per-request wrappers, this one never schedules its own
 * deletion, since it stays registered across many events.
 */
package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConversationListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.DeliveryReceipt;
import com.jalletec.chatlibrary.xmpp.strophewrapper.Message;

public class ConversationListenerWrapper extends ConversationListener {

    private ConversationListener listener;

    public ConversationListenerWrapper(ConversationListener listener) {
        this.listener = listener;
    }

    @Override
    public void didReceiveMessage(String peerId, Message message) {

        // Do a deep copy of all the parameters which originate from native code
        final String peerIdClone = peerId != null ? new String(peerId) : null;
        // Copied through Message's copy constructor; a null message stays null.
        final Message messageClone = message != null ? new Message(message) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didReceiveMessage(peerIdClone, messageClone);
                }
            }
        });
    }

    @Override
    public void didReceiveDeliveryReceipt(String messageID, long delay, DeliveryReceipt receipt) {

        // Do a deep copy of all the parameters which originate from native code
        final String messageIDClone = messageID != null ? new String(messageID) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // delay is a primitive and receipt is passed as received, so messageID is the
                    // only argument cloned.
                    listener.didReceiveDeliveryReceipt(messageIDClone, delay, receipt);
                }
            }
        });
    }
}
