package com.jalletec.chatlibrary.xmpp.listenerwrapper;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ChatStatesListener;

/**
 * Passes typing notifications to the UI thread; a null inner listener silently drops them.
 */
public class ChatStatesListenerWrapper extends ChatStatesListener {

    private ChatStatesListener listener;

    public ChatStatesListenerWrapper(ChatStatesListener listener) {
        this.listener = listener;
    }

    @Override
    public void didStartTyping(String userId) {

        // Do a deep copy of all the parameters which originate from native code
        final String userIdClone = userId != null ? new String(userId) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didStartTyping(userIdClone);
                }
            }
        });
    }

    @Override
    public void didStopTyping(String userId) {

        // Do a deep copy of all the parameters which originate from native code
        final String userIdClone = userId != null ? new String(userId) : null;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didStopTyping(userIdClone);
                }
            }
        });
    }
}
