/*
 * Forwards connection status changes to a wrapped listener through Utils.runOnUiThread, and drops
 * them when that listener is null. The status object is passed on as received; unlike string
 * arguments elsewhere, it is not copied.
 */
package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConnectionListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConnectionStatus;

public class ConnectionListenerWrapper extends ConnectionListener {

    private ConnectionListener listener;

    public ConnectionListenerWrapper(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void connectionDidChangeStatus(ConnectionStatus status) {

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.connectionDidChangeStatus(status);
                }
            }
        });
    }
}
