/*
 * Handles the single reply to an activate-service request: either success with operator details
 * and history, or an error code with a description. Each callback copies its object arguments,
 * then on the UI thread calls the wrapped listener. It then schedules delete() for both that
 * listener and this wrapper, so the pair serves one reply only.
 */
package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.XmppUtils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareActivateServiceIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareHistory;

public class CustomerCareActivateServiceListenerWrapper extends CustomerCareActivateServiceIQListener {

    private CustomerCareActivateServiceIQListener listener;

    public CustomerCareActivateServiceListenerWrapper(CustomerCareActivateServiceIQListener listener) {
        this.listener = listener;
    }

    @Override
    public void didReceiveSuccess(final String operatorID, final String operatorDisplayName, final String conversationID, final CustomerCareHistory history) {

        // Do a deep copy of all the parameters which originate from native code
        final String operatorIDClone = operatorID != null ? new String(operatorID) : null;
        final String operatorDisplayNameClone = operatorDisplayName != null ? new String(operatorDisplayName) : null;
        final String conversationIDClone = conversationID != null ? new String(conversationID) : null;
        // CustomerCareHistory is copied through its copy constructor; null passes through as null.
        final CustomerCareHistory historyClone = history != null ? new CustomerCareHistory(history) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The deletes are requested only after the listener returns, and are posted
                // through runOnUiThread rather than done inline.
                listener.didReceiveSuccess(operatorIDClone, operatorDisplayNameClone, conversationIDClone, historyClone);
                XmppUtils.dispatchListenerDelete(listener);
                // The qualified this names the wrapper; a bare this here would refer to the
                // anonymous Runnable.
                XmppUtils.dispatchListenerDelete(CustomerCareActivateServiceListenerWrapper.this);
            }
        });
    }

    @Override
    public void didReceiveError(final int code, String description) {

        // Do a deep copy of all the parameters which originate from native code
        final String descriptionClone = description != null ?  new String(description) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // code is a primitive int captured directly, so it needs no copy.
                listener.didReceiveError(code, descriptionClone);
                XmppUtils.dispatchListenerDelete(listener);
                XmppUtils.dispatchListenerDelete(CustomerCareActivateServiceListenerWrapper.this);
            }
        });
    }
}
