package com.jalletec.appmail.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalletec.chatlibrary.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.device.Screen;

/**
 * TypeRight suggestions through ChatActivity: the stand-in bot's address check asks for a town and
 * then a street, and the Geolab stand-in suggests them.
 */
public class TypeRightTest extends ChatScreenTestBase {

    private ChatActivity openAtTheTownQuestion() {
        mController = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = mController.get();
        waitFor(activity, "typing box:");
        assertTrue(Screen.type(activity, "address check"));
        assertTrue(Screen.click(activity.findViewById(R.id.sendButton)));
        waitFor(activity, "Which town");
        return activity;
    }

    @Test
    public void suggestsTownsThenTheStreetsOfThePickedTown() {
        ChatActivity activity = openAtTheTownQuestion();

        assertTrue(Screen.type(activity, "ro"));
        waitFor(activity, "suggestions: [Roma] [Rovigo]");
        assertTrue(Screen.click(Screen.findByText(activity.getWindow().getDecorView(), "Roma")));
        // Picking a suggestion puts it into the typing box as the message to send.
        assertEquals("Roma", ((EditText) activity.findViewById(R.id.typingEditText)).getText().toString());
        assertTrue(Screen.click(activity.findViewById(R.id.sendButton)));
        // The bot asks for the street only when the message carries the picked town.
        waitFor(activity, "Which street in Roma?");

        assertTrue(Screen.type(activity, "Via"));
        // The trailing newline proves Via Nazionale is the last suggestion on the line.
        waitFor(activity, "suggestions: [Via Appia Antica] [Via del Corso] [Via Nazionale]\n");
        // The suggestion list must not include Via Verdi.
        assertFalse(Screen.render(activity).contains("Via Verdi"));
    }

    /** Typing keeps one request queue, and a reply that comes after the box is cleared stays hidden. */
    @Test
    public void aClearedBoxShowsNoLateSuggestions() {
        ChatActivity activity = openAtTheTownQuestion();

        // The thread count before typing. Five edits must not start a thread each.
        int threads = Thread.activeCount();
        for (String typed : new String[] {"r", "ro", "rom", "roma"}) {
            assertTrue(Screen.type(activity, typed));
        }
        assertTrue(Screen.type(activity, ""));
        assertTrue(Thread.activeCount() - threads < 5);
        // Two seconds lets late suggestion replies arrive before checking that none are shown.
        Screen.runUntil(() -> false, 2000);
        assertFalse(Screen.render(activity), shows(activity, "suggestions:"));
    }
}
