/*
 * Runs chat operations against the ChatManager returned by ChatManager.getSharedInstance()
 * (connect, disconnect, text and typing-state sends, customer-care IQ requests) on one background
 * worker thread, one at a time and in submission order. Listener setters and reset() act at once
 * on the caller's thread. Each caller listener is wrapped before it reaches the manager, and the
 * wrappers forward callbacks through Utils.runOnUiThread. The four long-lived wrappers are kept in
 * fields until a setter replaces them or reset() clears them. Per-request wrappers are created
 * inside the worker task and are not stored.
 */
package com.jalletec.chatlibrary.xmpp;

import com.jalletec.chatlibrary.xmpp.listenerwrapper.ChatStatesListenerWrapper;
import com.jalletec.chatlibrary.xmpp.listenerwrapper.ConnectionListenerWrapper;
import com.jalletec.chatlibrary.xmpp.listenerwrapper.ConversationListenerWrapper;
import com.jalletec.chatlibrary.xmpp.listenerwrapper.CustomerCareActivateServiceListenerWrapper;
import com.jalletec.chatlibrary.xmpp.listenerwrapper.CustomerCareGetHistoryIQListenerWrapper;
import com.jalletec.chatlibrary.xmpp.listenerwrapper.CustomerCareGetPollListenerWrapper;
import com.jalletec.chatlibrary.xmpp.listenerwrapper.CustomerCareListenerWrapper;
import com.jalletec.chatlibrary.xmpp.listenerwrapper.MessageListenerWrapper;
import com.jalletec.chatlibrary.xmpp.listenerwrapper.StanzaListenerWrapper;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ChatManager;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ChatStatesListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConnectionListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConversationListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareActivateServiceIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareGetHistoryIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareGetPollIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.MessageListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.StanzaListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.TLSMode;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ChatXmppManager {

    /**
     * Core and maximum pool size are both 1, and the LinkedBlockingQueue is unbounded, so tasks
     * never get rejected for capacity and run strictly one after another. For example, connect()
     * followed by sendMessageText() starts the send only after manager.connect has returned. Core
     * threads do not time out by default, so the keep-alive value has no effect.
     */
    private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, Long.MAX_VALUE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Set in the constructor from ChatManager.getSharedInstance(). Each ChatXmppManager has its
     * own executor, so tasks from two instances are not ordered against each other.
     */
    private ChatManager manager;
    /**
     * These four fields hold the wrappers currently registered with the manager. Each setter
     * replaces one of them, and reset() nulls all four.
     */
    private ConnectionListenerWrapper connectionListenerWrapper;
    private ConversationListenerWrapper conversationListenerWrapper;
    private ChatStatesListenerWrapper chatStatesListenerWrapper;
    private CustomerCareListenerWrapper customerCareListenerWrapper;

    public ChatXmppManager() {
        manager = ChatManager.getSharedInstance();
    }

    /**
     * The method returns at once and gives no result to the caller. The connection attempt runs
     * later on the worker thread.
     */
    public void connect(final String userID, final String password, final String host, final int port, final TLSMode tlsMode, final boolean keepAliveTCP) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This renames the single worker thread for the task's duration. The name stays
                // until the next task sets its own.
                Thread.currentThread().setName("ChatXmppManager Connect");

                int status = manager.connect(userID, password, host, port, tlsMode, keepAliveTCP);
                // Zero is treated as success. Any other status is only logged with its code and is
                // not reported to a caller.
                if (status != 0) {
                    Timber.e("Failed to connect, manager.connect() returned %d", status);
                }
            }
        });
    }

    /**
     * Queued like the sends, so every task submitted before disconnect() runs before the
     * disconnect.
     */
    public void disconnect() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager Disconnect");
                manager.disconnect();
            }
        });
    }

    /**
     * Takes effect right away, like the setters, so listeners set after reset() returns are kept.
     */
    public void reset() {
        // Unregistering from the manager comes first, because clearing the fields alone would
        // leave the old wrappers attached to the manager.
        manager.removeConnectionListener();
        manager.removeConversationListener();
        manager.removeChatStatesListener();
        manager.removeCustomerCareListener();

        connectionListenerWrapper = null;
        conversationListenerWrapper = null;
        chatStatesListenerWrapper = null;
        customerCareListenerWrapper = null;
    }

    /**
     * Each call builds a new wrapper. Passing null gives a wrapper whose target is null, and
     * ConnectionListenerWrapper checks for that and drops events.
     */
    public void setConnectionListener(ConnectionListener listener) {
        connectionListenerWrapper = new ConnectionListenerWrapper(listener);
        manager.setConnectionListener(connectionListenerWrapper);
    }

    /**
     * Same pattern as setConnectionListener. ConversationListenerWrapper also skips delivery when
     * its target is null.
     */
    public void setConversationListener(ConversationListener listener) {
        conversationListenerWrapper = new ConversationListenerWrapper(listener);
        manager.setConversationListener(conversationListenerWrapper);
    }

    public void setChatStatesListener(ChatStatesListener listener) {
        chatStatesListenerWrapper = new ChatStatesListenerWrapper(listener);
        manager.setChatStatesListener(chatStatesListenerWrapper);
    }

    /**
     * The MessageListenerWrapper is built on the worker thread and held only by the manager call.
     * After didSendMessage or didReceiveError, it schedules delete() for itself and the caller's
     * listener.
     */
    public void sendMessageText(final String text, final String recipientID, final boolean isGroup, final MessageListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager SendMessageText");
                manager.sendMessageText(text, recipientID, isGroup, new MessageListenerWrapper(listener));
            }
        });
    }

    public void sendChatStateStartTyping(final String recipientID) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager SendStartTyping");
                manager.sendChatStateStartTyping(recipientID);
            }
        });
    }

    /**
     * Same as the one-argument overload, but forced is passed through unchanged.
     */
    public void sendChatStateStartTyping(final String recipientID, final boolean forced) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager SendStartTyping");
                manager.sendChatStateStartTyping(recipientID, forced);
            }
        });
    }

    public void sendChatStateStopTyping(final String recipientID) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager SendStopTyping");
                manager.sendChatStateStopTyping(recipientID);
            }
        });
    }

    /**
     * Registered at once on the caller's thread. Like the other long-lived wrappers, it is not
     * deleted after a callback.
     */
    public void setCustomerCareListener(CustomerCareListener listener) {
        customerCareListenerWrapper = new CustomerCareListenerWrapper(listener);
        manager.setCustomerCareListener(customerCareListenerWrapper);
    }

    /**
     * All seven arguments go to the manager unchanged. The one-shot wrapper delivers either
     * success or an error, then schedules deletion of itself and the listener.
     */
    public void sendCustomerCareActivateService(final String serviceID, final String groupID, final String conversationID, final String userInfo, final String language, final boolean excludeBotHistory, final CustomerCareActivateServiceIQListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager ActivateService");
                manager.sendCustomerCareActivateService(serviceID, groupID, conversationID, userInfo, language, excludeBotHistory, new CustomerCareActivateServiceListenerWrapper(listener));
            }
        });
    }

    public void sendCustomerCareIqChatClose(final String chatInfoId, final String operatorId, final String reason, final StanzaListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager Connect");
                manager.sendCustomerCareIqChatClose(chatInfoId, operatorId, reason, new StanzaListenerWrapper(listener));
            }
        });
    }

    /**
     * chatInfoID and maxResults are passed on unchanged. The reply arrives through
     * CustomerCareGetHistoryIQListenerWrapper, which deletes itself after one callback.
     */
    public void sendCustomerCareIQGetHistory(final String chatInfoID, final int maxResults, final CustomerCareGetHistoryIQListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager GetHistory");
                manager.sendCustomerCareIQGetHistory(chatInfoID, maxResults, new CustomerCareGetHistoryIQListenerWrapper(listener));
            }
        });
    }

    /**
     * Takes only a listener. The poll texts come back through didReceivePoll on the wrapped
     * listener.
     */
    public void sendCustomerCareIQGetPoll(final CustomerCareGetPollIQListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager GetPoll");
                manager.sendCustomerCareIQGetPoll(new CustomerCareGetPollListenerWrapper(listener));
            }
        });
    }

    /**
     * Shares StanzaListenerWrapper with sendCustomerCareIqChatClose. Each call gets its own
     * wrapper, so two pending requests never share one.
     */
    public void sendCustomerCareIQStorePoll(final String pollData, final String chatInfoID, final String operatorID, final StanzaListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatXmppManager StorePoll");
                manager.sendCustomerCareIQStorePoll(pollData, chatInfoID, operatorID, new StanzaListenerWrapper(listener));
            }
        });
    }
}
