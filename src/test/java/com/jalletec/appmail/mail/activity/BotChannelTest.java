/*
 * Drives ChatActivity through the bot conversation as a user would: each test opens the screen
 * through the base class, types and clicks, then polls the rendered screen text until an expected
 * line appears. SessionBackend's status strings confirm what the server side recorded, and
 * DirectLineStandIn.dropStreams forces a reconnect. Two tests skip the screen and call
 * ChatBotManager and ConversationsApi directly. They collect the asynchronous callbacks in
 * AtomicReference holders that Screen.runUntil polls while it runs the main looper.
 */
package com.jalletec.appmail.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalletec.chatlibrary.R;
import com.jalletec.chatlibrary.directline.BotActivateConversationListener;
import com.jalletec.chatlibrary.directline.BotSendActivityMessageListener;
import com.jalletec.chatlibrary.directline.ChatBotManager;
import com.jalletec.directlineclient.ApiException;
import com.jalletec.directlineclient.api.ConversationsApi;
import com.jalletec.directlineclient.model.Activity;
import com.jalletec.directlineclient.model.ActivitySet;
import com.jalletec.directlineclient.model.Conversation;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import standin.device.Screen;
import standin.server.DirectLineStandIn;
import standin.server.SessionBackend;

/**
 * The bot channel through ChatActivity, against the session backend and Direct Line stand-ins.
 */
public class BotChannelTest extends ChatScreenTestBase {

    /**
     * The typing box is rendered only for an active chat, as the failure tests assert its absence,
     * so callers can type as soon as this returns.
     */
    private ChatActivity openActive() {
        ChatActivity activity = open();
        waitFor(activity, "typing box:");
        return activity;
    }

    @Test
    public void activatesWithTheBot() {
        ChatActivity activity = open();
        // Checked before any waiting, so it is the text shown while activation is still under way.
        assertTrue(shows(activity, "Connecting"));

        waitFor(activity, "Customer Care Bot: Hello!");
        waitFor(activity, "typing box:");
        assertTrue(shows(activity, "[Customer care]"));
        // The session backend must have recorded the bot channel, not just the screen.
        assertEquals("WITH_CHATBOT", SessionBackend.status());
    }

    @Test
    public void chatsWithTheBot() {
        ChatActivity activity = send(openActive(), "hello");
        // The test fails if the row appears but never gains the delivered suffix.
        waitFor(activity, "me: hello  (delivered)");
        waitFor(activity, "Customer Care Bot: You said \"hello\"");

        send(activity, "menu");
        // The bracketed labels are the rendered buttons; clicking one sends its label as the
        // user's own message, as the next wait shows.
        waitFor(activity, "[Make it bold] [Open a link] [Operator] [Bye]");
        assertTrue(Screen.click(Screen.findByText(activity.getWindow().getDecorView(), "Make it bold")));
        waitFor(activity, "me: Make it bold  (delivered)");
        waitFor(activity, "Here it is in bold");

        // Only rows currently laid out are children, so the bold reply must be on screen; a later
        // match overwrites an earlier one.
        RecyclerView list = activity.findViewById(R.id.messagesListView);
        TextView bold = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.message_text_tv);
            if (text.getText().toString().startsWith("Here it is in bold")) {
                bold = text;
            }
        }
        assertNotNull(bold);
        // The reply's markup must become a StyleSpan on the text rather than appear as literal
        // tags.
        assertFalse(bold.getText().toString().contains("<b>"));
        assertTrue(((Spanned) bold.getText()).getSpans(0, bold.length(), StyleSpan.class).length > 0);
    }

    @Test
    public void reconnectsAfterTheStreamDropsAndShowsTheHistoryOnce() {
        ChatActivity activity = send(openActive(), "hello");
        waitFor(activity, "You said \"hello\"");

        // The typing box going away and coming back proves the screen left the active state and
        // then reconnected.
        DirectLineStandIn.dropStreams();
        waitUntilGone(activity, "typing box:");
        waitFor(activity, "typing box:");

        String screen = Screen.render(activity);
        // Exactly one copy of each line shows that history fetched on reconnect is not appended to
        // what was already shown; the rendered screen is the failure message.
        assertEquals(screen, 1, count(screen, "me: hello"));
        assertEquals(screen, 1, count(screen, "You said \"hello\""));
        send(activity, "still there");
        waitFor(activity, "You said \"still there\"");
    }

    @Test
    public void opensTheLinkTheBotSends() {
        ChatActivity activity = send(openActive(), "open a link to the shop");
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        assertTrue(Screen.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, TIMEOUT));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme is checked, not the address.
        assertTrue(browser.getDataString().startsWith("https://"));
    }

    @Test
    public void theBotEndsTheConversation() {
        ChatActivity activity = send(openActive(), "bye");
        waitFor(activity, "snackbar: The chat has ended");
        waitUntilGone(activity, "typing box:");
    }

    @Test
    public void leavingAConnectedChatEndsTheConversation() {
        ChatActivity activity = openActive();
        assertEquals("WITH_CHATBOT", SessionBackend.status());

        // Back marks the activity finishing, but the conversation ends only after closeActivity
        // drives it through destroy, so the IDLE status is awaited rather than asserted at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        closeActivity();
        assertTrue(Screen.runUntil(() -> "IDLE".equals(SessionBackend.status()), TIMEOUT));
    }

    @Test
    public void messagesComeBackOnTheNextOpen() {
        ChatActivity activity = send(openActive(), "remember me");
        waitFor(activity, "You said \"remember me\"");
        activity.onBackPressed();
        closeActivity();

        // With activation failing on the second open, the rows shown can only come from what the
        // first open stored locally.
        SessionBackend.setFailing(true);
        ChatActivity again = open();
        waitFor(again, "me: remember me");
        waitFor(again, "You said \"remember me\"");
    }

    @Test
    public void anUnreachableBackendShowsTheErrorAndStaysInactive() {
        SessionBackend.setFailing(true);
        ChatActivity activity = open();
        waitFor(activity, "snackbar: Unable to connect to the chat service");
        // A failed activation must not leave the screen accepting input.
        assertFalse(shows(activity, "typing box:"));
    }

    @Test
    public void libraryFetchesTheConversationHistory() {
        ChatBotManager first = new ChatBotManager("history-user", "History User");
        AtomicReference<Conversation> started = new AtomicReference<>();
        // The listener records only the started conversation; its onError is empty, so a failure
        // shows up as a timeout below.
        first.activateConversation(SessionBackend.BOT_API_KEY, activateListener(started, null));
        assertTrue(Screen.runUntil(() -> started.get() != null, TIMEOUT));
        AtomicReference<String> sent = new AtomicReference<>();
        // Only didSendMessageActivity matters here; an error leaves sent null and the wait below
        // times out.
        first.sendMessage("hello history", new BotSendActivityMessageListener() {
            @Override
            public void willSendMessageActivity(Activity activity) {
            }

            @Override
            public void didSendMessageActivity(Activity activity) {
                sent.set(activity.getText());
            }

            @Override
            public void onError(Activity activity, String message) {
            }
        });
        assertTrue(Screen.runUntil(() -> sent.get() != null, TIMEOUT));

        // A second manager reconnects with no watermark, so it fetches the whole history.
        ChatBotManager second = new ChatBotManager("history-user", "History User");
        AtomicReference<ActivitySet> history = new AtomicReference<>();
        // A fresh holder takes the conversation because only the history is checked.
        second.reconnectToConversation(SessionBackend.BOT_API_KEY, started.get().getConversationId(), null,
                activateListener(new AtomicReference<>(), history));
        assertTrue(Screen.runUntil(() -> history.get() != null, TIMEOUT));
        // The history must contain the text sent by the first manager.
        assertTrue(history.get().getActivities().stream().anyMatch(a -> "hello history".equals(a.getText())));
    }

    @Test
    public void aRejectedSecretIsAnApiExceptionWithTheStatus() throws Exception {
        ConversationsApi api = new ConversationsApi();
        // A wrong bearer secret makes the service refuse the start-conversation call.
        api.addHeader("Authorization", "Bearer wrong-secret");
        AtomicReference<Exception> thrown = new AtomicReference<>();
        // Volley answers through the main looper, so the blocking call runs on another thread.
        Thread call = new Thread(() -> {
            try {
                api.conversationsStartConversation();
            } catch (Exception e) {
                thrown.set(e);
            }
        });
        call.start();
        assertTrue(Screen.runUntil(() -> thrown.get() != null, TIMEOUT));
        // The cast fails the test with a ClassCastException if anything other than ApiException
        // was thrown.
        assertEquals(401, ((ApiException) thrown.get()).getCode());
    }

    /**
     * History is set before the conversation, so a waiter polling the conversation holder finds
     * the history already stored; a null history holder means the activities are ignored.
     */
    private static BotActivateConversationListener activateListener(AtomicReference<Conversation> conversation,
                                                                    AtomicReference<ActivitySet> history) {
        return new BotActivateConversationListener() {
            @Override
            public void onSuccess(Conversation started, ActivitySet activities) {
                if (history != null) {
                    history.set(activities);
                }
                conversation.set(started);
            }

            @Override
            public void onError(int code, String message) {
            }
        };
    }
}
