package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;

import com.jalletec.appmail.mail.activity.ChatActivity;
import com.jalletec.chatlibrary.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.server.DirectLineStandIn;
import standin.server.StandIns;
import standin.server.XmppStandIn;

/**
 * Stand-in for the device: a console that opens ChatActivity under Robolectric the way a
 * launcher does (application K9 from the manifest), shows what the screen shows as text whenever
 * it changes, and turns the lines it reads into typing and taps on the real views.
 *
 * A plain line is typed into the typing box and sent with the send button. Commands:
 * /type TEXT (type without sending), /send, /tap TEXT (a reply button or a suggestion row),
 * /answer N yes|no (poll question N), /menu TITLE, /back, /home, /wait SECONDS, /quit,
 * /network off|on (the device's network), /drop (the stand-ins drop the bot's stream and the
 * XMPP connection), /open (opens the chat screen again once it has closed, as the app's icon
 * does).
 * The input ends the session; the activity then goes through pause, stop and destroy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ConsoleDevice {

    private static final String END_OF_INPUT = "\u0000end";

    private final BlockingQueue<String> mInput = new LinkedBlockingQueue<>();
    private ActivityController<ChatActivity> mController;
    private ChatActivity mActivity;
    private String mLastScreen = "";
    private long mTypingWaitStart;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("standin.section", args[0]);
        }
        Result result = new JUnitCore().run(Request.method(ConsoleDevice.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandIns.startAll();
        installMailApp();
        startInputReader();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ChatActivity.class.getName());
        String section = System.getProperty("standin.section");
        if (section != null && !section.isEmpty()) {
            launch.putExtra(ChatActivity.KEY_SECTION, section);
        }
        open(launch);

        long waitUntil = 0;
        boolean ended = false;
        while (true) {
            if (mActivity != null && mActivity.isFinishing()) {
                close();
            }
            runFor(50);
            if (mActivity != null) {
                showScreen();
                showStartedActivities();
            }
            if (System.currentTimeMillis() < waitUntil) {
                continue;
            }
            if (ended) {
                break;
            }
            String line = mInput.peek();
            if (line == null) {
                continue;
            }
            if (waitsForTypingBox(line)) {
                continue;
            }
            mInput.remove();
            if (END_OF_INPUT.equals(line)) {
                // Let what is under way arrive before the session ends.
                ended = true;
                waitUntil = System.currentTimeMillis() + 2000;
            } else if (line.startsWith("/wait")) {
                waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(argument(line, "1")) * 1000);
            } else if (line.equals("/quit")) {
                break;
            } else if (line.equals("/open") && mActivity == null) {
                System.out.println("> " + line);
                open(launch);
            } else {
                handle(line);
            }
        }
        if (mActivity != null) {
            close();
        }
    }

    /** Opens the chat screen in this device, as the launcher does. */
    private void open(Intent launch) {
        mController = Robolectric.buildActivity(ChatActivity.class, launch).setup();
        mActivity = mController.get();
        mLastScreen = "";
    }

    private void close() {
        mController.pause().stop().destroy();
        runFor(200);
        System.out.println("-- the chat screen is closed");
        mController = null;
        mActivity = null;
    }

    /** A mail app that takes the shared chat, as a device would have one. */
    public static void installMailApp() throws Exception {
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, filter);
    }

    private void startInputReader() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    mInput.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mInput.add(END_OF_INPUT);
        }, "console input");
        reader.setDaemon(true);
        reader.start();
    }

    /** Keeps the main looper and its clock running for the given real time. */
    private static void runFor(long millis) {
        Screen.runUntil(() -> false, millis);
    }

    /**
     * Typing waits up to ten seconds for the typing box, so that piped input typed ahead of the
     * connection is not lost.
     */
    private boolean waitsForTypingBox(String line) {
        if (mActivity == null || line.startsWith("/") && !line.startsWith("/type ")) {
            return false;
        }
        View box = mActivity.findViewById(R.id.typingEditText);
        if (box.isShown() && box.isEnabled()) {
            mTypingWaitStart = 0;
            return false;
        }
        if (mTypingWaitStart == 0) {
            mTypingWaitStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - mTypingWaitStart < 10000) {
            return true;
        }
        mTypingWaitStart = 0;
        return false;
    }

    private static String argument(String line, String fallback) {
        int space = line.indexOf(' ');
        return space < 0 ? fallback : line.substring(space + 1).trim();
    }

    private void handle(String line) {
        System.out.println("> " + line);
        boolean done = true;
        if (line.equals("/open")) {
            System.out.println("-- the chat screen is open already");
        } else if (mActivity == null) {
            System.out.println("-- the chat screen is closed: /open opens it");
        } else if (!line.startsWith("/")) {
            done = Screen.type(mActivity, line) && Screen.click(mActivity.findViewById(R.id.sendButton));
        } else if (line.startsWith("/type ")) {
            done = Screen.type(mActivity, argument(line, ""));
        } else if (line.equals("/send")) {
            done = Screen.click(mActivity.findViewById(R.id.sendButton));
        } else if (line.startsWith("/tap ")) {
            done = Screen.click(Screen.findByText(mActivity.getWindow().getDecorView(), argument(line, "")));
        } else if (line.startsWith("/answer ")) {
            String[] parts = argument(line, "").split("\\s+");
            done = Screen.answer(mActivity, Integer.parseInt(parts[0]), parts.length > 1 && parts[1].equalsIgnoreCase("yes"));
        } else if (line.startsWith("/menu ")) {
            MenuItem item = Screen.findMenuItem(mActivity, argument(line, ""));
            if (item == null) {
                System.out.println("-- no visible menu item has that title");
            } else {
                shadowOf(mActivity).clickMenuItem(item.getItemId());
            }
        } else if (line.equals("/network off") || line.equals("/network on")) {
            setNetwork(line.endsWith("on"));
        } else if (line.equals("/drop")) {
            DirectLineStandIn.dropStreams();
            XmppStandIn.dropConnections();
        } else if (line.equals("/back")) {
            mActivity.onBackPressed();
        } else if (line.equals("/home")) {
            shadowOf(mActivity).clickMenuItem(android.R.id.home);
        } else {
            System.out.println("-- unknown command");
        }
        if (!done) {
            System.out.println("-- that is not shown");
        }
    }

    /** Turns the device's network off or on, with the notification the system sends. */
    public static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void showScreen() {
        String screen = Screen.render(mActivity);
        if (!screen.equals(mLastScreen)) {
            mLastScreen = screen;
            System.out.print(screen);
            System.out.flush();
        }
    }

    /** What the activity starts leaves the chat screen on a device: a browser, a chooser. */
    private void showStartedActivities() {
        Intent started;
        while ((started = shadowOf(mActivity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("-- chooser \"" + started.getStringExtra(Intent.EXTRA_TITLE) + "\": "
                        + target.getAction() + " " + target.getType()
                        + " subject=\"" + target.getStringExtra(Intent.EXTRA_SUBJECT) + "\" stream="
                        + target.getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                System.out.println("-- started " + started.getAction() + " " + started.getData());
            }
        }
    }

}
