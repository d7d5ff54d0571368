/*
 * Base for the Robolectric chat screen tests: it starts every server once per class, resets
 * SessionBackend, DirectLineStandIn and XmppStandIn before each test and destroys the activity
 * after it. Checks read the text from Screen.render, and waits poll it through Screen.runUntil up
 * to TIMEOUT while the looper runs. mController is shared with subclasses: open replaces it, and
 * closeActivity tears down only the latest activity.
 */
package com.jalletec.appmail.mail.activity;

import static org.junit.Assert.assertTrue;

import com.jalletec.chatlibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Pattern;

import standin.device.Screen;
import standin.server.DirectLineStandIn;
import standin.server.SessionBackend;
import standin.server.StandIns;
import standin.server.XmppStandIn;

/**
 * Opens ChatActivity against the stand-ins, reads its screen as text and types into it, for the
 * tests of the chat jobs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatScreenTestBase {

    /**
     * The limit passed to Screen.runUntil by every wait in these tests.
     */
    static final long TIMEOUT = 15000;

    /**
     * Subclasses drive this directly (recreate, pause, save state), so closeActivity checks
     * whether it is already destroyed.
     */
    ActivityController<ChatActivity> mController;

    @BeforeClass
    public static void startStandIns() {
        StandIns.startAll();
    }

    @Before
    public void resetStandIns() {
        SessionBackend.reset();
        DirectLineStandIn.reset();
        XmppStandIn.reset();
    }

    /**
     * The activity goes through destroy, as on a device, and what it started on leaving (ending
     * the conversation) finishes before the next test resets the stand-ins.
     */
    @After
    public void closeActivity() {
        // Skipped when nothing was opened or the test destroyed the activity itself.
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
            // The condition never holds, so the looper simply runs for the whole limit, letting
            // the leave work finish.
            Screen.runUntil(() -> false, 500);
        }
    }

    /**
     * setup takes the activity through create, start and resume, so the returned screen is
     * visible.
     */
    ChatActivity open() {
        mController = Robolectric.buildActivity(ChatActivity.class).setup();
        return mController.get();
    }

    static boolean shows(ChatActivity activity, String text) {
        return Screen.render(activity).contains(text);
    }

    static void waitFor(ChatActivity activity, String text) {
        // The failure message includes the whole rendered screen to show what was there instead.
        assertTrue("the screen never showed: " + text + "\n" + Screen.render(activity),
                Screen.runUntil(() -> shows(activity, text), TIMEOUT));
    }

    static void waitUntilGone(ChatActivity activity, String text) {
        assertTrue("the screen kept showing: " + text + "\n" + Screen.render(activity),
                Screen.runUntil(() -> !shows(activity, text), TIMEOUT));
    }

    /**
     * Fails the test if the text cannot be typed or the send button clicked; returning the
     * activity lets calls be chained.
     */
    static ChatActivity send(ChatActivity activity, String text) {
        assertTrue(Screen.type(activity, text));
        assertTrue(Screen.click(activity.findViewById(R.id.sendButton)));
        return activity;
    }

    static int count(String text, String part) {
        // Pattern.quote makes the part literal, and the -1 limit keeps trailing empty strings so a
        // match at the very end counts: "ab ab" split on "ab" gives three pieces, hence 2; an
        // empty text gives one piece, hence 0.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
