package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareListener;

/**
 * Long-lived customer care listener; unlike the one-shot IQ wrappers it never deletes itself and
 * tolerates a null inner listener.
 */
public class CustomerCareListenerWrapper extends CustomerCareListener {

    private CustomerCareListener listener;

    public CustomerCareListenerWrapper(CustomerCareListener listener) {
        this.listener = listener;
    }

    @Override
    public void didReceiveChatClosed(String title) {

        // Do a deep copy of all the parameters which originate from native code
        final String titleClone = title != null ? new String(title) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didReceiveChatClosed(titleClone);
                }
            }
        });
    }

    @Override
    public void didReceiveServiceMessage(String message) {

        // Do a deep copy of all the parameters which originate from native code
        final String messageClone = message != null ? new String(message) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didReceiveServiceMessage(messageClone);
                }
            }
        });
    }
}
