/*
 * Reads an activity's real views as text and acts on them under Robolectric. runUntil sleeps 10 ms
 * and then idles the main looper 10 ms at a time until the condition holds, returning false on
 * timeout or interrupt. type, click and answer act only on views that are shown (type and click
 * also need them enabled) and return false otherwise. render lists the action bar, visible menu
 * items, message rows with send status, suggestions, poll answers, typing box, latest dialog and
 * any shown snackbar.
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.jalletec.chatlibrary.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Part of the device stand-in: reads the chat screen's real views as text and types and taps on
 * them, for the console and for the tests.
 */
public final class Screen {

    private Screen() {
    }

    /**
     * Keeps the main looper and its clock running, in step with real time, until the condition
     * holds or the time is up; tells which.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    /** Types into the typing box; false when it is not available. */
    public static boolean type(Activity activity, String text) {
        EditText box = activity.findViewById(R.id.typingEditText);
        if (!box.isShown() || !box.isEnabled()) {
            return false;
        }
        box.setText(text);
        box.setSelection(box.length());
        return true;
    }

    /** Clicks a shown, enabled view; false when there is none. */
    public static boolean click(View view) {
        if (view == null || !view.isShown() || !view.isEnabled()) {
            return false;
        }
        view.performClick();
        return true;
    }

    /** Answers poll question number (from 1) yes or no; false when it is not shown. */
    public static boolean answer(Activity activity, int number, boolean yes) {
        ListView poll = activity.findViewById(R.id.pollListView);
        int index = number - 1;
        if (poll == null || !poll.isShown() || index < 0 || index >= poll.getChildCount()) {
            return false;
        }
        View row = poll.getChildAt(index);
        ((RadioButton) row.findViewById(yes ? R.id.response_yes : R.id.response_no)).performClick();
        return true;
    }

    /** The visible menu item with that title, or null. */
    public static MenuItem findMenuItem(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
        }
        return null;
    }

    /** The shown, clickable text view (a button, a suggestion row) with that text, or null. */
    public static View findByText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText)
                && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                && (view.hasOnClickListeners() || view instanceof Button)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen as text. */
    public static String render(AppCompatActivity activity) {
        StringBuilder out = new StringBuilder("==================================================\n");
        View bar = activity.getSupportActionBar() == null ? null : activity.getSupportActionBar().getCustomView();
        if (bar != null) {
            out.append("[").append(textOf(bar.findViewById(R.id.actionbar_title_first))).append("]");
            TextView subtitle = bar.findViewById(R.id.actionbar_subtitle_first);
            if (subtitle.getVisibility() == View.VISIBLE) {
                out.append(" ").append(subtitle.getText());
            }
            if (bar.findViewById(R.id.actionbar_progress).getVisibility() == View.VISIBLE) {
                out.append(" (progress)");
            }
            out.append("\n");
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(" [").append(menu.getItem(i).getTitle()).append("]");
            }
        }
        out.append("menu:").append(items.length() == 0 ? " -" : items).append("\n");

        RecyclerView messages = activity.findViewById(R.id.messagesListView);
        if (messages != null && messages.isShown()) {
            for (int i = 0; i < messages.getChildCount(); i++) {
                renderMessage(activity.getResources(), messages.getChildAt(i), out);
            }
        }
        RecyclerView suggestions = activity.findViewById(R.id.typeRightSuggestionsRecyclerView);
        if (suggestions != null && suggestions.isShown() && suggestions.getChildCount() > 0) {
            out.append("suggestions:");
            for (int i = 0; i < suggestions.getChildCount(); i++) {
                out.append(" [").append(textOf(suggestions.getChildAt(i))).append("]");
            }
            out.append("\n");
        }
        ListView poll = activity.findViewById(R.id.pollListView);
        if (poll != null && poll.isShown()) {
            out.append("poll: ").append(textOf(activity.findViewById(R.id.welcome_tv))).append("\n");
            for (int i = 0; i < poll.getChildCount(); i++) {
                View row = poll.getChildAt(i);
                RadioGroup group = row.findViewById(R.id.response);
                int checked = group.getCheckedRadioButtonId();
                out.append("  ").append(i + 1).append(". ").append(textOf(row.findViewById(R.id.question_tv)))
                        .append(checked == R.id.response_yes ? " (yes)" : checked == -1 ? " (yes/no)" : " (no)")
                        .append("\n");
            }
        }
        View typing = activity.findViewById(R.id.write_interface_ll);
        if (typing != null && typing.isShown()) {
            out.append("typing box: ").append(textOf(activity.findViewById(R.id.typingEditText))).append("_\n");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(textOf(dialog.findViewById(android.R.id.message)));
            for (int id : new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
                View button = dialog.findViewById(id);
                if (button != null && button.isShown()) {
                    out.append(" [").append(textOf(button)).append("]");
                }
            }
            out.append("\n");
        }
        TextView snackbar = findSnackbarText(activity.getWindow().getDecorView());
        if (snackbar != null) {
            out.append("snackbar: ").append(snackbar.getText()).append("\n");
        }
        return out.toString();
    }

    private static void renderMessage(Resources resources, View row, StringBuilder out) {
        TextView time = row.findViewById(R.id.message_time_tv);
        out.append(textOf(time)).append(" ");
        TextView name = row.findViewById(R.id.display_name_tv);
        out.append(name != null ? textOf(name) : "me").append(": ");
        out.append(textOf(row.findViewById(R.id.message_text_tv)));
        Drawable status = time.getCompoundDrawables()[2];
        if (status != null) {
            out.append("  (").append(statusOf(resources, status)).append(")");
        }
        ViewGroup buttons = row.findViewById(R.id.buttons_container);
        if (buttons != null && buttons.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < buttons.getChildCount(); i++) {
                out.append(" [").append(textOf(buttons.getChildAt(i))).append("]");
            }
        }
        out.append("\n");
    }

    private static String statusOf(Resources resources, Drawable drawable) {
        int id = shadowOf(drawable).getCreatedFromResId();
        if (id == 0) {
            return "?";
        }
        try {
            switch (resources.getResourceEntryName(id)) {
                case "msg_wait":
                    return "sending";
                case "msg_check":
                    return "sent";
                case "msg_check2":
                    return "delivered";
                case "msg_fail":
                    return "failed";
                default:
                    return "?";
            }
        } catch (Resources.NotFoundException e) {
            return "?";
        }
    }

    private static TextView findSnackbarText(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return view.isShown() ? view.findViewById(com.google.android.material.R.id.snackbar_text) : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findSnackbarText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
