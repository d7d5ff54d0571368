/*
 * Handles the single reply to a poll request: either three strings (start message, end message and
 * poll) or an error description. Every string is copied before the UI-thread hop. Once the wrapped
 * listener has been called, delete() is scheduled for it and for this wrapper, making the pair
 * single-use.
 */
package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.XmppUtils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareGetPollIQListener;

public class CustomerCareGetPollListenerWrapper extends CustomerCareGetPollIQListener {

    private CustomerCareGetPollIQListener listener;

    public CustomerCareGetPollListenerWrapper(CustomerCareGetPollIQListener listener) {
        this.listener = listener;
    }

    @Override
    public void didReceivePoll(String startMessage, String endMessage, String poll) {

        // Do a deep copy of all the parameters which originate from native code
        final String startMessageClone = startMessage != null ? new String(startMessage) : null;
        final String endMessageClone = endMessage != null ? new String(endMessage) : null;
        // Each of the three strings is copied on its own, and any null stays null.
        final String pollClone = poll != null ? new String(poll) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The three strings keep their order from the native callback.
                listener.didReceivePoll(startMessageClone, endMessageClone, pollClone);
                XmppUtils.dispatchListenerDelete(listener);
                // The qualified this refers to the wrapper, not the anonymous Runnable.
                XmppUtils.dispatchListenerDelete(CustomerCareGetPollListenerWrapper.this);
            }
        });
    }

    @Override
    public void didReceiveError(String description) {

        // Do a deep copy of all the parameters which originate from native code
        final String descriptionClone = description != null ? new String(description) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After an error the pair is deleted too, so no later poll reply can reach this
                // listener.
                listener.didReceiveError(descriptionClone);
                XmppUtils.dispatchListenerDelete(listener);
                XmppUtils.dispatchListenerDelete(CustomerCareGetPollListenerWrapper.this);
            }
        });
    }
}
