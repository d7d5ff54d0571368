/*
 * Handles the reply to a request that returns only success or an error description, shared by the
 * chat-close and store-poll calls. After delivering on the UI thread, it schedules delete() for
 * the wrapped listener and for itself.
 */
package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.XmppUtils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.StanzaListener;

public class StanzaListenerWrapper extends StanzaListener {

    private StanzaListener listener;

    public StanzaListenerWrapper(StanzaListener listener) {
        this.listener = listener;
    }

    @Override
    public void didReceiveSuccess() {

        // Success carries no arguments, so nothing needs copying before the hop.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.didReceiveSuccess();
                XmppUtils.dispatchListenerDelete(listener);
                // The qualified this names the wrapper; a bare this would be the Runnable.
                XmppUtils.dispatchListenerDelete(StanzaListenerWrapper.this);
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
                listener.didReceiveError(descriptionClone);
                XmppUtils.dispatchListenerDelete(listener);
                // Both outcomes end with the same two deletes, so every request wrapper is
                // released once.
                XmppUtils.dispatchListenerDelete(StanzaListenerWrapper.this);
            }
        });
    }
}
