/*
 * Each test chats once, cuts the link and checks that the chat recovers with the earlier reply
 * shown only once and new messages answered. The bot case turns the device network off before
 * dropping the Direct Line streams so the screen must wait, then turns it back on; the operator
 * case disables the bot and drops the XMPP connections. The network is restored after every test
 * so a failure cannot leave it off for the next.
 */
package com.jalletec.appmail.mail.activity;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import standin.device.ConsoleDevice;
import standin.device.Screen;
import standin.server.DirectLineStandIn;
import standin.server.SessionBackend;
import standin.server.XmppStandIn;

/**
 * A lost connection through ChatActivity: reconnection at once with the network up, or after
 * waiting for the network to come back.
 */
public class ConnectionLossTest extends ChatScreenTestBase {

    @After
    public void turnTheNetworkOn() {
        ConsoleDevice.setNetwork(true);
    }

    private ChatActivity openAndChat(String reply) {
        ChatActivity activity = open();
        waitFor(activity, "typing box:");
        send(activity, "hello");
        waitFor(activity, reply);
        return activity;
    }

    @Test
    public void theBotWaitsForTheNetworkThenReconnects() {
        ChatActivity activity = openAndChat("You said \"hello\"");

        // Switching the network off first means the reconnect cannot happen at once, so the
        // waiting message has to appear.
        ConsoleDevice.setNetwork(false);
        DirectLineStandIn.dropStreams();
        waitFor(activity, "Waiting for network…");
        ConsoleDevice.setNetwork(true);
        waitFor(activity, "typing box:");

        String screen = Screen.render(activity);
        // The reply from before the drop must not be shown again by the reconnect.
        assertEquals(screen, 1, count(screen, "You said \"hello\""));
        send(activity, "again");
        waitFor(activity, "You said \"again\"");
    }

    @Test
    public void theOperatorChatReconnectsAtOnceWithTheNetworkUp() {
        // With the bot disabled, activation goes straight to the operator over XMPP.
        SessionBackend.setBotEnabled(false);
        ChatActivity activity = openAndChat(XmppStandIn.REPLY_PREFIX + "hello");

        XmppStandIn.dropConnections();
        // The typing box disappearing then returning proves the connection was lost and restored
        // without network waiting.
        waitUntilGone(activity, "typing box:");
        waitFor(activity, "typing box:");

        String screen = Screen.render(activity);
        assertEquals(screen, 1, count(screen, XmppStandIn.REPLY_PREFIX + "hello"));
        send(activity, "again");
        waitFor(activity, XmppStandIn.REPLY_PREFIX + "again");
    }
}
