/*
 * Posts a listener's delete() through Utils.runOnUiThread. The one-shot wrappers use it to release
 * themselves and their target after a reply.
 */
package com.jalletec.chatlibrary.xmpp;

import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.Listener;

public class XmppUtils {

    public static void dispatchListenerDelete(final Listener listener) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.delete();
            }
        });
    }
}
