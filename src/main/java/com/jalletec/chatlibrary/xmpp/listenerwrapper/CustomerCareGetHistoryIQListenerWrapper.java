/*
 * Handles the single reply to a history request: either a CustomerCareHistory or an error
 * description. Each callback copies its argument, then on the UI thread calls the wrapped
 * listener. After that it schedules delete() for the listener and for this wrapper, so each
 * wrapper serves one request.
 */
package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.XmppUtils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareGetHistoryIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareHistory;

public class CustomerCareGetHistoryIQListenerWrapper extends CustomerCareGetHistoryIQListener {

    private CustomerCareGetHistoryIQListener listener;

    public CustomerCareGetHistoryIQListenerWrapper(CustomerCareGetHistoryIQListener listener) {
        this.listener = listener;
    }

    @Override
    public void didReceiveHistory(final CustomerCareHistory history) {

        // Do a deep copy of all the parameters which originate from native code
        final CustomerCareHistory historyClone = history != null ? new CustomerCareHistory(history) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Delivery comes first and the deletes follow. Reversing the order would ask for
                // deletion of the listener before it has been called.
                listener.didReceiveHistory(historyClone);
                XmppUtils.dispatchListenerDelete(listener);
                // The qualified this names the wrapper, not the enclosing anonymous Runnable.
                XmppUtils.dispatchListenerDelete(CustomerCareGetHistoryIQListenerWrapper.this);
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
                // The error path ends the same way as the success path, so a request releases its
                // wrapper whichever outcome arrives.
                listener.didReceiveError(descriptionClone);
                XmppUtils.dispatchListenerDelete(listener);
                XmppUtils.dispatchListenerDelete(CustomerCareGetHistoryIQListenerWrapper.this);
            }
        });
    }
}
