/*
 * Tests the chat screen with the session backend failing before each test, so activation never
 * succeeds and the rows shown come from messages written straight into the Room database named
 * "messages". storeMessage must run before open so the screen finds the row when it loads. The
 * tests check the application class, a logged screen name, the action bar and fragment,
 * recreation, sharing the chat as HTML through a chooser, and that home and back finish the
 * activity.
 */
package com.jalletec.appmail.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.jalletec.appmail.K9;
import com.jalletec.chatlibrary.R;
import com.jalletec.chatlibrary.model.ChatMessage;
import com.jalletec.chatlibrary.persistence.MessageDatabase;
import com.jalletec.chatlibrary.ui.ChatFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.device.ConsoleDevice;
import standin.device.Screen;
import standin.server.SessionBackend;

/**
 * Opening the chat screen, sharing it by email and leaving it, through ChatActivity as the
 * manifest starts it.
 */
public class ChatActivityTest extends ChatScreenTestBase {

    /**
     * Builds its own Room instance on the same database name as the screen reads, allowing
     * main-thread queries because the test runs there; closing it after the insert ends the write
     * before the activity opens the database.
     */
    private static void storeMessage(String id, String text, ChatMessage.State state) {
        Context context = RuntimeEnvironment.getApplication();
        MessageDatabase db = Room.databaseBuilder(context, MessageDatabase.class, "messages")
                .allowMainThreadQueries().build();
        ChatMessage message = new ChatMessage();
        message.setMessageId(id);
        message.setSenderId("bot");
        message.setSenderDisplayName("Helper");
        message.setText(text);
        message.setTimestamp(System.currentTimeMillis());
        message.setState(state);
        message.setDeliveryReceipt(ChatMessage.DeliveryReceipt.None);
        message.setTextFormat(ChatMessage.TextFormat.Plain);
        db.messageDao().insert(message);
        db.close();
    }

    /** With no session, activation fails and leaves the stored messages on the screen. */
    @Before
    public void noSession() {
        SessionBackend.setFailing(true);
    }

    /** Runs the main looper until the message list shows count rows. */
    private static RecyclerView waitForRows(Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.messagesListView);
        // The wait's result is not asserted; the count check after it fails instead if the rows
        // never arrived.
        Screen.runUntil(() -> list.getChildCount() >= count, TIMEOUT);
        // The adapter count must equal count exactly, so extra rows fail too, while the child
        // count only covers laid-out rows.
        assertEquals(count, list.getAdapter().getItemCount());
        return list;
    }

    @Test
    public void opensWithActionBarFragmentAndStoredMessages() {
        storeMessage("m1", "Hello from the database", ChatMessage.State.Incoming);

        ChatActivity activity = open();

        assertTrue(activity.getApplication() instanceof K9);
        // The LogManager tag must carry a log line mentioning the chat_home screen.
        assertTrue(ShadowLog.getLogsForTag("LogManager").stream()
                .anyMatch(log -> log.msg.contains("chat_home")));
        assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title_first));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.chat_view_container) instanceof ChatFragment);
        RecyclerView list = waitForRows(activity, 1);
        TextView text = list.getChildAt(0).findViewById(R.id.message_text_tv);
        assertEquals("Hello from the database", text.getText().toString());
    }

    /** Recreated, as on rotation, the screen keeps the one chat fragment the manager restores. */
    @Test
    public void recreatingKeepsOneChatFragment() {
        storeMessage("m1", "Hello from the database", ChatMessage.State.Incoming);
        open();
        // recreate replaces the activity instance, so the reference returned by open is stale
        // afterwards and mController.get is used instead.
        mController.recreate();

        ChatActivity activity = mController.get();
        // Exactly one ChatFragment means the activity did not add a new fragment on top of the one
        // the fragment manager restored.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ChatFragment).count());
        waitForRows(activity, 1);
    }

    @Test
    public void shareWritesHtmlAndStartsChooserWithProviderUri() throws Exception {
        // The angle brackets check HTML escaping, and the Sent state is what yields the
        // "messageStatus sent" class below.
        storeMessage("m1", "Question <one>", ChatMessage.State.Sent);
        ConsoleDevice.installMailApp();

        ChatActivity activity = open();
        waitForRows(activity, 1);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.send_chat_via_email));

        // The started intent is the chooser, with the ACTION_SEND intent inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalletec.appmail.chatlib.fileprovider", uri.getAuthority());
        // The shared file is written under the cache's share folder and named after the chat
        // title.
        File file = new File(new File(activity.getCacheDir(), "share"), "Chat with Customer care");
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Question &lt;one&gt;"));
        assertTrue(html.contains("messageStatus sent"));
        // The document must be complete, ending with the closing body and html tags.
        assertTrue(html.trim().endsWith("</body></html>"));
    }

    @Test
    public void homeAndBackFinish() {
        ChatActivity activity = open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // open replaces mController, so the first activity is closed before the second open or the
        // teardown would never destroy it.
        closeActivity();
        ChatActivity other = open();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
