/*
 * Tests the human operator chat: with SessionBackend's bot disabled the screen activates straight
 * to an operator over XMPP, otherwise the user asks the bot for one. XmppStandIn records
 * activations, poll answers, chat closes, chat states and sessions, which the tests read back
 * after driving the screen, and supplies fixed texts such as GREETING and REPLY_PREFIX. Poll tests
 * answer rows through Screen.answer and watch the menu text change from "-" to "[OK]". The last
 * test uses ChatXmppManager directly, requesting activation only from the connected status
 * callback.
 */
package com.jalletec.appmail.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;

import com.jalletec.chatlibrary.R;
import com.jalletec.chatlibrary.ui.ChatBasicActivity;
import com.jalletec.chatlibrary.util.CustomerCareUtils;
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
        // The operator's greeting names the operator, which confirms the operator channel is
        // active.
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
        // The transcript the bot held must not be carried into the operator chat.
        assertFalse(shows(activity, XmppStandIn.BOT_TRANSCRIPT));
        XmppStandIn.Activation activation = XmppStandIn.activations().get(0);
        // A handover from the bot asks to exclude the bot history and passes a conversation id.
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
        // A direct activation asks for no exclusion and passes no conversation id, the opposite of
        // the handover case.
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
        // Besides the snackbar, the screen shows that the service is unavailable and accepts no
        // input.
        waitFor(activity, "Service not available");
        assertFalse(shows(activity, "typing box:"));
    }

    @Test
    public void chatsWithTheOperator() {
        ChatActivity activity = send(openWithOperator(), "hello anna");
        waitFor(activity, "me: hello anna  (delivered)");
        waitFor(activity, "Anna: " + XmppStandIn.REPLY_PREFIX + "hello anna");

        send(activity, "typing");
        // The typing indicator must appear and then clear by itself.
        waitFor(activity, "is typing…");
        waitUntilGone(activity, "is typing…");

        send(activity, "service");
        waitFor(activity, "snackbar: " + XmppStandIn.SERVICE_MESSAGE);
    }

    @Test
    public void theOperatorClosesAndThePollIsAnswered() {
        ChatActivity activity = send(openWithOperator(), "please close");
        // Closing by the operator shows a snackbar and then the poll, with no menu action until it
        // is answered.
        waitFor(activity, "snackbar: " + XmppStandIn.CHAT_CLOSED);
        waitFor(activity, "poll: " + XmppStandIn.POLL_START);
        assertTrue(shows(activity, "menu: -"));

        assertTrue(Screen.answer(activity, 1, true));
        // The looper runs briefly so a late menu update would show; one answer must still leave
        // the menu empty.
        Screen.runUntil(() -> false, 100);
        assertTrue(shows(activity, "menu: -"));
        assertTrue(Screen.answer(activity, 2, false));
        // The OK item appears only once the second row is answered too.
        waitFor(activity, "menu: [OK]");

        assertTrue(shadowOf(activity).clickMenuItem(R.id.poll_chat_ok));
        waitFor(activity, "snackbar: " + XmppStandIn.POLL_END);
        // After the answers are sent, the menu switches to offering the chat by email.
        assertTrue(shows(activity, "menu: [Send by email]"));
        List<XmppStandIn.PollAnswers> stored = XmppStandIn.storedPollAnswers();
        assertEquals(1, stored.size());
        // Exactly one set of answers is stored, and it carries both the true and the false answer.
        assertTrue(stored.get(0).answersJson, stored.get(0).answersJson.contains("\"answer\":true"));
        assertTrue(stored.get(0).answersJson, stored.get(0).answersJson.contains("\"answer\":false"));
    }

    /** Sent as the user leaves the app, the answers close the poll once the screen's state is saved. */
    @Test
    public void thePollAnsweredAsTheScreenStops() {
        ChatActivity activity = send(openWithOperator(), "please close");
        waitFor(activity, "poll: " + XmppStandIn.POLL_START);
        assertTrue(Screen.answer(activity, 1, true));
        assertTrue(Screen.answer(activity, 2, true));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.poll_chat_ok));

        Bundle state = new Bundle();
        // State is saved between pause and stop as on a device, and writing the bundle to a parcel
        // throws if it holds anything that cannot be parcelled.
        mController.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        assertTrue(Screen.runUntil(() -> activity.getDisplayMode() == ChatBasicActivity.DisplayMode.CHAT_VIEW, TIMEOUT));
        // Running another second before counting checks that the answers are not sent a second
        // time.
        Screen.runUntil(() -> false, 1000);
        assertEquals(1, XmppStandIn.storedPollAnswers().size());
        // Destroying here finishes the lifecycle from the stopped state, so closeActivity, which
        // pauses first, finds the activity destroyed and skips it.
        mController.destroy();
    }

    /** A poll longer than the screen is complete only when the rows scrolled to are answered too. */
    @Test
    public void aLongPollIsCompleteOnlyWhenEveryQuestionIsAnswered() {
        ChatActivity activity = openWithOperator();
        int questions = 30;
        // Builds a poll of boolean questions with ids from 1; the first entry is
        // {"questionId":1,"answerType":"boolean","question":"Question 1"} and each later one is
        // preceded by a comma.
        StringBuilder json = new StringBuilder("{\"pollType\":\"linear\",\"poll\":[");
        for (int i = 1; i <= questions; i++) {
            json.append(i > 1 ? "," : "").append("{\"questionId\":").append(i)
                    .append(",\"answerType\":\"boolean\",\"question\":\"Question ").append(i).append("\"}");
        }
        // Appending "]}" closes the array and the object.
        activity.showPoll(CustomerCareUtils.getCustomerCarePollFromJson(json + "]}"), "Rate us", "Thanks");
        waitFor(activity, "poll: Rate us");
        ListView list = activity.findViewById(R.id.pollListView);
        int shown = list.getChildCount();
        // Only laid-out rows are children, so fewer than 15 shown proves the poll is longer than
        // the screen.
        assertTrue(shown < questions / 2);
        for (int i = 1; i <= shown; i++) {
            assertTrue(Screen.answer(activity, i, true));
        }
        Screen.runUntil(() -> false, 100);
        // Answering every visible row must still leave the menu empty.
        assertTrue(shows(activity, "menu: -"));

        list.setSelection(questions - 1);
        // Scrolling to the last row first confirms it renders with its yes/no prompt.
        waitFor(activity, ". Question " + questions + " (yes/no)");
        // Rows 1 to shown answered list positions 0 to shown-1, so the loop starts at the first
        // unanswered position.
        for (int i = shown; i < questions; i++) {
            // Copied into a local so the lambda below captures an effectively final value.
            int position = i;
            list.setSelection(position);
            assertTrue(Screen.runUntil(() -> list.getFirstVisiblePosition() <= position
                    && position <= list.getLastVisiblePosition(), TIMEOUT));
            // The list position becomes a 1-based visible row: position 20 with the first visible
            // position at 14 is row 7.
            assertTrue(Screen.answer(activity, position - list.getFirstVisiblePosition() + 1, false));
        }
        waitFor(activity, "menu: [OK]");
    }

    @Test
    public void leavingClosesTheChatThenDisconnects() {
        ChatActivity activity = openWithOperator();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        closeActivity();

        // Both must hold: one chat close recorded and no session left connected.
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
                    // Activation is sent only once the connection reports connected; the success
                    // callback records the conversation id that the history request needs.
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
        // Connects to the local XMPP server and allows an untrusted certificate.
        manager.connect("customer@chat.example/a_resource", "token-customer", "localhost", 5222,
                TLSMode.TLSModeAllowUntrusted, true);
        assertTrue(Screen.runUntil(() -> conversation.get() != null, TIMEOUT));

        manager.sendChatStateStartTyping(XmppStandIn.OPERATOR_JID);
        manager.sendChatStateStopTyping(XmppStandIn.OPERATOR_JID);
        // Both chat states are recorded in order, the first being composing.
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
        // Disconnects and resets the manager, then waits until the server holds no session.
        manager.disconnect();
        manager.reset();
        assertTrue(Screen.runUntil(() -> XmppStandIn.connectedSessions() == 0, TIMEOUT));
    }
}
