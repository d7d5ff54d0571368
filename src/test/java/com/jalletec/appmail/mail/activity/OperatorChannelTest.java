package com.jalletec.appmail.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalletec.chatlibrary.R;
import com.jalletec.chatlibrary.xmpp.ChatXmppManager;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConnectionListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConnectionStatus;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareActivateServiceIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareGetHistoryIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareHistory;
import com.jalletec.chatlibrary.xmpp.strophewrapper.TLSMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.device.Screen;
import standin.server.SessionBackend;
import standin.server.XmppStandIn;

/**
 * The operator channel through ChatActivity, against the session backend, the Direct Line and
 * the XMPP stand-ins, over the native StropheWrapper library.
 */
public class OperatorChannelTest extends ChatScreenTestBase {

    private ChatActivity openWithOperator() {
        SessionBackend.setBotEnabled(false);
        ChatActivity activity = open();
        waitFor(activity, "Anna: " + XmppStandIn.GREETING);
        waitFor(activity, "typing box:");
        return activity;
    }

    @Test
    public void theBotHandsOverToTheOperatorWithoutItsHistory() {
        ChatActivity activity = open();
        waitFor(activity, "typing box:");
        send(activity, "operator please");

        waitFor(activity, "Anna: " + XmppStandIn.GREETING);
        assertFalse(shows(activity, XmppStandIn.BOT_TRANSCRIPT));
        XmppStandIn.Activation activation = XmppStandIn.activations().get(0);
        assertTrue(activation.excludeBotHistory);
        assertNotNull(activation.requestedConversationId);
        assertEquals("WITH_OPERATOR", SessionBackend.status());
        send(activity, "are you there");
        waitFor(activity, "Anna: " + XmppStandIn.REPLY_PREFIX + "are you there");
    }

    @Test
    public void activatesWithAnOperator() {
        openWithOperator();
        XmppStandIn.Activation activation = XmppStandIn.activations().get(0);
        assertFalse(activation.excludeBotHistory);
        assertNull(activation.requestedConversationId);
        assertEquals("WITH_OPERATOR", SessionBackend.status());
    }

    @Test
    public void aRefusedActivationFailsWithTheError() {
        SessionBackend.setBotEnabled(false);
        XmppStandIn.refuseActivation(XmppStandIn.DEFAULT_REFUSAL);
        ChatActivity activity = open();

        waitFor(activity, "snackbar: " + XmppStandIn.DEFAULT_REFUSAL);
        waitFor(activity, "Service not available");
        assertFalse(shows(activity, "typing box:"));
    }

    @Test
    public void chatsWithTheOperator() {
        ChatActivity activity = send(openWithOperator(), "hello anna");
        waitFor(activity, "me: hello anna  (delivered)");
        waitFor(activity, "Anna: " + XmppStandIn.REPLY_PREFIX + "hello anna");

        send(activity, "typing");
        waitFor(activity, "is typing…");
        waitUntilGone(activity, "is typing…");

        send(activity, "service");
        waitFor(activity, "snackbar: " + XmppStandIn.SERVICE_MESSAGE);
    }

    @Test
    public void theOperatorClosesAndThePollIsAnswered() {
        ChatActivity activity = send(openWithOperator(), "please close");
        waitFor(activity, "snackbar: " + XmppStandIn.CHAT_CLOSED);
        waitFor(activity, "poll: " + XmppStandIn.POLL_START);
        assertTrue(shows(activity, "menu: -"));

        assertTrue(Screen.answer(activity, 1, true));
        Screen.runUntil(() -> false, 100);
        assertTrue(shows(activity, "menu: -"));
        assertTrue(Screen.answer(activity, 2, false));
        waitFor(activity, "menu: [OK]");

        assertTrue(shadowOf(activity).clickMenuItem(R.id.poll_chat_ok));
        waitFor(activity, "snackbar: " + XmppStandIn.POLL_END);
        assertTrue(shows(activity, "menu: [Send by email]"));
        List<XmppStandIn.PollAnswers> stored = XmppStandIn.storedPollAnswers();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).answersJson, stored.get(0).answersJson.contains("\"answer\":true"));
        assertTrue(stored.get(0).answersJson, stored.get(0).answersJson.contains("\"answer\":false"));
    }

    @Test
    public void leavingClosesTheChatThenDisconnects() {
        ChatActivity activity = openWithOperator();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        closeActivity();

        assertTrue(Screen.runUntil(() -> XmppStandIn.chatCloses().size() == 1
                && XmppStandIn.connectedSessions() == 0, TIMEOUT));
        assertEquals("IDLE", SessionBackend.status());
    }

    @Test
    public void libraryTypingStateAndHistory() {
        ChatXmppManager manager = new ChatXmppManager();
        AtomicReference<String> conversation = new AtomicReference<>();
        manager.setConnectionListener(new ConnectionListener() {
            @Override
            public void connectionDidChangeStatus(ConnectionStatus status) {
                if (ConnectionStatus.ConnectionStatusConnected.equals(status)) {
                    manager.sendCustomerCareActivateService("service", null, null, "{}", "en", false,
                            new CustomerCareActivateServiceIQListener() {
                                @Override
                                public void didReceiveSuccess(String operatorId, String operatorName,
                                                              String conversationId, CustomerCareHistory history) {
                                    conversation.set(conversationId);
                                }

                                @Override
                                public void didReceiveError(int code, String description) {
                                }
                            });
                }
            }
        });
        manager.connect("customer@chat.example/a_resource", "token-customer", "localhost", 5222,
                TLSMode.TLSModeAllowUntrusted, true);
        assertTrue(Screen.runUntil(() -> conversation.get() != null, TIMEOUT));

        manager.sendChatStateStartTyping(XmppStandIn.OPERATOR_JID);
        manager.sendChatStateStopTyping(XmppStandIn.OPERATOR_JID);
        assertTrue(Screen.runUntil(() -> XmppStandIn.userChatStates().size() == 2, TIMEOUT));
        assertEquals("composing", XmppStandIn.userChatStates().get(0));

        List<String> texts = new ArrayList<>();
        AtomicReference<Boolean> received = new AtomicReference<>(false);
        manager.sendCustomerCareIQGetHistory(conversation.get(), 10, new CustomerCareGetHistoryIQListener() {
            @Override
            public void didReceiveHistory(CustomerCareHistory history) {
                for (int i = 0; i < history.messages().size(); i++) {
                    texts.add(history.messages().get(i).text());
                }
                received.set(true);
            }

            @Override
            public void didReceiveError(String description) {
            }
        });
        assertTrue(Screen.runUntil(received::get, TIMEOUT));
        assertTrue(texts.toString(), texts.contains(XmppStandIn.GREETING));
        manager.disconnect();
        manager.reset();
        assertTrue(Screen.runUntil(() -> XmppStandIn.connectedSessions() == 0, TIMEOUT));
    }
}
